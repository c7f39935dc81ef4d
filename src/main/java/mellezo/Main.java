package mellezo;

import java.awt.EventQueue;
import java.util.Vector;

/**
 * Program start: loads the settings and the language, opens the main window with the splash and
 * saves the settings when the program exits. Run it with the folder app/ as working directory.
 */
public class Main
{
  public static final String applicationTitle = "Data Management Program";
  public static final String articleNo = "011101001";

  public static MainFrame mainFrame;
  public static Settings settings;
  public static Localization localization = new Localization();
  /**
   * Points placed on the clipboard by cut and copy; paste reads them.
   */
  public static Vector<Point> clipboard = new Vector<>();

  public static void main(String[] args)
  {
    Thread.setDefaultUncaughtExceptionHandler((thread, ex) ->
    {
      ex.printStackTrace();
      Error.showError(Error.UNHANDLED_EXCEPTION, ex.toString());
    });
    try
    {
      settings = new Settings(Settings.FILE_NAME);
      localization.setLanguage(settings.getActiveLanguage());
      Point.initPointVariables();
    } catch (Exception ex)
    {
      Error.showError(Error.SETTINGS_XML_INIT, ex.getMessage());
      System.exit(1);
    }
    Runtime.getRuntime().addShutdownHook(new Thread(() -> settings.save()));

    EventQueue.invokeLater(() ->
    {
      mainFrame = new MainFrame();
      mainFrame.setVisible(true);
      AboutDoggyDialog.showSplash();
    });
  }
}
