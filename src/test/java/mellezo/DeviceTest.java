package mellezo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Point transfers, the WMM upload and the logger against the device stand-in, started from the
 * program's windows.
 */
@Timeout(120)
class DeviceTest
{
  private DeviceLine device;

  @BeforeAll
  static void start() throws Exception
  {
    // Must come before Gui.start, because it sets the gnu.io port list property and creates the
    // ports that the windows offer.
    DeviceLine.open();
    Gui.start();
    SerialPort.getAvailablePorts();
  }

  @AfterAll
  static void stop()
  {
    DeviceLine.close();
  }

  @AfterEach
  void stopDevice()
  {
    if (device != null)
      device.stop();
  }

  /**
   * Opens a new point list and picks its grid and port by the strings the combo boxes hold; a
   * string that matches no item leaves the selection as it was.
   */
  private static PointListFrame list(String grid, String port) throws Exception
  {
    PointListFrame frame = Gui.newPointList();
    Gui.edt(() ->
    {
      ((JComboBox<?>) Gui.getQuietly(frame, "comboGrid")).setSelectedItem(grid);
      ((JComboBox<?>) Gui.getQuietly(frame, "comboCOMPort")).setSelectedItem(port);
    });
    return frame;
  }

  /**
   * Waits for the transfer dialog to end, closes it and tells whether it ended well.
   */
  private static boolean transfer() throws Exception
  {
    TransferPointsDialog dialog = Gui.window(TransferPointsDialog.class);
    JTextArea text = Gui.get(dialog, "textArea");
    // Green and red are the only two end states that are waited for; while the transfer runs, the
    // area has some other colour.
    Gui.waitFor(() -> text.getBackground().equals(Color.green) || text.getBackground().equals(Color.red));
    boolean ok = Gui.onEdt(() -> text.getBackground().equals(Color.green));
    // Gives an error dialog time to appear. Any error dialog still showing fails the test with its
    // text, so a test that expects an error must take it with Gui.error first, as
    // transfersFailWithoutDevice does.
    Thread.sleep(200);
    for (java.awt.Window w : java.awt.Window.getWindows())
    {
      if (w instanceof ErrorDialog && w.isShowing())
        throw new AssertionError(Gui.error());
    }
    // Waits until the dialog is hidden, because Gui.window returns any showing dialog of the type
    // and the next transfer must find the new one.
    Gui.click(dialog, "closeButton");
    Gui.waitFor(() -> !dialog.isShowing());
    return ok;
  }

  private static void send(PointListFrame frame) throws Exception
  {
    Gui.click(frame, "btnSend");
    assertTrue(transfer());
  }

  /**
   * Two points: a target in zone 37 south with a first remark, and a reference in zone 32 north
   * with a negative altitude. After them, the list holds three rows, the last one empty.
   */
  private static void enterUtm(PointListFrame frame) throws Exception
  {
    Gui.enterPoint(frame, "pointType", "Target", "id", 1, "east", 465005.0, "north", 9329005.0, "altitude", 40.0,
        "zone", 37, "hemisphere", "South", "remark1", "FIRST");
    Gui.enterPoint(frame, "pointType", "Reference", "id", 2, "east", 500000.0, "north", 5540000.0, "altitude", -5.0,
        "zone", 32, "hemisphere", "North");
  }

  @Test
  void sendsUtmCmListByAscii() throws Exception
  {
    device = new DeviceLine();
    PointListFrame frame = list("UTM CM", DeviceLine.PORT);
    enterUtm(frame);
    send(frame);
    device.await("Point tab footer message received.");
    String table = device.table();
    assertTrue(table.contains("UTM;TgtPt;1;465005.0;9329005.0;40.0;37;S;FIRST;"), table);
    assertTrue(table.contains("UTM;RefPt;2;500000.0;5540000.0;-5.0;32;N;;"), table);
    // After a good send, the list's last sent label no longer shows the not yet sent text.
    assertFalse(Gui.onEdt(() -> ((JLabel) Gui.get(frame, "labelSentGL")).getText()).contains("Not yet"));
    Gui.dispose(frame);
  }

  @Test
  void sendsListsOfTheOtherGridsByV2() throws Exception
  {
    device = new DeviceLine();
    PointListFrame utm = list("UTM", DeviceLine.PORT);
    enterUtm(utm);
    send(utm);
    // Two points are stored: the empty last row of the list is not sent.
    device.await("table stored, 2 points");
    assertTrue(device.table().contains("UTM;TgtPt;1;465005.0;9329005.0;40.0;37;S;FIRST;"));

    PointListFrame mgrs = list("MGRS", DeviceLine.PORT);
    Gui.enterPoint(mgrs, "pointType", "Observer", "id", 7, "mgrsCoord", "18TWL8073304696", "altitude", 67.0,
        "remark2", "HILL");
    send(mgrs);
    assertTrue(device.table().contains("MGRS;ObsPt;7;18TWL8073304696;67.0;;HILL"));

    PointListFrame lalo = list("Latitude/Longitude", DeviceLine.PORT);
    Gui.enterPoint(lalo, "pointType", "Gun", "id", 3, "latitude", -32.03887, "longitude", 115.74793, "altitude", 12.0);
    send(lalo);
    assertTrue(device.table().contains("LALO;GunPt;3;-32.03887;115.74793;12.0;;"));
    for (PointListFrame f : new PointListFrame[] {utm, mgrs, lalo})
      Gui.dispose(f);
  }

  private static Path table(String grid, String header, String... points) throws Exception
  {
    Path file = Files.createTempFile("device", ".csv");
    StringBuilder text = new StringBuilder("#;START;POINTS;;;;;;;;\r\n#;GRID;CAT;NO;" + header + "REMARK1[15];REMARK2[15]\r\n");
    for (String p : points)
      text.append("#;").append(grid).append(';').append(p).append("\r\n");
    Files.writeString(file, text.append("#;END;POINTS;;;;;;;;\r\n"));
    return file;
  }

  @Test
  void receivesByAsciiWhenTheDeviceSends() throws Exception
  {
    device = new DeviceLine(table("UTM", "EASTING;NORTHING;ALTITUDE;ZONE;HEMISPHERE;",
        "TgtPt;4;465005.0;9329005.0;40.0;37;S;A;B", "GunPt;5;500000.0;5540000.0;0.0;32;N;;").toString());
    PointListFrame frame = list("UTM CM", DeviceLine.PORT);
    Gui.click(frame, "btnReceive");
    JTextArea text = Gui.get(Gui.window(TransferPointsDialog.class), "textArea");
    // The dialog names the port once the program listens, and only then is "send" typed, so the
    // table is not written before anyone reads it.
    Gui.waitFor(() -> text.getText().contains(DeviceLine.PORT));
    device.type("send");
    assertTrue(transfer());
    PointList points = frame.getPoints();
    // Two received points plus the empty row that a list always ends with.
    assertEquals(3, points.size());
    assertEquals("UTM CM", points.getGrid().getName());
    assertEquals(465005.0, points.getPoints().get(0).east);
    assertEquals("GunPt", points.getPoints().get(1).pointType);
    Gui.dispose(frame);
  }

  @Test
  void receivesByV2() throws Exception
  {
    device = new DeviceLine(table("MGRS", "MGRS;ALTITUDE;", "RefPt;9;32UMV1234567890;-12.0;NORTH;", "TgtPt;10;18TWL8073304696;5.0;;").toString());
    PointListFrame frame = list("MGRS", DeviceLine.PORT);
    Gui.click(frame, "btnReceive");
    assertTrue(transfer());
    PointList points = frame.getPoints();
    assertEquals(3, points.size());
    assertEquals("32UMV1234567890", points.getPoints().get(0).mgrsCoord);
    // The fields after the altitude are the remarks, so "NORTH" lands in remark1 as text.
    assertEquals("NORTH", points.getPoints().get(0).remark1);
    assertEquals(-12.0, points.getPoints().get(0).altitude);
    assertTrue(points.isValid());
    Gui.dispose(frame);
  }

  @Test
  void badAsciiTableLeavesTheListEmpty() throws Exception
  {
    PointListFrame frame = list("UTM CM", DeviceLine.PORT);
    // The first table has no coordinate columns, and the second has a line that names MGRS inside
    // a UTM table. Each one must end red and leave the list untouched.
    for (String table : new String[] {"#;GRID;CAT;NO;REMARK1[15];REMARK2[15]\r\n",
      "#;GRID;CAT;NO;EASTING;NORTHING;ALTITUDE;ZONE;HEMISPHERE;REMARK1[15];REMARK2[15]\r\n"
        + "#;UTM;TgtPt;4;465005.0;9329005.0;40.0;37;S;;\r\n#;MGRS;TgtPt;5;465005.0;9329005.0;40.0;37;S;;\r\n"})
    {
      // A new Peer for each table, closed before the next Receive click.
      try (Peer peer = new Peer())
      {
        Gui.click(frame, "btnReceive");
        JTextArea text = Gui.get(Gui.window(TransferPointsDialog.class), "textArea");
        Gui.waitFor(() -> text.getText().contains(DeviceLine.PORT));
        peer.write("#;START;POINTS;;;;;;;;\r\n" + table + "#;END;POINTS;;;;;;;;\r\n");
        assertFalse(transfer());
      }
      PointList points = frame.getPoints();
      // One unmodified empty row in the grid that the list had before shows that nothing of the
      // bad table was taken.
      assertEquals(1, points.size());
      assertEquals("UTM CM", points.getGrid().getName());
      assertFalse(points.getPoints().get(0).isModified());
    }
    Gui.dispose(frame);
  }

  @Test
  void transfersFailWithoutDevice() throws Exception
  {
    // The silent port has nothing on its far end, so each transfer runs until the program gives
    // up.
    PointListFrame utm = list("UTM", DeviceLine.SILENT_PORT);
    enterUtm(utm);
    Gui.click(utm, "btnSend");
    // Over V2 the program reports that its message was not acknowledged.
    assertTrue(Gui.error().contains(Main.localization.getText("", "Transfer.V2Protocol.MsgNotAcknowledged")));
    assertFalse(transfer());

    PointListFrame cm = list("UTM CM", DeviceLine.SILENT_PORT);
    enterUtm(cm);
    Gui.click(cm, "btnSend");
    // The ASCII send fails with error number 17, which the dialog title shows after the localized
    // error title.
    assertTrue(Gui.error().startsWith(Main.localization.getText("", "Error.Title") + " 17"));
    assertFalse(transfer());
    Gui.dispose(utm);
    Gui.dispose(cm);
  }

  /**
   * Writes the lines to a temporary file, runs the upload from the main menu with that port and
   * file, and returns the file path so that the caller can compare it with the stored settings.
   */
  private static String runWmmUpload(String port, String... lines) throws Exception
  {
    Path file = Files.createTempFile("wmm", ".csv");
    Files.write(file, java.util.List.of(lines));
    Gui.click(Main.mainFrame, "uploadMenuItem");
    WmmParametersUploadDialog dialog = Gui.window(WmmParametersUploadDialog.class);
    Gui.edt(() ->
    {
      ((JComboBox<?>) Gui.getQuietly(dialog, "comboCOMPort")).setSelectedItem(port);
      ((javax.swing.JTextField) Gui.getQuietly(dialog, "editPath")).setText(file.toString());
    });
    Gui.click(dialog, "btnStart");
    return file.toString();
  }

  private static String wmmResult(boolean ok) throws Exception
  {
    WmmParametersUploadDialog dialog = Gui.window(WmmParametersUploadDialog.class);
    JTextArea log = Gui.get(dialog, "memoLog");
    Color colour = ok ? Color.green : Color.red;
    // Waits for both the log colour and the end of the upload. A red log alone could be seen while
    // uploadActive is still set.
    Gui.waitFor(() -> log.getBackground().equals(colour) && !dialog.uploadActive);
    String text = Gui.onEdt(log::getText);
    // Hides the dialog instead of disposing it. Gui.window then finds it only after the next menu
    // click shows it again.
    Gui.edt(() -> dialog.setVisible(false));
    return text;
  }

  /**
   * Five lines: a start line, a column header, two coefficient rows and an end line.
   */
  private static final String[] WMM = {"#;START;MAGVAR;WMM2025;2025.0;", "#;N;M;G;H;DG;DH",
    "1;0;-29351.8;0.0;12.0;0.0", "1;1;-1410.8;4545.4;9.7;-21.5", "#;END;MAGVAR;"};

  @Test
  void uploadsWmmParameters() throws Exception
  {
    device = new DeviceLine();
    String file = runWmmUpload(DeviceLine.PORT, WMM);
    String log = wmmResult(true);
    // The log is expected to show the count "4/5" for this five line file.
    assertTrue(log.contains("4/5"), log);
    assertTrue(log.endsWith(Main.localization.getText("", "WMMUpload.ParamsStored")), log);
    assertEquals(file, Main.settings.getWmmFilePath());

    String[] bad = WMM.clone();
    bad[3] = "1;1;x;4545.4;9.7;-21.5";
    runWmmUpload(DeviceLine.PORT, bad);
    assertTrue(Gui.error().contains("Line 4: not a number"));
    assertTrue(wmmResult(false).contains("ERROR Line 4"));
  }

  @Test
  void wmmUploadFailsWithoutDevice() throws Exception
  {
    runWmmUpload(DeviceLine.SILENT_PORT, WMM);
    // The error names the silent port on which the upload failed.
    assertTrue(Gui.error().contains(DeviceLine.SILENT_PORT));
    assertTrue(wmmResult(false).endsWith(Main.localization.getText("", "WMMUpload.Failed")));
  }

  /**
   * Opens a logger from the main menu and takes it as the selected internal frame. Display index 0
   * shows parsed messages and index 1 shows the raw lines, as
   * loggerShowsDeviceMessagesAndAcknowledgesV2 expects.
   */
  private static LoggerFrame logger(int display, String port) throws Exception
  {
    Gui.edt(() -> ((javax.swing.AbstractButton) Gui.getQuietly(Main.mainFrame, "loggerMenuItem")).doClick());
    LoggerFrame frame = Gui.onEdt(() -> (LoggerFrame) ((MDIDesktopPane) Gui.get(Main.mainFrame, "desktopPane"))
        .getSelectedFrame());
    Gui.edt(() ->
    {
      ((JComboBox<?>) Gui.getQuietly(frame, "comboCOMPort")).setSelectedItem(port);
      ((JComboBox<?>) Gui.getQuietly(frame, "comboDisplay")).setSelectedIndex(display);
    });
    return frame;
  }

  /**
   * Waits until the log contains the expected text and then returns the whole log.
   */
  private static String logText(LoggerFrame frame, String expected) throws Exception
  {
    JTextArea text = Gui.get(frame, "textArea");
    Gui.waitFor(() -> text.getText().contains(expected));
    return Gui.onEdt(text::getText);
  }

  @Test
  void loggerShowsDeviceMessagesAndAcknowledgesV2() throws Exception
  {
    device = new DeviceLine();
    LoggerFrame frame = logger(0, DeviceLine.PORT);
    Gui.click(frame, "btnConnect");
    // Gives the logger time to open the port, so the typed lines arrive while it reads.
    Thread.sleep(1000);
    // This OwnPos line has no east value and must give a parse message instead of coordinates.
    device.type("OwnPos E: N:2000.0m A:15.0f");
    device.type("OwnPos E:1000.0m N:2000.0m A:15.0f");
    device.type("#39/00/00/00/Z:32U   /E:0465005/N:5540000/A:000123/0000");
    device.type("#22/32/01/+0100/-0050/+0020/xxxx");
    String log = logText(frame, "UTM Fall of Shoot:");
    assertTrue(log.contains("Observer Coordinates parser: unable to parse east value."), log);
    assertTrue(log.contains("Observer Coordinates:\n  - easting = 1000.0 meters"), log);
    assertTrue(log.contains("  - easting = 465005.0 meters"), log);
    assertTrue(log.contains("  - right = 100 meters\n  - drop = 50 meters\n  - up = 20 meters"), log);
    // In the parsed display, the raw #22 line itself does not show.
    assertFalse(log.contains("#22/32"), log);
    device.await("ACK of message 1 id 50: result 0");

    device.type("#22/32/02/+0100/-0050/+0020/0000");
    // The same message with 0000 as its last field is expected to be acknowledged with result 2
    // instead of 0.
    device.await("ACK of message 2 id 50: result 2");
    Gui.click(frame, "btnConnect");
    Thread.sleep(500); // the logger lets the port go after its current wait for a line

    // A second logger on the same port, in raw display, once the first one has let the port go.
    LoggerFrame raw = logger(1, DeviceLine.PORT);
    Gui.click(raw, "btnConnect");
    Thread.sleep(1000);
    device.type("#22/32/03/+0100/-0050/+0020/xxxx");
    log = logText(raw, "#22/32/03/");
    assertFalse(log.contains("Fall of Shoot"), log);
    device.await("ACK of message 3 id 50: result 0");
    Gui.click(raw, "btnConnect");
    Gui.dispose(frame);
    Gui.dispose(raw);
  }

  @Test
  void loggerDisconnectsWhenThePortIsGone() throws Exception
  {
    LoggerFrame frame = logger(0, DeviceLine.UNPLUGGED_PORT);
    // The pair goes away before Connect, so opening the port fails.
    DeviceLine.unplug();
    Gui.click(frame, "btnConnect");
    assertTrue(Gui.error().contains(DeviceLine.UNPLUGGED_PORT));
    // After the failure, the port box is enabled again and the button reads Connect again.
    Gui.waitFor(() -> ((JComboBox<?>) Gui.get(frame, "comboCOMPort")).isEnabled());
    assertEquals(Main.localization.getText("", "Logger.Connect"),
        Gui.onEdt(() -> ((javax.swing.JButton) Gui.get(frame, "btnConnect")).getText()));
    Gui.dispose(frame);
  }

  /**
   * A scripted device on the far end of the line, for the cases that the stand-in does not make.
   */
  private static class Peer implements AutoCloseable
  {
    /**
     * Opens the far end of the first pair directly, for writing and for reading. ISO-8859-1 maps
     * each byte to one char, so bytes pass through unchanged in both directions.
     */
    private final java.io.FileOutputStream out = new java.io.FileOutputStream(DeviceLine.DEVICE_PORT);
    private final java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
        new java.io.FileInputStream(DeviceLine.DEVICE_PORT), java.nio.charset.StandardCharsets.ISO_8859_1));

    Peer() throws Exception
    {
    }

    // Reads the next message and checks its id.
    String read(int id) throws Exception
    {
      // readLine drops a CR LF line end whole, so it is put back to give the message as it was
      // sent.
      String msg = in.readLine() + "\r\n";
      assertEquals(id, Protocols.getMessageId(msg), msg);
      return msg;
    }

    void write(String msg) throws Exception
    {
      out.write(msg.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
      out.flush();
    }

    @Override
    public void close() throws Exception
    {
      out.close();
      in.close();
    }
  }

  @Test
  void uploadResendsAfterChecksumError() throws Exception
  {
    PointListFrame frame = list("UTM", DeviceLine.PORT);
    enterUtm(frame);
    try (Peer peer = new Peer())
    {
      Gui.click(frame, "btnSend");
      // The first start of table message gets a checksum error, so the program must send the start
      // of table again before anything else.
      peer.write(Protocols.prepareAckMessage(peer.read(Protocols.V2_MSGID_START_TABLE), Protocols.V2_ACK_CHECKSUM_ERROR));
      peer.write(Protocols.prepareAckMessage(peer.read(Protocols.V2_MSGID_START_TABLE), Protocols.V2_ACK_OK));
      peer.write(Protocols.prepareReadyForTableMessage(0, 1));
      // The program must acknowledge the ready for table message with OK.
      assertEquals(Protocols.V2_ACK_OK, Protocols.getAckResult(peer.read(Protocols.V2_MSGID_ACKNOWLEDGE)));
      // One UTM point message is expected for each of the two entered points, and each is
      // acknowledged.
      for (int i = 0; i < 2; i++)
        peer.write(Protocols.prepareAckMessage(peer.read(Protocols.V2_MSGID_UTM_POINT), Protocols.V2_ACK_OK));
      String end = peer.read(Protocols.V2_MSGID_END_OF_TABLE);
      // The program's end of table reports a complete table.
      assertEquals(Protocols.V2_TABLE_STATUS_OK, Protocols.getEOTStatus(end));
      peer.write(Protocols.prepareAckMessage(end, Protocols.V2_ACK_OK));
      assertTrue(transfer());
    }
    Gui.dispose(frame);
  }

  @Test
  void downloadOfPartialTableFails() throws Exception
  {
    PointListFrame frame = list("MGRS", DeviceLine.PORT);
    // Builds an MGRS point outside any window, only so that it can be encoded as the device would
    // send it.
    PointList table = new PointList(Grid.getInstanceByName("MGRS"));
    Point point = table.getPoints().get(0);
    point.setProp("mgrsCoord", "18TWL8073304696");
    try (Peer peer = new Peer())
    {
      Gui.click(frame, "btnReceive");
      peer.write(Protocols.prepareAckMessage(peer.read(Protocols.V2_MSGID_REQUEST_TABLE), Protocols.V2_ACK_OK));
      peer.write(Protocols.prepareStartOfTableMessage(0, 1));
      peer.read(Protocols.V2_MSGID_ACKNOWLEDGE);
      peer.write(Protocols.prepareAckMessage(peer.read(Protocols.V2_MSGID_READY_FOR_TABLE), Protocols.V2_ACK_OK));
      peer.write(Protocols.encodePointV2(point, 2));
      assertEquals(Protocols.V2_ACK_OK, Protocols.getAckResult(peer.read(Protocols.V2_MSGID_ACKNOWLEDGE)));
      // The device ends the table as partial, and the program must report that and refuse the
      // table.
      peer.write(Protocols.prepareEndOfTableMessage(0, Protocols.V2_TABLE_STATUS_PARTIAL, 3));
      peer.read(Protocols.V2_MSGID_ACKNOWLEDGE);
      assertTrue(Gui.error().contains(Main.localization.getText("", "Transfer.V2Protocol.TableDownloadPartial")));
      assertFalse(transfer());
    }
    // The list keeps only its empty row, so nothing of the partial table was taken.
    assertEquals(1, frame.getPoints().size());
    Gui.dispose(frame);
  }

  @Test
  void linesKeepTheBytesReceived() throws Exception
  {
    SerialPort port = new SerialPort();
    // Uses the program's SerialPort class directly on the first pair, without any window.
    port.open(DeviceLine.PORT, 9600, 8, 1, 0);
    try (Peer peer = new Peer())
    {
      // Drops bytes left on the line from earlier tests, so the read sees only the line written
      // here.
      port.discardInBuffer();
      peer.write("A:\u00b0\r\n");
      // The degree sign is the single byte 0xB0 in ISO-8859-1, and readLine must return it
      // unchanged together with the CR LF.
      assertArrayEquals(new byte[] {'A', ':', (byte) 0xB0, 13, 10}, port.readLine(2000));
    } finally
    {
      // Closes the port even when the check fails, so later tests can open it.
      port.closeConnection();
    }
  }
}
