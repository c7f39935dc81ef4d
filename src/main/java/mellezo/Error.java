package mellezo;

import javax.swing.JOptionPane;

/**
 * List of every error number to display an error message with detail; also
 * holds the related exception types.
 */

public enum Error
{
  /**
   * Each number forms the localization keys "Error<no>.Reason" and "Error<no>.Actions", so
   * renumbering changes which texts are shown.
   */
  UNABLE_TO_CONNECT(1),
  DOWNLOAD_FAILED(2),
  OPEN_ERROR_NOT_FOUND(3),
  OPEN_ERROR_IO(4),
  OPEN_ERROR_BAD_FILE(5),
  SAVE_ERROR_IO(6),
  UNKNOWN_ERROR(7),
  DATA_UPLOAD_FAILED(8),
  SETTINGS_BAD_XML(9),
  HELP_NOT_LOADED(10),
  LOGGER_BAD_IMAGES(11),
  SETTINGS_XML_INIT(12),
  V2_UPLOAD_FAILED(13),
  V2_DOWNLOAD_FAILED(14),
  SERIAL_TRANSFER_ERROR(15),
  UNHANDLED_EXCEPTION(16),
  UPLOAD_FAILED(17),
  ERROR_LAST(99);

  /**
   * Bad file format exception.
   */
  public static class BadFileFormatException extends Exception
  {
    public BadFileFormatException(String msg)
    {
      super(msg);
    }
  }

  /**
   * V2 protocol error.
   */
  public static class V2ProtocolException extends Exception
  {
    public V2ProtocolException(String msg)
    {
      super(msg);
    }
  }

  /**
   * Serial port error.
   */
  public static class SerialPortException extends Exception
  {
    public SerialPortException(String msg)
    {
      super(msg);
    }
  }

  public static void showError(Error error, String data)
  {
    // The detail is stored on the shared enum constant and stays there until the next showError()
    // call for the same error.
    error.setData(data);
    new ErrorDialog(error);
  }

  public static void showWarning(String msg)
  {
    JOptionPane.showMessageDialog(Main.mainFrame, msg, Main.localization.getText("!Warning", "Error.Warning"), JOptionPane.WARNING_MESSAGE);
  }

  Error(int index)
  {
    no = index;
  }

  // the error number
  public int getNo()
  {
    return no;
  }

  // additional detail shown with the error message
  public void setData(String data)
  {
    this.data = data;
  }

  // additional detail shown with the error message
  public String getData()
  {
    return data;
  }

  public String getReason()
  {
    String ret = Main.localization.getText("!Error Reason", "Error" + no + ".Reason");
    // Null or empty data adds no data line, leaving only the localized reason.
    if ((data != null) && (data.length() > 0))
    {
      ret += Main.localization.getText("!Data: ", "Error.Data");
      ret += data;
      ret += "\n";
    }
    return ret;
  }

  public String getActions()
  {
    return Main.localization.getText("!Error Actions", "Error" + no + ".Actions");
  }

  
  private final int no;
  private String data;
}
