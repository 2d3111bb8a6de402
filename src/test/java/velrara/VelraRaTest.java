/*
 * Tests that VelraRa.main turns a text or Lua map into a byte file and prints errors for bad
 * input. Each test points user.dir at a temporary folder and captures System.out. It then checks
 * the bytes written or the messages printed, and tearDown puts both back.
 */
package velrara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VelraRaTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The starting values are saved so tearDown can restore them for later tests in the same JVM.
	 */
	private final String userDir = System.getProperty("user.dir");
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void setUp()
	{
		// ms_iLevels carries over between conversions in one JVM; each test starts from none.
		VelraRa.ms_iLevels = 0;
		System.setProperty("user.dir", folder.getRoot().getPath());
		// Autoflush makes every println reach printed before the assertions read it.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void tearDown()
	{
		System.setOut(out);
		System.setProperty("user.dir", userDir);
	}

	/**
	 * Writes the map under the given name, converts it to level.bin and returns the bytes. Both
	 * names are relative, so this expects main to resolve them inside the redirected user.dir.
	 */
	private byte[] convert(String source, String text) throws Exception
	{
		Files.writeString(new File(folder.getRoot(), source).toPath(), text);
		VelraRa.main(new String[] { "level.bin", source });
		return Files.readAllBytes(new File(folder.getRoot(), "level.bin").toPath());
	}

	@Test
	public void convertsTxtMapTrimmingEachLayer() throws Exception
	{
		byte[] written = convert("map.txt", "[header]\nwidth=4\nheight=4\n\n"
			+ "[layer]\ntype=1_2\ndata=\n5,0,0,0,\n0,-1,0,0,\n0,0,0,0,\n0,0,0,0\n\n"
			+ "[layer]\ntype=3_4\ndata=\n0,0,7,0,\n0,0,0,0,\n9,0,0,0,\n0,0,0,0\n\n"
			+ "[layer]\ntype=2_5\ndata=\n0,0,0,0,\n0,0,0,0,\n0,0,0,0,\n0,0,0,8\n\n"
			+ "[layer]\ntype=0_6\ndata=\n0,0,0,0,\n0,0,0,0,\n0,0,0,0,\n0,0,0,0\n");
		// Each layer is written as the two numbers of its name, then a width and height cut at the
		// last nonzero column and row, then those cells row by row. Here 5 and -1 give 2x2 with -1
		// stored as 127, and 7 and 9 give 3x3. The lone 8 at (3,3) keeps all of 4x4, and the empty
		// layer gives 0x0 with no cells; trimming never moves the top-left corner.
		assertArrayEquals(new byte[] { 4, 4, 4, 3,
			1, 2, 2, 2, 5, 0, 0, 127,
			3, 4, 3, 3, 0, 0, 7, 0, 0, 0, 9, 0, 0,
			2, 5, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8,
			0, 6, 0, 0 }, written);
	}

	@Test
	public void convertsLuaMapTrimmingEachLayer() throws Exception
	{
		byte[] written = convert("map.lua", "return {\n  version = \"1.1\",\n  luaversion = \"5.1\",\n"
			+ "  orientation = \"orthogonal\",\n  width = 4,\n  height = 3,\n  layers = {\n"
			+ "    {\n      type = \"tilelayer\",\n      name = \"2_1\",\n      data = {\n"
			+ "        2147483649, 3, 0, 0,\n        0, 0, 0, 0,\n        0, 0, 0, 0\n      }\n    },\n"
			+ "    {\n      type = \"tilelayer\",\n      name = \"1_5\",\n      data = {\n"
			+ "        0, 0, 0, 0,\n        0, 0, 6, 0,\n        0, 0, 0, 0\n      }\n    },\n"
			+ "    {\n      type = \"tilelayer\",\n      name = \"0_7\",\n      data = {\n"
			+ "        0, 0, 0, 0,\n        0, 0, 0, 0,\n        0, 0, 0, 9\n      }\n    }\n  }\n}\n");
		// The layout is the same here. 2147483649 at (0,0) is stored as -127, 6 at column 2 row 1
		// gives 3x2, and 9 in the last cell keeps the full 4x3.
		assertArrayEquals(new byte[] { 4, 3, 3, 2,
			2, 1, 1, 2, -127, 3,
			1, 5, 2, 3, 0, 0, 0, 0, 0, 6,
			0, 7, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9 }, written);
	}

	@Test
	public void reportsTheMistakesMainChecks() throws Exception
	{
		// Only the destination is given, so main must print the usage error.
		VelraRa.main(new String[] { "level.bin" });
		assertTrue(printed.toString().contains("Error - incorrect number of arguments found; (argument1:dest_file, argument2:source txt file)"));

		printed.reset();
		Files.writeString(new File(folder.getRoot(), "map.png").toPath(), "[header]\n");
		// An unknown extension fails before anything is written, so no level.bin appears.
		VelraRa.main(new String[] { "level.bin", "map.png" });
		assertTrue(printed.toString().contains("Error - java.lang.UnsupportedOperationException"));
		assertFalse(new File(folder.getRoot(), "level.bin").exists());

		printed.reset();
		VelraRa.main(new String[] { "level.bin", "missing.txt" });
		assertTrue(printed.toString().contains("Error - txt file not found; Your PC is going to explode!!! Run!!!!"));
		// The error message is also used as a file name in the temporary folder, so this failure
		// leaves a text file behind.
		assertTrue(new File(folder.getRoot(), "Error - txt file not found; Your PC is going to explode!!! Run!!!!.txt").exists());
	}
}
