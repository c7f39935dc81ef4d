package mellezo;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Non-modal window of Help > Contents, showing the page help/<language>.html of the active language.
 */
public class HelpDialog extends JDialog
{
  private final JEditorPane page = new JEditorPane();

  public HelpDialog(Frame parent, boolean modal)
  {
    super(parent, modal);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    page.setEditable(false);
    getContentPane().add(new JScrollPane(page));
    setSize(640, 480);
    setLocationRelativeTo(parent);
    Main.settings.getComponentBounds(this);
    localizeComponents();
  }

  // Shows the title and the page in the active language.
  public void localizeComponents()
  {
    setTitle(Main.localization.getText("!Help", "Menu.Help"));
    File file = new File("help", Main.settings.getActiveLanguage() + ".html");
    try
    {
      page.setPage(file.toURI().toURL());
    } catch (IOException ex)
    {
      Error.showError(Error.HELP_NOT_LOADED, file.getAbsolutePath());
    }
  }

  // The main window is closing: the window's bounds are saved.
  public void notifyMainFrameClosing()
  {
    Main.settings.setComponentBounds(this);
  }
}
