/*
 * Loads the rxtxSerial native library when the class initializes and keeps a fixed version string.
 */
package gnu.io;

public class RXTXVersion
{
	private static String Version;
	static
	{
		Drivers.load("rxtxSerial");
		Version = "RXTX-2.2pre2";
	}
	
	public static String getVersion()
	{
		return Version;
	}
	
    static public native String nativeGetVersion();
}
