package mellezo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;

/**
 * Base class for all internal frames belonging to the mdi desktop pane.
 */
public abstract class DoggyInternalFrame extends JInternalFrame
{
  private static int counter = 0;
  protected static JDesktopPane frameOwner;   // the enclosing pane
  
  private int frameId;

  public DoggyInternalFrame()
  {
    // Calls the private initComponents() by name. getDeclaredMethod finds it only in the runtime
    // class itself, and any failure is ignored, so construction carries on without components.
    try
    {
      // Dynamically call the private initComponents() function of the derived frame
      Method init = getClass().getDeclaredMethod("initComponents");
      init.setAccessible(true);
      init.invoke(this);
    } catch (Exception ex)
    {
    }

    // Runs after the components exist: first subclass set-up, then localized texts, then the saved
    // size.
    afterConstruction();
    localizeComponents();
    Main.settings.getComponentSize(this);
    // Ids start at 0, rise in creation order and are never reused. getHighestFrameId() returns -1
    // before any frame exists.
    frameId = counter++;

    JInternalFrame frame = this;
    this.addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        Main.settings.setComponentSize(frame);
      }
    });
  }

  public int getFrameId()
  {
    return frameId;
  }

  public static int getHighestFrameId()
  {
    return counter - 1;
  }

  public static List<DoggyInternalFrame> getAllFrames()
  {
    // setFrameOwner() must be called first. Every frame on the pane must be a DoggyInternalFrame,
    // or the cast throws ClassCastException.
    assert (frameOwner != null);
    List<DoggyInternalFrame> result = new ArrayList<>();
    for (JInternalFrame frame : frameOwner.getAllFrames())
    {
      result.add((DoggyInternalFrame) frame);
    }
    return result;
  }

  // Setup a combo box for selecting a COM port.
  // Sets preferred port (if applicable).
  // Saves the port name to the settings when it's changed and notifies all frames.
  public static void setupPortComboBox(JComboBox combo)
  {
    // Fill the combo box with items for available ports
    combo.removeAllItems();
    for (String port : SerialPort.getAvailablePorts())
    {
      combo.addItem(port);
    }

    // If at least one item has been found, select a port
    if (combo.getItemCount() > 0)
    {
      // The stored serial port name from the settings
      String port = Main.settings.getWmmUploadComPort();

      // If no port name is stored, select the preferred port
      // otherwise select the stored port
      if (port.isEmpty())
      {
        combo.setSelectedIndex(SerialPort.getPreferredPortOffset());
      } else
      {
        // If the stored name is not among the available ports, the selection is left unchanged.
        combo.setSelectedItem(port);
      }
    }

    // Invoke an action if the COM port has been changed
    combo.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Main.settings.setWmmUploadComPort((String) combo.getSelectedItem());
        for (DoggyInternalFrame frame : getAllFrames())
        {
          frame.notifySettingsChanged();
        }
      }
    });
  }
  
  // MDI-frame owner
  public static void setFrameOwner(JDesktopPane owner)
  {
    frameOwner = owner;
  }

  public void afterConstruction()
  {
  }

  public abstract void localizeComponents();
  

  /**
   * Notification when the frame is about to close: saves the frame size and
   * clears the status bar.
   */
  public void notifyFrameClosing()
  {
    Main.settings.setComponentSize(this);
    Main.mainFrame.setStatusBarText(null, null, 0);
  }
  
  // Optionally receive a notification when settings have changed
  public void notifySettingsChanged()
  {
  }

  /**
   * Override to send a notification that the frame is about to close
   */
  @Override
  protected void fireInternalFrameEvent(int id)
  {
    // The event is delivered to listeners first, then the size is saved and the status bar
    // cleared.
    super.fireInternalFrameEvent(id);
    if (id == InternalFrameEvent.INTERNAL_FRAME_CLOSING)
    {
      notifyFrameClosing();
    }
  }
}
