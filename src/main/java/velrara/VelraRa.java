/*
 * Converts a grid-layer description, either a plain text file or a Lua table file, into a compact
 * binary file. main takes a destination name and a source name, both resolved against the working
 * directory, and reads every line of the source. It then hands the lines to the parser chosen by
 * the file's extension and writes the result. Each parser counts layers, trims trailing all-zero
 * rows and columns per layer, and copies the remaining cells as bytes. The parsers share their
 * results with the export step through static fields, so export must follow a parse.
 */
package velrara;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VelraRa
{

	static StringBuilder ms_zTxt;

	/**
	 * Expects exactly two arguments: the destination name first, then the source. Any exception
	 * inside, including an unsupported extension, is caught and printed as "Error - " plus its
	 * text.
	 */
	public static void main(String[] args)
	{
		if (args.length > 0 && args[0].equals("setLanguages:"))
		{
		 
		}

		if (args.length == 2)
		{
			try
			{
				Runtime rt = Runtime.getRuntime();
				rt.exec("cmd.exe /c cd \"");
				{
					for (int i = 0; i < args.length; i++)
					{
						System.out.println(args[i]);
					}
					String path = System.getProperty("user.dir");
				 
					String[][] zTStrings = new String[args.length - 1][];
					byte[][][] iData;
					// With two arguments this loop runs once, for i = 1. The source is args[1],
					// its output name is args[i - 1] (that is, args[0]), and zTStrings' single
					// slot is index 0.
					for (int i = 1; i < args.length; i += 2)
					{
						File openFile = new File(path + File.separator + args[i]);
						// The extension test is a plain suffix match, so a name ending in "atxt"
						// also passes; the txt test is repeated below to pick the parser.
						if (args[i].endsWith("txt") || args[i].endsWith("lua"))
						{
							zTStrings[i - 1] = actionReadDataFile(openFile, i - 1);

							if (args[i].endsWith("txt"))
							{
								iData = actionFormatTxtToByteData(zTStrings[i - 1]);
							}
							else
							{
								iData = actionFormatLuaToByteData(zTStrings[i - 1]);
							}
							actionExportChorizo(iData, args[i - 1]);
						}
						else
						{
							throw new UnsupportedOperationException();
						}
					}
				}
			}
			catch (Exception ex)
			{
				System.out.println("Error - " + ex.toString());
			}
		}
		else
		{
			System.out.println("Error - incorrect number of arguments found; (argument1:dest_file, argument2:source txt file)");
		}
	}

	static String[] ms_zEncoding = new String[16];
	/**
	 * These hold the parse results read by actionExportChorizo: the grid limits, the layer count,
	 * the highest level digit seen, and per-layer level and layer digits indexed like the returned
	 * array. ms_iLevels only ever grows and is not reset when a parse starts.
	 */
	static byte ms_iMaxW, ms_iMaxH, ms_iLayers, ms_iLevels, ms_iMatrixLevel[], ms_iMatrixLayer[];

	/**
	 * Reads the file twice: once to count lines so the array is sized exactly, then again to fill
	 * it. Returns null if the file can't be opened. On any failure it prints a message and creates
	 * an empty file in the working directory named after that message.
	 */
	public static String[] actionReadDataFile(File _vFile, int _iLangIndex)
	{
		String[] zTxts = null;
		try
		{
			FileInputStream vFileStream = new FileInputStream(_vFile);
			Scanner scanner = new Scanner(vFileStream); // inputStream is our FileInputStream object    

			int iNumLines = 0, i = 0;
			while (scanner.hasNextLine())
			{
				scanner.nextLine();
				iNumLines++;
			}
			scanner.close();
			zTxts = new String[iNumLines];
			vFileStream = new FileInputStream(_vFile);
			scanner = new Scanner(vFileStream); // inputStream is our FileInputStream object    

			for (i = 0; i < iNumLines; i++)
			{
				zTxts[i] = scanner.nextLine();
			}
			scanner.close();

		}
		catch (Exception ex)
		{
			DataOutputStream os = null;
			try
			{
				System.out.println("Error - txt file not found; Your PC is going to explode!!! Run!!!!");
				String path = System.getProperty("user.dir");
				// Opening this stream creates or truncates the file; nothing is written before it
				// is closed.
				os = new DataOutputStream(new FileOutputStream(new File(path + File.separator + "Error - txt file not found; Your PC is going to explode!!! Run!!!!" + ".txt")));
			}
			catch (FileNotFoundException ex1)
			{
				Logger.getLogger(VelraRa.class.getName()).log(Level.SEVERE, null, ex1);
			}
			finally
			{
				try
				{
					if (os != null)
					{
						os.close();
					}
				}
				catch (IOException ex1)
				{
					Logger.getLogger(VelraRa.class.getName()).log(Level.SEVERE, null, ex1);
				}
			}
		}
		return zTxts;
	}

	static byte[][][] actionFormatTxtToByteData(String[] _zTxt)
	{
		ms_iMaxW = Byte.valueOf(_zTxt[1].substring(6, _zTxt[1].length()));
		ms_iMaxH = Byte.valueOf(_zTxt[2].substring(7, _zTxt[2].length()));
		ms_iLayers = 0;
		for (int i = 0; i < _zTxt.length; i++)
		{
			if (_zTxt[i].startsWith("[layer]"))
			{
				ms_iLayers++;
			}
		}
		byte iChorizoData[][][] = new byte[ms_iLayers][][];
		ms_iMatrixLevel = new byte[ms_iLayers];
		ms_iMatrixLayer = new byte[ms_iLayers];

		// Get Layers Info
		{
			int iLayerIndex = 0;
			for (int L = 0; L < _zTxt.length; L++)
			{
				// Each "type=" line fills the next layer slot in order. The digit at index 5 is
				// the level and the one at index 7 is the layer; a non-digit gives 0. For example,
				// "type=3_2" yields level 3 and layer 2.
				if (_zTxt[L].startsWith("type="))
				{
					if (_zTxt[L].length() > 5)
					{
						char ch = _zTxt[L].charAt(5);
						int iNumber = 0;
						if (ch >= '0' && ch <= '9')
						{
							iNumber = Integer.parseInt(ch + "");
						}
						ms_iMatrixLevel[iLayerIndex] = (byte) iNumber;
						if (iNumber > ms_iLevels)
						{
							ms_iLevels = (byte) iNumber;
						}
					}
					if (_zTxt[L].length() > 7)
					{
						char ch = _zTxt[L].charAt(7);
						int iNumber = 0;
						if (ch >= '0' && ch <= '9')
						{
							iNumber = Integer.parseInt(ch + "");
						}
						ms_iMatrixLayer[iLayerIndex] = (byte) iNumber;
					}
					iLayerIndex++;
				}
			}
		}

		// Get Layers Height
		{
			int iLayerIndex = 0;
			for (int L = 0; L < _zTxt.length; L++)
			{
				if (_zTxt[L].startsWith("[layer]"))
				{
					int iNumLinesH = ms_iMaxH;
					boolean bFound = false;

					// Starts at the layer's last row (L + 2 + maxH) and walks back, dropping each
					// row made only of '0' and ','. For example, with maxH 4 and rows 13..16, if
					// 16 and 15 are all zero and 14 holds a 5, the height is 2.
					for (int iLineIndex = L + ms_iMaxH + 2; iLineIndex > 0; iLineIndex--)
					{
						for (int k = 0; k < _zTxt[iLineIndex].length(); k++)
						{
							if (_zTxt[iLineIndex].charAt(k) != '0' && _zTxt[iLineIndex].charAt(k) != ',')
							{
								bFound = true;
								break;
							}
						}
						if (bFound)
						{
							break;
						}
						iNumLinesH--;
					}

					iChorizoData[iLayerIndex] = new byte[iNumLinesH][];
					iLayerIndex++;
				}
			}
		}

		// Get Layers Width
		{
			int iLayerIndex = 0;
			for (int L = 0; L < _zTxt.length; L++)
			{
				if (_zTxt[L].startsWith("[layer]"))
				{
					boolean bFound = false;
					int iNumLinesW = ms_iMaxW;
					{
						// Tries widths from maxW down, dropping the last column while every one of
						// the maxH rows has a zero there. Rows already dropped by the height scan
						// still take part in this check.
						while (iNumLinesW > 0)
						{
							for (int iLineIndex = L + 3; iLineIndex < L + 3 + ms_iMaxH; iLineIndex++)
							{
								// Cells are assumed to be two characters wide, like "0,". This
								// reads the pair that sits (maxW-w) cells in from the end of the
								// row, so multi-digit cells shift the columns. The last row has no
								// trailing comma, so its first cell is read from the row's start.
								int iIndexW = Math.max(0, _zTxt[iLineIndex].length() - 2 - (ms_iMaxW - iNumLinesW) * 2);
								String zTexts = _zTxt[iLineIndex].substring(iIndexW, iIndexW + 2);
								if (zTexts.equals(",0") || zTexts.equals("0,"))
								{
								}
								else
								{
									bFound = true;
									break;
								}
							}
							if (bFound)
							{
								break;
							}
							iNumLinesW--;
						}
					}
					// A layer whose height came out as 0 gets no rows, so its computed width is
					// not kept anywhere.
					for (int d = 0; d < iChorizoData[iLayerIndex].length; d++)
					{
						iChorizoData[iLayerIndex][d] = new byte[iNumLinesW];
					}
					iLayerIndex++;
				}
			}
		}

		// Copy the Data
		{
			int iLayerIndex = 0;
			for (int L = 0; L < _zTxt.length; L++)
			{
				if (_zTxt[L].startsWith("[layer]"))
				{
					for (int iLineIndex = L + 3; iLineIndex < L + 3 + iChorizoData[iLayerIndex].length; iLineIndex++)
					{
						int iBlockIndex = 0;
						String zNumber = "";
						// The row's end closes its last cell, which has no comma after it.
						for (int k = 0; k <= _zTxt[iLineIndex].length(); k++)
						{
							if (k == _zTxt[iLineIndex].length() || _zTxt[iLineIndex].charAt(k) == ',')
							{
								// Integer.valueOf throws on an empty cell such as ",,", which
								// fails the whole conversion.
								int iNumber = Integer.valueOf(zNumber);
								// A negative value n becomes n + 2^31 - 128 before the byte cast,
								// whose low eight bits equal those of n + 128. So -1 becomes 127
								// and -128 becomes 0. Positive values over 127 wrap as a plain
								// cast does, so 200 gives -56.
								if (iNumber < 0)
								{
									iNumber -= Integer.MIN_VALUE;
									iNumber -= 128;
								}

								iChorizoData[iLayerIndex][iLineIndex - (L + 3)][iBlockIndex] = (byte) iNumber;
								iBlockIndex++;
								zNumber = "";
								// Cells beyond the trimmed width are never parsed.
								if (iBlockIndex == iChorizoData[iLayerIndex][iLineIndex - (L + 3)].length)
								{
									break;
								}
							}
							else
							{
								zNumber += _zTxt[iLineIndex].charAt(k);
							}
						}
					}
					iLayerIndex++;
				}
			}
		}

		return iChorizoData;
	}

	static byte[][][] actionFormatLuaToByteData(String[] _zTxt)
	{
		ms_iMaxW = Byte.valueOf(_zTxt[4].substring(10, _zTxt[4].length() - 1));
		ms_iMaxH = Byte.valueOf(_zTxt[5].substring(11, _zTxt[5].length() - 1));
		ms_iLayers = 0;
		for (int i = 0; i < _zTxt.length; i++)
		{
			if (_zTxt[i].contains("data = {"))
			{
				ms_iLayers++;
			}
		}
		byte iChorizoData[][][] = new byte[ms_iLayers][][];
		ms_iMatrixLevel = new byte[ms_iLayers];
		ms_iMatrixLayer = new byte[ms_iLayers];

		// Get Layers Info
		{
			int iLayerIndex = 0;
			for (int L = 0; L < _zTxt.length; L++)
			{
				// Layer info comes from a "name = " line directly after a "type =" line. The
				// digits at index 14 and 16 give the level and the layer, and a non-digit gives 0.
				if (_zTxt[L].contains("name = ") && _zTxt[L - 1].contains("type ="))
				{
					if (_zTxt[L].length() > 14)
					{
						char ch = _zTxt[L].charAt(14);
						int iNumber = 0;
						if (ch >= '0' && ch <= '9')
						{
							iNumber = Integer.parseInt(ch + "");
						}
						ms_iMatrixLevel[iLayerIndex] = (byte) iNumber;
						if (iNumber > ms_iLevels)
						{
							ms_iLevels = (byte) iNumber;
						}
					}
					if (_zTxt[L].length() > 16)
					{
						char ch = _zTxt[L].charAt(16);
						int iNumber = 0;
						if (ch >= '0' && ch <= '9')
						{
							iNumber = Integer.parseInt(ch + "");
						}
						ms_iMatrixLayer[iLayerIndex] = (byte) iNumber;
					}
					iLayerIndex++;
				}
			}
		}

		// Get Layers Height
		{
			int iLayerIndex = 0;
			for (int L = 0; L < _zTxt.length; L++)
			{
				if (_zTxt[L].contains("data = {"))
				{
					int iNumLinesH = ms_iMaxH;
					boolean bFound = false;

					// Here the rows are L + 1 through L + maxH, so the backward scan starts at L +
					// maxH. Spaces count as empty, like '0' and ','.
					for (int iLineIndex = L + ms_iMaxH; iLineIndex > 0; iLineIndex--)
					{
						for (int k = 0; k < _zTxt[iLineIndex].length(); k++)
						{
							if (_zTxt[iLineIndex].charAt(k) != '0' && _zTxt[iLineIndex].charAt(k) != ','
								&& _zTxt[iLineIndex].charAt(k) != ' ')
							{
								bFound = true;
								break;
							}
						}
						if (bFound)
						{
							break;
						}
						iNumLinesH--;
					}

					iChorizoData[iLayerIndex] = new byte[iNumLinesH][];
					iLayerIndex++;
				}
			}
		}

		// Get Layers Width
		{
			int iLayerIndex = 0;
			for (int L = 0; L < _zTxt.length; L++)
			{
				if (_zTxt[L].contains("data = {"))
				{
					boolean bFound = false;
					int iNumLinesW = ms_iMaxW;
					{
						while (iNumLinesW > 0)
						{
							for (int iLineIndex = L + 1; iLineIndex < L + 1 + ms_iMaxH; iLineIndex++)
							{
								// Cells are taken as three characters wide, like " 0,", counted
								// back from the row's end. A column is dropped only while every
								// row shows ", 0" or " 0," at that spot.
								int iIndexW = _zTxt[iLineIndex].length() - 3 - (ms_iMaxW - iNumLinesW) * 3;
								String zTexts = _zTxt[iLineIndex].substring(iIndexW, iIndexW + 3);
								if (zTexts.equals("  "))
								{
									break;
								}
								if (zTexts.equals(", 0") || zTexts.equals(" 0,"))
								{
								}
								else
								{
									bFound = true;
									break;
								}
							}
							if (bFound)
							{
								break;
							}
							iNumLinesW--;
						}
					}
					for (int d = 0; d < iChorizoData[iLayerIndex].length; d++)
					{
						iChorizoData[iLayerIndex][d] = new byte[iNumLinesW];
					}
					iLayerIndex++;
				}
			}
		}

		// Copy the Data
		{
			int iLayerIndex = 0;
			for (int L = 0; L < _zTxt.length; L++)
			{
				if (_zTxt[L].contains("data = {"))
				{
					for (int iLineIndex = L + 1; iLineIndex < L + 1 + iChorizoData[iLayerIndex].length; iLineIndex++)
					{
						int iBlockIndex = 0;
						String zNumber = "";

						// The row's end closes its last cell, which has no comma after it.
						for (int k = 0; k <= _zTxt[iLineIndex].length(); k++)
						{
							if (k == _zTxt[iLineIndex].length() || _zTxt[iLineIndex].charAt(k) == ',')
							{
								// The value is read as a long so numbers above the int range still
								// parse. Those above Integer.MAX_VALUE lose 2^31 + 128, which
								// again leaves the low byte of n + 128; 2147483649 becomes -127
								// before the cast.
								long iNumber = Long.valueOf(zNumber);

								if (iNumber > Integer.MAX_VALUE)
								{
									iNumber += Integer.MIN_VALUE;
									iNumber += -128;
								}

								iChorizoData[iLayerIndex][iLineIndex - (L + 1)][iBlockIndex] = (byte) iNumber;
								iBlockIndex++;
								zNumber = "";
								if (iBlockIndex == iChorizoData[iLayerIndex][iLineIndex - (L + 1)].length)
								{
									break;
								}
							}
							else
							{
								// Spaces are skipped so that ", 5" parses as 5.
								if (_zTxt[iLineIndex].charAt(k) != ' ')
								{
									zNumber += _zTxt[iLineIndex].charAt(k);
								}
							}
						}
					}
					iLayerIndex++;
				}
			}
		}
		return iChorizoData;
	}

	/**
	 * Writes four header bytes (width, height, layer count, highest level). Then, for each layer,
	 * it writes that layer's level, layer, height and width bytes, followed by height × width cell
	 * bytes row by row. It reads the static fields set by the latest parse, so it must run after
	 * one. Height and width never exceed maxH and maxW, so their byte casts keep them intact.
	 */
	static void actionExportChorizo(byte[][][] _iChorizo, String _dstFile) throws Exception
	{
		String path = System.getProperty("user.dir");
		// The destination is joined to the working directory with the platform's separator.
		DataOutputStream os = new DataOutputStream(new FileOutputStream(new File(path + File.separator + _dstFile)));
		try
		{
			os.writeByte(ms_iMaxW);
			os.writeByte(ms_iMaxH);
			os.writeByte(ms_iLayers);
			os.writeByte(ms_iLevels);

			for (int i = 0; i < _iChorizo.length; i++)
			{
				byte iLayerNumH = (byte) _iChorizo[i].length;
				// Reads the width from row 0; a layer trimmed to no rows has width 0.
				byte iLayerNumW = (byte) (_iChorizo[i].length > 0 ? _iChorizo[i][0].length : 0);
				os.writeByte(ms_iMatrixLevel[i]);
				os.writeByte(ms_iMatrixLayer[i]);
				os.writeByte(iLayerNumH);
				os.writeByte(iLayerNumW);
				for (int j = 0; j < _iChorizo[i].length; j++)
				{
					for (int k = 0; k < _iChorizo[i][j].length; k++)
					{
						os.writeByte(_iChorizo[i][j][k]);
					}
				}
			}
		}
		finally
		{
			// Closing in finally releases the file even when a write fails; the exception still
			// propagates to main, which prints it.
			os.close();
		}
		System.out.println("Parsed!!!");
	}

};
