package mellezo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Internal frame with a legend image on top and a log of data received on a serial port below. It
 * decodes ASCII and GLv1 text commands and checks V2 messages for display.
 */
public class LoggerFrame
        extends DoggyInternalFrame
{
    // <editor-fold defaultstate="collapsed" desc="Field declaration">
    private boolean connected = false;
    /**
     * Created anew on each connect, and used only while connected is true.
     */
    private Logger logger;
    private ImageIcon img;
    private ImagePanel imgPanel;
    // </editor-fold>
    
    public LoggerFrame()
    {
        // DoggyInternalFrame has built and localized the components. Listeners are attached only
        // after the stored selections are restored, so restoring does not write back to the settings.
        setupPortComboBox(comboCOMPort);
        comboDisplay.setSelectedIndex(Main.settings.getLoggerDisplayOffset());
        comboDisplay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Main.settings.setLoggerDisplayOffset(comboDisplay.getSelectedIndex());
            }
        });
        imgPanel = new ImagePanel();
        panelImageContainer.setLayout(new BorderLayout(1, 1));
        panelImageContainer.add(imgPanel, BorderLayout.CENTER);
        int idx = Main.settings.getLegendImageIndex();
        // A stored index outside the combo's range falls back to the first image.
        if (idx < 0 || idx >= comboImage.getItemCount()) idx = 0;
        comboImage.setSelectedIndex(idx);
        // Loaded explicitly because setSelectedIndex above ran before any listener was attached.
        changeLegendImage(idx);
        comboImage.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int idx = comboImage.getSelectedIndex();
                changeLegendImage(idx);
                Main.settings.setLegendImageIndex(idx);
            }
        });
        int splitterPos = Main.settings.getLoggerSplitterPos();
        // A non-positive stored value means no saved position, so the generated divider default of
        // 200 stays.
        if (splitterPos > 0)
            splitPane.setDividerLocation(splitterPos);
    }
    
    /**
     * Caps the divider so the logging panel keeps its minimum height. With a frame height of 520
     * and a panel minimum of 150, the divider is moved to 370 at most. The legend image is then
     * scaled to the shown size.
     */
    @Override
    public void show()
    {
        super.show();
        if (splitPane.getDividerLocation() > getHeight() - panelLogging.getMinimumSize().getHeight())
            splitPane.setDividerLocation((int)(getHeight() - panelLogging.getMinimumSize().getHeight()));
        imgPanel.scaleImage();
    }
    
    /**
     * Follows the upload port from the settings, and only assigns it when the text differs.
     */
    @Override
    public void notifySettingsChanged()
    {
        String port = Main.settings.getWmmUploadComPort();
        if (!comboCOMPort.getSelectedItem().toString().equals(port))
            comboCOMPort.setSelectedItem(port);
    }
    
    /**
     * Sets all visible texts from the localization and refills the display and image combos.
     */
    @Override
    public void localizeComponents()
    {
        setTitle(Main.localization.getText("!Logger", "Logger.Title"));
        ((TitledBorder)panelLegend.getBorder()).setTitle(Main.localization.getText("!Legend", "Logger.Legend"));
        updateConnectButton();
        btnClear.setText(Main.localization.getText("!Clear", "Logger.Clear"));
        // The first character of the localized text becomes the mnemonic, so each mnemonic entry
        // must be non-empty.
        btnClear.setMnemonic(Main.localization.getText("l", "Logger.Clear.Mnemonic").charAt(0));
        labelCOMPort.setText(Main.localization.getText("!COM Port", "General.COMPort")+":");
        labelCOMPort.setToolTipText(Main.localization.getText("!COM Port Hint", "General.COMPortHint"));
        labelCOMPort.setDisplayedMnemonic(Main.localization.getText("C", "General.COMPort.Mnemonic").charAt(0));
        labelDisplay.setText(Main.localization.getText("!Display", "Logger.Display")+":");
        labelImage.setText(Main.localization.getText("!Image", "Logger.Legend.Image")+":");
        comboCOMPort.setToolTipText(Main.localization.getText("!COM Port Hint", "General.COMPortHint"));
        // The index is saved before clearing so the same display mode stays selected after the
        // items are replaced. The listener sees the intermediate selections, but the final
        // setSelectedIndex leaves the combo and the stored offset at offs.
        int offs = comboDisplay.getSelectedIndex();
        comboDisplay.removeAllItems();
        comboDisplay.addItem(Main.localization.getText("!Decoded data", "Logger.Display.Decoded"));
        comboDisplay.addItem(Main.localization.getText("!Raw data", "Logger.Display.Raw"));
        comboDisplay.addItem(Main.localization.getText("!Decoded and raw data", "Logger.Display.Both"));
        comboDisplay.setSelectedIndex(offs);
        // Legend entries come from the "Image" elements under the "LoggerLegend" settings node. If
        // that node is missing, a settings error is shown and the image combo keeps its old items.
        // The selected image is kept the same way as the display mode.
        Element root = (Element)Main.settings.getXMLSettingsNode("LoggerLegend");
        if (root == null) { Error.showError(Error.SETTINGS_BAD_XML, "Settings/LoggerLegend"); return; }
        NodeList nodes = root.getElementsByTagName("Image");
        int imageOffs = comboImage.getSelectedIndex();
        comboImage.removeAllItems();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node image = nodes.item(i);
            // Each "Image" element must carry a "title" attribute. It is the localization key, and
            // "!" plus the title is the default text. Combo positions follow element order, which
            // changeLegendImage depends on.
            String locValue = image.getAttributes().getNamedItem("title").getNodeValue();
            String title = Main.localization.getText("!"+locValue, locValue);
            comboImage.addItem(title);
        }
        comboImage.setSelectedIndex(imageOffs);
    }
    
    /**
     * Loads the legend image at a position in the "LoggerLegend" element list, so the index must
     * follow the order of the comboImage entries.
     */
    public void changeLegendImage(int index)
    {
        Element root = (Element)Main.settings.getXMLSettingsNode("LoggerLegend");
        if (root == null) { Error.showError(Error.SETTINGS_BAD_XML, "Settings/LoggerLegend"); return; }
        NodeList nodes = root.getElementsByTagName("Image");
        // Out-of-range indices show the first image, including -1 when the combo has been emptied.
        if (index < 0 || index >= nodes.getLength()) index = 0; // fall back to first
        Node image = nodes.item(index);
        // The file name is the element's first child node, its text content.
        String fileName = (image != null) ? image.getFirstChild().getNodeValue() : null;
        // A missing file and an unreadable one both report LOGGER_BAD_IMAGES and keep the image
        // loaded before.
        if (image != null && new File(fileName).exists())
        {
            try {
                imgPanel.loadImage(fileName);
            } catch (IOException ex) {
                Error.showError(Error.LOGGER_BAD_IMAGES, "");
                return;
            }
            imgPanel.scaleImage();
            imgPanel.repaint();
        }
        else
        {
            Error.showError(Error.LOGGER_BAD_IMAGES, "");
            return;
        }
    }
    
    /**
     * The text and mnemonic show the action the button performs next, based on connected.
     */
    public void updateConnectButton()
    {
        if (connected)
        {
            btnConnect.setText(Main.localization.getText("!Disconnect", "Logger.Disconnect"));
            btnConnect.setMnemonic(Main.localization.getText("c", "Logger.Disconnect.Mnemonic").charAt(0));
        }
        else
        {
            btnConnect.setText(Main.localization.getText("!Connect", "Logger.Connect"));
            btnConnect.setMnemonic(Main.localization.getText("C", "Logger.Connect.Mnemonic").charAt(0));
        }
    }
    
    /**
     * Stops the logger only while a session runs; logger stays null until the first connect.
     */
    @Override
    public void notifyFrameClosing()
    {
        super.notifyFrameClosing();
        if (connected)
            logger.terminate();
    }
    
    /**
     * Sends a message to the Logger's text field.
     */
    public void sendMessage(final String text)
    {
        // May be called from any thread; the append is queued on the Swing event thread. Moving
        // the caret to the end keeps the newest text in view.
        Runnable run = new Runnable() {
            public void run() {
                textArea.append(text);
                textArea.setCaretPosition(textArea.getDocument().getLength());
            }
        };
        SwingUtilities.invokeLater(run);
    }
    
    /**
     * @return "true" if decoded data should be posted to the LoggerFrame.
     */
    private boolean decodedFilter()
    {
        // Display modes by index: 0 is decoded, 1 is raw, 2 is both. This follows the item order
        // in localizeComponents.
        return (comboDisplay.getSelectedIndex() == 0 || comboDisplay.getSelectedIndex() == 2);
    }
    
    /**
     * @return "true" if raw data should be posted to the LoggerFrame.
     */
    private boolean rawFilter()
    {
        // Same index scheme as decodedFilter.
        return (comboDisplay.getSelectedIndex() == 1 || comboDisplay.getSelectedIndex() == 2);
    }
    
    /**
     * A shortcut to getting localized strings.
     * @param defaultValue The default value.
     * @param key The key for loading an existing localization.
     * @return The localized text for the key.
     */
    private String loc(String defaultValue, String key)
    {
        return Main.localization.getText(defaultValue, key);
    }
    
    /**
     * Maps the single unit letter that ends an ASCII value. Any other letter prints a fixed marker
     * instead of failing.
     */
    private String getUnitAscii(char c)
    {
        switch (c)
        {
            case 'f':   return loc("!feet", "Logger.Feet");
            case 'm':   return loc("!meters", "Logger.Meters");
            case 'y':   return loc("!yards", "Logger.Yards");
            default:    return "#UNKNOWN_UNIT#";
        }
    }
    
    /**
     * Sends received data byte array to the Logger.
     * All conversions to string are done here.
     */
    public void sendReceivedData(byte[] data)
    {
        if (data == null)
            return;
        String rawString = Protocols.rawMessageToString(data);
        // Checked only when assertions are enabled.
        assert (rawString != null); // since data is not null here
        // Raw text is queued before any decoded text, so in "both" mode the raw line comes first.
        if (rawFilter())
        {
            sendMessage(rawString);
            // Raw-only mode skips all decoders.
            if (!decodedFilter())
                return; // no need to decode data
        }
        // Every decoder gets the string and filters on its own prefix or markers. If more than one
        // matches, their output appears in this order.
        decodeObserverCoordinatesAscii(rawString);
        decodePolarVectorToTargetAscii(rawString);
        decodeTargetCoordinatesAscii(rawString);
        decodeFallOfShootAscii(rawString);
        decodeDeflectionPolarVectorToGunLayingAscii(rawString);
        decodeReverseAnglePolarVectorToGunLayingAscii(rawString);
        decodeObserverCoordinatesGLv1(rawString);
        decodePolarVectorToTargetGLv1(rawString);
        decodeTargetCoordinatesGLv1(rawString);
        decodeFallOfShootGLv1(rawString);
        decodeDeflectionPolarVectorToGunLayingGLv1(rawString);
        decodeReverseAnglePolarVectorToGunLayingGLv1(rawString);
    }
    
    /**
     * Writes a formatted message to the user.
     * @param locId Localization ID to use for main part of the message.
     * @param args Usual String.format args.
     */
    private void msgToUser(String locId, Object... args)
    {
        // The localized text is the format pattern, so a literal percent sign in a translation
        // must be written as %%. Two newlines separate this message from the next.
        sendMessage(String.format(Main.localization.getText("!"+locId, locId)+"\n\n", args));
    }
    
    /**
     * Processes a decoded V2 message.
     * @param msg The V2 message.
     * @return 0 if the message was successfully processed, 2 if an invalid
     *  checksum found, 3 if message contains data that is not within allowed ranges.
     *  1 means that the command ID is not supported (or invalid).
     */
    public int processV2Message(String msg)
    {
        // Raw text is shown before validation, so rejected messages still appear in raw mode.
        if (rawFilter())
            sendMessage(msg);
        int ackResult = Protocols.V2_ACK_OK;
        // The checks run in this order and only the first failure sets the code. A message with
        // both an invalid id and a bad checksum returns 1.
        if (!Protocols.hasValidV2MessageId(msg))
        {
            msgToUser("Logger.V2Protocol.InvalidId", Protocols.getMessageId(msg));
            ackResult = Protocols.V2_ACK_ID_NOT_SUPPORTED;
        }
        else if (!Protocols.checkV2MessageCheckSum(msg))
        {
            msgToUser("Logger.V2Protocol.BadChecksum");
            ackResult = Protocols.V2_ACK_CHECKSUM_ERROR;
        }
        else if (!Protocols.isV2ContextSupported(msg, Protocols.V2_CONTEXT_LOGGER))
        {
            msgToUser("Logger.V2Protocol.UnsupportedId", Protocols.getMessageId(msg));
            ackResult = Protocols.V2_ACK_ID_NOT_SUPPORTED;
        }
        // Range checking happens only inside the decoder. In raw-only mode a message that passes
        // the checks above returns 0 without a range check.
        if (decodedFilter() && ackResult == Protocols.V2_ACK_OK)
        {
            String decoded = Protocols.decodeV2MessageForLogger(msg);
            // The decoder returns null when a value is outside its allowed range.
            if (decoded != null)
            {
                sendMessage(decoded + "\n\n");
                ackResult = Protocols.V2_ACK_OK;
            }
            else
            {
                msgToUser("Logger.V2Protocol.DataOutOfRange");
                ackResult = Protocols.V2_ACK_DATA_OUT_OF_RANGE;
            }
        }
        return ackResult;
    }
    
    // <editor-fold defaultstate="collapsed" desc="ASCII message decoding">
    /**
     * Decodes an ASCII string and prints the results to the LoggerFrame.
     * @param rawString
     *  The string as usually received by the Logger. If the command starts
     *  with "OwnPos", it is treated as an "Observer Coordinates" command.
     */
    private void decodeObserverCoordinatesAscii(String rawString)
    {
        // if the command does not start with "OwnPos", it is not an
        // ASCII Observer Coordinates command
        if (!rawString.startsWith("OwnPos"))
            return;

        // find the locations of the E, N, and A chars in the string
        int posE = rawString.indexOf("E:");
        // The markers must appear in the order E, N, A, because each value is cut from its marker
        // to the next one. Example: "OwnPos E:1000.0m N:2000.0m A:15.0f" gives east 1000.0 meters,
        // north 2000.0 meters, altitude 15.0 feet.
        int posN = rawString.indexOf("N:");
        int posA = rawString.indexOf("A:");

        // if one of the values is not found, abort and send error message
        if (posE == -1 || posN == -1 || posA == -1)
        {
            sendMessage(loc("!ERROR: Observer Coordinates parser: E, N, or A missing.", "Logger.ObsCoord.Error1"));
            return;
        }

        String sub;
        char eastUnit, northUnit, altUnit;
        float east, north, altitude;

        // get "E:" value, and abort if it could not be parsed
        try
        {
            sub = rawString.substring(posE + 2, posN).trim();
            // The last character is always taken as the unit letter, and the rest is parsed as the
            // number.
            eastUnit = sub.charAt(sub.length() - 1);
            sub = sub.substring(0, sub.length() - 1);
            east = Float.parseFloat(sub);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            sendMessage(loc("!ERROR: Observer Coordinates parser: unable to parse east value.", "Logger.ObsCoord.Error2"));
            return;
        }

        // get "N:" value, and abort if it could not be parsed
        try
        {
            sub = rawString.substring(posN + 2, posA).trim();
            northUnit = sub.charAt(sub.length() - 1);
            sub = sub.substring(0, sub.length() - 1);
            north = Float.parseFloat(sub);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            sendMessage(loc("!ERROR: Observer Coordinates parser: unable to parse north value.", "Logger.ObsCoord.Error3"));
            return;
        }

        // altitude value
        try
        {
            // Altitude is the last field and runs to the end of the string.
            sub = rawString.substring(posA + 2).trim();
            altUnit = sub.charAt(sub.length() - 1);
            sub = sub.substring(0, sub.length() - 1);
            altitude = Float.parseFloat(sub);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            sendMessage(loc("!ERROR: Observer Coordinates parser: unable to parse altitude value.", "Logger.ObsCoord.Error4"));
            return;
        }

        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Observer Coordinates:", "Logger.ObsCoord.Title"));
        sb.append(loc("\n  - !easting = ", "Logger.ObsCoord.Easting"));
        sb.append(east);
        sb.append(" "+getUnitAscii(eastUnit));
        sb.append(loc("\n  - !northing = ", "Logger.ObsCoord.Northing"));
        sb.append(north);
        sb.append(" "+getUnitAscii(northUnit));
        sb.append(loc("\n  - !altitude = ", "Logger.ObsCoord.Altitude"));
        sb.append(altitude);
        sb.append(" "+getUnitAscii(altUnit));
        sb.append("\n");
        sendMessage(sb.toString());
    }

    /**
     * Decodes a "Polar Vector to Target" ASCII message.
     * @param rawString
     *  The string as usually received by the Logger. Commands starting
     *  with "#" are ignored.
     */
    private void decodePolarVectorToTargetAscii(String rawString)
    {
        // commands starting with "#" are not ASCII commands
        if (rawString.startsWith("#"))
            return;

        // as we cannot rule out a Target Coordinates command, first check if
        // it _might_ be a Polar Vector to Target command at all
        if (!rawString.contains("Az:") || !rawString.contains("V:") || !rawString.contains("D:"))
            return;

        // find the locations of the Az, V, and D chars in the string
        int posAz = rawString.indexOf("Az:");
        // Markers must appear in the order Az, V, D, since each value ends at the next marker.
        int posV = rawString.indexOf("V:");
        int posD = rawString.indexOf("D:");

        // if one of the values is not found, abort and send error message
        if (posAz == -1 || posV == -1 || posD == -1)
        {
            sendMessage(loc("!ERROR: Polar Vector to Target parser: Az, V, or D missing.", "Logger.PolVecTg.Error1"));
            return;
        }

        String sub;
        boolean azimuthValid = false, elevationValid = false;
        float azimuth = 0.0f, elevation = 0.0f, range;
        char rangeUnit;

        // if one of these values cannot be read properly, print "-----"
        // instead of an actual value; these do not abort the decoding
        try
        {
            // "Az:" is three characters long, so the value starts three past its index.
            sub = rawString.substring(posAz + 3, posV).trim();
            azimuth = Float.parseFloat(sub);
            azimuthValid = true;
        }
        catch (NumberFormatException | IndexOutOfBoundsException e) {}

        try
        {
            sub = rawString.substring(posV + 2, posD).trim();
            elevation = Float.parseFloat(sub);
            elevationValid = true;
        }
        catch (NumberFormatException | IndexOutOfBoundsException e) {}

        // the range value must be present, so abort if it is missing
        try
        {
            sub = rawString.substring(posD + 2).trim();
            rangeUnit = sub.charAt(sub.length() - 1);
            // A trailing 'm' is one character; any other unit is stripped as two characters.
            // Example: "D: 1500yd" leaves "1500". The range unit is not printed.
            if (rangeUnit == 'm')
                sub = sub.substring(0, sub.length() - 1);
            else
                sub = sub.substring(0, sub.length() - 2);
            range = Float.parseFloat(sub);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            sendMessage(loc("!ERROR: Polar Vector to Target parser: unable to parse range value.", "Logger.PolVecTg.Error2"));
            return;
        }

        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Polar Vector to Target:", "Logger.PolVecTg.Title"));
        sb.append(loc("\n  - !horizontal angle = ", "Logger.PolVecTg.Horiz"));
        if (azimuthValid)
            sb.append(azimuth);
        else
            sb.append(loc("------ (!invalid)", "Logger.PolVecTg.Invalid"));
        sb.append(loc("\n  - !vertical angle = ", "Logger.PolVecTg.Vert"));
        if (elevationValid)
            sb.append(elevation);
        else
            sb.append(loc("------ (!invalid)", "Logger.PolVecTg.Invalid"));
        sb.append(loc("\n  - !range = ", "Logger.PolVecTg.Range"));
        sb.append(range);
        sb.append("\n");
        sendMessage(sb.toString());
    }

    /**
     * Decodes a "Target Coordinates" ASCII message.
     * @param rawString
     *  The string as usually received by the Logger. Commands starting
     *  with "#" or "OwnPos" are ignored.
     */
    private void decodeTargetCoordinatesAscii(String rawString)
    {
        // commands starting with "#" are not ASCII commands
        if (rawString.startsWith("#"))
            return;

        // if the command starts with "OwnPos", it should not be a "Target Coordinates"
        // command, but rather an "Observer Coordinates" command
        if (rawString.startsWith("OwnPos"))
            return;

        // as we cannot rule out a different command, first check if it _might_
        // be a "Target Coordinates" command at all
        if (!rawString.contains("E:") || !rawString.contains("N:") || !rawString.contains("A:"))
            return;

        // find the locations of the E, N, and A chars in the string
        int posE = rawString.indexOf("E:");
        // Strings starting with "OwnPos" carry the same E/N/A markers and are left to the Observer
        // Coordinates decoder, so they are not reported twice. The parsing rules are the same as
        // there.
        int posN = rawString.indexOf("N:");
        int posA = rawString.indexOf("A:");

        // if one of the values is not found, abort and send error message
        if (posE == -1 || posN == -1 || posA == -1)
        {
            sendMessage(loc("!ERROR: Target Coordinates parser: E, N, or A missing.", "Logger.TgtCoord.Error1"));
            return;
        }

        String sub;
        char eastUnit, northUnit, altUnit;
        float east, north, altitude;

        // get "E:" value, and abort if it could not be parsed
        try
        {
            sub = rawString.substring(posE + 2, posN).trim();
            eastUnit = sub.charAt(sub.length() - 1);
            sub = sub.substring(0, sub.length() - 1);
            east = Float.parseFloat(sub);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            sendMessage(loc("!ERROR: Target Coordinates parser: unable to parse east value.", "Logger.TgtCoord.Error2"));
            return;
        }

        // get "N:" value, and abort if it could not be parsed
        try
        {
            sub = rawString.substring(posN + 2, posA).trim();
            northUnit = sub.charAt(sub.length() - 1);
            sub = sub.substring(0, sub.length() - 1);
            north = Float.parseFloat(sub);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            sendMessage(loc("!ERROR: Target Coordinates parser: unable to parse north value.", "Logger.TgtCoord.Error3"));
            return;
        }

        // get "A:" value, and abort if it could not be parsed
        try
        {
            sub = rawString.substring(posA + 2).trim();
            altUnit = sub.charAt(sub.length() - 1);
            sub = sub.substring(0, sub.length() - 1);
            altitude = Float.parseFloat(sub);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            sendMessage(loc("!ERROR: Target Coordinates parser: unable to parse altitude value.", "Logger.TgtCoord.Error4"));
            return;
        }

        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Target Coordinates:", "Logger.TgtCoord.Title"));
        sb.append(loc("\n  - !easting = ", "Logger.TgtCoord.Easting"));
        sb.append(east);
        sb.append(" "+getUnitAscii(eastUnit));
        sb.append(loc("\n  - !northing = ", "Logger.TgtCoord.Northing"));
        sb.append(north);
        sb.append(" "+getUnitAscii(northUnit));
        sb.append(loc("\n  - !altitude = ", "Logger.TgtCoord.Altitude"));
        sb.append(altitude);
        sb.append(" "+getUnitAscii(altUnit));
        sb.append("\n");
        sendMessage(sb.toString());
    }

    /**
     * Decodes a "Fall of Shoot" ASCII message.
     * @param rawString
     *  The string as usually received by the Logger. Commands starting
     *  with "#" are ignored.
     */
    private void decodeFallOfShootAscii(String rawString)
    {
        // commands starting with "#" are not ASCII commands
        if (rawString.startsWith("#"))
            return;

        // constants for the strings expected to be found in a valid command
        String RIGHT = "Right:";
        // Marker words. Each pair names the two directions of one axis, and the word found decides
        // the label printed.
        String LEFT = "Left:";
        String ADD = "Add:";
        String DROP = "Drop:";
        String UP = "Up:";
        String DOWN = "Down:";

        // first check if in fact a "Fall of Shoot" command at all
        if ((!rawString.contains(RIGHT) && !rawString.contains(LEFT))
                || (!rawString.contains(ADD) && !rawString.contains(DROP))
                || (!rawString.contains(UP) && !rawString.contains(DOWN)))
            return;
        // Earlier checks ensure one word of each pair exists, so false here means the opposite
        // word is present.
        boolean right = rawString.contains(RIGHT);
        boolean add = rawString.contains(ADD);
        boolean up = rawString.contains(UP);

        // find the locations of the left/right, add/drop, and up/down chars in
        // the string
        int posLeftRight = rawString.indexOf(RIGHT) + rawString.indexOf(LEFT) + 1;
        int posAddDrop = rawString.indexOf(ADD) + rawString.indexOf(DROP) + 1;
        int posUpDown = rawString.indexOf(UP) + rawString.indexOf(DOWN) + 1;

        // if one of the values is not found, abort and send error message
        if (posLeftRight < 0 || posAddDrop < 0 || posUpDown < 0)
        {
            sendMessage(loc("!ERROR: Fall of Shoot parser: Right, Left, Add, Drop, Up, or Down missing.", "Logger.FallShoot.Error1"));
            return;
        }

        String sub;
        float leftRight, addDrop, upDown;

        // get left/right value, and abort if it could not be parsed
        try
        {
            // The value starts right after the word that was found; "Right:" is 6 characters and
            // "Left:" is 5.
            int offset = right ? RIGHT.length() : LEFT.length();
            // Each value runs from the end of the word found to the next marker. The markers must
            // therefore appear in the order left/right, add/drop, up/down.
            sub = rawString.substring(posLeftRight + offset, posAddDrop).trim();
            leftRight = Float.parseFloat(sub);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            sendMessage(loc("!ERROR: Fall of Shoot parser: unable to parse left/right value.", "Logger.FallShoot.Error2"));
            return;
        }

        // get add/drop value, and abort if it could not be parsed
        try
        {
            int offset = add ? ADD.length() : DROP.length();
            sub = rawString.substring(posAddDrop + offset, posUpDown).trim();
            addDrop = Float.parseFloat(sub);
        }
        catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            sendMessage(loc("!ERROR: Fall of Shoot parser: unable to parse add/drop value.", "Logger.FallShoot.Error3"));
            return;
        }

        // get up/down value, and abort if it could not be parsed
        try
        {
            int offset = up ? UP.length() : DOWN.length();
            sub = rawString.substring(posUpDown + offset).trim();
            upDown = Float.parseFloat(sub);
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Fall of Shoot parser: unable to parse up/down value.", "Logger.FallShoot.Error4"));
            return;
        }

        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Fall of Shoot:", "Logger.FallShoot.Title"));
        if (right)
            sb.append(loc("\n  - !right = ", "Logger.FallShoot.Right"));
        else
            sb.append(loc("\n  - !left = ", "Logger.FallShoot.Left"));
        sb.append(leftRight);
        // ASCII Fall of Shoot values are always labeled in meters.
        sb.append(" "+getUnitAscii('m'));
        if (add)
            sb.append(loc("\n  - !add = ", "Logger.FallShoot.Add"));
        else
            sb.append(loc("\n  - !drop = ", "Logger.FallShoot.Drop"));
        sb.append(addDrop);
        sb.append(" "+getUnitAscii('m'));
        if (up)
            sb.append(loc("\n  - !up = ", "Logger.FallShoot.Up"));
        else
            sb.append(loc("\n  - !down = ", "Logger.FallShoot.Down"));
        sb.append(upDown);
        sb.append(" "+getUnitAscii('m'));
        sb.append("\n");
        sendMessage(sb.toString());
    }

    /**
     * Decodes a "Deflection Polar Vector to Gun Laying" ASCII message.
     * @param rawString
     *  The string as usually received by the Logger. Commands starting
     *  with "#" are ignored.
     */
    private void decodeDeflectionPolarVectorToGunLayingAscii(String rawString)
    {
        // commands starting with "#" are not ASCII commands
        if (rawString.startsWith("#"))
            return;

        // as we cannot rule out a different command, first check if it _might_
        // be a "Deflection Polar Vector to Gun Laying" command at all
        if (!rawString.contains("DF:") || !rawString.contains("V:") || !rawString.contains("D:"))
            return;

        // find the locations of the DF, V, and D chars in the string
        int posDf = rawString.indexOf("DF:");
        // Shares the V and D markers with Polar Vector to Target; the "DF:" marker tells them
        // apart. A string carrying both "Az:" and "DF:" is reported by both decoders.
        int posV = rawString.indexOf("V:");
        int posD = rawString.indexOf("D:");

        // if one of the values is not found, abort and send error message
        if (posDf == -1 || posV == -1 || posD == -1)
        {
            sendMessage(loc("!ERROR: Deflection Polar Vector to Gun Laying parser: DF, V, or D missing.", "Logger.DefPolVec.Error1"));
            return;
        }

        String sub;
        boolean deflectionValid = false, verticalValid = false;
        float deflection = 0.0f, vertical = 0.0f, range;
        String strRangeUnit = "";

        // if one of these values cannot be read properly, print "-----"
        // instead of an actual value; these do not abort the decoding
        try
        {
            // "DF:" is three characters long.
            sub = rawString.substring(posDf + 3, posV).trim();
            deflection = Float.parseFloat(sub);
            deflectionValid = true;
        }
        catch (NumberFormatException | IndexOutOfBoundsException e) {}

        try
        {
            sub = rawString.substring(posV + 2, posD).trim();
            vertical = Float.parseFloat(sub);
            verticalValid = true;
        }
        catch (NumberFormatException | IndexOutOfBoundsException e) {}

        // the range value must be present, so abort if it is missing;
        // an optional "yd" or "m" unit follows the number
        try
        {
            sub = rawString.substring(posD + 2).trim();
            // "yd" is searched before "m", and the unit is everything from its position to the
            // end. Examples: "D: 250yd" gives 250 and "yd", "D: 1200m" gives 1200 and "m", and "D:
            // 900" gives 900 with no unit.
            int posUnit = sub.indexOf("yd");
            if(posUnit == -1)
            {
                posUnit = sub.indexOf("m");
                if(posUnit == -1)
                {
                    strRangeUnit = "";
                    posUnit = sub.length();
                }
                else
                    strRangeUnit = sub.substring(posUnit, sub.length());
            }
            else
                strRangeUnit = sub.substring(posUnit, sub.length());
            sub = sub.substring(0, posUnit);
            range = Float.parseFloat(sub);
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Deflection Polar Vector to Gun Laying parser: unable to parse range value.", "Logger.DefPolVec.Error2"));
            return;
        }

        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Deflection Polar Vector to Gun Laying:", "Logger.DefPolVec.Title"));
        sb.append(loc("\n  - !deflection angle = ", "Logger.DefPolVec.Deflection"));
        if (deflectionValid)
            sb.append(deflection);
        else
            sb.append(loc("------ (!invalid)", "Logger.DefPolVec.Invalid"));
        sb.append(loc("\n  - !vertical angle = ", "Logger.DefPolVec.Vert"));
        if (verticalValid)
            sb.append(vertical);
        else
            sb.append(loc("------ (!invalid)", "Logger.DefPolVec.Invalid"));
        sb.append(loc("\n  - !range = ", "Logger.DefPolVec.Range"));
        sb.append(range);
        sb.append(" ");
        sb.append(strRangeUnit);
        sb.append("\n");
        sendMessage(sb.toString());
    }

    /**
     * Decodes a "Reverse Angle Polar Vector to Gun Laying" ASCII message.
     * @param rawString
     *  The string as usually received by the Logger. Commands starting
     *  with "#" are ignored.
     */
    private void decodeReverseAnglePolarVectorToGunLayingAscii(String rawString)
    {
        // commands starting with "#" are not ASCII commands
        if (rawString.startsWith("#"))
            return;

        // as we cannot rule out a different command, first check if it _might_
        // be a "Reverse Angle Polar Vector to Gun Laying" command at all
        if (!rawString.contains("RA:") || !rawString.contains("V:") || !rawString.contains("D:"))
            return;

        // find the locations of the RA, V, and D chars in the string
        int posRa = rawString.indexOf("RA:");
        // Same rules as the Deflection decoder, with "RA:" as the distinguishing marker.
        int posV = rawString.indexOf("V:");
        int posD = rawString.indexOf("D:");

        // if one of the values is not found, abort and send error message
        if (posRa == -1 || posV == -1 || posD == -1)
        {
            sendMessage(loc("!ERROR: Reverse Angle Polar Vector to Gun Laying parser: RA, V, or D missing.", "Logger.RevPolVec.Error1"));
            return;
        }

        String sub;
        boolean reverseValid = false, verticalValid = false;
        float reverse = 0.0f, vertical = 0.0f, range;
        String strRangeUnit = "";

        // if one of these values cannot be read properly, print "-----"
        // instead of an actual value; these do not abort the decoding
        try
        {
            // "RA:" is three characters long.
            sub = rawString.substring(posRa + 3, posV).trim();
            reverse = Float.parseFloat(sub);
            reverseValid = true;
        }
        catch (NumberFormatException | IndexOutOfBoundsException e) {}

        try
        {
            sub = rawString.substring(posV + 2, posD).trim();
            vertical = Float.parseFloat(sub);
            verticalValid = true;
        }
        catch (NumberFormatException | IndexOutOfBoundsException e) {}

        // the range value must be present, so abort if it is missing;
        // an optional "yd" or "m" unit follows the number
        try
        {
            sub = rawString.substring(posD + 2).trim();
            int posUnit = sub.indexOf("yd");
            if(posUnit == -1)
            {
                posUnit = sub.indexOf("m");
                if(posUnit == -1)
                {
                    strRangeUnit = "";
                    posUnit = sub.length();
                }
                else
                    strRangeUnit = sub.substring(posUnit, sub.length());
            }
            else
                strRangeUnit = sub.substring(posUnit, sub.length());
            sub = sub.substring(0, posUnit);
            range = Float.parseFloat(sub);
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Reverse Angle Polar Vector to Gun Laying parser: unable to parse range value. ", "Logger.RevPolVec.Error2"));
            return;
        }

        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Reverse Angle Polar Vector to Gun Laying:", "Logger.RevPolVec.Title"));
        sb.append(loc("\n  - reverse angle = ", "Logger.RevPolVec.Reverse"));
        if (reverseValid)
            sb.append(reverse);
        else
            sb.append(loc("------ (!invalid)", "Logger.RevPolVec.Invalid"));
        sb.append(loc("\n  - vertical angle = ", "Logger.RevPolVec.Vert"));
        if (verticalValid)
            sb.append(vertical);
        else
            sb.append(loc("------ (!invalid)", "Logger.RevPolVec.Invalid"));
        sb.append(loc("\n  - !range = ", "Logger.RevPolVec.Range"));
        sb.append(range);
        sb.append(" ");
        sb.append(strRangeUnit);
        sb.append("\n");
        sendMessage(sb.toString());
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="GLv1 message decoding">
    private enum UnitsGLv1
    {
        /**
         * Decoded from a two-character code; any unknown code is INVALID.
         */
        INVALID,
        SI,
        IMPERIAL
    }
    
    /**
     * Only the first two characters are compared: "00" is SI, "01" is imperial.
     */
    private UnitsGLv1 decodeUnitsGLv1(String data)
    {
        if (data.startsWith("00"))
            return UnitsGLv1.SI;
        if (data.startsWith("01"))
            return UnitsGLv1.IMPERIAL;
        return UnitsGLv1.INVALID;
    }
    
    /**
     * Returns a readable string for a value of the Units enum.
     * @param altitude true for altitude values, false for horizontal unit
     */
    private String toString(UnitsGLv1 value, boolean altitude)
    {
        // Imperial altitudes are in feet and imperial horizontal distances in yards; SI uses
        // meters for both. INVALID prints an empty unit.
        switch (value)
        {
            case SI:        return loc("!meters", "Logger.Meters");
            case IMPERIAL:  if (altitude)
                                return loc("!feet", "Logger.Feet");
                            else
                                return loc("!yards", "Logger.Yards");
            default:        return "";
        }
    }
    
    private enum GraduationGLv1
    {
        INVALID,
        DEGREES_360,
        GON_400,
        MIL_6000,
        MIL_6300,
        MIL_6400
    }
    
    /**
     * Codes "00" through "04" map in the order of the enum; anything else is INVALID and prints an
     * empty unit.
     */
    private GraduationGLv1 decodeGraduationGLv1(String data)
    {
        if (data.startsWith("00"))
            return GraduationGLv1.DEGREES_360;
        if (data.startsWith("01"))
            return GraduationGLv1.GON_400;
        if (data.startsWith("02"))
            return GraduationGLv1.MIL_6000;
        if (data.startsWith("03"))
            return GraduationGLv1.MIL_6300;
        if (data.startsWith("04"))
            return GraduationGLv1.MIL_6400;
        return GraduationGLv1.INVALID;
    }
    
    private String toString(GraduationGLv1 value)
    {
        switch (value)
        {
            case DEGREES_360:   return loc("!degrees", "Logger.Degrees");
            case GON_400:       return loc("!gon400", "Logger.Gon400");
            case MIL_6000:      return loc("!mil6000", "Logger.Mil6000");
            case MIL_6300:      return loc("!mil6300", "Logger.Mil6300");
            case MIL_6400:      return loc("!mil6400", "Logger.Mil6400");
            default:            return "";
        }
    }
    
    private enum GridGLv1
    {
        INVALID,
        UTM
    }
    
    /**
     * Only "00" is known; any other code prints as "---".
     */
    private GridGLv1 decodeGridGLv1(String data)
    {
        if (data.startsWith("00"))
            return GridGLv1.UTM;
        return GridGLv1.INVALID;
    }
    
    private String toString(GridGLv1 value)
    {
        switch (value)
        {
            case UTM:   return loc("!UTM", "Logger.UTM");
            default:    return "---";
        }
    }
    
    /**
     * Decodes a GLv1 "Observer Coordinates" message.
     * @param rawString
     *  The string as usually received by the Logger. If the command starts
     *  with "#39/00/", it can be treated as a valid command.
     */
    private void decodeObserverCoordinatesGLv1(String rawString)
    {
        // if the command does not start with "#39/00/", it is very likely not an
        // GLv1 "Observer Coordinates" command
        if (!rawString.startsWith("#39/00/") || rawString.length() < 57)
            return;
        
        // Fixed columns after the 7-character prefix "#39/00/": grid code at 7, units code at 10,
        // zone at 15-20, easting at 24-30, northing at 34-40, altitude at 44-49. The minimum
        // length of 57 keeps every substring below inside the string.
        GridGLv1 grid = decodeGridGLv1(rawString.substring(7));
        UnitsGLv1 units = decodeUnitsGLv1(rawString.substring(10));
        // The zone is shown as its six raw characters and is not parsed.
        String zone = rawString.substring(15, 21);
        float easting, northing, altitude;
        
        try
        {
            // Fixed-width fields may be padded with spaces, so each field is trimmed before
            // parsing.
            easting = Float.parseFloat(rawString.substring(24, 31).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Observer Coordinates parser: " +
                    "unable to parse east value.", "Logger.ObsCoord.Error2"));
            return;
        }
        try
        {
            northing = Float.parseFloat(rawString.substring(34, 41).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Observer Coordinates parser: " +
                    "unable to parse north value.", "Logger.ObsCoord.Error3"));
            return;
        }
        try
        {
            altitude = Float.parseFloat(rawString.substring(44, 50).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Observer Coordinates parser: " +
                    "unable to parse altitude value.", "Logger.ObsCoord.Error4"));
            return;
        }
        
        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Observer Coordinates:", "Logger.ObsCoord.Title"));
        sb.append(loc("\n  - !easting = ", "Logger.ObsCoord.Easting"));
        sb.append(easting);
        sb.append(" "+toString(units, false));
        sb.append(loc("\n  - !northing = ", "Logger.ObsCoord.Northing"));
        sb.append(northing);
        sb.append(" "+toString(units, false));
        sb.append(loc("\n  - !altitude = ", "Logger.ObsCoord.Altitude"));
        sb.append(altitude);
        sb.append(" "+toString(units, true));
        sb.append(loc("\n  - !zone = ", "Logger.ObsCoord.Zone"));
        sb.append(zone);
        sb.append(loc("\n  - !grid = ", "Logger.ObsCoord.Grid"));
        sb.append(toString(grid));
        sb.append("\n");
        sendMessage(sb.toString());
    }
    
    /**
     * Decodes a GLv1 "Polar Vector to Target" message.
     * @param rawString
     *  The string as usually received by the Logger. If the command starts
     *  with "#2F/01/", it can be treated as a valid command.
     */
    private void decodePolarVectorToTargetGLv1(String rawString)
    {
        // if the command does not start with "#2F/01/", it is very likely not an
        // GLv1 "Polar Vector to Target" command
        if (!rawString.startsWith("#2F/01/") || rawString.length() < 47)
            return;
        
        // Fixed columns after "#2F/01/": units code at 7, graduation code at 10, horizontal angle
        // at 15-21, vertical angle at 25-31, range at 35-39. The minimum length of 47 keeps these
        // substrings in bounds.
        UnitsGLv1 units = decodeUnitsGLv1(rawString.substring(7));
        GraduationGLv1 graduation = decodeGraduationGLv1(rawString.substring(10));
        boolean horizontalAngleValid = false, verticalAngleValid = false;
        float horizontalAngle = 0.0f, verticalAngle = 0.0f, range;
        
        // if one of these values cannot be read properly, print "-----"
        // instead of an actual value; these do not abort the decoding
        try
        {
            horizontalAngle = Float.parseFloat(rawString.substring(15, 22).trim());
            horizontalAngleValid = true;
        }
        catch (NumberFormatException e) {}
        try
        {
            verticalAngle = Float.parseFloat(rawString.substring(25, 32).trim());
            verticalAngleValid = true;
        }
        catch (NumberFormatException e) {}
        
        // the range value must be present, so abort if it is missing
        try
        {
            range = Float.parseFloat(rawString.substring(35, 40).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Polar Vector to Target parser: " +
                    "unable to parse range value.", "Logger.PolVecTg.Error2"));
            return;
        }
        
        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Polar Vector to Target:", "Logger.PolVecTg.Title"));
        sb.append(loc("\n  - !horizontal angle = ", "Logger.PolVecTg.Horiz"));
        if (horizontalAngleValid)
        {
            sb.append(horizontalAngle);
            sb.append(" "+toString(graduation));
        }
        else
            sb.append(loc("------ (!invalid)", "Logger.PolVecTg.Invalid"));
        sb.append(loc("\n  - !vertical angle = ", "Logger.PolVecTg.Vert"));
        if (verticalAngleValid)
        {
            sb.append(verticalAngle);
            sb.append(" "+toString(graduation));
        }
        else
            sb.append(loc("------ (!invalid)", "Logger.PolVecTg.Invalid"));
        sb.append(loc("\n  - !range = ", "Logger.PolVecTg.Range"));
        sb.append(range);
        sb.append(" "+toString(units, false));
        sb.append("\n");
        sendMessage(sb.toString());
    }
    
    /**
     * Decodes a GLv1 "Target Coordinates" message.
     * @param rawString
     *  The string as usually received by the Logger. If the command starts
     *  with "#39/02/", it can be treated as a valid command.
     */
    private void decodeTargetCoordinatesGLv1(String rawString)
    {
        // if the command does not start with "#39/02/", it is very likely not a
        // GLv1 "Target Coordinates" command
        if (!rawString.startsWith("#39/02/") || rawString.length() < 57)
            return;
        
        // Same column layout as the GLv1 Observer Coordinates message; only the prefix "#39/02/"
        // differs.
        GridGLv1 grid = decodeGridGLv1(rawString.substring(7));
        UnitsGLv1 units = decodeUnitsGLv1(rawString.substring(10));
        String zone = rawString.substring(15, 21);
        float easting, northing, altitude;
        
        try
        {
            easting = Float.parseFloat(rawString.substring(24, 31).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Target Coordinates parser: " +
                    "unable to parse east value.", "Logger.TgtCoord.Error2"));
            return;
        }
        try
        {
            northing = Float.parseFloat(rawString.substring(34, 41).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Target Coordinates parser: " +
                    "unable to parse north value.", "Logger.TgtCoord.Error3"));
            return;
        }
        try
        {
            altitude = Float.parseFloat(rawString.substring(44, 50).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Target Coordinates parser: " +
                    "unable to parse altitude value.", "Logger.TgtCoord.Error4"));
            return;
        }
        
        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Target Coordinates:", "Logger.TgtCoord.Title"));
        sb.append(loc("\n  - !easting = ", "Logger.TgtCoord.Easting"));
        sb.append(easting);
        sb.append(" "+toString(units, false));
        sb.append(loc("\n  - !northing = ", "Logger.TgtCoord.Northing"));
        sb.append(northing);
        sb.append(" "+toString(units, false));
        sb.append(loc("\n  - !altitude = ", "Logger.TgtCoord.Altitude"));
        sb.append(altitude);
        sb.append(" "+toString(units, true));
        sb.append(loc("\n  - !zone = ", "Logger.TgtCoord.Zone"));
        sb.append(zone);
        sb.append(loc("\n  - !grid = ", "Logger.TgtCoord.Grid"));
        sb.append(toString(grid));
        sb.append("\n");
        sendMessage(sb.toString());
    }
    
    /**
     * Decodes a GLv1 "Fall of Shoot" message.
     * @param rawString
     *  The string as usually received by the Logger. If the command starts
     *  with "#28/03/", it can be treated as a valid command.
     */
    private void decodeFallOfShootGLv1(String rawString)
    {
        // if the command does not start with "#28/03/", it is very likely not a
        // GLv1 "Fall of Shoot" command
        if (!rawString.startsWith("#28/03/") || rawString.length() < 40)
            return;
        
        // Fixed columns after "#28/03/": units code at 7, left/right at 12-16, add/drop at 20-24,
        // up/down at 28-32. There is no graduation field. The minimum length of 40 keeps the
        // substrings in bounds.
        UnitsGLv1 units = decodeUnitsGLv1(rawString.substring(7));
        float leftRight, addDrop, upDown;
        
        // get left/right value, and abort if it could not be parsed
        try
        {
            leftRight = Float.parseFloat(rawString.substring(12, 17).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Fall of Shoot parser: " +
                    "unable to parse left/right value.", "Logger.FallShoot.Error2"));
            return;
        }
        
        // get add/drop value, and abort if it could not be parsed
        try
        {
            addDrop = Float.parseFloat(rawString.substring(20, 25).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Fall of Shoot parser: " +
                    "unable to parse add/drop value.", "Logger.FallShoot.Error3"));
            return;
        }
        
        // get up/down value, and abort if it could not be parsed
        try
        {
            upDown = Float.parseFloat(rawString.substring(28, 33).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Fall of Shoot parser: " +
                    "unable to parse up/down value.", "Logger.FallShoot.Error4"));
            return;
        }
        
        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Fall of Shoot:", "Logger.FallShoot.Title"));
        // GLv1 carries the direction as the value's sign, and the magnitude is printed. Zero is
        // not positive, so it is reported as left, drop or down. Example: -12.5 prints "left =
        // 12.5".
        if (leftRight > 0.0f)
            sb.append(loc("\n  - !right = ", "Logger.FallShoot.Right"));
        else
        {
            leftRight = -leftRight; // get positive number before write to String
            sb.append(loc("\n  - !left = ", "Logger.FallShoot.Left"));
        }
        sb.append(leftRight);
        sb.append(" "+toString(units, false));
        // Same sign rule: a positive value is add, anything else is drop.
        if (addDrop > 0.0f)
            sb.append(loc("\n  - !add = ", "Logger.FallShoot.Add"));
        else
        {
            addDrop = -addDrop; // get positive number before write to String
            sb.append(loc("\n  - !drop = ", "Logger.FallShoot.Drop"));
        }
        sb.append(addDrop);
        sb.append(" "+toString(units, false));
        // Same sign rule: a positive value is up, anything else is down.
        if (upDown > 0.0f)
            sb.append(loc("\n  - !up = ", "Logger.FallShoot.Up"));
        else
        {
            upDown = -upDown; // get positive number before write to String
            sb.append(loc("\n  - !down = ", "Logger.FallShoot.Down"));
        }
        sb.append(upDown);
        sb.append(" "+toString(units, false));
        sb.append("\n");
        sendMessage(sb.toString());
    }
    
    /**
     * Decodes a GLv1 "Deflection Polar Vector to Gun Laying" message.
     * @param rawString
     *  The string as usually received by the Logger. If the command starts
     *  with "#30/04/", it can be treated as a valid command.
     */
    private void decodeDeflectionPolarVectorToGunLayingGLv1(String rawString)
    {
        // if the command does not start with "#30/04/", it is very likely not an
        // GLv1 "Deflection Polar Vector to Gun Laying" command
        if (!rawString.startsWith("#30/04/") || rawString.length() < 48)
            return;
        
        // Fixed columns after "#30/04/": units code at 7, graduation code at 10, deflection at
        // 16-22, vertical angle at 26-32, range at 36-40. Angles and range sit one column later
        // than in Polar Vector to Target. The minimum length is 48.
        UnitsGLv1 units = decodeUnitsGLv1(rawString.substring(7));
        GraduationGLv1 graduation = decodeGraduationGLv1(rawString.substring(10));
        boolean deflectionAngleValid = false, verticalAngleValid = false;
        float deflectionAngle = 0.0f, verticalAngle = 0.0f, range;
        
        // if one of these values cannot be read properly, print "-----"
        // instead of an actual value; these do not abort the decoding
        try
        {
            deflectionAngle = Float.parseFloat(rawString.substring(16, 23).trim());
            deflectionAngleValid = true;
        }
        catch (NumberFormatException e) {}
        try
        {
            verticalAngle = Float.parseFloat(rawString.substring(26, 33).trim());
            verticalAngleValid = true;
        }
        catch (NumberFormatException e) {}
        
        // the range value must be present, so abort if it is missing
        try
        {
            range = Float.parseFloat(rawString.substring(36, 41).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Deflection Polar Vector to Gun Laying parser: " +
                    "unable to parse range value.", "Logger.DefPolVec.Error2"));
            return;
        }
        
        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Deflection Polar Vector to Gun Laying:", "Logger.DefPolVec.Title"));
        sb.append(loc("\n  - !deflection angle = ", "Logger.DefPolVec.Deflection"));
        if (deflectionAngleValid)
        {
            sb.append(deflectionAngle);
            sb.append(" "+toString(graduation));
        }
        else
            sb.append(loc("------ (!invalid)", "Logger.DefPolVec.Invalid"));
        sb.append(loc("\n  - !vertical angle = ", "Logger.DefPolVec.Vert"));
        if (verticalAngleValid)
        {
            sb.append(verticalAngle);
            sb.append(" "+toString(graduation));
        }
        else
            sb.append(loc("------ (!invalid)", "Logger.DefPolVec.Invalid"));
        sb.append(loc("\n  - !range = ", "Logger.DefPolVec.Range"));
        sb.append(range);
        sb.append(" "+toString(units, false));
        sb.append("\n");
        sendMessage(sb.toString());
    }
    
    /**
     * Decodes a GLv1 "Reverse Angle Polar Vector to Gun Laying" message.
     * @param rawString
     *  The string as usually received by the Logger. If the command starts
     *  with "#30/05/", it can be treated as a valid command.
     */
    private void decodeReverseAnglePolarVectorToGunLayingGLv1(String rawString)
    {
        // if the command does not start with "#30/05/", it is very likely not an
        // GLv1 "Reverse Angle Polar Vector to Gun Laying" command
        if (!rawString.startsWith("#30/05/") || rawString.length() < 48)
            return;
        
        // Same column layout as Deflection Polar Vector, with the prefix "#30/05/".
        UnitsGLv1 units = decodeUnitsGLv1(rawString.substring(7));
        GraduationGLv1 graduation = decodeGraduationGLv1(rawString.substring(10));
        boolean reverseAngleValid = false, verticalAngleValid = false;
        float reverseAngle = 0.0f, verticalAngle = 0.0f, range;
        
        // if one of these values cannot be read properly, print "-----"
        // instead of an actual value; these do not abort the decoding
        try
        {
            reverseAngle = Float.parseFloat(rawString.substring(16, 23).trim());
            reverseAngleValid = true;
        }
        catch (NumberFormatException e) {}
        try
        {
            verticalAngle = Float.parseFloat(rawString.substring(26, 33).trim());
            verticalAngleValid = true;
        }
        catch (NumberFormatException e) {}
        
        // the range value must be present, so abort if it is missing
        try
        {
            range = Float.parseFloat(rawString.substring(36, 41).trim());
        }
        catch (NumberFormatException e)
        {
            sendMessage(loc("!ERROR: Reverse Angle Polar Vector to Gun Laying parser: " +
                    "unable to parse range value.", "Logger.RevPolVec.Error2"));
            return;
        }
        
        // if no abort, then print formatted message
        StringBuilder sb = new StringBuilder();
        sb.append(loc("!Reverse Angle Polar Vector to Gun Laying:", "Logger.RevPolVec.Title"));
        sb.append(loc("\n  - reverse angle = ", "Logger.RevPolVec.Reverse"));
        if (reverseAngleValid)
        {
            sb.append(reverseAngle);
            sb.append(" "+toString(graduation));
        }
        else
            sb.append(loc("------ (!invalid)", "Logger.RevPolVec.Invalid"));
        sb.append(loc("\n  - !vertical angle = ", "Logger.RevPolVec.Vert"));
        if (verticalAngleValid)
        {
            sb.append(verticalAngle);
            sb.append(" "+toString(graduation));
        }
        else
            sb.append(loc("------ (!invalid)", "Logger.RevPolVec.Invalid"));
        sb.append(loc("\n  - !range = ", "Logger.RevPolVec.Range"));
        sb.append(range);
        sb.append(" "+toString(units, false));
        sb.append("\n");
        sendMessage(sb.toString());
    }
    // </editor-fold>
    
    /**
     * Forces this frame to disconnect from the serial port.
     */
    public void forceDisconnect()
    {
        // Runs on the event thread and only resets the flag and the port controls. It does not
        // call logger.terminate().
        Runnable run = new Runnable() {
            public void run() {
                connected = false;
                comboCOMPort.setEnabled(true);
                comboCOMPort.setFocusable(true);
                labelCOMPort.setEnabled(true);
                updateConnectButton();
            }
        };
        SwingUtilities.invokeLater(run);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated code">
    private void initComponents()
    {

        // A vertical split pane holds the legend image on top and the log with its controls below.
        splitPane = new JSplitPane();
        panelLegend = new JPanel();
        panelImages = new JPanel();
        labelImage = new JLabel();
        comboImage = new JComboBox<>();
        panelImageContainer = new JPanel();
        panelLogging = new JPanel();
        labelDisplay = new JLabel();
        comboDisplay = new JComboBox<>();
        labelCOMPort = new JLabel();
        comboCOMPort = new JComboBox<>();
        jScrollPane1 = new JScrollPane();
        textArea = new JTextArea();
        btnClear = new JButton();
        btnConnect = new JButton();

        setClosable(true);
        setIconifiable(true);
        setResizable(true);
        setTitle("Logger");
        setMinimumSize(new Dimension(450, 350));
        setPreferredSize(new Dimension(550, 520));
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
        });

        splitPane.setBorder(null);
        splitPane.setDividerLocation(200);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // One third of any extra height goes to the legend and two thirds to the log.
        splitPane.setResizeWeight(0.33);

        panelLegend.setBorder(BorderFactory.createTitledBorder("Legend"));
        // show() reads the logging panel's minimum height when placing the divider.
        panelLegend.setMinimumSize(new Dimension(400, 150));
        panelLegend.setPreferredSize(new Dimension(408, 200));

        panelImages.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panelImages.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent evt) {
                panelImagesComponentMoved(evt);
            }
        });
        panelImages.setLayout(new BoxLayout(panelImages, BoxLayout.X_AXIS));

        labelImage.setText("Image:");
        labelImage.setVerticalAlignment(SwingConstants.BOTTOM);
        labelImage.setAlignmentX(0.5F);
        panelImages.add(labelImage);

        // Placeholder items; localizeComponents replaces the image and display lists.
        comboImage.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        comboImage.setActionCommand("");
        panelImages.add(comboImage);

        panelImageContainer.setBorder(BorderFactory.createLineBorder(new Color(227, 227, 227)));
        panelImageContainer.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                panelImageContainerComponentResized(evt);
            }
        });
        panelImageContainer.setLayout(new BorderLayout());

        GroupLayout panelLegendLayout = new GroupLayout(panelLegend);
        panelLegend.setLayout(panelLegendLayout);
        panelLegendLayout.setHorizontalGroup(
            panelLegendLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(panelLegendLayout.createSequentialGroup()
                    .addGroup(panelLegendLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(panelLegendLayout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(panelImageContainer, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(panelLegendLayout.createSequentialGroup()
                            .addContainerGap(85, Short.MAX_VALUE)
                            .addComponent(panelImages, GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                            .addGap(0, 103, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        panelLegendLayout.setVerticalGroup(
            panelLegendLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, panelLegendLayout.createSequentialGroup()
                    .addGap(0, 0, 0)
                    .addComponent(panelImageContainer, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
                    .addGap(10, 10, 10)
                    .addComponent(panelImages, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
        );

        splitPane.setTopComponent(panelLegend);

        panelLogging.setMinimumSize(new Dimension(100, 150));
        panelLogging.setPreferredSize(new Dimension(408, 150));

        labelDisplay.setText("Display:");

        comboDisplay.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        labelCOMPort.setLabelFor(comboCOMPort);
        labelCOMPort.setText("COM Port:");

        comboCOMPort.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        textArea.setColumns(20);
        textArea.setEditable(false);
        // A monospaced font keeps fixed-column messages aligned in the log.
        textArea.setFont(new Font("Courier New", 0, 12));
        textArea.setRows(5);
        jScrollPane1.setViewportView(textArea);

        btnClear.setText("Clear");
        btnClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearActionPerformed(evt);
            }
        });

        btnConnect.setText("Connect");
        btnConnect.setFocusCycleRoot(true);
        btnConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnConnectActionPerformed(evt);
            }
        });

        GroupLayout panelLoggingLayout = new GroupLayout(panelLogging);
        panelLogging.setLayout(panelLoggingLayout);
        panelLoggingLayout.setHorizontalGroup(
            panelLoggingLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(panelLoggingLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(panelLoggingLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(panelLoggingLayout.createSequentialGroup()
                            .addComponent(labelDisplay)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(comboDisplay, GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED, 7, Short.MAX_VALUE)
                            .addComponent(labelCOMPort)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(comboCOMPort, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
                        .addGroup(panelLoggingLayout.createSequentialGroup()
                            .addComponent(btnClear, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnConnect, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)))
                    .addContainerGap())
                .addGroup(panelLoggingLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(panelLoggingLayout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                        .addGap(5, 5, 5)))
        );
        panelLoggingLayout.setVerticalGroup(
            panelLoggingLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(panelLoggingLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(panelLoggingLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelCOMPort)
                        .addComponent(comboCOMPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(comboDisplay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelDisplay))
                    .addPreferredGap(ComponentPlacement.RELATED, 100, Short.MAX_VALUE)
                    .addGroup(panelLoggingLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(btnClear)
                        .addComponent(btnConnect))
                    .addContainerGap())
                .addGroup(panelLoggingLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(panelLoggingLayout.createSequentialGroup()
                        .addGap(36, 36, 36)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 88, Short.MAX_VALUE)
                        .addGap(41, 41, 41)))
        );

        splitPane.setRightComponent(panelLogging);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(splitPane)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>

    private void btnConnectActionPerformed(ActionEvent evt)
    {
        // Toggled first so updateConnectButton shows the next action.
        connected = !connected;
        if (connected)
        {
            // The port choice is locked while a session runs. Each connect creates a new Logger
            // for the port selected at that moment.
            comboCOMPort.setEnabled(false);
            comboCOMPort.setFocusable(false);
            labelCOMPort.setEnabled(false);
            updateConnectButton();
            // Each connect starts with an empty log.
            textArea.setText(null);
            logger = new Logger(this, (String)comboCOMPort.getSelectedItem());
            logger.start();
        }
        else
        {
            comboCOMPort.setEnabled(true);
            comboCOMPort.setFocusable(true);
            labelCOMPort.setEnabled(true);
            updateConnectButton();
            logger.terminate();
        }
    }

    private void btnClearActionPerformed(ActionEvent evt)
    {
        textArea.setText(null);
    }

    private void panelImagesComponentMoved(ComponentEvent evt)
    {
    }

    /**
     * The container resizes when the divider moves or the frame is resized, so the divider
     * position is saved here and the image is rescaled.
     */
    private void panelImageContainerComponentResized(ComponentEvent evt)
    {
        imgPanel.scaleImage();
        imgPanel.repaint();
        Main.settings.setLoggerSplitterPos(splitPane.getDividerLocation());
    }

    private void formComponentResized(ComponentEvent evt)
    {
    }

    // <editor-fold defaultstate="collapsed" desc="Generated variables">
    private JButton btnClear;
    private JButton btnConnect;
    private JComboBox comboCOMPort;
    private JComboBox comboDisplay;
    private JComboBox comboImage;
    private JScrollPane jScrollPane1;
    private JLabel labelCOMPort;
    private JLabel labelDisplay;
    private JLabel labelImage;
    private JPanel panelImageContainer;
    private JPanel panelImages;
    private JPanel panelLegend;
    private JPanel panelLogging;
    private JSplitPane splitPane;
    private JTextArea textArea;
    // </editor-fold>
}
