/*
 * Covers the program's point list, edit, file, format, window, help and logger features through
 * its main window, in the one program instance that Gui.start keeps for the test JVM. Because that
 * instance and its settings outlive each test, closeFrames disposes every internal frame
 * afterwards, and some tests end by choosing settings back, such as the language. Menu actions go
 * through Gui.later, because they can open modal dialogs, which answer and choose then handle.
 * Point values go in through the table model with Gui.enterPoint, and cell reads the text that the
 * table's renderer shows instead of the stored value.
 */
package mellezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the point lists, the menus and the dialogs, run from the program's main window.
 */
@Timeout(120)
class ProgramTest
{
  @TempDir
  Path dir;

  @BeforeAll
  static void start() throws Exception
  {
    Gui.start();
  }

  /**
   * Dispose skips the unsaved changes question, so the next test starts with no internal frames.
   */
  @AfterEach
  void closeFrames() throws Exception
  {
    for (DoggyInternalFrame frame : Gui.onEdt(DoggyInternalFrame::getAllFrames))
      Gui.dispose(frame);
  }

  private static void menu(String item) throws Exception
  {
    // Runs the action later on the event thread, so a modal dialog that it opens does not block
    // the test.
    AbstractButton button = Gui.get(Main.mainFrame, item);
    Gui.later(button::doClick);
  }

  private static JTable table(PointListFrame frame) throws Exception
  {
    return Gui.get(frame, "table");
  }

  private static PointListFrame list(String grid) throws Exception
  {
    PointListFrame frame = Gui.newPointList();
    Gui.edt(() -> ((JComboBox<?>) Gui.getQuietly(frame, "comboGrid")).setSelectedItem(grid));
    return frame;
  }

  private static void choose(File file) throws Exception
  {
    // Takes a showing dialog and then waits until the file chooser inside it is built.
    JDialog dialog = Gui.window(JDialog.class);
    Gui.waitFor(() -> Gui.find(dialog, JFileChooser.class) != null);
    JFileChooser chooser = Gui.find(dialog, JFileChooser.class);
    Gui.edt(() ->
    {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
  }

  // the text that the cell shows
  private static String cell(PointListFrame frame, int row, String prop) throws Exception
  {
    JTable table = table(frame);
    return Gui.onEdt(() ->
    {
      int col = frame.getPoints().getGrid().mapPropToColumn(prop);
      Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
      return ((JLabel) c).getText();
    });
  }

  @Test
  void newPointListIsEmptyInThePreferredGrid() throws Exception
  {
    PointListFrame frame = Gui.newPointList();
    PointList points = frame.getPoints();
    assertEquals(1, points.size());
    assertEquals(Grid.getInstanceByName(Main.settings.getPreferredGrid()), points.getGrid());
    // Twelve columns are expected for the preferred grid that the shipped settings name.
    assertEquals(12, Gui.onEdt(() -> table(frame).getColumnCount()));
    assertEquals("Point List", Gui.onEdt(frame::getTitle));
    assertTrue(Gui.onEdt(frame::isShowing));
  }

  @Test
  void editedCellsAreCheckedAndAppendARow() throws Exception
  {
    PointListFrame frame = list("UTM");
    // enterPoint writes its first value into the empty last row, which then appends a new empty
    // row, so the later values go to the row before the last. Hence one point leaves two rows.
    Gui.enterPoint(frame, "pointType", "Target", "id", 1, "east", 465005.0, "north", 9329005.0, "zone", 37,
        "hemisphere", "South", "altitude", 12.0);
    PointList points = frame.getPoints();
    assertEquals(2, points.size());
    assertEquals("M", cell(frame, 0, "band"));
    assertEquals("D", cell(frame, 0, "status"));
    assertEquals("South", cell(frame, 0, "hemisphere"));
    assertTrue(Gui.onEdt(() -> ((JLabel) Gui.get(Main.mainFrame, "labelStatus")).getText())
        .startsWith("Point no. 1 property Altitude: Value changed to 12.0"));

    // Same id as the first point and an east value below the range, so both rows show conflicts in
    // their status.
    Gui.enterPoint(frame, "pointType", "Target", "id", 1, "east", 50.0);
    assertEquals("ABCD", cell(frame, 1, "status"));
    assertEquals("ACD", cell(frame, 0, "status"));
    String hint = points.determinePointHint(points.getPoints().get(1), points.getGrid().mapPropToColumn("east"));
    assertEquals("East is out of range. Please enter valid floating point number between 100000.00 and 900000.00.", hint);
    assertTrue(points.determinePointHint(points.getPoints().get(1), points.getGrid().mapPropToColumn("id"))
        .startsWith("Id conflicts"));
    // Send stays off while the list has errors.
    assertFalse(Gui.onEdt(() -> ((AbstractButton) Gui.get(frame, "btnSend")).isEnabled()));

    // the MGRS and latitude/longitude editors take the text as the user types it
    PointListFrame mgrs = list("MGRS");
    // Column 4 is the coordinate column. The editor takes lower case letters and spaces and stores
    // the upper case form without spaces.
    type(mgrs, 4, "18twl 80733 04696");
    assertEquals("18TWL8073304696", mgrs.getPoints().getPoints().get(0).mgrsCoord);
    PointListFrame lalo = list("Latitude/Longitude");
    type(lalo, 4, "-32:02:19.93");
    // Worked example: 2 minutes is 0.033333 degrees and 19.93 seconds is 0.005536 degrees, so the
    // value is -32.038869, within 1e-6 of -32.03887.
    assertEquals(-32.03887, lalo.getPoints().getPoints().get(0).latitude, 1e-6);
    assertEquals("-32:02:19.93", cell(lalo, 0, "latitude"));
  }

  // Types the text into the cell's editor of the first row and ends the edit.
  private static void type(PointListFrame frame, int col, String text) throws Exception
  {
    JTable table = table(frame);
    Gui.edt(() ->
    {
      // Starting an edit, setting the editor's text and stopping the edit puts the value through
      // the editor's parsing, as typing does.
      table.editCellAt(0, col);
      ((JTextField) table.getEditorComponent()).setText(text);
      table.getCellEditor().stopCellEditing();
    });
  }

  @Test
  void gridOfAnEmptyListCanChangeAndIsRemembered() throws Exception
  {
    PointListFrame frame = list("MGRS");
    assertEquals("MGRS", frame.getPoints().getGrid().getName());
    assertEquals(8, Gui.onEdt(() -> table(frame).getColumnCount()));
    // Choosing a grid stores it as the preferred grid, which the next new list then takes.
    assertEquals("MGRS", Main.settings.getPreferredGrid());
    assertEquals("MGRS", Gui.newPointList().getPoints().getGrid().getName());
    Gui.enterPoint(frame, "id", 5);
    // Once a point is entered, the grid can no longer be changed.
    assertFalse(Gui.onEdt(() -> ((JComboBox<?>) Gui.get(frame, "comboGrid")).isEnabled()));
    // Opening a UTM list makes UTM the stored preferred grid again.
    list("UTM");
  }

  @Test
  void clickOnAColumnHeaderSorts() throws Exception
  {
    PointListFrame frame = list("UTM");
    for (int id : new int[] {3, 1, 2})
      Gui.enterPoint(frame, "pointType", "Target", "id", id);
    JTableHeader header = Gui.onEdt(() -> table(frame).getTableHeader());
    Runnable click = () ->
    {
      Rectangle r = header.getHeaderRect(3);
      // A mouse press inside column 3's header rectangle sorts by that column. The first press
      // sorts ascending and the second descending.
      header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
          r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
    };
    Gui.edt(click);
    assertEquals("1 2 3 ", ids(frame));
    Gui.edt(click);
    assertEquals("3 2 1 ", ids(frame));
    // The empty row stays last and keeps number 4 whatever the sort order.
    assertEquals(4, frame.getPoints().getPoints().lastElement().no);
  }

  /**
   * Skips the last row, which is always the empty one.
   */
  private static String ids(PointListFrame frame) throws Exception
  {
    StringBuilder ids = new StringBuilder();
    for (int row = 0; row < frame.getPoints().size() - 1; row++)
      ids.append(cell(frame, row, "id")).append(' ');
    return ids.toString();
  }

  @Test
  void editMenuCutsPastesUndoesAndRedoes() throws Exception
  {
    PointListFrame first = list("UTM");
    for (int id : new int[] {1, 2, 3})
      Gui.enterPoint(first, "pointType", "Gun", "id", id);
    JTable firstTable = table(first);
    Gui.edt(() -> firstTable.setRowSelectionInterval(0, 1));
    assertTrue(Gui.onEdt(() -> ((AbstractButton) Gui.get(Main.mainFrame, "cutMenuItem")).isEnabled()));
    menu("cutMenuItem");
    Gui.waitFor(() -> first.getPoints().size() == 2);
    // Cutting the first two of three points leaves id 3, which is renumbered as point 1.
    assertEquals("3 ", ids(first));
    assertEquals(1, first.getPoints().getPoints().get(0).no);

    PointListFrame other = list("MGRS");
    // Paste stays off in an MGRS list while the clipboard holds UTM points.
    assertFalse(Gui.onEdt(() -> ((AbstractButton) Gui.get(Main.mainFrame, "pasteMenuItem")).isEnabled()));
    PointListFrame second = list("UTM");
    assertTrue(Gui.onEdt(() -> ((AbstractButton) Gui.get(Main.mainFrame, "pasteMenuItem")).isEnabled()));
    menu("pasteMenuItem");
    Gui.waitFor(() -> second.getPoints().size() == 3);
    assertEquals("1 2 ", ids(second));
    menu("undoMenuItem");
    Gui.waitFor(() -> second.getPoints().size() == 1);
    menu("redoMenuItem");
    Gui.waitFor(() -> second.getPoints().size() == 3);
    menu("undoMenuItem");
    Gui.waitFor(() -> second.getPoints().size() == 1);
    // A new edit after an undo drops the redo step.
    Gui.enterPoint(second, "id", 7);
    assertFalse(Gui.onEdt(() -> second.isEditCommandAvaiable(Commands.EditCommandId.REDO)));

    // setSelected can throw a checked exception, which a Callable may throw and a Runnable may
    // not, hence onEdt and the null.
    Gui.onEdt(() ->
    {
      first.setSelected(true);
      return null;
    });
    // Undo works on the selected frame's own history, so it brings back the cut rows in the first
    // list.
    menu("undoMenuItem");
    Gui.waitFor(() -> first.getPoints().size() == 4);
    assertEquals("1 2 3 ", ids(first));
    Gui.edt(() -> firstTable.setRowSelectionInterval(2, 2));
    menu("copyMenuItem");
    menu("deleteMenuItem");
    Gui.waitFor(() -> first.getPoints().size() == 3);
    // Copy replaced the clipboard, so the clipboard now holds the point with id 3 instead of the
    // two cut ones.
    assertEquals(3, Main.clipboard.get(0).id);
    Gui.dispose(other);
  }

  private static Path write(Path file, String... lines) throws Exception
  {
    Files.write(file, List.of(lines));
    return file;
  }

  private static final String UTM_HEADER = "#;GRID;CAT;NO;EASTING;NORTHING;ALTITUDE;ZONE;HEMISPHERE;REMARK1[15];REMARK2[15]";

  @Test
  void openReadsListsAndReportsBadFiles() throws Exception
  {
    Path good = write(dir.resolve("good.csv"), "#;START;POINTS;2026-01-02 10:11:12;;ASCII;;;;;", UTM_HEADER,
        "#;UTM;TgtPt;1;465005.0;9329005.0;40.0;37;S;A;", "#;UTM;RefPt;2;500000.0;5540000.0;1.0;32;N;;",
        "#;END;POINTS;;;;;;;;");
    menu("openMenuItem");
    choose(good.toFile());
    Gui.waitFor(() -> Main.mainFrame.getPointFrame() != null);
    PointListFrame frame = Gui.onEdt(Main.mainFrame::getPointFrame);
    // A file in the ASCII layout with UTM points opens as a UTM CM list.
    assertEquals("UTM CM", frame.getPoints().getGrid().getName());
    assertEquals(3, frame.getPoints().size());
    assertEquals("Point List - good.csv", Gui.onEdt(frame::getTitle));
    // The label shows the time from the start line, cut to minutes.
    assertEquals("2026-01-02 10:11", Gui.onEdt(() -> ((JLabel) Gui.get(frame, "labelLastMod")).getText()));

    menu("openMenuItem");
    choose(dir.resolve("missing.csv").toFile());
    String error = Gui.error();
    assertTrue(error.startsWith("Error 3\nThe file was not found.\nData: "), error);
    assertTrue(error.endsWith("missing.csv (No such file or directory)\n\nCheck the file name and the folder."), error);

    menu("openMenuItem");
    // START and POINTS swapped in the first line.
    choose(write(dir.resolve("bad.csv"), "#;POINTS;START;;;;;;;;", UTM_HEADER).toFile());
    assertTrue(Gui.error().contains("Bad file header"));
    menu("openMenuItem");
    choose(write(dir.resolve("comma.csv"), "a,b", "c,d", "e,f").toFile());
    assertTrue(Gui.error().contains("Bad file header"));

    menu("openMenuItem");
    choose(write(dir.resolve("short.csv"), "#;START;POINTS;;;;;;;;", UTM_HEADER,
        "#;UTM;TgtPt;1;465005.0;9329005.0;40.0;37;S", "#;UTM;TgtPt;x;465005.0;9329005.0;40.0;37;S;;",
        "#;END;POINTS;;;;;;;;").toFile());
    String warning = Gui.answer(JOptionPane.OK_OPTION);
    assertTrue(warning.contains("Entry errors on lines:\n[3]") && warning.contains("Parse errors on lines:\n[4]"), warning);
  }

  @Test
  void saveAsAddsExtensionAsksBeforeOverwritingAndClosingAsksToSave() throws Exception
  {
    PointListFrame frame = list("Latitude/Longitude");
    Gui.enterPoint(frame, "pointType", "Observer", "id", 4, "latitude", 48.5, "longitude", -9.25, "altitude", 400.0);
    menu("saveAsMenuItem");
    // The name has no extension, and the saved file is expected to get ".csv".
    choose(dir.resolve("points").toFile());
    Path file = dir.resolve("points.csv");
    Gui.waitFor(() -> Files.exists(file));
    List<String> lines = Files.readAllLines(file);
    assertEquals("#;GRID;CAT;NO;LATITUDE;LONGITUDE;ALTITUDE;REMARK1[15];REMARK2[15]", lines.get(1));
    // Latitude and longitude are written with a sign, zero padding and five decimals.
    assertEquals("#;LALO;ObsPt;4;+48.50000;-009.25000;400.0;;", lines.get(2));
    assertEquals("#;END;POINTS;;;;;;;;", lines.get(3));
    assertFalse(frame.getPoints().isModified());

    Gui.enterPoint(frame, "id", 5);
    menu("saveAsMenuItem");
    choose(file.toFile());
    assertEquals("Overwrite existing file?", Gui.answer(JOptionPane.YES_OPTION));
    // Index 0 is the start line and 1 the header, so index 3 is the second point.
    Gui.waitFor(() -> Files.readAllLines(file).get(3).startsWith("#;LALO;"));

    Gui.enterPoint(frame, "id", 6);
    Gui.later(frame::doDefaultCloseAction);
    // Answering yes to the unsaved changes question saves the list before the frame closes.
    assertTrue(Gui.answer(JOptionPane.YES_OPTION).startsWith("There are unsaved changes"));
    Gui.waitFor(() -> Files.readAllLines(file).get(4).startsWith("#;LALO;ObsPt;6;"));
    Gui.waitFor(() -> !frame.isShowing());
  }

  @Test
  void languageChangeRetextsOpenWindows() throws Exception
  {
    PointListFrame frame = list("UTM");
    JMenu languages = Gui.get(Main.mainFrame, "languageMenu");
    // Item 0 is German and item 1 is English.
    assertEquals("Deutsch English", Gui.onEdt(() -> languages.getItem(0).getText() + " " + languages.getItem(1).getText()));
    Gui.edt(() -> languages.getItem(0).doClick());
    assertEquals("Datei", Gui.onEdt(() -> ((JMenu) Gui.get(Main.mainFrame, "fileMenu")).getText()));
    assertEquals("Punktliste", Gui.onEdt(frame::getTitle));
    assertEquals("Rechtswert", Gui.onEdt(() -> table(frame).getColumnModel().getColumn(4).getHeaderValue()));
    assertEquals("Deutsch", Main.settings.getActiveLanguage());
    // Switches back to English, so later tests in the same JVM find the English texts.
    Gui.edt(() -> languages.getItem(1).doClick());
    assertEquals("File", Gui.onEdt(() -> ((JMenu) Gui.get(Main.mainFrame, "fileMenu")).getText()));
  }

  @Test
  void formatMenusRedisplayOpenLists() throws Exception
  {
    PointListFrame lalo = list("Latitude/Longitude");
    Gui.enterPoint(lalo, "latitude", -32.03887);
    PointListFrame mgrs = list("MGRS");
    Gui.enterPoint(mgrs, "mgrsCoord", "18TWL8073304696");
    menu("geoUnitsMenuItem2");
    Gui.waitFor(() -> Main.settings.getGeodeticUnitsFormat() == 1);
    // Degrees and decimal minutes: 0.03887 times 60 is 2.3322.
    assertEquals("-32:02.3322", cell(lalo, 0, "latitude"));
    menu("geoUnitsMenuItem3");
    Gui.waitFor(() -> Main.settings.getGeodeticUnitsFormat() == 2);
    assertEquals("-32.0388700", cell(lalo, 0, "latitude"));
    menu("geoUnitsMenuItem1");
    assertEquals("18TWL 80733 04696", cell(mgrs, 0, "mgrsCoord"));
    menu("presentMenuItem1");
    Gui.waitFor(() -> Main.settings.getMGRSCoordFormat() == 0);
    assertEquals("18TWL8073304696", cell(mgrs, 0, "mgrsCoord"));
    menu("presentMenuItem2");
    // Ends on MGRS format 1 and geodetic format 0, the states that the other tests read cells in.
    Gui.waitFor(() -> Main.settings.getMGRSCoordFormat() == 1 && Main.settings.getGeodeticUnitsFormat() == 0);
  }

  @Test
  void windowMenuSelectsAndTilesFrames() throws Exception
  {
    PointListFrame first = list("UTM");
    PointListFrame second = list("UTM");
    MDIDesktopPane desktop = Main.mainFrame.getDesktopPane();
    menu("tileVertMenuItem");
    // Vertical tiling gives each of the two frames half the desktop's width and its full height,
    // and horizontal tiling gives half the height and the full width.
    Gui.waitFor(() -> first.getWidth() == desktop.getWidth() / 2 && second.getWidth() == desktop.getWidth() / 2);
    assertEquals(desktop.getHeight(), first.getHeight());
    menu("tileHorzMenuItem");
    Gui.waitFor(() -> first.getHeight() == desktop.getHeight() / 2 && first.getWidth() == desktop.getWidth());
    assertTrue(Gui.onEdt(second::isSelected));
    menu("nextMenuItem");
    Gui.waitFor(first::isSelected);
    menu("lastMenuItem");
    Gui.waitFor(second::isSelected);
    // with no frame selected, Next selects the first frame and Last the last one
    Gui.onEdt(() ->
    {
      second.setSelected(false);
      return null;
    });
    // Clicks on the event thread and waits, so the selection can be checked straight afterwards.
    Gui.edt(((AbstractButton) Gui.get(Main.mainFrame, "nextMenuItem"))::doClick);
    assertTrue(Gui.onEdt(first::isSelected));
    Gui.onEdt(() ->
    {
      first.setSelected(false);
      return null;
    });
    Gui.edt(((AbstractButton) Gui.get(Main.mainFrame, "lastMenuItem"))::doClick);
    assertTrue(Gui.onEdt(second::isSelected));
  }

  @Test
  void helpMenuShowsPageWarrantyAndAboutDialogs() throws Exception
  {
    menu("contentMenuItem");
    HelpDialog help = Gui.window(HelpDialog.class);
    JEditorPane page = Gui.find(help, JEditorPane.class);
    // The help page loads its text separately, so the test waits for the text and not only for the
    // dialog.
    Gui.waitFor(() -> page.getDocument().getLength() > 0 && page.getText().contains("Point list window"));
    Gui.edt(help::dispose);

    menu("warrantyMenuItem");
    WarrantyDialog warranty = Gui.window(WarrantyDialog.class);
    assertEquals("Warranty", Gui.onEdt(warranty::getTitle));
    Gui.click(warranty, "okButton");
    Gui.waitFor(() -> !warranty.isShowing());

    menu("aboutJavaMenuItem");
    AboutJavaDialog java = Gui.window(AboutJavaDialog.class);
    // Shows the working folder, which for these tests is target/app.
    assertEquals(new File("").getAbsolutePath(), Gui.onEdt(() -> ((JLabel) Gui.get(java, "labelWorkDir")).getText()));
    Gui.click(java, "okButton");
    Gui.waitFor(() -> !java.isShowing());

    menu("aboutMenuItem");
    AboutDoggyDialog about = Gui.window(AboutDoggyDialog.class);
    assertEquals("About the Program", Gui.onEdt(about::getTitle));
    Gui.click(about, "okButton");
    Gui.waitFor(() -> !about.isShowing());
  }

  @Test
  void loggerWindowKeepsLegendAndDisplayChoices() throws Exception
  {
    menu("loggerMenuItem");
    Gui.waitFor(() -> DoggyInternalFrame.getAllFrames().size() == 1);
    LoggerFrame logger = (LoggerFrame) Gui.onEdt(DoggyInternalFrame::getAllFrames).get(0);
    JComboBox<?> images = Gui.get(logger, "comboImage");
    assertEquals("V2 messages", Gui.onEdt(() -> images.getItemAt(1)));
    Gui.edt(() -> images.setSelectedIndex(1));
    Gui.edt(() -> ((JComboBox<?>) Gui.getQuietly(logger, "comboDisplay")).setSelectedIndex(2));
    // The chosen legend image and display offset are stored in the settings at once.
    assertEquals(1, Main.settings.getLegendImageIndex());
    assertEquals(2, Main.settings.getLoggerDisplayOffset());
    ImagePanel panel = Gui.get(logger, "imgPanel");
    // Choosing a legend image makes the image panel build a scaled image.
    assertNotNull(Gui.get(panel, "scaledImage"));
  }
}
