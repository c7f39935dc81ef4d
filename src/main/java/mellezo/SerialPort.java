/*
 * Wraps a gnu.io serial port. open() resolves the named port, opens it with a 2-second wait, sets
 * the line parameters with flow control off, takes its streams, sets a short receive timeout and
 * raises RTS. After that, callers write, discard pending input or read terminated lines through
 * those streams until closeConnection releases them. The open flag is shared by these methods and
 * gates writes, RTS and close. The static helpers list serial port names in sorted order and find
 * the index of the configured preferred port.
 */
package mellezo;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class SerialPort {
  private OutputStream os;
  private InputStream is;
  private CommPortIdentifier portId;
  private gnu.io.SerialPort sPort;
  private boolean open = false;

  /**
   * Once the port is opened, a parameter, flow-control or stream failure closes it before
   * throwing, so no port stays held. A failure to set the receive timeout is only logged.
   */
  void open(String port, int baudRate, int dataBits, int stopBits, int parity) throws Error.SerialPortException {
    // Obtain a CommPortIdentifier object for the port you want to open.
    try {
      portId = CommPortIdentifier.getPortIdentifier(port);
    } catch(NoSuchPortException e) {
      throw new Error.SerialPortException(e.getMessage());
    }

    // Open the port represented by the CommPortIdentifier object,
    // waiting up to 2 seconds for it to become available.
    try {
      sPort = (gnu.io.SerialPort) portId.open("load", 2000);
    } catch(PortInUseException e) {
      throw new Error.SerialPortException(e.getMessage());
    }

    // Set the parameters of the connection.
    try {
      sPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
    } catch(UnsupportedCommOperationException e) {
      sPort.close();
      throw new Error.SerialPortException("Unsupported parameter");
    }

    // Disable flow control
    try {
      sPort.setFlowControlMode(gnu.io.SerialPort.FLOWCONTROL_NONE);
    } catch(UnsupportedCommOperationException e) {
      sPort.close();
      throw new Error.SerialPortException("Unsupported flow control");
    }

    // Open the input and output streams for the connection.
    try {
      os = sPort.getOutputStream();
      is = sPort.getInputStream();
    } catch(IOException e) {
      sPort.close();
      throw new Error.SerialPortException("Error opening i/o streams");
    }

    // Set receive timeout
    try {
      // With a 1 ms receive timeout, is.read() returns without data instead of blocking, which
      // lets readLine run its own timeout check.
      sPort.enableReceiveTimeout(1);
    } catch(UnsupportedCommOperationException e) {
      System.err.println("unsupported comm operation " + e.getMessage());
    }
    sPort.setInputBufferSize(100000);

    open = true;
    // Must follow setting open, because setRts does nothing while open is false.
    setRts();
  }

  public void setRts() {
    if(open) sPort.setRTS(true);
  }

  public boolean isOpen() {
    return open;
  }

  public void closeConnection() {
    // If port is already closed just return.
    if(!open) return;

    // Check to make sure sPort has reference to avoid a NPE.
    if(sPort != null) {
      // A stream close error is only logged; the port itself is still closed and open is cleared,
      // so a repeated call returns at once.
      try {
        os.close();
        is.close();
      } catch(IOException e) {
        System.err.println(e);
      }
      sPort.close();
    }
    sPort = null;
    open = false;
  }

  public void write(String s) {
    // Encodes with the platform default charset. Unlike write(byte[]), this method logs failures
    // instead of throwing them.
    byte[] b = s.getBytes();
    if(!open) {
      System.err.println("serial: interface is not opened");
      return;
    }
    try {
      os.write(b);
    } catch(IOException e) {
      System.err.println("OutputStream write error: " + e);
    }
  }

  @SuppressWarnings("unused")
  public void write(byte[] b) throws Error.SerialPortException {
    if(!open) {
      throw(new Error.SerialPortException("Interface not opened!"));
    }
    try {
      os.write(b);
    } catch(IOException e) {
      throw(new Error.SerialPortException("Could not write to output stream\n" + e.getMessage()));
    }
  }

  @SuppressWarnings("unused")
  public void discardInBuffer() {
    int i;
    try {
      // Skips only the bytes available at this moment; anything arriving later stays in the
      // buffer.
      i = getIs().available();
      getIs().skip(i);
    } catch(IOException e) {
      return;
    }
  }

  @SuppressWarnings("unused")
  public void discardAndWrite(String s) throws Error.SerialPortException {
    byte[] b = s.getBytes();
    if(!open) {
      throw(new Error.SerialPortException("Interface not opened!"));
    }
    // Pending input is dropped first, so a following read sees only data that arrives after this
    // write.
    discardInBuffer();
    try {
      os.write(b);
    } catch(IOException e) {
      throw(new Error.SerialPortException("Could not write to output stream\n" + e.getMessage()));
    }
  }

  public InputStream getIs() {
    return is;
  }

  @SuppressWarnings("unused")
  public OutputStream getOs() {
    return os;
  }

  //Reads a line from serial port.
  //@param byte[] endChars: Post-string
  //@param int timeOut: milliseconds after which method returns null if enpoint is not found
  //@param int lengthLimit: maximun length for read bytes (allocation prevention)

  @SuppressWarnings("unused")
  public byte[] readLine(byte[] endChars, int timeOut, int lengthLimit) {
    String endString;
    try {
      // ISO-8859-1 maps each byte to exactly one char, so the terminator matches the bytes
      // appended below and the result converts back unchanged.
      endString = new String(endChars, "ISO-8859-1");
    } catch(UnsupportedEncodingException e) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    int c;
    long time = System.currentTimeMillis();
    do {
      // The limit is checked before each read. With the default of 200, a 200-char run without the
      // terminator returns null.
      if(sb.length() >= lengthLimit) return null;
      try {
        c = is.read();
      } catch(IOException e) {
        return null;
      }
      if(c != -1) {
        // Masking keeps the byte in 0..255 so it becomes a single char.
        c &= 0xff;
        sb.append((char) c);
        // The clock resets on every received byte, so timeOut measures silence since the last
        // byte, not total time. With a 200 ms timeOut, bytes arriving every 100 ms never time out.
        time = System.currentTimeMillis();
      }
      if(System.currentTimeMillis() - time > timeOut) return null;
    } while(sb.lastIndexOf(endString) < 0);
    return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  public byte[] readLine(byte[] endChars, int timeOut) {
    return readLine(endChars, timeOut, 200);
  }

  public byte[] readLine(byte[] endChars) {
    return readLine(endChars, 200);
  }

  public byte[] readLine() {
    // Defaults are a CR LF terminator, a 200 ms silence timeout and a 200-char limit.
    return readLine(new byte[]{13, 10});
  }

  public byte[] readLine(int timeOut) {
    return readLine(new byte[]{13, 10}, timeOut);
  }

  public static ArrayList<String> getAvailablePorts() {
    ArrayList<String> list = new ArrayList<String>();

    Enumeration en = CommPortIdentifier.getPortIdentifiers();
    while(en.hasMoreElements()) {
      CommPortIdentifier portId = (CommPortIdentifier) en.nextElement();
      if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
        list.add(portId.getName());
      }
    }
    Collections.sort(list);
    return list;
  }

  public static int getPreferredPortOffset() {
    ArrayList<String> ports = getAvailablePorts();
    String preference = Main.settings.getWmmUploadComPort();
    int offs = ports.indexOf(preference);
    // An unknown or missing preference, or an empty port list, falls back to index 0.
    if(offs < 0) offs = 0;
    return offs;
  }

}
