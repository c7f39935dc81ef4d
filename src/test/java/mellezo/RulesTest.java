/*
 * Checks the program's rules with JUnit: UTM and MGRS conversion and checking, the three angle
 * text formats, semicolon point files and the errors they raise, CSV quoting, cut and paste with
 * undo, V2 point and acknowledgement messages with their checksums, settings saved to XML, and
 * text lookup by language. A @BeforeAll step fills the static Main.settings and Main.localization
 * and prepares the point variables. Every test reads or changes that shared state. The helpers
 * build one-point lists in any grid and write and reload them through byte streams, the path a
 * saved file takes.
 */
package mellezo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the jobs rest on: grids and coordinates, point files, edit commands, V2 messages,
 * settings and texts.
 */
class RulesTest
{
  /**
   * Runs once before all tests. The relative path means the tests must start in a working
   * directory two levels below the folder that holds app/settings.xml.
   */
  @BeforeAll
  static void settings() throws Exception
  {
    Main.settings = new Settings("../../app/settings.xml");
    Main.localization.setLanguage("English");
    Point.initPointVariables();
  }

  @Test
  void utmGivesLatitudeLongitudeAndBand()
  {
    // A sample reading in zone 18, northern half, checked to 1e-4 degrees.
    double[] north = Grid.UTMGrid.convertUTMToLaLo('N', 18, 4511322, 585628);
    assertEquals(40.74844, north[0], 1e-4);
    assertEquals(-73.98566, north[1], 1e-4);
    // the southern hemisphere mirrors the northern one at the equator
    double[] south = Grid.UTMGrid.convertUTMToLaLo('S', 18, 10000000 - 4511322, 585628);
    assertEquals(-north[0], south[0], 1e-9);
    assertEquals(north[1], south[1], 1e-9);
    // A northing of 10000000 in the south is the equator, and easting 500000 is the central
    // meridian of zone 56. That meridian is 56 * 6 - 183 = 153 degrees, so the result is exactly 0
    // and 153.
    assertArrayEquals(new double[] {0, 153}, Grid.UTMGrid.convertUTMToLaLo('S', 56, 10000000, 500000), 1e-9);
    // getLatitudeLetter returns an index counted from 'A', not a char: T for about 40.7 north and
    // G for 40.7 south.
    assertEquals('T' - 'A', Grid.MGRSGrid.getLatitudeLetter(north[0]));
    assertEquals('G' - 'A', Grid.MGRSGrid.getLatitudeLetter(south[0]));
    // Both ends of the band range are inclusive (84 gives X, -80 gives C), and a value just beyond
    // either end gives -1.
    assertEquals('X' - 'A', Grid.MGRSGrid.getLatitudeLetter(84));
    assertEquals('C' - 'A', Grid.MGRSGrid.getLatitudeLetter(-80));
    assertEquals(-1, Grid.MGRSGrid.getLatitudeLetter(84.1));
    assertEquals(-1, Grid.MGRSGrid.getLatitudeLetter(-80.1));

    // The band is derived from the other properties. It stays '?' while only the northing is set
    // and becomes G once the easting is set too, the same band found above for the southern point.
    Point p = new PointList(Grid.getInstanceByName("UTM")).getPoints().get(0);
    p.setProp("hemisphere", "South");
    p.setProp("north", 10000000 - 4511322.0);
    assertEquals("?", p.getProp("band"));
    p.setProp("east", 585628.0);
    assertEquals("G", p.getProp("band"));
  }

  @Test
  void mgrsCoordinatesAreValidatedFixedAndFormatted()
  {
    // A valid string is a zone from 01 to 60, a band letter, two square letters and ten digits.
    // Each false case breaks one part: zone 61, band I, second square letter W, or nine digits.
    assertTrue(Grid.MGRSGrid.validateMGRSCoord("18TWL8073304696"));
    assertFalse(Grid.MGRSGrid.validateMGRSCoord("61TWL8073304696"));
    assertFalse(Grid.MGRSGrid.validateMGRSCoord("18IWL8073304696"));
    assertFalse(Grid.MGRSGrid.validateMGRSCoord("18TWW8073304696"));
    assertFalse(Grid.MGRSGrid.validateMGRSCoord("18TWL807330469"));
    // The fixer only normalises: it removes blanks, upper-cases and pads the zone to two digits,
    // so "8 twl" becomes "08TWL". It gives null for too few digits but keeps zone 61; only
    // validateAndFixMGRSCoord then refuses it.
    assertEquals("08TWL8073304696", Grid.MGRSGrid.fixMGRSCoordString("8 twl 80733 04696"));
    assertNull(Grid.MGRSGrid.fixMGRSCoordString("18TWL807"));
    assertEquals("61TWL8073304696", Grid.MGRSGrid.fixMGRSCoordString("61twl8073304696"));
    assertNull(Grid.MGRSGrid.validateAndFixMGRSCoord("61twl8073304696"));
    // Format 1 splits the ten digits into two groups of five after the square; format 0 leaves the
    // string unbroken.
    assertEquals("18TWL 80733 04696", Grid.MGRSGrid.formatMGRSCoord(1, "18TWL8073304696"));
    assertEquals("18TWL8073304696", Grid.MGRSGrid.formatMGRSCoord(0, "18TWL8073304696"));
  }

  @Test
  void anglesAreWrittenAndReadInTheThreeFormats()
  {
    // Format 0 is degrees:minutes:seconds, 1 is degrees:decimal minutes and 2 is decimal degrees.
    // The last argument is the width of the degree field: 2 for latitude, 3 for longitude. For
    // example, 0.03887 degrees is 2.3322 minutes, and 0.3322 minutes is 19.93 seconds.
    assertEquals("-32:02:19.93", Grid.LaLoGrid.formatAngleValue(0, -32.03887, 2));
    assertEquals("+115:44.8758", Grid.LaLoGrid.formatAngleValue(1, 115.74793, 3));
    assertEquals("+005.5000000", Grid.LaLoGrid.formatAngleValue(2, 5.5, 3));
    // Parsing accepts a given decimal separator (',' here), blanks around the text and a sign.
    // Sixty minutes, a colon in decimal format, or a word all give NaN rather than an exception.
    assertEquals(-32.03887, Grid.LaLoGrid.parseAngleValue(0, "-32:02:19.93"), 1e-6);
    assertEquals(115.74793, Grid.LaLoGrid.parseAngleValue(1, "+115:44,8758", ','), 1e-6);
    assertEquals(-5.5, Grid.LaLoGrid.parseAngleValue(2, " -5.5 "), 1e-9);
    assertTrue(Double.isNaN(Grid.LaLoGrid.parseAngleValue(0, "12:60:00")));
    assertTrue(Double.isNaN(Grid.LaLoGrid.parseAngleValue(2, "12:30")));
    assertTrue(Double.isNaN(Grid.LaLoGrid.parseAngleValue(1, "north")));
    // Writes signed decimal degrees with five decimals and no padding of the degree field, so only
    // the plus sign is added to 115.74793.
    assertEquals("-32.03887", Grid.LaLoGrid.formatAngleForIO(-32.03887, 2));
    assertEquals("+115.74793", Grid.LaLoGrid.formatAngleForIO(115.74793, 3));
  }

  /**
   * Arguments alternate property name and value. An odd count would index past the end when
   * reading the last value.
   */
  private static PointList list(String grid, Object... propsAndValues)
  {
    PointList list = new PointList(Grid.getInstanceByName(grid));
    Point p = new Point(list);
    for (int i = 0; i < propsAndValues.length; i += 2)
      p.setProp((String) propsAndValues[i], propsAndValues[i + 1]);
    list.appendPoints(new Point[] {p});
    return list;
  }

  /**
   * The file flag is passed to both save and load, so each call tests one mode on both sides.
   */
  private static PointList roundTrip(PointList list, boolean file) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    list.saveCSVStream(out, file);
    PointList read = new PointList(null);
    read.loadCSVStream(new ByteArrayInputStream(out.toByteArray()), file);
    return read;
  }

  @Test
  void pointFilesKeepEveryGrid() throws Exception
  {
    // Every field is set, including a fractional easting and a negative altitude. Because
    // assertArrayEquals compares with equals, the id and zone must come back as Integer and the
    // coordinates as Double.
    PointList cm = list("UTM CM", "pointType", "GunPt", "id", 12, "east", 465005.5, "north", 9329005.0,
        "altitude", -3.0, "zone", 37, "hemisphere", "S", "remark1", "ONE", "remark2", "TWO");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    cm.saveCSVStream(out, true);
    // In file mode the first line starts with #;START;POINTS; and, split on CR LF, ends with the
    // ASCII marker followed by five empty fields.
    assertTrue(out.toString().startsWith("#;START;POINTS;"));
    assertTrue(out.toString().split("\r\n")[0].endsWith(";ASCII;;;;;"));
    PointList read = roundTrip(cm, true);
    assertEquals("UTM CM", read.getGrid().getName());
    Point p = read.getPoints().get(0);
    assertArrayEquals(new Object[] {"GunPt", 12, 465005.5, 9329005.0, -3.0, 37, "S", "ONE", "TWO"},
        new Object[] {p.pointType, p.id, p.east, p.north, p.altitude, p.zone, p.hemisphere, p.remark1, p.remark2});
    // A list read in file mode counts as unmodified; one read with file false counts as modified.
    // The grid name comes back in both modes.
    assertFalse(read.isModified());
    assertEquals("UTM", roundTrip(list("UTM", "id", 1), false).getGrid().getName());
    assertTrue(roundTrip(list("UTM", "id", 1), false).isModified());

    // MGRS text and latitude/longitude decimals must come back unchanged through the file form.
    p = roundTrip(list("MGRS", "mgrsCoord", "18TWL8073304696", "altitude", 67.0), true).getPoints().get(0);
    assertEquals("18TWL8073304696 67.0", p.mgrsCoord + " " + p.altitude);
    p = roundTrip(list("Latitude/Longitude", "latitude", -32.03887, "longitude", 115.74793), true).getPoints().get(0);
    assertEquals("-32.03887 115.74793", p.latitude + " " + p.longitude);
  }

  @Test
  void badPointFilesAreRefused()
  {
    // Built with a null grid, as in roundTrip, where the grid is taken from the stream. Every bad
    // input below raises BadFileFormatException with a message that names the fault.
    PointList list = new PointList(null);
    String header = "#;GRID;CAT;NO;MGRS;ALTITUDE;REMARK1[15];REMARK2[15]\n";
    Error.BadFileFormatException ex = assertThrows(Error.BadFileFormatException.class,
        () -> list.loadCSVStream(new StringReader("#;START;LIST;;;\n" + header + "#;END;POINTS;;;;;;;;\n"), true));
    assertEquals("Bad file header", ex.getMessage());
    ex = assertThrows(Error.BadFileFormatException.class, () -> list.loadCSVStream(
        new StringReader("#;START;POINTS;;;\n" + header + "#;MGRS;TgtPt;1;18TWL8073304696\n"), true));
    assertEquals("Bad number of entries on line: 3", ex.getMessage());
    // This line has the right eight fields, but its GRID field says UTM inside an MGRS table.
    ex = assertThrows(Error.BadFileFormatException.class, () -> list.loadCSVStream(
        new StringReader("#;START;POINTS;;;\n" + header + "#;UTM;TgtPt;1;18TWL8073304696;1;;\n"), true));
    assertEquals("Point in UTM grid was found in MGRS point table on line: 3", ex.getMessage());
    // A header without the ALTITUDE column matches no known table layout.
    ex = assertThrows(Error.BadFileFormatException.class, () -> list.loadCSVStream(
        new StringReader("#;START;POINTS;;;\n#;GRID;CAT;NO;MGRS;REMARK1[15];REMARK2[15]\n#;END\n"), true));
    assertEquals("Unsupported grid or point table columns", ex.getMessage());
  }

  @Test
  void csvKeepsEmptyAndQuotedFields() throws Exception
  {
    // Quotes protect the separator, and a doubled quote stands for one quote. Trailing empty
    // fields are kept, so "#;END;;" gives four fields. Both CR LF and a bare LF end a record.
    CSVTools.CSVReader reader = new CSVTools.CSVReader(new StringReader("#;END;;\r\na;\"b;c\";\"d\"\"e\"\n"), ';');
    var records = reader.readAll();
    assertArrayEquals(new String[] {"#", "END", "", ""}, records.get(0));
    assertArrayEquals(new String[] {"a", "b;c", "d\"e"}, records.get(1));
    java.io.StringWriter text = new java.io.StringWriter();
    // null is written as an empty field, only the field that holds the separator is quoted, and
    // each record ends with the given CR LF.
    CSVTools.CSVWriter writer = new CSVTools.CSVWriter(text, ';', "\r\n");
    writer.writeNext(new String[] {"#", null, "b;c"});
    writer.close();
    assertEquals("#;;\"b;c\"\r\n", text.toString());
    // Both texts must give 4: one has five CR LF breaks including a trailing one, the other four
    // LF breaks and none at the end.
    assertEquals(4, StringUtils.getLineCount("1\r\n2\r\n3\r\n4\r\n5\r\n"));
    assertEquals(4, StringUtils.getLineCount("1\n2\n3\n4\n5"));
  }

  /**
   * Shows each point as position:id, so order and renumbering after an edit compare as one string.
   */
  private static String ids(PointList list)
  {
    StringBuilder s = new StringBuilder();
    for (Point p : list.getPoints())
      s.append(p.no).append(':').append(p.id).append(' ');
    return s.toString();
  }

  @Test
  void cutAndPasteAreUndoneAndRedone()
  {
    PointList list = list("UTM", "id", 1);
    list.appendPoints(new Point[] {new Point(list), new Point(list)});
    list.getPoints().get(1).setProp("id", 2);
    list.getPoints().get(2).setProp("id", 3);
    Vector<Point> clip = new Vector<>();
    // Traced: the list starts as ids 1, 2, 3, 1, where the last point was never given an id.
    // Cutting rows 0 and 2 leaves 2, 1 and puts both cut points into clip. Undo restores all four
    // in their old order, and no is renumbered from 1 each time.
    Commands.CutRowsCommand cut = new Commands.CutRowsCommand(list, new int[] {0, 2}, clip);
    cut.execute();
    assertEquals("1:2 2:1 ", ids(list));
    assertEquals(2, clip.size());
    cut.undo();
    assertEquals("1:1 2:2 3:3 4:1 ", ids(list));
    cut.execute();
    // Pasting puts the two clipped points between id 2 and the last point, giving 2, 1, 3, 1. Undo
    // removes them. Each further execute adds two more, so two executes on a two-point list make
    // six.
    Commands.PasteRowsCommand paste = new Commands.PasteRowsCommand(list, clip);
    paste.execute();
    assertEquals("1:2 2:1 3:3 4:1 ", ids(list));
    paste.undo();
    assertEquals("1:2 2:1 ", ids(list));
    paste.execute();
    paste.execute();
    assertEquals(6, list.size());
  }

  private static Point point(String grid, Object... propsAndValues)
  {
    return list(grid, propsAndValues).getPoints().get(0);
  }

  @Test
  void pointsGoIntoV2MessagesAndBack()
  {
    Point utm = point("UTM", "pointType", "RefPt", "id", 42, "zone", 37, "hemisphere", "S", "east", 465005.0,
        "north", 9329005.0, "altitude", 4000.0, "remark1", "REMARK 1");
    // 7 becomes the numerator field 07. Reading the expected text: length 0x54 = 84 characters, id
    // 31 for a UTM point, type 01 for RefPt, a five-digit id, zone and hemisphere, easting and
    // northing without decimals, a signed five-digit altitude, and each remark padded to 15
    // characters.
    String msg = Protocols.encodePointV2(utm, 7);
    assertEquals("#54/31/07/01/00042/37/S/465005/9329005/+04000/REMARK 1       /               /", msg.substring(0, 78));
    assertTrue(Protocols.checkV2MessageCheckSum(msg));
    // Decoding restores every field: an empty second remark comes back as "" and the numbers come
    // back as doubles.
    Point back = Protocols.decodePointV2(msg);
    assertArrayEquals(new Object[] {"RefPt", 42, 37, "S", 465005.0, 9329005.0, 4000.0, "REMARK 1", ""},
        new Object[] {back.pointType, back.id, back.zone, back.hemisphere, back.east, back.north, back.altitude,
          back.remark1, back.remark2});

    Point mgrs = point("MGRS", "pointType", "TgtPt", "id", 2, "mgrsCoord", "18TWL8073304696", "altitude", -67.0);
    back = Protocols.decodePointV2(Protocols.encodePointV2(mgrs, 8));
    assertEquals("18TWL8073304696 -67.0", back.mgrsCoord + " " + back.altitude);
    Point lalo = point("Latitude/Longitude", "pointType", "GunPt", "id", 1, "latitude", -32.03887, "longitude", 115.74793);
    msg = Protocols.encodePointV2(lalo, 9);
    // Id 36 and length 0x55 = 85. The latitude fills a signed nine-character field, the longitude
    // ten, both with five decimals. The altitude, never set here, is written as +00000.
    assertEquals("#55/36/09/03/00001/-32.03887/+115.74793/+00000/", msg.substring(0, 47));
    back = Protocols.decodePointV2(msg);
    assertEquals(-32.03887, back.latitude, 1e-9);
    assertEquals(115.74793, back.longitude, 1e-9);

    // Changing one digit changes the character sum, so the stored checksum no longer matches.
    String corrupt = msg.replace("+115.74793", "+115.74794");
    assertFalse(Protocols.checkV2MessageCheckSum(corrupt));
  }

  @Test
  void acknowledgementsEchoTheMessage()
  {
    // Id 11, length 0x13 = 19. 0x2A is the numerator, and the first argument is written as the 00
    // field.
    String sot = Protocols.prepareStartOfTableMessage(0, 0x2A);
    assertEquals("#13/11/2A/00/", sot.substring(0, 13));
    // The checksum is 0x10000 minus the sum of all characters but the last six (four checksum
    // digits and CR LF), so adding that sum back gives exactly 0x10000.
    assertEquals(0x10000, Protocols.calcV2Checksum(sot) + sot.chars().limit(sot.length() - 6).sum());
    // The acknowledgement carries the numerator and id of the message it answers, plus the result
    // code.
    String ack = Protocols.prepareAckMessage(sot, Protocols.V2_ACK_CHECKSUM_ERROR);
    assertTrue(Protocols.isV2Message(ack) && Protocols.checkV2MessageCheckSum(ack));
    assertEquals(0x2A, Protocols.getMessageNumerator(ack));
    assertEquals(Protocols.V2_MSGID_START_TABLE, Protocols.getAckSenderId(ack));
    assertEquals(Protocols.V2_ACK_CHECKSUM_ERROR, Protocols.getAckResult(ack));
    // For text that is not a V2 message, the numerator and id are written as FF, and the result 1
    // is kept as given.
    assertEquals("#16/10/FF/FF/01/", Protocols.prepareAckMessage("#zz", 1).substring(0, 16));
  }

  @Test
  void settingsAreWrittenAndReadBack(@TempDir Path dir) throws Exception
  {
    // Works on a copy in a temporary folder, so saving never changes the settings file that the
    // other tests load.
    Path file = dir.resolve("settings.xml");
    Files.copy(Path.of("../../app/settings.xml"), file);
    Settings settings = new Settings(file.toString());
    assertEquals("English", settings.getActiveLanguage());
    // 1500 is both the fallback argument and the expected value, so this holds whether the file
    // lacks this timeout or sets it to 1500.
    assertEquals(1500, settings.getGLV2Timeout(Protocols.TIMEOUT_SEQ, 1500));
    assertNull(settings.getXMLSettingsNode("Missing"));
    settings.setActiveLanguage("Deutsch");
    settings.setMGRSCoordFormat(0);
    settings.setPreferredGrid("UTM CM");
    javax.swing.JFrame frame = new javax.swing.JFrame();
    frame.setBounds(1, 2, 300, 400);
    settings.setComponentBounds(frame);
    // Saving twice must not add blank lines to the XML. The last assertion requires that the line
    // count equal the count of non-blank lines.
    settings.save();
    settings.save();

    // A new Settings on the same path proves the values reached the file and were not only held in
    // memory.
    Settings read = new Settings(file.toString());
    assertEquals("Deutsch", read.getActiveLanguage());
    assertEquals(0, read.getMGRSCoordFormat());
    assertEquals("UTM CM", read.getPreferredGrid());
    javax.swing.JFrame other = new javax.swing.JFrame();
    // getComponentBounds applies the stored bounds to the component it is given instead of
    // returning them.
    read.getComponentBounds(other);
    assertEquals(new java.awt.Rectangle(1, 2, 300, 400), other.getBounds());
    // Saving must keep the PointTypes node: four children are expected after the round trip.
    assertEquals(4, read.getXMLSettingsNode("PointTypes").getChildNodes().getLength());
    assertEquals(Files.readString(file).lines().count(), Files.readString(file).lines().filter(l -> !l.isBlank()).count());
  }

  @Test
  void textsFallBackToTheDefault()
  {
    // getText takes a default text and a key. The key's translation wins when it is found;
    // otherwise the default is returned as given, leading '!' included.
    assertEquals("Point List", Main.localization.getText("!Point List", "PointList.Title"));
    assertEquals("!Nothing", Main.localization.getText("!Nothing", "No.Such.Key"));
    assertTrue(Main.localization.getLanguages().containsAll(java.util.List.of("Deutsch", "English")));
    // An unknown language finds no texts, so even a known key falls back to the default.
    Main.localization.setLanguage("Klingon");
    assertEquals("!Point List", Main.localization.getText("!Point List", "PointList.Title"));
    // The language is static shared state, so it is set back to English for any test that runs
    // later.
    Main.localization.setLanguage("English");
  }
}
