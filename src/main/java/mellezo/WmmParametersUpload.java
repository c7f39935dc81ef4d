package mellezo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Does the upload of the WMM (magnetic variation) parameters to the GL.
 */
public class WmmParametersUpload implements Runnable {

	/**
	 * Common communication prameters for all data up/download threads
	 */
	private static final int BAUDRATE = 9600;
	private static final int DATABITS = 8;
	private static final int STOPBITS = 1;
	private static final int PARITY = 0;

	/**
	 * Thread handling the upload process.
	 */
	Thread runner = null;

	/**
	 * Dialog to display communication messages to
	 */
	WmmParametersUploadDialog dialog;
	String comPort;

	String fileContent;

	/**
	 * Serial port handling
	 */
	SerialPort port;

	/**
	 * Reader
	 */
	BufferedReader fileReader;

	/**
	 * Set to true in order to terminate the thread
	 */
	volatile boolean cancel;


	/**
	 * Constructs the thread class for uploading
	 *
	 * @param dialog			 Information dialog
	 * @param comPort			 COM port name
	 * @param fileContent		 Content of the parameter file
	 */
	public WmmParametersUpload(WmmParametersUploadDialog dialog, String comPort, String fileContent) {
		this.dialog = dialog;
		this.comPort = comPort;
		this.fileContent = fileContent;
	}

	/**
	 * Starts the upload process
	 */
	public void start() {
		// Each instance starts at most one thread; further calls do nothing.
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}

	/**
	 * Thread implementation
	 */
	public void run() {
		// open the serial port
		port = new SerialPort();
		cancel = false;
		fileReader = new BufferedReader(new StringReader(fileContent));

		// This is the denominator shown in the "n/total" progress messages.
		String lineCount = Integer.toString(StringUtils.getLineCount(fileContent) + 1);
		try {
			port.open( comPort, BAUDRATE, DATABITS, STOPBITS, PARITY );
		} catch (Error.SerialPortException ex) {
			Error error = Error.UNABLE_TO_CONNECT;
			error.setData(comPort);
			dialog.sendMessage( error.getReason() );
			dialog.setOk(false);
			new ErrorDialog(error);
			return;
		}

		// now connect
		dialog.sendMessage( Main.localization.getText("!Connecting to the GL...", "WMMUpload.Connecting"));
		if (connect()) {
			dialog.sendMessage( Main.localization.getText("!OK\n", "WMMUpload.Ok"));
		} else {
			port.closeConnection();
			try { fileReader.close(); } catch (IOException ex) {}
			dialog.sendMessage( Main.localization.getText("!FAILED\n", "WMMUpload.Failed"));
			dialog.setOk(false);
			Error.showError(Error.UNABLE_TO_CONNECT, comPort);
			return;
		}

		try { Thread.sleep(100); } catch (InterruptedException e) {}

		try {
			// connection succesful
			// send all messages
			String line = new String();
			String lastLine = null;

			String sending = Main.localization.getText("!Sending line ", "WMMUpload.SendingLine");
			String ok = Main.localization.getText("!OK\n", "WMMUpload.Ok");
			String failed = Main.localization.getText("!FAILED\n", "WMMUpload.Failed");

			// Numbering starts at 2 because connect() already sent line 1.
			int lineCounter = 2;
			// the header line was already sent by connect()
			dialog.sendMessage( sending + Integer.toString(lineCounter++) + "/" + lineCount + "...");
			// The second line gets no reply check; only a fixed 100 ms pause follows it before the
			// next line is sent.
			line = fileReader.readLine();
			port.write( line + "\r\n");
			try { Thread.sleep(100); } catch (InterruptedException e) {}
			dialog.sendMessage( ok);

			while( (line = fileReader.readLine()) != null) {
				dialog.sendMessage( sending + Integer.toString(lineCounter++) + "/" + lineCount + "...");
				lastLine = line;
				try {
					this.sendLine(line);
					dialog.sendMessage( ok );
				} catch (IOException ex) {
					dialog.sendMessage( failed );
					dialog.sendMessage( ex.getMessage() + "\n");
					fileReader.close();
					port.closeConnection();
					this.dialog.setOk(false);
					Error.showError( Error.DATA_UPLOAD_FAILED, ex.getMessage());
					return;
				}
				// Cancellation is checked only after a line completes, so a terminate() request
				// waits for the current reply or its timeout. This path returns without calling
				// setOk.
				if (this.cancel) {
					fileReader.close();
					port.closeConnection();
					return;
				}
			}

			// The last line of the file must carry the footer marker. Otherwise the upload fails
			// through the catch below.
			if (lastLine != null && lastLine.contains("#;END;MAGVAR;") ) {
				// parameters uploaded fine
				dialog.sendMessage( Main.localization.getText("!Parameters successfully stored.\n", "WMMUpload.ParamsStored"));
			} else {
				// parameter footer not found - throw exception
				throw new IOException (Main.localization.getText("!Parameter file footer not found.\n", "WMMUpload.ParamFooterNotFound"));
			}

		} catch (IOException ex) {
			dialog.sendMessage( ex.getLocalizedMessage() );
			dialog.sendMessage( "\n" );
			try { fileReader.close(); } catch (IOException fex) {}
			port.closeConnection();
			this.dialog.setOk(false);
			Error.showError(Error.UNKNOWN_ERROR, ex.getLocalizedMessage() );
			return;
		}
		dialog.setOk(true);
		try { fileReader.close(); } catch (IOException ex) {}
		port.closeConnection();
	}

	/**
	 * Requests the thread to stop after the line currently being sent.
	 */
	public void terminate() {
		this.cancel = true;
	}


	/**
	 * Connects to the GL by sending the header line and waiting for the start confirmation
	 */
	private boolean connect() {
		try {
			port.discardInBuffer();
			port.write( fileReader.readLine() + "\r\n");
			// There are up to five reads of 400 ms each, about 2 s in total, waiting for the start
			// confirmation. Lines without all the expected words are skipped.
			for (int i=0; i<5; i++) {
				byte[] line = port.readLine( new byte[] {13, 10}, 400 ); // 400 ms timeout
				if (line != null) {
					String s = new String(line);
					if ( s.contains("MagVar") && s.contains("start") && s.contains("received") && s.contains("\r\n")) {
						return true;
					}
				}
			}
			return false;
		} catch (IOException ex) {
			Error.showError(Error.OPEN_ERROR_BAD_FILE, ex.getMessage());
			return false;
		}
	}

	private void sendLine(String line) throws IOException {
		// Stale input is dropped so an earlier reply is not taken as the answer to this line.
		port.discardInBuffer();
		port.write( line + "\r\n" );
		byte[] received = port.readLine( new byte[] {13, 10}, 800 ); // 800 ms timeout
		if (received == null) {
			throw new IOException( Main.localization.getText("!No response.", "WMMUpload.NoResponse") );
		}
		String str = new String(received);
		// A dashed line opens an error block. Lines are then collected, each read with a 400 ms
		// timeout, until the closing dashed line, and the whole block becomes the exception
		// message. A timeout ends it early with what was gathered.
		if (str.contains("---------------")) {
			// an error occured;
			StringBuilder errorMessage = new StringBuilder( str );
			do {
				received = port.readLine( new byte[] {13, 10}, 400 );
				if (received == null) {
					throw new IOException(errorMessage.toString());
				}
				str = new String(received);
				errorMessage.append(str);
			} while ( !str.contains("---------------") );

			// end of error message received
			throw new IOException( errorMessage.toString() );
		}

		// Normal lines are acknowledged with "Line" and "ok"; the footer line has its own
		// acknowledgement below. Any other reply fails the upload.
		if ( str.contains("Line") && str.contains("ok") ) {
			return;
		}

		if (str.contains("MagVar tab footer message received.")) {
			return;
		}

		throw new IOException(str);
	}
}
