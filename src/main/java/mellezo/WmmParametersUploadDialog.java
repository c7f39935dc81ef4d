/*
 * Lets the user pick a CSV file and a COM port, then reads that file into one string and hands it
 * with the port name to a WmmParametersUpload started by the Start button. From Start until setOk
 * runs, the inputs are locked and uploadActive is true. setOk unlocks the inputs, turns the log
 * green or red and clears the flag. sendMessage appends text to the log, and both methods do their
 * Swing work on the event thread. The path field starts from the stored setting and writes back to
 * it whenever its text names an existing file. Closing during an upload asks for confirmation
 * before calling terminate and hiding.
 */
package mellezo;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class WmmParametersUploadDialog extends javax.swing.JDialog {

    /**
     * Set by the latest Start press and null before that; the close handler reads it only while
     * uploadActive is true, so it is never used before it exists.
     */
    private WmmParametersUpload upload;
    /**
     * Chooses whether closing hides at once or asks first; set by the Start handler and cleared by
     * setOk, both of which run on the event thread.
     */
    boolean uploadActive = false;
    
    /** Creates new form WmmParametersUploadDialog */
    public WmmParametersUploadDialog(java.awt.Frame parent, boolean modal) {
        
        super(parent, modal);
        
        // Must run first, because the localizing and seeding steps below use the components it
        // creates.
        initComponents();
        localizeComponents();
        // Packing after localizing sizes the dialog to the translated texts, and centring needs
        // that final size.
        pack();
        setLocationRelativeTo(parent);
        
        DoggyInternalFrame.setupPortComboBox(comboCOMPort);
        
        File fileName = new File(Main.settings.getWmmFilePath());
        // A stored path is shown only if the file still exists. The listener is attached after
        // this setText, so seeding the field does not write the setting back.
        if (fileName.exists()) editPath.setText(fileName.getAbsolutePath());
        // Remember the path whenever it points to an existing file
        editPath.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent ev)
            {
                update();
            }
            
            public void removeUpdate(DocumentEvent ev)
            {
                update();
            }
            
            public void changedUpdate(DocumentEvent ev)
            {
                // Plain text components don't fire these events
            }
            
            void update()
            {
                // Runs on every insert or removal, so half-typed paths are ignored and the setting
                // keeps the last text that named an existing file.
                boolean exists = new File(editPath.getText()).exists();
                if (exists)
                {
                    Main.settings.setWmmFilePath(editPath.getText());
                }
            }
        });
    }
    
    /**
     * Replaces the fixed English texts from initComponents. Each mnemonic is the first character
     * of its localized string, so those strings must not be empty.
     */
    void localizeComponents() {
        setTitle(Main.localization.getText("!WMM Parameters Upload", "WMMUpload.Title"));
        ((javax.swing.border.TitledBorder)panelSettings.getBorder()).setTitle(Main.localization.getText("!Settings", "WMMUpload.Settings"));
        labelCOMPort.setText(Main.localization.getText("!COM Port", "General.COMPort") + ":");
        labelCOMPort.setDisplayedMnemonic(Main.localization.getText("C", "General.COMPort.Mnemonic").charAt(0));
        labelPath.setText(Main.localization.getText("!Path", "WMMUpload.Path") + ":");
        btnBrowse.setText(Main.localization.getText("!Browse", "WMMUpload.Browse"));
        btnBrowse.setMnemonic(Main.localization.getText("B", "WMMUpload.Browse.Mnemonic").charAt(0));
        btnStart.setText(Main.localization.getText("!Start", "WMMUpload.Start"));
        btnStart.setMnemonic(Main.localization.getText("S", "WMMUpload.Start.Mnemonic").charAt(0));
    }
    
    /**
     * Locks or unlocks every input together: locked while an upload runs, unlocked by setOk or by
     * a failed file read.
     */
    public void setComponentsState(boolean enabled) {
        btnStart.setEnabled(enabled);
        editPath.setEnabled(enabled);
        btnBrowse.setEnabled(enabled);
        comboCOMPort.setEnabled(enabled);
        labelCOMPort.setEnabled(enabled);
        labelPath.setEnabled(enabled);
    }
    
    /**
     * When called off the event thread it posts itself through invokeLater, so the beep, colour
     * change and unlocking always happen on the event thread.
     */
    public void setOk(final boolean ok)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            Runnable run = new Runnable()
            {
                public void run()
                {
                    setOk(ok);
                }
            };
            SwingUtilities.invokeLater(run);
        }
        else
        {
            Toolkit.getDefaultToolkit().beep();
            memoLog.setBackground(ok ? Color.green : Color.red);
            this.toFront();
            setComponentsState(true);
            // With the flag cleared, closing the window no longer asks for confirmation.
            uploadActive = false;
        }
    }
    
    
    /**
     * Unlike setOk, it always posts through invokeLater, even on the event thread, so appends run
     * in the order they were posted.
     */
    public void sendMessage(final String text)
    {
        Runnable run = new Runnable()
        {
            public void run()
            {
                memoLog.append(text);
            }
        };
        SwingUtilities.invokeLater(run);
    }
    
    /**
     * Reads the whole file through FileReader, which uses the platform default charset, 1024
     * characters at a time until read returns -1. A missing file shows up as
     * FileNotFoundException, a subclass of IOException.
     */
    private static String readFileAsString(String filePath)
            throws java.io.IOException
    {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(
                new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead=reader.read(buf)) != -1)
        {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }
        reader.close();
        return fileData.toString();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        panelSettings = new javax.swing.JPanel();
        labelCOMPort = new javax.swing.JLabel();
        labelPath = new javax.swing.JLabel();
        comboCOMPort = new javax.swing.JComboBox();
        editPath = new javax.swing.JTextField();
        btnBrowse = new javax.swing.JButton();
        btnStart = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        memoLog = new javax.swing.JTextArea();

        // The window is not hidden automatically; formWindowClosing decides, and it can refuse
        // while an upload is active.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("WMM Parameters Upload");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        panelSettings.setBorder(javax.swing.BorderFactory.createTitledBorder("Settings"));
        labelCOMPort.setLabelFor(comboCOMPort);
        labelCOMPort.setText("COM Port:");

        labelPath.setText("Path:");

        // Placeholder items that are replaced when the constructor sets up the port combo box.
        comboCOMPort.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        btnBrowse.setText("Browse");
        btnBrowse.setMargin(new java.awt.Insets(2, 2, 2, 2));
        btnBrowse.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnBrowseActionPerformed(evt);
            }
        });

        // Labels share the first column. After an 11-pixel gap, the second column holds the
        // 237-pixel path field with the 72-pixel Browse button on one row and the port combo box
        // on another.
        GroupLayout panelSettingsLayout = new GroupLayout(panelSettings);
        panelSettings.setLayout(panelSettingsLayout);
        panelSettingsLayout.setHorizontalGroup(
            panelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelPath)
                    .addComponent(labelCOMPort))
                .addGap(11, 11, 11)
                .addGroup(panelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(panelSettingsLayout.createSequentialGroup()
                        .addComponent(editPath, GroupLayout.PREFERRED_SIZE, 237, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnBrowse, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                    .addComponent(comboCOMPort, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelSettingsLayout.setVerticalGroup(
            panelSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelSettingsLayout.createSequentialGroup()
                .addGroup(panelSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(comboCOMPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelCOMPort))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnBrowse)
                    .addComponent(editPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelPath))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        btnStart.setText("Start");
        btnStart.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnStartActionPerformed(evt);
            }
        });

        memoLog.setColumns(20);
        memoLog.setEditable(false);
        memoLog.setFont(new java.awt.Font("Courier New", 0, 12));
        memoLog.setRows(5);
        jScrollPane1.setViewportView(memoLog);

        // Stacks the settings panel, the Start button and the log vertically; the log keeps a
        // fixed height of 118 pixels.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(panelSettings, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING)
                    .addComponent(btnStart, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(16, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnStart)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pack();
    }
    
    /**
     * With no upload running, the dialog is only hidden, not disposed. Otherwise only a Yes answer
     * terminates the upload and hides the dialog; No or closing the prompt keeps it open.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        if (!uploadActive) {
            setVisible(false);
            return;
        }
        int n = JOptionPane.showConfirmDialog(this, Main.localization.getText("!WMM Parameters will be invalid in the GonioLight. Do you wish to proceed?", "WMMUpload.CloseDialog.Text"), Main.localization.getText("!WMM Parameters Invalid", "WMMUpload.CloseDialog.Title"), JOptionPane.YES_NO_OPTION);
        if (n == JOptionPane.YES_OPTION) {
            upload.terminate();
            setVisible(false);
        }
        
    }
    
    /**
     * Inputs are locked and the log is cleared before the file is read, so the catch block has to
     * unlock them again.
     */
    private void btnStartActionPerformed(java.awt.event.ActionEvent evt) {
        setComponentsState(false);
        memoLog.setText(null);
        memoLog.setBackground(Color.WHITE);
        try
        {
            // The file is read on the event thread before any upload object is created, so a read
            // failure never reaches the upload.
            String fileContents = readFileAsString(editPath.getText());
            upload = new WmmParametersUpload(this, (String)comboCOMPort.getSelectedItem(), fileContents);
            upload.start();
            // The flag is set only after start returns; a failed read leaves it false, so closing
            // does not ask.
            uploadActive = true;
        }
        catch (IOException ex)
        {
            setComponentsState(true);
            // Reports the exception message under the not-found error code, and the user can
            // change the path and press Start again.
            Error.showError(Error.OPEN_ERROR_NOT_FOUND, ex.getMessage());
        }
        
    }
    
    /**
     * The chooser opens at the remembered directory only if it still exists. On approval the
     * directory is stored and the absolute path goes into the field, which fires the document
     * listener that saves the path.
     */
    private void btnBrowseActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(Main.localization.getText("!CSV filter", "General.CSVFilter"), "csv"));
        File dir = new File(Main.settings.getOpenDialogDirectory());
        if (dir.exists())
            chooser.setCurrentDirectory(dir);
        
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            Main.settings.setOpenDialogDirectory(chooser.getCurrentDirectory().getAbsolutePath());
            editPath.setText(chooser.getSelectedFile().getAbsolutePath());
        }
        
    }
    
    // Variables declaration
    private javax.swing.JButton btnBrowse;
    private javax.swing.JButton btnStart;
    private javax.swing.JComboBox comboCOMPort;
    /**
     * Its text is both the file that Start reads and, through the document listener, the stored
     * WMM path.
     */
    private javax.swing.JTextField editPath;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel labelCOMPort;
    private javax.swing.JLabel labelPath;
    /**
     * Read-only log that Start clears and resets to white, sendMessage fills, and setOk colours by
     * result.
     */
    private javax.swing.JTextArea memoLog;
    private javax.swing.JPanel panelSettings;
    // End of variables declaration
    
}
