/*
 * Starts the program through the Gui helpers and checks the main frame's title and menu names. It
 * then waits until the About dialog stops showing while the main frame still shows.
 */
package mellezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

/**
 * The program starts with its main window, and the About dialog shows as a splash that hides
 * itself.
 */
class StartTest
{
  @Test
  void opensMainWindowWithSplash() throws Exception
  {
    MainFrame frame = Gui.start();
    // Fetched right after start, so that the later wait watches this same dialog instance hide
    // itself.
    AboutDoggyDialog splash = Gui.window(AboutDoggyDialog.class);
    assertEquals(Main.applicationTitle, Gui.onEdt(frame::getTitle));
    // Swing state is read through Gui.onEdt rather than directly on the test thread.
    JMenuBar menus = Gui.onEdt(frame::getJMenuBar);
    assertEquals("File Edit Settings Transfer Window Help", Gui.onEdt(() ->
    {
      StringBuilder names = new StringBuilder();
      for (int i = 0; i < menus.getMenuCount(); i++)
        names.append(i > 0 ? " " : "").append(menus.getMenu(i).getText());
      return names.toString();
    }));
    Gui.waitFor(() -> !splash.isShowing());
    assertTrue(Gui.onEdt(frame::isShowing));
  }
}
