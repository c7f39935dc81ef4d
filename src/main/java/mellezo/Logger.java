package mellezo;

/**
 * Reads the messages that the device sends to the logger: a thread that hands each V2 message to
 * the LoggerFrame and answers it with an acknowledgement, and passes every other line on as it came.
 */
public class Logger implements Runnable
{
  private static final int BAUDRATE = 9600;
  private static final int DATABITS = 8;
  private static final int STOPBITS = 1;
  private static final int PARITY = 0;

  private Thread runner = null;
  private final LoggerFrame frame;
  private final String comPort;
  private SerialPort port;
  private volatile boolean cancel;

  public Logger(LoggerFrame frame, String comPort)
  {
    this.frame = frame;
    this.comPort = comPort;
  }

  public void start()
  {
    if (runner == null)
    {
      runner = new Thread(this);
      runner.start();
    }
  }

  // Stops reading after the current wait for a line.
  public void terminate()
  {
    cancel = true;
  }

  @Override
  public void run()
  {
    port = new SerialPort();
    try
    {
      port.open(comPort, BAUDRATE, DATABITS, STOPBITS, PARITY);
    } catch (Error.SerialPortException ex)
    {
      frame.forceDisconnect();
      Error.showError(Error.UNABLE_TO_CONNECT, comPort);
      return;
    }
    try
    {
      while (!cancel)
      {
        byte[] data = port.readLine();
        if (data == null)
          continue;
        String msg = Protocols.rawMessageToString(data);
        // isV2Message reads the first four characters, so a shorter line is no V2 message.
        if (msg.length() > 3 && Protocols.isV2Message(msg))
        {
          int result = frame.processV2Message(msg);
          port.write(Protocols.prepareAckMessage(msg, result));
        } else
        {
          frame.sendReceivedData(data);
        }
      }
    } finally
    {
      port.closeConnection();
    }
  }
}
