/*
 * STAND-IN FOR THE FIELD DEVICE. The device is the host that this machine lacks; this program plays
 * it on one end of a serial line (a pseudo-terminal made by socat), answering the program as the
 * device does: point tables by the ASCII and the V2 protocol, WMM parameter uploads, and
 * measurement messages for the logger. It keeps the last point table it received.
 *
 * Run with the JDK alone:  java stubs/Device.java <pty> [points.csv]
 * points.csv, a point list saved by the program, is the table it starts with.
 * Console commands:
 *   send        sends the table by the ASCII protocol (the device's "Send" of its point manager)
 *   table       prints the table
 *   log <file>  sends each line of the file as a measurement message
 *   <line>      any other line is sent as a measurement message; a V2 line that ends in "/xxxx"
 *               ("#SS/II/NN/.../xxxx") gets its checksum filled in there
 */

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the serial line on a daemon thread that queues each non-empty line, and the main loop
 * hands queued lines one at a time to handle, which routes them by shape to the ASCII,
 * magnetic-variation or V2 handler. An upload builds up in pending and replaces table only when
 * its end message arrives, while console commands run on a second thread; write is synchronized so
 * that their output does not interleave. During a V2 download, waitFor takes lines from the same
 * queue, so any line that is not the awaited message id is printed and dropped.
 */
public class Device
{
  private static final String CRLF = "\r\n";
  private static final String DASHES = "---------------";
  private static final int ACK_TIMEOUT = 2000;
  private static final List<String> POINT_TYPES = List.of("TgtPt", "RefPt", "ObsPt", "GunPt");
  // column-header line and point-line field count (without the leading '#') of each grid
  private static final Map<String, String> HEADERS = Map.of(
      "UTM", "#;GRID;CAT;NO;EASTING;NORTHING;ALTITUDE;ZONE;HEMISPHERE;REMARK1[15];REMARK2[15]",
      "MGRS", "#;GRID;CAT;NO;MGRS;ALTITUDE;REMARK1[15];REMARK2[15]",
      "LALO", "#;GRID;CAT;NO;LATITUDE;LONGITUDE;ALTITUDE;REMARK1[15];REMARK2[15]");
  private static final Map<String, Integer> FIELDS = Map.of("UTM", 10, "MGRS", 7, "LALO", 8);

  private static OutputStream out;
  private static final BlockingQueue<String> incoming = new LinkedBlockingQueue<>();

  // the table: its grid and its points as the fields of a point line, GRID first
  private static String tableGrid = "UTM";
  private static List<String[]> table = new ArrayList<>();

  // an upload in progress
  private static List<String[]> pending;
  private static String pendingGrid;
  private static int asciiLine;
  private static int magVarLine;
  private static int numerator;

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("usage: java stubs/Device.java <pty> [points.csv]");
      System.exit(2);
    }
    if (args.length > 1)
      loadTable(Path.of(args[1]));
    out = new FileOutputStream(args[0]);
    BufferedReader line = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.ISO_8859_1));
    Thread reader = new Thread(() ->
    {
      try
      {
        for (String s; (s = line.readLine()) != null; )
        {
          if (!s.isEmpty())
            incoming.add(s);
        }
      } catch (IOException ex)
      {
        System.out.println("serial line closed: " + ex);
      }
    });
    reader.setDaemon(true);
    reader.start();
    Thread console = new Thread(Device::console);
    console.setDaemon(true);
    console.start();
    System.out.println("device ready on " + args[0] + ", " + table.size() + " points");
    while (true)
      handle(incoming.take());
  }

  // ---------------------------------------------------------------- console

  private static void console()
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    try
    {
      for (String s; (s = in.readLine()) != null; )
      {
        s = s.strip();
        if (s.equals("send"))
          sendTableAscii();
        else if (s.equals("table"))
          table.forEach(p -> System.out.println(String.join(";", p)));
        else if (s.startsWith("log "))
        {
          for (String m : Files.readAllLines(Path.of(s.substring(4).strip())))
          {
            if (!m.isBlank())
              sendMeasurement(m.strip());
            Thread.sleep(300);
          }
        } else if (!s.isEmpty())
          sendMeasurement(s);
      }
    } catch (Exception ex)
    {
      System.out.println("console: " + ex);
    }
  }

  private static void sendMeasurement(String line)
  {
    write(isV2(line) && line.endsWith("/xxxx") ? withChecksum(line) : line + CRLF);
  }

  private static synchronized void write(String s)
  {
    System.out.println(">> " + s.strip());
    try
    {
      out.write(s.getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
    } catch (IOException ex)
    {
      System.out.println("write failed: " + ex);
    }
  }

  // ---------------------------------------------------------------- received lines

  private static void handle(String line)
  {
    System.out.println("<< " + line);
    if (line.startsWith("#;START;"))
      magVarLine = 0;
    if (magVarLine > 0)
      handleMagVar(line);
    else if (line.startsWith("#;"))
      handleAscii(line);
    else if (isV2(line))
      handleV2(line + CRLF);
    else
      System.out.println("   (not understood)");
  }

  private static void handleAscii(String line)
  {
    String[] f = line.split(";", -1);
    String kind = f.length > 2 ? f[1] + ";" + f[2] : f[1];
    if (kind.equals("START;POINTS"))
    {
      pending = new ArrayList<>();
      pendingGrid = null;
      asciiLine = 1;
      write("Delete all points ..." + CRLF);
    } else if (kind.equals("START;MAGVAR"))
    {
      magVarLine = 1;
      write("MagVar start message received" + CRLF);
    } else if (pending == null)
    {
      System.out.println("   (no table upload started)");
    } else if (f[1].equals("GRID"))
    {
      asciiLine++;
      pendingGrid = HEADERS.entrySet().stream().filter(e -> e.getValue().equals(line)).map(Map.Entry::getKey)
          .findFirst().orElse(null);
      if (pendingGrid == null)
        writeError("Line " + asciiLine + ": unknown point table columns");
      else
        write("Point tab header message received." + CRLF);
    } else if (kind.equals("END;POINTS"))
    {
      table = pending;
      tableGrid = pendingGrid != null ? pendingGrid : tableGrid;
      pending = null;
      write("Point tab footer message received." + CRLF);
    } else
    {
      asciiLine++;
      String[] point = Arrays.copyOfRange(f, 1, f.length);
      String error = checkPoint(point, pendingGrid);
      if (error == null)
      {
        pending.add(point);
        write("Line " + asciiLine + " -> ok" + CRLF);
      } else
      {
        writeError("Line " + asciiLine + ": " + error);
      }
    }
  }

  private static void writeError(String text)
  {
    write(DASHES + CRLF + "ERROR " + text + CRLF + DASHES + CRLF);
  }

  // Magnetic-variation parameters: a header line, then "n;m;g;h;dg;dh" lines, then the footer.
  private static void handleMagVar(String line)
  {
    magVarLine++;
    if (line.contains("#;END;MAGVAR;"))
    {
      magVarLine = 0;
      write("MagVar tab footer message received." + CRLF);
      return;
    }
    if (magVarLine == 2)
      return; // the header line gets no answer
    String[] f = line.split(";", -1);
    String error = null;
    try
    {
      if (f.length != 6)
        error = "6 values expected, " + f.length + " found";
      else
      {
        int n = Integer.parseInt(f[0].strip());
        int m = Integer.parseInt(f[1].strip());
        for (int i = 2; i < 6; i++)
          Double.parseDouble(f[i].strip());
        if (n < 1 || n > 12 || m < 0 || m > n)
          error = "degree or order out of range";
      }
    } catch (NumberFormatException ex)
    {
      error = "not a number: " + ex.getMessage();
    }
    if (error == null)
      write("Line " + magVarLine + " ok" + CRLF);
    else
      writeError("Line " + magVarLine + ": " + error);
  }

  // ---------------------------------------------------------------- points

  /**
   * @return what is wrong with the point, or null when it is right
   */
  private static String checkPoint(String[] p, String grid)
  {
    if (grid == null)
      return "point before the column header";
    if (p.length != FIELDS.get(grid))
      return FIELDS.get(grid) + " fields expected, " + p.length + " found";
    if (!p[0].equals(grid))
      return "grid " + p[0] + " in a " + grid + " table";
    if (!POINT_TYPES.contains(p[1]))
      return "unknown point type " + p[1];
    try
    {
      range("point number", Double.parseDouble(p[2]), 1, 99999);
      int i = 3;
      if (grid.equals("UTM"))
      {
        range("east", Double.parseDouble(p[i++]), 100000, 900000);
        range("north", Double.parseDouble(p[i++]), 0, 10000000);
        range("altitude", Double.parseDouble(p[i++]), -1200, 12000);
        range("zone", Double.parseDouble(p[i++]), 1, 60);
        if (!p[i].equals("N") && !p[i].equals("S"))
          return "hemisphere " + p[i];
      } else if (grid.equals("MGRS"))
      {
        if (!p[i++].matches("(0[1-9]|[1-5]\\d|60)[C-HJ-NP-X][A-HJ-NP-Z][A-HJ-NP-V]\\d{10}"))
          return "MGRS coordinate " + p[i - 1];
        range("altitude", Double.parseDouble(p[i]), -1200, 12000);
      } else
      {
        range("latitude", Double.parseDouble(p[i++]), -80, 84);
        range("longitude", Double.parseDouble(p[i++]), -180, 180);
        range("altitude", Double.parseDouble(p[i]), -1200, 12000);
      }
    } catch (NumberFormatException ex)
    {
      return "not a number: " + ex.getMessage();
    } catch (IllegalArgumentException ex)
    {
      return ex.getMessage();
    }
    for (int i = p.length - 2; i < p.length; i++)
    {
      if (!p[i].matches("[A-Z0-9 ]{0,15}"))
        return "remark " + p[i];
    }
    return null;
  }

  private static void range(String name, double value, double min, double max)
  {
    if (!(value >= min && value <= max))
      throw new IllegalArgumentException(name + " " + value + " out of range");
  }

  private static void loadTable(Path file) throws IOException
  {
    List<String> lines = Files.readAllLines(file);
    String grid = HEADERS.entrySet().stream().filter(e -> lines.size() > 1 && e.getValue().equals(lines.get(1)))
        .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new IOException("no point table: " + file));
    List<String[]> points = new ArrayList<>();
    for (String line : lines.subList(2, lines.size()))
    {
      if (line.startsWith("#;END;"))
        break;
      String[] f = line.split(";", -1);
      String[] point = Arrays.copyOfRange(f, 1, f.length);
      String error = checkPoint(point, grid);
      if (error == null)
        points.add(point);
      else
        System.out.println("skipped " + line + ": " + error);
    }
    tableGrid = grid;
    table = points;
  }

  private static void sendTableAscii()
  {
    write("#;START;POINTS;;;;;;;;" + CRLF);
    write(HEADERS.get(tableGrid) + CRLF);
    for (String[] p : table)
      write("#;" + String.join(";", p) + CRLF);
    write("#;END;POINTS;;;;;;;;" + CRLF);
  }

  // ---------------------------------------------------------------- V2 messages

  private static boolean isV2(String s)
  {
    return s.length() > 6 && s.charAt(0) == '#' && s.charAt(3) == '/' && s.charAt(6) == '/' && hex(s, 4) >= 0x10;
  }

  private static int hex(String s, int pos)
  {
    try
    {
      return Integer.parseInt(s.substring(pos, pos + 2), 16);
    } catch (RuntimeException ex)
    {
      return -1;
    }
  }

  private static int checksum(String msg)
  {
    int sum = 0;
    for (int i = 0; i < msg.length() - 6; i++)
      sum += msg.charAt(i);
    return 0x10000 - sum;
  }

  // The message (without CR LF) with its checksum, the last four characters, filled in.
  private static String withChecksum(String line)
  {
    String msg = line + CRLF;
    return msg.substring(0, msg.length() - 6) + String.format("%04X", checksum(msg)) + CRLF;
  }

  private static String message(String format, Object... args)
  {
    return withChecksum(String.format(Locale.ROOT, format, args));
  }

  private static void ack(String msg, int result)
  {
    write(message("#16/10/%02X/%02X/%02X/xxxx", hex(msg, 7) & 0xFF, hex(msg, 4) & 0xFF, result));
  }

  private static void handleV2(String msg)
  {
    int id = hex(msg, 4);
    if (hex(msg, 1) != msg.length() || !msg.substring(msg.length() - 6, msg.length() - 2)
        .equals(String.format("%04X", checksum(msg))))
    {
      ack(msg, 2);
      return;
    }
    switch (id)
    {
      case 0x10:
        System.out.println("   ACK of message " + hex(msg, 7) + " id " + hex(msg, 10) + ": result " + hex(msg, 13));
        break;
      case 0x11: // start of table: the program uploads its points
        ack(msg, 0);
        pending = new ArrayList<>();
        pendingGrid = null;
        sendAndWaitAck(message("#13/12/%02X/00/xxxx", nextNumerator()));
        break;
      case 0x31:
      case 0x3B:
      case 0x36:
        String[] point = decodePoint(msg);
        if (pending == null)
          ack(msg, 1);
        else if (point == null || checkPoint(point, point[0]) != null)
          ack(msg, 3);
        else
        {
          pending.add(point);
          pendingGrid = point[0];
          ack(msg, 0);
        }
        break;
      case 0x13: // end of table: status 1 completes the table
        ack(msg, 0);
        if (pending != null && hex(msg, 13) == 1)
        {
          table = pending;
          tableGrid = pendingGrid != null ? pendingGrid : tableGrid;
          System.out.println("   table stored, " + table.size() + " points");
        }
        pending = null;
        break;
      case 0x14: // request table: the program downloads the points
        ack(msg, 0);
        sendTableV2();
        break;
      default:
        ack(msg, 1);
    }
  }

  private static int nextNumerator()
  {
    numerator = (numerator + 1) % 0x100;
    return numerator;
  }

  /**
   * Sends the message up to three times until the program acknowledges it.
   * @return true when it was acknowledged with result 0
   */
  private static boolean sendAndWaitAck(String msg)
  {
    for (int tries = 0; tries < 3; tries++)
    {
      write(msg);
      String ack = waitFor(0x10, ACK_TIMEOUT);
      if (ack == null)
        continue;
      int result = hex(ack, 13);
      if (result == 0 && hex(ack, 7) == hex(msg, 7) && hex(ack, 10) == hex(msg, 4))
        return true;
      if (result != 2)
        return false;
    }
    System.out.println("   not acknowledged");
    return false;
  }

  private static String waitFor(int id, int timeout)
  {
    try
    {
      long end = System.currentTimeMillis() + timeout;
      for (String s; (s = incoming.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
      {
        System.out.println("<< " + s);
        if (isV2(s) && hex(s, 4) == id)
          return s;
        System.out.println("   (not expected now)");
      }
    } catch (InterruptedException ex)
    {
    }
    return null;
  }

  private static void sendTableV2()
  {
    if (!sendAndWaitAck(message("#13/11/%02X/00/xxxx", nextNumerator())))
      return;
    String ready = waitFor(0x12, 5000);
    if (ready == null)
      return;
    ack(ready + CRLF, 0);
    for (String[] p : table)
    {
      if (!sendAndWaitAck(encodePoint(p)))
      {
        sendAndWaitAck(message("#16/13/%02X/00/00/xxxx", nextNumerator()));
        return;
      }
    }
    sendAndWaitAck(message("#16/13/%02X/00/01/xxxx", nextNumerator()));
  }

  private static String encodePoint(String[] p)
  {
    String head = String.format(Locale.ROOT, "%02X/%02X/%05d", nextNumerator(), POINT_TYPES.indexOf(p[1]), (int) Double.parseDouble(p[2]));
    int alt = p[0].equals("UTM") ? 5 : p.length - 3;
    String tail = String.format(Locale.ROOT, "%+06.0f/%-15s/%-15s/xxxx", Double.parseDouble(p[alt]), p[p.length - 2],
        p[p.length - 1]);
    if (p[0].equals("UTM"))
      return message("#54/31/%s/%02d/%s/%06.0f/%07.0f/%s", head, Integer.parseInt(p[6]), p[7],
          Double.parseDouble(p[3]), Double.parseDouble(p[4]), tail);
    if (p[0].equals("MGRS"))
      return message("#50/3B/%s/%s/%s", head, p[3], tail);
    return message("#55/36/%s/%+09.5f/%+010.5f/%s", head, Double.parseDouble(p[3]), Double.parseDouble(p[4]), tail);
  }

  /**
   * @return the point of a point message as the fields of a point line, or null when unreadable
   */
  private static String[] decodePoint(String msg)
  {
    String[] f = msg.substring(1, msg.length() - 2).split("/", -1);
    try
    {
      String type = POINT_TYPES.get(Integer.parseInt(f[3], 16));
      String no = String.valueOf(Integer.parseInt(f[4]));
      String r1 = f[f.length - 3].strip();
      String r2 = f[f.length - 2].strip();
      String alt = String.valueOf(Double.parseDouble(f[f.length - 4]));
      switch (hex(msg, 4))
      {
        case 0x31:
          return new String[] {"UTM", type, no, String.valueOf(Double.parseDouble(f[7])),
            String.valueOf(Double.parseDouble(f[8])), alt, String.valueOf(Integer.parseInt(f[5])), f[6], r1, r2};
        case 0x3B:
          return new String[] {"MGRS", type, no, f[5], alt, r1, r2};
        default:
          return new String[] {"LALO", type, no, String.valueOf(Double.parseDouble(f[5])),
            String.valueOf(Double.parseDouble(f[6])), alt, r1, r2};
      }
    } catch (RuntimeException ex)
    {
      return null;
    }
  }
}
