/*
 * Checks that settings persist across two real program runs. The test copies the working folder
 * into a temporary app folder and runs main there twice in separate JVMs. The "first" run changes
 * the language, the geodetic units and the window bounds and then closes the main window; the
 * "second" run prints what it started with and exits from the menu. The written settings.xml is
 * checked between the two runs, and the second run's output is checked at the end.
 */
package mellezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program, started in a process of its own, keeps its settings across runs and ends by
 * File > Exit and by the close box.
 */
class ExitTest
{
  /**
   * JUnit makes a new folder for each test, so each run starts from a fresh copy.
   */
  @TempDir
  Path dir;

  /**
   * Runs the program in another process. "first" changes settings and closes the main window,
   * "second" prints what it started with and chooses File > Exit.
   */
  public static void main(String[] args) throws Exception
  {
    MainFrame frame = Gui.launch();
    if (args[0].equals("first"))
    {
      Gui.edt(() ->
      {
        ((JMenu) Gui.getQuietly(frame, "languageMenu")).getItem(0).doClick();
        ((AbstractButton) Gui.getQuietly(frame, "geoUnitsMenuItem3")).doClick();
        frame.setBounds(10, 20, 700, 500);
        // Closing the window this way is the close box path, and the program is expected to write
        // its settings and end the process.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      });
    } else
    {
      Gui.edt(() ->
      {
        System.out.println("menu " + ((JMenu) Gui.getQuietly(frame, "fileMenu")).getText());
        System.out.println("units " + ((AbstractButton) Gui.getQuietly(frame, "geoUnitsMenuItem3")).isSelected());
        System.out.println("bounds " + frame.getBounds().x + "," + frame.getBounds().y + "," + frame.getWidth());
        ((AbstractButton) Gui.getQuietly(frame, "exitMenuItem")).doClick();
      });
    }
    // If the program has not ended the process within ten seconds, exit code 3 makes run fail,
    // because it requires 0.
    Thread.sleep(10_000);
    System.exit(3);
  }

  private String run(String step) throws Exception
  {
    // The working folder is target/app, so its parent holds the compiled classes and the
    // libraries. The ':' separators work only on Unix-like systems.
    Path target = Path.of("..").toAbsolutePath().normalize();
    Process p = new ProcessBuilder("java", "-cp", target.resolve("test-classes") + ":" + target.resolve("classes")
        + ":" + target.resolve("lib") + "/*", "mellezo.ExitTest", step)
        .directory(dir.resolve("app").toFile()).redirectErrorStream(true).start();
    // Reads all output before waitFor, so the child cannot block on a full pipe.
    String output = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), output);
    return output;
  }

  @Test
  void settingsWrittenAtExitAreReadAtTheNextStart() throws Exception
  {
    Path app = Path.of("").toAbsolutePath();
    try (Stream<Path> files = Files.walk(app))
    {
      // Files.walk gives each folder before its contents, so copying a folder first makes the
      // empty folder that its files then go into.
      for (Path f : (Iterable<Path>) files::iterator)
        Files.copy(f, dir.resolve("app").resolve(app.relativize(f).toString()));
    }
    run("first");
    String settings = Files.readString(dir.resolve("app/settings.xml"));
    assertTrue(settings.contains("<Value name=\"ActiveLanguage\">Deutsch</Value>"), settings);
    assertTrue(settings.contains("<Type title=\"Target\">TgtPt</Type>"), settings);
    String output = run("second");
    // "Datei" shows that the German choice of the first run was loaded, together with the units
    // choice and the bounds.
    assertTrue(output.contains("menu Datei\nunits true\nbounds 10,20,700\n"), output);
  }
}
