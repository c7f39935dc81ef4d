package mellezo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: linked pseudo-terminal pairs made by socat, and the device stand-in of stubs/ on the
 * far end of the first pair. Nothing listens on the far end of the second pair.
 */
class DeviceLine
{
  static final String PORT = "/tmp/mellezo-test0";
  static final String DEVICE_PORT = "/tmp/mellezo-test1";
  static final String SILENT_PORT = "/tmp/mellezo-silent0";
  static final String UNPLUGGED_PORT = "/tmp/mellezo-unplugged0";

  private static Process socat, socatSilent, socatUnplugged;
  private Process device;
  private final StringBuffer output = new StringBuffer();
  private Writer console;

  // Makes the pairs and lists the program's ports for gnu.io; before the first port is used.
  static void open() throws Exception
  {
    System.setProperty("gnu.io.rxtx.SerialPorts", PORT + ":" + SILENT_PORT + ":" + UNPLUGGED_PORT);
    socat = pair(PORT, DEVICE_PORT);
    socatSilent = pair(SILENT_PORT, "/tmp/mellezo-silent1");
    socatUnplugged = pair(UNPLUGGED_PORT, "/tmp/mellezo-unplugged1");
  }

  // The third pair goes away, as a serial adapter that is pulled out.
  static void unplug() throws Exception
  {
    socatUnplugged.destroy();
    socatUnplugged.waitFor();
  }

  private static Process pair(String a, String b) throws Exception
  {
    Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
        .redirectErrorStream(true).start();
    for (int i = 0; i < 100 && !(Files.exists(Path.of(a)) && Files.exists(Path.of(b))); i++)
      Thread.sleep(50);
    return p;
  }

  static void close()
  {
    socat.destroy();
    socatSilent.destroy();
    socatUnplugged.destroy();
  }

  /**
   * Starts the stand-in, with the point table of the file when one is given.
   */
  DeviceLine(String... table) throws Exception
  {
    ProcessBuilder builder = new ProcessBuilder("java", "../../stubs/Device.java", DEVICE_PORT);
    builder.command().addAll(java.util.List.of(table));
    device = builder.redirectErrorStream(true).start();
    console = new java.io.OutputStreamWriter(device.getOutputStream());
    Thread reader = new Thread(() ->
    {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream())))
      {
        for (String s; (s = in.readLine()) != null; )
          output.append(s).append('\n');
      } catch (Exception ex)
      {
      }
    });
    reader.setDaemon(true);
    reader.start();
    await("device ready");
  }

  // Types the command on the stand-in's console.
  void type(String command) throws Exception
  {
    console.write(command + "\n");
    console.flush();
  }

  // Waits until the stand-in has printed the text.
  void await(String text) throws Exception
  {
    long end = System.currentTimeMillis() + Gui.TIMEOUT;
    while (output.indexOf(text) < 0)
    {
      if (System.currentTimeMillis() > end || !device.isAlive())
        throw new AssertionError("device did not print " + text + ":\n" + output);
      Thread.sleep(50);
    }
  }

  // The stand-in's table as its console prints it.
  String table() throws Exception
  {
    int start = output.length();
    type("table");
    Thread.sleep(500);
    return output.substring(start);
  }

  void stop()
  {
    device.destroy();
  }
}
