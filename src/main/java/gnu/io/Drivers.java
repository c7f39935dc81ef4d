package gnu.io;

public class Drivers
{
	/**
	 * Loads drivers/<libName>_<os.arch>, e.g. drivers/rxtxSerial_amd64 on amd64.
	 */
	public static void load(String libName)
	{
		String arch = System.getProperty("os.arch");
		String libPath = "drivers/" + libName + "_" + arch;
		System.loadLibrary(libPath);			
	}

}
