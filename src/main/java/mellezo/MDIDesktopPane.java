package mellezo;

import java.awt.Point;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * The main window's desktop that holds the point list and logger frames.
 */
public class MDIDesktopPane extends JDesktopPane
{
  /**
   * Adds the frame at the given position of the desktop and shows it.
   */
  public void addFrame(JInternalFrame frame, Point position)
  {
    frame.setLocation(position);
    add(frame);
    frame.setVisible(true);
  }
}
