package mellezo;

import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Modal dialog feeding progress communication during the transfer of points
 */
public final class TransferPointsDialog extends javax.swing.JDialog {

	private TransferPoints.Type type;
	TransferPoints process;

	private enum DialogMode {
		UPLOAD_ASCII,
		UPLOAD_V2,
		DOWNLOAD_ASCII,
		DOWNLOAD_V2,
	}



	/**
	 * Constructs the dialog for the points transfer process and starts the transfer.
	 * The itself dialog is not made visible immediately but you have to call setupDialog() for it after creation.
	 * 
	 * @param comPort COM port used to communicate with the GL
	 * @param type Download or Upload
	 * @param pointList points to be transferred
	 */
	public TransferPointsDialog( String comPort, TransferPoints.Type type, PointList pointList ) {
		// With a null owner and modal set to true, the dialog blocks input to the application's
		// other windows.
		super((JDialog) null, true); // modal
		this.type = type;
		initComponents();
		localizeComponents();

		this.setLocationRelativeTo(Main.mainFrame);
		closeButton.requestFocusInWindow();
		// The transfer thread starts before setupDialog shows the dialog, so it may report
		// progress while the dialog is still hidden. sendMessage and setTransferFinished route
		// that work through the event queue.
		this.process = new TransferPoints(this, comPort, type, pointList);
		this.process.start();
	}

	void localizeComponents() {
		// title first
		switch (this.type) {
			case Download:
				this.setTitle( Main.localization.getText("!Downloading points from GonioLight to the PC", "Transfer.Title.Download") );
				break;
			case Upload:
				this.setTitle( Main.localization.getText("!Uploading points from the PC to the GonioLight", "Transfer.Title.Upload") );
				break;
			default:
				this.setTitle("!!!!ERROR: Unsupported Type");
				break;
		}

		// other components
		this.closeButton.setText( Main.localization.getText("!Close", "Transfer.Close") );
		// charAt(0) needs a non-empty localized mnemonic string. An empty entry throws
		// StringIndexOutOfBoundsException.
		this.closeButton.setMnemonic( Main.localization.getText("C", "Transfer.Close.Mnemonic").charAt(0) );
	}

	/**
	 * Sends a message to the communication area to be added to the message text
	 *
	 * @param text Text to be sent
	 */
	public void sendMessage(String text) {
		// put it in an event queue - can be called from a different thread
		Runnable run = new Runnable() {
				public void run() {
					TransferPointsDialog.this.textArea.append(text);
					// Moving the caret to the end keeps the newest message scrolled into view.
					TransferPointsDialog.this.textArea.setCaretPosition(TransferPointsDialog.this.textArea.getDocument().getLength());
				}
			};
		SwingUtilities.invokeLater(run);
	}

	/**
	 * Sets the dialog to non-running mode - the result is shown by the background
	 * colour, the close button is enabled and the progress bar is filled.
	 * Can be called from a different thread
	 *
	 * @param ok T=successfull transfer F=failed transfer
	 */
	public void setTransferFinished(boolean ok) {
		// put it in an event queue - can be called from a different thread
		if (!SwingUtilities.isEventDispatchThread()) {
			Runnable run = new Runnable() {
				// This re-enters the method on the event thread, where the else branch does the
				// Swing work.
				public void run() { TransferPointsDialog.this.setTransferFinished(ok); }
			};
			SwingUtilities.invokeLater(run);

		} else {
			Toolkit.getDefaultToolkit().beep();

			textArea.setBackground( ok ? Color.green : Color.red );
			toFront();
			// Re-enabling the button also restores DISPOSE_ON_CLOSE, so the close box works again.
			enableCloseButton(true);
			closeButton.requestFocusInWindow();
			// Indeterminate mode is left first, because a filled bar shows no value while it is
			// indeterminate.
			progressBar.setIndeterminate(false);
			progressBar.setValue( progressBar.getMaximum() );
		}
	}

	/**
	 * Setup the dialog so that it matches the corresponding GL type
	 *
	 * @param mode selector mode to specify how the dialog is to be set up
	 */
	private void setupDialog(DialogMode mode) {
		// default setups
		this.scrollPane.setVisible(true);
		this.progressBar.setVisible(false);
		this.enableCloseButton(true);
		this.progressBar.setIndeterminate(false);
		this.progressBar.setStringPainted(false);
		switch (mode) {
			case UPLOAD_ASCII:
				this.enableCloseButton(false);
				break;
			case UPLOAD_V2:
				this.enableCloseButton(false);
				this.progressBar.setVisible(true);
				break;
			case DOWNLOAD_V2:
				this.enableCloseButton(false);
				this.scrollPane.setVisible(false);
				this.progressBar.setVisible(true);
				this.progressBar.setIndeterminate(true);
				this.progressBar.setStringPainted(true);
				break;
			// DOWNLOAD_ASCII falls through to here and keeps the defaults: text visible, progress
			// bar hidden, close button enabled.
			default:
				break;
		}
		// This clears the placeholder text from initComponents, along with any message appended
		// before this point.
		this.textArea.setText(null);
		this.pack();
		// The dialog is modal, so this call blocks the caller until the dialog is hidden.
		// downloadPoints and uploadPoints therefore return only after the dialog is closed.
		this.setVisible(true);

	}
	/**
	 * Creates a dialog box for download of points.
	 * Use sendMessage() to append additional messages and setTransferFinished() at the finish. 
	 *
	 * @param points Points to be downloaded into
	 * @param comPort Comm port to be used
	 */
	public static void downloadPoints(PointList points, String comPort) {
		TransferPointsDialog dlg = new TransferPointsDialog(comPort, TransferPoints.Type.Download, points);
		// The V2 protocol selects the progress-bar layout; any other protocol selects the text-only
		// layout.
		if (Protocols.decideProtocolForPoints(points) == Protocols.TYPE_GLV2) {
			dlg.setupDialog( DialogMode.DOWNLOAD_V2 );
		} else {
			dlg.setupDialog( DialogMode.DOWNLOAD_ASCII );
		}
	}

	/**
	 * Uploads the points to the GL. Uses gonio light version decision algorithm for minimal
	 * requirement of the points.
	 *
	 * @param comPort		comport to connect to
	 * @param points		points to be uploaded
	 */
	public static void uploadPoints(PointList points, String comPort) {
		TransferPointsDialog dlg = new TransferPointsDialog(comPort, TransferPoints.Type.Upload, points);
		if (Protocols.decideProtocolForPoints(points) == Protocols.TYPE_GLV2) {
			dlg.setupDialog( DialogMode.UPLOAD_V2 );
		} else {
			dlg.setupDialog( DialogMode.UPLOAD_ASCII );
		}
	}


	/**
	 * Updates the progress bar
	 *
	 * @param caption Progress bar caption
	 * @param current Position of the progress bar
	 * @param max Maximum of the progress bar
	 */
	public void updateProgress(String caption, int current, int max) {
		// The maximum is set before the value so the value is not clamped to the old range. For
		// example, with a maximum of 100, setValue(150) before setMaximum(200) would stay at 100.
		this.progressBar.setMaximum(max);
		this.progressBar.setValue(current);
		this.progressBar.setString(caption);
	}

	/**
	 * Access to button sensitivity; also controls whether the window can be closed
	 *
	 * @param enabled T=enable close button, F=disable it
	 */
	public void enableCloseButton(boolean enabled) {
		this.closeButton.setEnabled(enabled);
		if (enabled) {
			// The close box follows the button state. formWindowClosing relies on the two
			// matching, so change them together.
			this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		} else {
			// While the button is disabled, the window's close box does nothing, so a running
			// transfer cannot be closed either way.
			this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		}
	}

	private void initComponents() {//GEN-BEGIN:initComponents
        closeButton = new javax.swing.JButton();
        scrollPane = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();
        progressBar = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        textArea.setEditable(false);
        textArea.setColumns(20);
        textArea.setFont(new java.awt.Font("Monospaced", 0, 12));
        textArea.setLineWrap(true);
        textArea.setRows(5);
        textArea.setText("Sending points to GL ....");
        textArea.setWrapStyleWord(true);
        scrollPane.setViewportView(textArea);

        progressBar.setValue(50);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(closeButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(scrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(progressBar, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                .addGap(4, 4, 4)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeButton)
                .addContainerGap() )
        );
        pack();
    }//GEN-END:initComponents

	private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
		// Disposing the dialog releases the modal setVisible call in setupDialog. The handler then
		// waits on the event thread for the transfer thread to end.
		this.dispose();
		process.terminate();
		process.join();
	}//GEN-LAST:event_closeButtonActionPerformed

	private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		 // This acts only when closing is allowed. While the button is disabled the close
		 // operation is DO_NOTHING_ON_CLOSE and the transfer keeps running.
		 if (this.closeButton.isEnabled()) {
			 this.process.terminate();
			 this.process.join();
		 }
	}//GEN-LAST:event_formWindowClosing


	private javax.swing.JButton closeButton;
	private javax.swing.JProgressBar progressBar;
	private javax.swing.JScrollPane scrollPane;
	private javax.swing.JTextArea textArea;
    // End of variables declaration//GEN-END:variables

}
