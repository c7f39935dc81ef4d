package gnu.io;

import java.io.File;

public class Drivers
{
	/**
	 * Loads drivers/<libName>_<os.arch> by its absolute path, e.g. drivers/librxtxSerial_amd64.so on
	 * amd64 Linux; System.mapLibraryName gives the platform's file name.
	 */
	public static void load(String libName)
	{
		String arch = System.getProperty("os.arch");
		String libPath = "drivers/" + System.mapLibraryName(libName + "_" + arch);
		System.load(new File(libPath).getAbsolutePath());
	}

}
