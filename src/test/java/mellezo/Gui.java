package mellezo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the program as Main.main does and drives its windows. The tests run in
 * target/app, a copy of app/ that the build makes.
 */
class Gui
{
  static final long TIMEOUT = 20_000;

  /**
   * Starts the program once per test JVM with the settings that app/ ships.
   */
  static synchronized MainFrame start() throws Exception
  {
    if (Main.mainFrame == null)
    {
      Files.copy(Path.of("../../app/settings.xml"), Path.of("settings.xml"), StandardCopyOption.REPLACE_EXISTING);
      launch();
    }
    return Main.mainFrame;
  }

  // Starts the program with the settings that the working directory holds.
  static MainFrame launch() throws Exception
  {
    Main.main(new String[0]);
    waitFor(() -> Main.mainFrame != null && Main.mainFrame.isShowing());
    return Main.mainFrame;
  }

  static void waitFor(Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + TIMEOUT;
    while (!onEdt(condition))
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(50);
    }
  }

  static <T> T onEdt(Callable<T> call) throws Exception
  {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() ->
    {
      try
      {
        result.set(call.call());
      } catch (Exception ex)
      {
        error.set(ex);
      }
    });
    if (error.get() != null)
      throw error.get();
    return result.get();
  }

  static void edt(Runnable run) throws Exception
  {
    SwingUtilities.invokeAndWait(run);
  }

  // For actions that open a modal dialog: runs them later on the event thread.
  static void later(Runnable run)
  {
    SwingUtilities.invokeLater(run);
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object object, String name) throws Exception
  {
    Class<?> type = object.getClass();
    while (true)
    {
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
      } catch (NoSuchFieldException ex)
      {
        type = type.getSuperclass();
        if (type == null)
          throw ex;
      }
    }
  }

  static Object call(Object object, String name) throws Exception
  {
    Method method = object.getClass().getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(object);
  }

  static void click(Object object, String button) throws Exception
  {
    AbstractButton b = get(object, button);
    later(b::doClick);
  }

  // Waits for a showing window of the type and gives it.
  static <T extends Window> T window(Class<T> type) throws Exception
  {
    AtomicReference<T> found = new AtomicReference<>();
    waitFor(() ->
    {
      for (Window w : Window.getWindows())
      {
        if (type.isInstance(w) && w.isShowing())
          found.set(type.cast(w));
      }
      return found.get() != null;
    });
    return found.get();
  }

  /**
   * Waits for a message or confirm dialog, answers it with the value and gives its message.
   */
  static String answer(int value) throws Exception
  {
    AtomicReference<JOptionPane> pane = new AtomicReference<>();
    waitFor(() ->
    {
      for (Window w : Window.getWindows())
      {
        JOptionPane p = w.isShowing() && w instanceof JDialog ? find(w, JOptionPane.class) : null;
        if (p != null)
          pane.set(p);
      }
      return pane.get() != null;
    });
    String message = String.valueOf(pane.get().getMessage());
    edt(() -> pane.get().setValue(value));
    return message;
  }

  /**
   * Waits for the error dialog, closes it and gives its text.
   */
  static String error() throws Exception
  {
    ErrorDialog dialog = window(ErrorDialog.class);
    String text = onEdt(() -> dialog.getTitle() + "\n" + find(dialog, javax.swing.JTextArea.class).getText());
    edt(dialog::dispose);
    return text;
  }

  static <T extends Component> T find(Component root, Class<T> type)
  {
    if (type.isInstance(root))
      return type.cast(root);
    if (root instanceof Container)
    {
      for (Component c : ((Container) root).getComponents())
      {
        T found = find(c, type);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  static PointListFrame newPointList() throws Exception
  {
    edt(() -> ((AbstractButton) getQuietly(Main.mainFrame, "pointListMenuItem")).doClick());
    return onEdt(() -> Main.mainFrame.getPointFrame());
  }

  static Object getQuietly(Object object, String name)
  {
    try
    {
      return get(object, name);
    } catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  // Enters the values into the last row of the list, one cell after another as the user does.
  static void enterPoint(PointListFrame frame, Object... propsAndValues) throws Exception
  {
    edt(() ->
    {
      PointList list = frame.getPoints();
      for (int i = 0; i < propsAndValues.length; i += 2)
      {
        int row = list.size() - 1 - (i > 0 ? 1 : 0);
        list.getTableModel().setValueAt(propsAndValues[i + 1], row,
            list.getGrid().mapPropToColumn((String) propsAndValues[i]));
      }
    });
  }

  // Removes the frame without the closing questions.
  static void dispose(DoggyInternalFrame frame) throws Exception
  {
    edt(frame::dispose);
  }
}
