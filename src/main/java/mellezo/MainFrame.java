/*
 * Builds and runs the application's main window: a menu bar, a scrollable MDI desktop holding
 * internal point-list and logger frames, and a one-line status label. The constructor lays out the
 * components and fills the language menu. It then restores the unit and MGRS radio choices from
 * Main.settings, relabels everything through Main.localization, and disables the save and edit
 * items until a point-list frame is active. Menu handlers mostly pass work to the selected
 * PointListFrame, to the file dialogs in savePointListFile, saveAsPointListFile and the Open
 * handler, or to the frame placement helpers. Internal frames report back through
 * notifyPointFrameActivation, updateEditMenuItems and setStatusBarText, and a language change
 * reruns localizeComponents over the window, its internal frames and the help dialog.
 */
package mellezo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Top-level window of the application. Apart from frameDistance, its state lives in the instance
 * fields at the end of the class, and its menu handlers run on the Swing event thread as action
 * listeners.
 */
@SuppressWarnings("serial")
public class MainFrame extends JFrame {

    /**
     * initComponents must run first because every menu field used below is null until it creates
     * them. One language item is added at runtime for each entry from
     * Main.localization.getLanguages(). Any exception while listing them is swallowed, so the
     * language menu keeps whatever items were added before the failure and the constructor carries
     * on.
     */
    public MainFrame() { // konstruktor
        initComponents(); // metoda tworzenia komponentów okna
        try {
            List<String> langs = Main.localization.getLanguages();
            for (String lang: langs) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem();
                item.setText(lang);
                // The item whose text equals the stored active language starts checked. These
                // items are not in a ButtonGroup, so languageMenuItemActionPerformed clears the
                // others by hand.
                if (lang.equals(Main.settings.getActiveLanguage()))
                    item.setSelected(true);
                item.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        languageMenuItemActionPerformed(evt);
                    }
                });
                languageMenu.add(item);
            }
        }
        catch (Exception e) {
        }
        // utworzenie grup wybieralnych przycisków
        geoUnitsGroup.add(geoUnitsMenuItem1);
        // The radio items are grouped here rather than in initComponents. The group is what makes
        // selecting one item clear its siblings, both for user clicks and for the setSelected
        // calls just below.
        geoUnitsGroup.add(geoUnitsMenuItem2);
        geoUnitsGroup.add(geoUnitsMenuItem3);
        presentGroup.add(presentMenuItem1);
        presentGroup.add(presentMenuItem2);
        // ustawienie wybórek w menu
        int format = Main.settings.getGeodeticUnitsFormat();
        // The stored format is used as a menu position: 0 picks geoUnitsMenuItem1 and 2 picks
        // geoUnitsMenuItem3. This matches the idx - 1 written by geoUnitsMenuItemActionPerformed,
        // so the value must lie in 0 to 2 here, and in 0 to 1 for the MGRS menu. It replaces the
        // selections made in initComponents.
        geoUnitsGroup.setSelected(geodeticUnitsMenu.getItem(format).getModel(),
                                  true);
        format = Main.settings.getMGRSCoordFormat();
        presentGroup.setSelected(MGRSPresentationMenu.getItem(format).getModel(),
                                 true);
        // ustawienie linku płytki MDI
        DoggyInternalFrame.setFrameOwner(desktopPane);
        // Runs after the language items exist so that their menu gets its localized caption.
        // desktopPane has no frames yet, so this call changes only the title, the menus and the
        // CSV filter.
        localizeComponents(); // globalnie na warunki regionalne użytkownika
        Main.settings.getComponentBounds(this); // pozycja okienka
        // No internal frame exists yet, so Save, Save As and all six edit items start disabled.
        notifyPointFrameActivation(false); // zabronienie wybranych funkcji
    }
    
    /**
     * Called from the constructor and after each language change, and it overwrites the captions
     * set in initComponents. Every caption and mnemonic comes from Main.localization.getText with
     * a key. Each mnemonic lookup must return at least one character, because charAt(0) throws on
     * an empty string.
     */
    void localizeComponents() { // globalnie na warunki regionalne użytkownika
        setTitle(Main.applicationTitle);
        fileMenu.setText(Main.localization.getText("!File", "Menu.File"));
        fileMenu.setMnemonic(Main.localization.getText("!", "Menu.File.Mnemonic").charAt(0));
        newMenu.setText(Main.localization.getText("!New", "Menu.File.New"));
        newMenu.setMnemonic(Main.localization.getText("!", "Menu.File.New.Mnemonic").charAt(0));
        pointListMenuItem.setText(Main.localization.getText("!Point List", "Menu.File.New.PointList"));
        pointListMenuItem.setMnemonic(Main.localization.getText("!", "Menu.File.New.PointList.Mnemonic").charAt(0));
        loggerMenuItem.setText(Main.localization.getText("!Logger", "Menu.File.New.Logger"));
        loggerMenuItem.setMnemonic(Main.localization.getText("!", "Menu.File.New.Logger.Mnemonic").charAt(0));
        openMenuItem.setText(Main.localization.getText("!Open", "Menu.File.Open"));
        openMenuItem.setMnemonic(Main.localization.getText("!", "Menu.File.Open.Mnemonic").charAt(0));
        saveMenuItem.setText(Main.localization.getText("!Save", "Menu.File.Save"));
        saveMenuItem.setMnemonic(Main.localization.getText("!", "Menu.File.Save.Mnemonic").charAt(0));
        saveAsMenuItem.setText(Main.localization.getText("!Save As...", "Menu.File.SaveAs"));
        saveAsMenuItem.setMnemonic(Main.localization.getText("!", "Menu.File.SaveAs.Mnemonic").charAt(0));
        exitMenuItem.setText(Main.localization.getText("!Exit", "Menu.File.Exit"));
        exitMenuItem.setMnemonic(Main.localization.getText("!", "Menu.File.Exit.Mnemonic").charAt(0));
        editMenu.setText(Main.localization.getText("!Edit", "Menu.Edit"));
        editMenu.setMnemonic(Main.localization.getText("!", "Menu.Edit.Mnemonic").charAt(0));
        undoMenuItem.setText(Main.localization.getText("!Undo", "Menu.Edit.Undo"));
        undoMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Edit.Undo.Mnemonic").charAt(0));
        redoMenuItem.setText(Main.localization.getText("!Redo", "Menu.Edit.Redo"));
        redoMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Edit.Redo.Mnemonic").charAt(0));
        cutMenuItem.setText(Main.localization.getText("!Cut", "Menu.Edit.Cut"));
        cutMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Edit.Cut.Mnemonic").charAt(0));
        copyMenuItem.setText(Main.localization.getText("!Copy", "Menu.Edit.Copy"));
        copyMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Edit.Copy.Mnemonic").charAt(0));
        pasteMenuItem.setText(Main.localization.getText("!Paste", "Menu.Edit.Paste"));
        pasteMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Edit.Paste.Mnemonic").charAt(0));
        deleteMenuItem.setText(Main.localization.getText("!Delete", "Menu.Edit.Delete"));
        deleteMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Edit.Delete.Mnemonic").charAt(0));
        settingsMenu.setText(Main.localization.getText("!Settings", "Menu.Settings"));
        settingsMenu.setMnemonic(Main.localization.getText("!", "Menu.Settings.Mnemonic").charAt(0));
        languageMenu.setText(Main.localization.getText("!Language", "Menu.Settings.Language"));
        languageMenu.setMnemonic(Main.localization.getText("!", "Menu.Settings.Language.Mnemonic").charAt(0));
        geodeticUnitsMenu.setText(Main.localization.getText("!Geodetic units", "Menu.Settings.GeodeticUnits"));
        geodeticUnitsMenu.setMnemonic(Main.localization.getText("!", "Menu.Settings.GeodeticUnits.Mnemonic").charAt(0));
        MGRSPresentationMenu.setText(Main.localization.getText("!MGRS presentation", "Menu.Settings.MGRSPresentation"));
        MGRSPresentationMenu.setMnemonic(Main.localization.getText("!", "Menu.Settings.MGRSPresentation.Mnemonic").charAt(0));
        transferMenu.setText(Main.localization.getText("!Transfer", "Menu.Transfer"));
        transferMenu.setMnemonic(Main.localization.getText("!", "Menu.Transfer.Mnemonic").charAt(0));
        uploadMenuItem.setText(Main.localization.getText("!Upload WMM parameters to GL", "Menu.Transfer.Upload"));
        uploadMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Transfer.Upload.Mnemonic").charAt(0));
        windowMenu.setText(Main.localization.getText("!Window", "Menu.Window"));
        windowMenu.setMnemonic(Main.localization.getText("!", "Menu.Window.Mnemonic").charAt(0));
        tileVertMenuItem.setText(Main.localization.getText("!Tile Vertically", "Menu.Window.TileVert"));
        tileVertMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Window.TileVert.Mnemonic").charAt(0));
        tileHorzMenuItem.setText(Main.localization.getText("!Tile Horizontally", "Menu.Window.TileHorz"));
        tileHorzMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Window.TileHorz.Mnemonic").charAt(0));
        nextMenuItem.setText(Main.localization.getText("!Next", "Menu.Window.Next"));
        nextMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Window.Next.Mnemonic").charAt(0));
        lastMenuItem.setText(Main.localization.getText("!Last", "Menu.Window.Last"));
        lastMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Window.Last.Mnemonic").charAt(0));
        helpMenu.setText(Main.localization.getText("!Help", "Menu.Help"));
        helpMenu.setMnemonic(Main.localization.getText("!", "Menu.Help.Mnemonic").charAt(0));
        contentMenuItem.setText(Main.localization.getText("!Contents", "Menu.Help.Contents"));
        contentMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Help.Contents.Mnemonic").charAt(0));
        warrantyMenuItem.setText(Main.localization.getText("!Warranty", "Menu.Help.Warranty"));
        warrantyMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Help.Warranty.Mnemonic").charAt(0));
        aboutJavaMenuItem.setText(Main.localization.getText("!About Java", "Menu.Help.AboutJava"));
        aboutJavaMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Help.AboutJava.Mnemonic").charAt(0));
        aboutMenuItem.setText(Main.localization.getText("!About Doggy", "Menu.Help.AboutDoggy"));
        aboutMenuItem.setMnemonic(Main.localization.getText("!", "Menu.Help.AboutDoggy.Mnemonic").charAt(0));
        // filtr dla typowania nazwy pliku do aktualnego języka
        csvFileFilter = new FileNameExtensionFilter(
                Main.localization.getText("!CSV filter", "General.CSVFilter"),
            "csv");
        // translacja ramek
        JInternalFrame[] frames = desktopPane.getAllFrames();
        // A new csvFileFilter object replaces the old one. saveAsPointListFile and the Open
        // handler install it on the chooser before each dialog, which keeps the identity check in
        // saveAsPointListFile valid after a language switch. Each internal frame is cast to
        // DoggyInternalFrame and asked to relabel itself.
        for (int i = 0; i < frames.length; i++) {
            ((DoggyInternalFrame) frames[i]).localizeComponents();
        }
        // translacja okna pomocy
        if (helpDialog != null) {
            // helpDialog stays null until Help > Contents is first used.
            helpDialog.localizeComponents();
        }
    }
    
    /**
     * Places a new internal frame in a cascade, shifting the next position by frameDistance on
     * both axes after each call. Example: on an 800x600 desktop, with a 300x200 frame and
     * nextFrameX 520, nextFrameY 460, X is clamped to 500 and Y to 400 so the frame stays fully
     * inside. The next call then starts from 520, 420. Once a stored coordinate passes the
     * desktop's width or height, both go back to 0.
     */
    private void addFrameToDesktopPane(JInternalFrame frame) {
        // Dodaj frame do okna i umieść go tak, by nie znajdował się na innym.
        if ((nextFrameX > getDesktopPane().getWidth()) || (nextFrameY > getDesktopPane().getHeight())) {
            nextFrameX = 0;
            nextFrameY = 0;
        }
        if (nextFrameX + frame.getWidth() > getDesktopPane().getWidth())
            nextFrameX = getDesktopPane().getWidth() - frame.getWidth();
        if (nextFrameY + frame.getHeight() > getDesktopPane().getHeight())
            nextFrameY = getDesktopPane().getHeight() - frame.getHeight();
        // dopasowanie wymiarów do wielkości
        if (jScrollPane.getWidth() < frame.getWidth()) {
            int w = jScrollPane.getWidth() - 20; // odstąp od boku
            w = (int) Math.max(w, frame.getMinimumSize().getWidth());
            frame.setSize(w, frame.getHeight());
            nextFrameX = 0; // z lewej
        }
        if (jScrollPane.getHeight() < frame.getHeight()) {
            int h = jScrollPane.getHeight() - 20; // odstąp od boku
            h = (int) Math.max(h, frame.getMinimumSize().getHeight());
            frame.setSize(frame.getWidth(), h);
            nextFrameY = 0; // od góry
        }
        // addFrame belongs to MDIDesktopPane, which is why getDesktopPane casts. Selecting the new
        // frame can be vetoed; a veto is ignored and the frame is simply left unselected.
        getDesktopPane().addFrame(frame, new java.awt.Point(nextFrameX, nextFrameY));
        try {
            frame.setSelected(true);
        } catch (PropertyVetoException e) {
        }
        // The offset is added after placement. The frame just added sits at the computed point,
        // and the next one is proposed 20 pixels further right and down.
        nextFrameX += frameDistance;
        nextFrameY += frameDistance;
    }
    
    /**
     * Called with true when a point-list frame becomes active and with false otherwise. File
     * saving and the edit menu share this one switch.
     */
    public void notifyPointFrameActivation(boolean activated) {
        // zapisywanie dozwolone tylko, jeśli aktywne jest okno listy
        saveMenuItem.setEnabled(activated);
        saveAsMenuItem.setEnabled(activated);
        updateEditMenuItems(activated);
    }
    
    /**
     * With active true, each edit item mirrors the selected PointListFrame's isEditCommandAvaiable
     * answer for its command. If no frame is selected, or the selected frame is of another kind,
     * the method returns early and leaves all six items as they were. With active false, all six
     * are disabled.
     */
    public void updateEditMenuItems(boolean active) {
        // ustawienie dostępności menu edycji zgodnie z aktyw. okn. zewn. listy
        if (active) { // okno listy punktów
            DoggyInternalFrame doggyFrame = (DoggyInternalFrame) desktopPane.getSelectedFrame();
            if (doggyFrame == null || !(doggyFrame instanceof PointListFrame)) {
                return;
            }
            // getPointFrame returns the same selected frame, which the check above has already
            // shown to be a PointListFrame.
            PointListFrame frame = getPointFrame();
            undoMenuItem.setEnabled(frame.isEditCommandAvaiable(Commands.EditCommandId.UNDO));
            redoMenuItem.setEnabled(frame.isEditCommandAvaiable(Commands.EditCommandId.REDO));
            cutMenuItem.setEnabled(frame.isEditCommandAvaiable(Commands.EditCommandId.CUT));
            copyMenuItem.setEnabled(frame.isEditCommandAvaiable(Commands.EditCommandId.COPY));
            pasteMenuItem.setEnabled(frame.isEditCommandAvaiable(Commands.EditCommandId.PASTE));
            deleteMenuItem.setEnabled(frame.isEditCommandAvaiable(Commands.EditCommandId.DELETE));
        }
        else { // wyłącz polecenia edycyjne dla okna listy
            undoMenuItem.setEnabled(false);
            redoMenuItem.setEnabled(false);
            cutMenuItem.setEnabled(false);
            copyMenuItem.setEnabled(false);
            pasteMenuItem.setEnabled(false);
            deleteMenuItem.setEnabled(false);
        }
    }
    
    /**
     * Casts whatever frame is currently selected. A null selection gives null, since casting null
     * succeeds. A selected frame of another type throws ClassCastException, so callers depend on
     * the save and edit items being enabled only while a PointListFrame is selected.
     */
    public PointListFrame getPointFrame() {
        return (PointListFrame) desktopPane.getSelectedFrame();    
    }
    
    /**
     * desktopPane is declared as JDesktopPane, but initComponents creates an MDIDesktopPane, so
     * this cast holds.
     */
    public MDIDesktopPane getDesktopPane() {
        return (MDIDesktopPane) desktopPane;    
    }
    
    /**
     * Selects and raises the frame whose DoggyInternalFrame id equals frameId. It returns true
     * only when such a frame exists and is not iconified. An iconified match stops the search and
     * returns false, and so does an id with no frame. A vetoed selection still counts as success.
     * The Next and Last handlers call this once per id while they step through ids.
     */
    private boolean selectFrame(int frameId) {
        JInternalFrame[] frames = desktopPane.getAllFrames();
        for (int frameLoop = 0; frameLoop < frames.length; frameLoop++) {
            if (((DoggyInternalFrame) frames[frameLoop]).getFrameId() == frameId) {
                if (!frames[frameLoop].isIcon()) {
                    try {
                        frames[frameLoop].setSelected(true);
                        frames[frameLoop].toFront();
                    } catch (PropertyVetoException e) {
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * Lays out every non-iconified frame side by side (vertically true) or stacked (false) so that
     * together they fill the desktop. Example: a 1000x600 desktop with three visible frames tiled
     * vertically gives widths of 333 at x 0, 333 and 666, each 600 high; integer division leaves
     * the last pixel column empty. Iconified frames are neither counted nor moved.
     */
    private void tileWindows(boolean vertically) {
        JInternalFrame[] frames = desktopPane.getAllFrames();
        int deskWidth = desktopPane.getWidth();
        int deskHeight = desktopPane.getHeight();
        int frameWidth = 0;
        int frameHeight = 0;
        int xpos = 0;
        int ypos = 0;
        //Find the number of non-iconified frames.
        int frameCount = 0;
        for (int i = 0; i < frames.length; i++) {
            if (!frames[i].isIcon()) {
                frameCount++;
            }
        }
        //Lay out the frames based on the format.
        for (int i = 0; i < frames.length; i++) {
            if (!frames[i].isIcon()) {
                if (vertically) {
                    frameWidth = deskWidth / frameCount;
                    frameHeight = deskHeight;
                    // A frame that cannot be resized is only moved to its slot and keeps its own
                    // size.
                    if (frames[i].isResizable()) {
                        frames[i].reshape(xpos, ypos, frameWidth, frameHeight);
                    } else {
                        frames[i].setLocation(xpos, ypos);
                    }
                    xpos += frameWidth;
                } else {
                    //The default is horizontal tiling.
                    frameWidth = deskWidth;
                    frameHeight = deskHeight / frameCount;
                    if (frames[i].isResizable()) {
                        frames[i].reshape(xpos, ypos, frameWidth, frameHeight);
                    } else {
                        frames[i].setLocation(xpos, ypos);
                    }
                    ypos += frameHeight;
                }
                // Raising each frame in turn leaves the last tiled frame on top.
                frames[i].moveToFront();
            }
        }
    }
    
    /**
     * Shows text in the status label. When a point is given and its property prop is editable, the
     * text gets a localized prefix built by String.format from p.no and the property name. With
     * the format "Point no. %d property %s", point 7, property Height and the text "too large"
     * give "Point no. 7 property Height: too large". Null or empty text shows a single space, the
     * same text initComponents sets, instead of an empty label.
     */
    public void setStatusBarText(String text, Point p, int prop) {
        if ((p != null) && p.isPropEditable(prop)) {
            text = String.format(Main.localization.getText("!Point no. %d " +
                                 "property %s", "General.StatusBarPrefix"),
                                 p.no, p.getPropName(prop)) + ": " + text;
        }
        if ((text == null) || text.length() == 0)
            labelStatus.setText(" ");
        else labelStatus.setText(text);
    }
    
    /**
     * Writes the frame's points back to the file name stored in its PointList when that file
     * exists on disk. When it does not, as for a list never saved or a file removed since, it goes
     * through saveAsPointListFile so the user picks a name.
     */
    public void savePointListFile(PointListFrame frame) {
        // Zapisz do aktualnego pliku, jeżeli nie ma pliku aktywnej listy, 
        // wywołaj saveAsPointListFile()
        File fileName = new File(frame.getPoints().getPointsFileName());
        if (fileName.exists()) {
            frame.savePointsToFile(fileName.getAbsolutePath());
        }
        else saveAsPointListFile(frame);
    }
    
    /**
     * The chooser opens in the directory remembered by Main.settings when that directory still
     * exists, with the list's current file preselected if it exists. The chosen directory is
     * stored as soon as the user approves, before any extension or overwrite handling.
     */
    public void saveAsPointListFile(PointListFrame frame) {
        // pyta o nazwę pliku nawet gdy ten istnieje; dodaje rozszerzenie csv,
        // jeśli nie zostanie podane, oraz ostrzega przed nadpisaniem
        // istniejącego pliku
        chooser.setFileFilter(csvFileFilter);
        File dir;
        dir = new File(Main.settings.getSaveDialogDirectory());
        if (dir.exists()) chooser.setCurrentDirectory(dir);
        File currentFile = new File(frame.getPoints().getPointsFileName());
        if (currentFile.exists()) { // powinno już być
            chooser.setSelectedFile(currentFile);
        }
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) { 
            Main.settings.setSaveDialogDirectory(chooser.getCurrentDirectory().
                                                 getAbsolutePath());
                // dodanie rozszerzenia i ostrzeżenie przed nadpisaniem
                String fileName = chooser.getSelectedFile().getAbsolutePath();
                // Extension handling applies only while the CSV filter stays selected. n is taken
                // from the bare file name, so a dot in a directory name is not read as an
                // extension. Once n shows that the name has a dot, the last dot of the full path
                // is that same dot. Examples: "points" becomes "points.csv", "points.txt" becomes
                // "points.csv", and "points.CSV" is kept as it is.
                if (chooser.getFileFilter() == csvFileFilter) {
                    int n = chooser.getSelectedFile().getName().lastIndexOf('.');
                    int m = fileName.lastIndexOf('.');
                    if (n == -1) { // nie było rozszerzenia
                        fileName += ".csv";
                    }
                    else if (!fileName.substring(m).toUpperCase().equals(".CSV")) {
                        fileName = fileName.substring(0, m) + ".csv";
                    }
                }
                // The existence check uses the final name, with the extension already added.
                // Answering No reopens the whole dialog through a recursive call; any other answer
                // writes the file.
                if ((new File(fileName)).exists()) {
                    // ostrzegaj przez nadpisaniem
                    int response = JOptionPane.showConfirmDialog(null,
                            Main.localization.getText("!Overwrite existing file?", 
                                "Menu.File.SaveAs.OverwritePrompt"),
                            Main.localization.getText("!Confirm Overwrite", 
                                "Menu.File.SaveAs.OverwriteTitle"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (response == JOptionPane.NO_OPTION)
                        saveAsPointListFile(frame);
                    else frame.savePointsToFile(fileName);
                }
                else frame.savePointsToFile(fileName);
        }    
    }
    
    /**
     * Creates every component, sets the English default captions, mnemonics and accelerators, and
     * wires each menu item to its handler. It then lays out the content pane: the etched panel
     * holding the scroll pane and desktop takes all spare height, with the status label below it.
     * Runs once, from the constructor, before anything reads these fields.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jScrollPane = new JScrollPane();
        desktopPane = new MDIDesktopPane();
        labelStatus = new JLabel();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        newMenu = new JMenu();
        pointListMenuItem = new JMenuItem();
        loggerMenuItem = new JMenuItem();
        openMenuItem = new JMenuItem();
        saveMenuItem = new JMenuItem();
        saveAsMenuItem = new JMenuItem();
        jSeparator1 = new JSeparator();
        exitMenuItem = new JMenuItem();
        editMenu = new JMenu();
        undoMenuItem = new JMenuItem();
        redoMenuItem = new JMenuItem();
        jSeparator2 = new JSeparator();
        cutMenuItem = new JMenuItem();
        copyMenuItem = new JMenuItem();
        pasteMenuItem = new JMenuItem();
        deleteMenuItem = new JMenuItem();
        settingsMenu = new JMenu();
        languageMenu = new JMenu();
        geodeticUnitsMenu = new JMenu();
        geoUnitsMenuItem1 = new JRadioButtonMenuItem();
        geoUnitsMenuItem2 = new JRadioButtonMenuItem();
        geoUnitsMenuItem3 = new JRadioButtonMenuItem();
        MGRSPresentationMenu = new JMenu();
        presentMenuItem1 = new JRadioButtonMenuItem();
        presentMenuItem2 = new JRadioButtonMenuItem();
        transferMenu = new JMenu();
        uploadMenuItem = new JMenuItem();
        windowMenu = new JMenu();
        nextMenuItem = new JMenuItem();
        lastMenuItem = new JMenuItem();
        tileVertMenuItem = new JMenuItem();
        tileHorzMenuItem = new JMenuItem();
        helpMenu = new JMenu();
        contentMenuItem = new JMenuItem();
        warrantyMenuItem = new JMenuItem();
        aboutJavaMenuItem = new JMenuItem();
        aboutMenuItem = new JMenuItem();

        // With this setting the application exits after the window-closing listeners, including
        // formWindowClosing, have run.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Data Doggy");
        setLocationByPlatform(true);
        // The window cannot be shrunk below 640x460 pixels.
        setMinimumSize(new Dimension(640, 460));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(BorderFactory.createEtchedBorder());

        // desktopPane sits in the scroll pane's viewport. addFrameToDesktopPane therefore measures
        // new frames against jScrollPane, the visible area, when deciding whether to shrink them.
        desktopPane.setPreferredSize(new Dimension(400, 300));
        jScrollPane.setViewportView(desktopPane);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 939, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jScrollPane, GroupLayout.DEFAULT_SIZE, 769, Short.MAX_VALUE)
                .addGap(4, 4, 4))
        );

        // A space rather than an empty string, so the blank case in setStatusBarText shows the
        // same thing as the starting state.
        labelStatus.setText(" ");
        labelStatus.setVerticalAlignment(SwingConstants.BOTTOM);
        labelStatus.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        menuBar.setBorder(null);

        fileMenu.setMnemonic('F');
        fileMenu.setText("File");

        newMenu.setMnemonic('N');
        newMenu.setText("New");

        pointListMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
        pointListMenuItem.setMnemonic('P');
        pointListMenuItem.setText("Point List");
        pointListMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pointListMenuItemActionPerformed(evt);
            }
        });
        newMenu.add(pointListMenuItem);

        loggerMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK));
        loggerMenuItem.setMnemonic('L');
        loggerMenuItem.setText("Logger");
        loggerMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loggerMenuItemActionPerformed(evt);
            }
        });
        newMenu.add(loggerMenuItem);

        fileMenu.add(newMenu);

        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        openMenuItem.setMnemonic('O');
        openMenuItem.setText("Open");
        openMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(openMenuItem);

        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        saveMenuItem.setText("Save");
        // Save and Save As start disabled; notifyPointFrameActivation turns them on while a
        // point-list frame is active.
        saveMenuItem.setEnabled(false);
        saveMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveMenuItem);

        // Save As uses Ctrl+Shift+S, while Save uses plain Ctrl+S.
        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        saveAsMenuItem.setText("Save As ...");
        saveAsMenuItem.setEnabled(false);
        saveAsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveAsMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveAsMenuItem);
        fileMenu.add(jSeparator1);

        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        editMenu.setMnemonic('E');
        editMenu.setText("Edit");

        undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));
        undoMenuItem.setMnemonic('U');
        undoMenuItem.setText("Undo");
        undoMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                undoMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(undoMenuItem);

        redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK));
        redoMenuItem.setMnemonic('R');
        redoMenuItem.setText("Redo");
        redoMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                redoMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(redoMenuItem);
        editMenu.add(jSeparator2);

        cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
        cutMenuItem.setText("Cut");
        cutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cutMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(cutMenuItem);

        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        copyMenuItem.setText("Copy");
        copyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                copyMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(copyMenuItem);

        pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
        pasteMenuItem.setText("Paste");
        pasteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pasteMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(pasteMenuItem);

        // Delete has no modifier, so the plain Delete key triggers this item whenever it is
        // enabled.
        deleteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        deleteMenuItem.setText("Delete");
        deleteMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteMenuItemActionPerformed(evt);
            }
        });
        editMenu.add(deleteMenuItem);

        menuBar.add(editMenu);

        settingsMenu.setMnemonic('S');
        settingsMenu.setText("Settings");

        languageMenu.setMnemonic('L');
        languageMenu.setText("Language");
        settingsMenu.add(languageMenu);

        geodeticUnitsMenu.setMnemonic('G');
        geodeticUnitsMenu.setText("Geodetic units");

        // geoUnitsMenuItem1 starts selected, but the constructor replaces this choice with the
        // stored setting.
        geoUnitsMenuItem1.setSelected(true);
        geoUnitsMenuItem1.setText("+ddd:mm:ss.ff");
        // The component name, not the caption, carries the item's position.
        // geoUnitsMenuItemActionPerformed reads its last character as the 1-based index, so the
        // digit must stay last and must match the item's place in the menu.
        geoUnitsMenuItem1.setName("geoUnitsMenuItem1");
        geoUnitsMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                geoUnitsMenuItemActionPerformed(evt);
            }
        });
        geodeticUnitsMenu.add(geoUnitsMenuItem1);

        geoUnitsMenuItem2.setText("+ddd:mm.ffff ");
        geoUnitsMenuItem2.setName("geoUnitsMenuItem2"); 
        geoUnitsMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                geoUnitsMenuItemActionPerformed(evt);
            }
        });
        geodeticUnitsMenu.add(geoUnitsMenuItem2);

        geoUnitsMenuItem3.setText("+ddd.fffffff");
        geoUnitsMenuItem3.setName("geoUnitsMenuItem3"); 
        geoUnitsMenuItem3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                geoUnitsMenuItemActionPerformed(evt);
            }
        });
        geodeticUnitsMenu.add(geoUnitsMenuItem3);

        settingsMenu.add(geodeticUnitsMenu);

        MGRSPresentationMenu.setMnemonic('M');
        MGRSPresentationMenu.setText("MGRS presentation");

        // These items use the same name-suffix scheme as the geodetic items.
        // presentMenuItemActionPerformed turns the suffixes 1 and 2 into MGRS formats 0 and 1.
        presentMenuItem1.setText("zzbsseeeeennnnn");
        presentMenuItem1.setName("presentMenuItem1"); 
        presentMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                presentMenuItemActionPerformed(evt);
            }
        });
        MGRSPresentationMenu.add(presentMenuItem1);

        // Starts selected until the constructor applies the stored MGRS format.
        presentMenuItem2.setSelected(true);
        presentMenuItem2.setText("zzbss eeeee nnnnn");
        presentMenuItem2.setName("presentMenuItem2");
        presentMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                presentMenuItemActionPerformed(evt);
            }
        });
        MGRSPresentationMenu.add(presentMenuItem2);

        settingsMenu.add(MGRSPresentationMenu);

        menuBar.add(settingsMenu);

        transferMenu.setMnemonic('T');
        transferMenu.setText("Transfer");

        uploadMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
        uploadMenuItem.setMnemonic('U');
        uploadMenuItem.setText("Upload WMM parameters to GL");
        uploadMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                uploadMenuItemActionPerformed(evt);
            }
        });
        transferMenu.add(uploadMenuItem);

        menuBar.add(transferMenu);

        windowMenu.setMnemonic('W');
        windowMenu.setText("Window");

        // Ctrl+Alt+Right and Ctrl+Alt+Left step forward and backward through the internal frames
        // by id.
        nextMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
        nextMenuItem.setMnemonic('N');
        nextMenuItem.setText("Next");
        nextMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                nextMenuItemActionPerformed(evt);
            }
        });
        windowMenu.add(nextMenuItem);

        lastMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
        lastMenuItem.setMnemonic('L');
        lastMenuItem.setText("Last");
        lastMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                lastMenuItemActionPerformed(evt);
            }
        });
        windowMenu.add(lastMenuItem);

        // Tile Vertically is Ctrl+T and Tile Horizontally is Ctrl+H.
        tileVertMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK));
        tileVertMenuItem.setMnemonic('T');
        tileVertMenuItem.setText("Tile Vertically");
        tileVertMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tileVertMenuItemActionPerformed(evt);
            }
        });
        windowMenu.add(tileVertMenuItem);

        tileHorzMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK));
        tileHorzMenuItem.setText("Tile Horizontally");
        tileHorzMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tileHorzMenuItemActionPerformed(evt);
            }
        });
        windowMenu.add(tileHorzMenuItem);

        menuBar.add(windowMenu);

        helpMenu.setMnemonic('H');
        helpMenu.setText("Help");

        // F1 with no modifier opens Contents.
        contentMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        contentMenuItem.setText("Contents");
        contentMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                contentMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(contentMenuItem);

        warrantyMenuItem.setMnemonic('W');
        warrantyMenuItem.setText("Warranty");
        warrantyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                warrantyMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(warrantyMenuItem);

        aboutJavaMenuItem.setMnemonic('J');
        aboutJavaMenuItem.setText("About Java");
        aboutJavaMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutJavaMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutJavaMenuItem);

        aboutMenuItem.setMnemonic('A');
        aboutMenuItem.setText("About Data Doggy...");
        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // Horizontally the panel fills the window and the status label is inset by container gaps.
        // Vertically the panel grows and the label sits directly beneath it with a zero gap.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(labelStatus, GroupLayout.DEFAULT_SIZE, 923, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(labelStatus))
        );

        // pack sizes the window from the preferred sizes. The constructor afterwards passes the
        // frame to Main.settings.getComponentBounds.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void tileHorzMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_tileHorzMenuItemActionPerformed
        tileWindows(false);
    }//GEN-LAST:event_tileHorzMenuItemActionPerformed

    /**
     * Each edit handler acts on getPointFrame. Disabled menu items do not fire, even from their
     * accelerators, so these handlers run only while updateEditMenuItems has enabled them for a
     * selected PointListFrame.
     */
    private void cutMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cutMenuItemActionPerformed
        getPointFrame().execCut();
    }//GEN-LAST:event_cutMenuItemActionPerformed

    private void pasteMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pasteMenuItemActionPerformed
        getPointFrame().execPaste();
    }//GEN-LAST:event_pasteMenuItemActionPerformed

    private void copyMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_copyMenuItemActionPerformed
        getPointFrame().execCopy();
    }//GEN-LAST:event_copyMenuItemActionPerformed

    private void redoMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_redoMenuItemActionPerformed
        getPointFrame().redoCommand();
    }//GEN-LAST:event_redoMenuItemActionPerformed

    private void undoMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_undoMenuItemActionPerformed
        getPointFrame().undoCommand();
    }//GEN-LAST:event_undoMenuItemActionPerformed

    private void deleteMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_deleteMenuItemActionPerformed
        getPointFrame().execDelete();
    }//GEN-LAST:event_deleteMenuItemActionPerformed

    /**
     * Steps backward by frame id to the previous frame that can be selected, wrapping around. With
     * frames 0, 2 and 5 and frame 2 selected, ids 1 and then 0 are tried, and 0 is selected. With
     * frame 0 selected, the first loop is empty and the second tries 5 first, so 5 is selected.
     * Ids without a frame and iconified frames are passed over.
     */
    private void lastMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_lastMenuItemActionPerformed
        JInternalFrame[] frames = desktopPane.getAllFrames();
        if (frames.length == 0) return;
        JInternalFrame selected = desktopPane.getSelectedFrame();
        // With no frame selected, the search starts at the highest id.
        int selectedId = selected == null ? -1 : ((DoggyInternalFrame) selected).getFrameId();
        for (int idLoop = selectedId - 1; idLoop >= 0; idLoop--) {
            if (selectFrame(idLoop)) return;
        }
        // The wrap-around part starts at the highest id handed out and stops just above the
        // selected id, so the selected frame itself is never retried.
        for (int idLoop = DoggyInternalFrame.getHighestFrameId(); idLoop > selectedId; 
                                                                       idLoop--) {
            if (selectFrame(idLoop)) return;
        }
    }//GEN-LAST:event_lastMenuItemActionPerformed

    /**
     * Both save handlers pass the selected frame; their items are enabled only while a point-list
     * frame is active.
     */
    private void saveAsMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveAsMenuItemActionPerformed
        saveAsPointListFile(getPointFrame());
    }//GEN-LAST:event_saveAsMenuItemActionPerformed

    private void saveMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveMenuItemActionPerformed
        savePointListFile(getPointFrame());
    }//GEN-LAST:event_saveMenuItemActionPerformed

    /**
     * The chooser starts in the remembered open directory if it still exists, and that directory
     * is stored as soon as the user approves. A PointListFrame is created only after loadCSVFile
     * succeeds, so a failed load adds nothing to the desktop and reports through Error.showError.
     * Error here is this package's own class, which shadows java.lang.Error.
     */
    private void openMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_openMenuItemActionPerformed
        chooser.setFileFilter(csvFileFilter);
        File dir;
        dir = new File(Main.settings.getOpenDialogDirectory());
        if (dir.exists()) chooser.setCurrentDirectory(dir);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
            Main.settings.setOpenDialogDirectory(chooser.getCurrentDirectory().
                                                 getAbsolutePath());
                // The list is filled from the chosen file before any frame exists for it.
                PointList points = new PointList(null);
                try {
                    points.loadCSVFile(chooser.getSelectedFile().getAbsolutePath());
                    PointListFrame frame = new PointListFrame();
                    frame.setPoints(points);
                    addFrameToDesktopPane(frame);
                }
                catch (FileNotFoundException ex) {
                    Error.showError(Error.OPEN_ERROR_NOT_FOUND, ex.getMessage());
                }
                catch (IOException ex) {
                    Error.showError(Error.OPEN_ERROR_IO, ex.getMessage());
                }
                catch (Error.BadFileFormatException ex) {
                    // The bad-format message gets the file's full path appended in parentheses.
                    Error.showError(Error.OPEN_ERROR_BAD_FILE, ex.getMessage() +
                                    " (" + chooser.getSelectedFile().
                                    getAbsolutePath() + ")");
                }
        }    
    }//GEN-LAST:event_openMenuItemActionPerformed

    /**
     * Runs just before the window closes and the application exits. It stores the window bounds,
     * tells each internal frame that it is closing and hides it, then notifies the help dialog if
     * one was opened.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        Main.settings.setComponentBounds(this);
        // Each frame is notified before it is hidden, one frame at a time.
        JInternalFrame[] frames = desktopPane.getAllFrames();
        for (int i = 0; i < frames.length; i++) {
            ((DoggyInternalFrame) frames[i]).notifyFrameClosing();
            frames[i].setVisible(false);
        }
        if (helpDialog != null) {
            helpDialog.notifyMainFrameClosing();
        }    
    }//GEN-LAST:event_formWindowClosing

    /**
     * A fresh Transfer dialog is built on each use, with this window as its owner.
     */
    private void uploadMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_uploadMenuItemActionPerformed
        (new WmmParametersUploadDialog(this, true)).setVisible(true);
    }//GEN-LAST:event_uploadMenuItemActionPerformed

    private void aboutMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        (new AboutDoggyDialog(this, true, false)).setVisible(true);
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    private void aboutJavaMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aboutJavaMenuItemActionPerformed
        (new AboutJavaDialog(this, true)).setVisible(true);
    }//GEN-LAST:event_aboutJavaMenuItemActionPerformed

    /**
     * Each use creates a new HelpDialog and keeps only the latest one in helpDialog, which is the
     * one localizeComponents and formWindowClosing reach.
     */
    private void contentMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_contentMenuItemActionPerformed
        helpDialog = new HelpDialog(this, false);
        helpDialog.setVisible(true);
    }//GEN-LAST:event_contentMenuItemActionPerformed

    private void warrantyMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_warrantyMenuItemActionPerformed
        (new WarrantyDialog(this, true)).setVisible(true);
    }//GEN-LAST:event_warrantyMenuItemActionPerformed

    private void loggerMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loggerMenuItemActionPerformed
        // Logger frames share the cascade placement in addFrameToDesktopPane with point-list
        // frames.
        addFrameToDesktopPane(new LoggerFrame());
    }//GEN-LAST:event_loggerMenuItemActionPerformed

    private void tileVertMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_tileVertMenuItemActionPerformed
        tileWindows(true);
    }//GEN-LAST:event_tileVertMenuItemActionPerformed

    /**
     * Steps forward by frame id, wrapping around. With frames 0, 2 and 5 and frame 2 selected, ids
     * 3, 4 and 5 are tried, and 5 is selected. With 5 selected, the first loop is empty and the
     * second tries 0 first. getHighestFrameId bounds the upward search.
     */
    private void nextMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_nextMenuItemActionPerformed
        JInternalFrame[] frames = desktopPane.getAllFrames();
        if (frames.length == 0) return;
        JInternalFrame selected = desktopPane.getSelectedFrame();
        // With no frame selected, the search starts at id 0.
        int selectedId = selected == null ? -1 : ((DoggyInternalFrame) selected).getFrameId();
        for (int idLoop = selectedId + 1; idLoop <= DoggyInternalFrame.getHighestFrameId();
                                                                       idLoop++) {
            if (selectFrame(idLoop)) return;
        }
        // The wrap-around part stops just below the selected id, so the selected frame is not
        // retried.
        for (int idLoop = 0; idLoop < selectedId; idLoop++) {
            if (selectFrame(idLoop)) return;
        }
    }//GEN-LAST:event_nextMenuItemActionPerformed

    private void languageMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_languageMenuItemActionPerformed
        // The language items are not in a ButtonGroup, so every item is unchecked before the
        // clicked one is checked. The caption is the language name. It is stored in Main.settings
        // and passed to Main.localization, and then the whole window and its frames are relabeled.
        for (int i = 0; i < languageMenu.getItemCount(); i++) {
            languageMenu.getItem(i).setSelected(false);
        }
        JRadioButtonMenuItem item = (JRadioButtonMenuItem) evt.getSource();
        item.setSelected(true);
        Main.settings.setActiveLanguage(item.getText());
        Main.localization.setLanguage(item.getText());
        localizeComponents();
    }//GEN-LAST:event_languageMenuItemActionPerformed

    private void pointListMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pointListMenuItemActionPerformed
        addFrameToDesktopPane(new PointListFrame());
    }//GEN-LAST:event_pointListMenuItemActionPerformed

    private void exitMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed
        System.exit(0);
    }//GEN-LAST:event_exitMenuItemActionPerformed

    /**
     * Reads the last character of the item's component name: "geoUnitsMenuItem3" gives 3 and
     * stores format 2, the same number the constructor uses as the menu position. A name without a
     * digit at the end would make parseInt throw. Each open PointListFrame then repaints its table
     * and refreshes its formats, so its coordinates appear in the new units.
     */
    private void geoUnitsMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_geoUnitsMenuItemActionPerformed
        // zaznaczono pozycję w menu geodeticUnitsMenu, reakcja programu
        JRadioButtonMenuItem item = (JRadioButtonMenuItem) evt.getSource();
        String caption = item.getName(); // nazwa zawiera numer pozycji
        int idx = Integer.parseInt(String.valueOf(caption.charAt(caption.
                                              length() - 1))); // ostatni znak
        Main.settings.setGeodeticUnitsFormat(idx - 1);
        // odśwież wszystkie zestawienia współrzędnych
        for (JInternalFrame frame: desktopPane.getAllFrames()) {
            if (frame instanceof PointListFrame) {
                ((PointListFrame) frame).repaintTable();
                ((PointListFrame) frame).updateTableFormats();
            }
        }
    }//GEN-LAST:event_geoUnitsMenuItemActionPerformed

    /**
     * Uses the same name-to-index scheme as geoUnitsMenuItemActionPerformed, for the MGRS layout:
     * "presentMenuItem1" stores 0 and "presentMenuItem2" stores 1.
     */
    private void presentMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_presentMenuItemActionPerformed
        // zaznaczono pozycję w menu MGRSPresentationMenu, reakcja programu
        JRadioButtonMenuItem item = (JRadioButtonMenuItem) evt.getSource();
        String caption = item.getName(); // nazwa zawiera numer pozycji
        int idx = Integer.parseInt(String.valueOf(caption.charAt(caption.
                                              length() - 1))); // ostatni znak
        Main.settings.setMGRSCoordFormat(idx - 1);
        // odśwież wszystkie zestawienia współrzędnych
        for (JInternalFrame frame: desktopPane.getAllFrames()) {
            if (frame instanceof PointListFrame) {
                ((PointListFrame) frame).repaintTable();
                ((PointListFrame) frame).updateTableFormats();
            }
        }
    }//GEN-LAST:event_presentMenuItemActionPerformed

    // <editor-fold defaultstate="collapsed" desc="Zmienne deklarowane przez user">
    private static int frameDistance = 20;
    /**
     * Position proposed for the next added frame, starting at 0,0; addFrameToDesktopPane clamps
     * it, uses it and advances it. frameDistance, the static field above, is the 20-pixel step,
     * and all instances share it.
     */
    private int nextFrameX, nextFrameY;
    // okno pomocy
    private HelpDialog helpDialog;
    /**
     * Rebuilt on every localizeComponents call so that its description follows the language. The
     * Save As check compares the chooser's filter against this exact object.
     */
    private FileNameExtensionFilter csvFileFilter;
    /**
     * One chooser serves both Open and Save As, so its filter and start directory are set again
     * before each dialog.
     */
    private JFileChooser chooser = new JFileChooser(); // wybór plików
    
    // do zmiennych wybieralnych pozycji w menu geodeticUnitsMenu
    private ButtonGroup geoUnitsGroup = new ButtonGroup();
    // do zmiennych wybieralnych pozycji w menu MGRSPresentationMenu
    private ButtonGroup presentGroup = new ButtonGroup();
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Zmienne wygenerowane przez Netbeans">
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JMenuItem aboutJavaMenuItem;
    private JMenuItem aboutMenuItem;
    private JMenuItem contentMenuItem;
    private JMenuItem copyMenuItem;
    private JMenuItem cutMenuItem;
    private JMenuItem deleteMenuItem;
    /**
     * Created as an MDIDesktopPane in initComponents; getDesktopPane casts it back to reach
     * addFrame.
     */
    private JDesktopPane desktopPane;
    private JMenu editMenu;
    private JMenuItem exitMenuItem;
    private JMenu fileMenu;
    /**
     * The digit at the end of each radio item's component name is its 1-based position in its
     * menu.
     */
    private JRadioButtonMenuItem geoUnitsMenuItem1;
    private JRadioButtonMenuItem geoUnitsMenuItem2;
    private JRadioButtonMenuItem geoUnitsMenuItem3;
    private JMenu geodeticUnitsMenu;
    private JMenu helpMenu;
    private JPanel jPanel1;
    private JScrollPane jScrollPane;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel labelStatus;
    private JMenu languageMenu;
    private JMenuItem lastMenuItem;
    private JMenuItem loggerMenuItem;
    private JMenuBar menuBar;
    private JMenu newMenu;
    private JMenuItem nextMenuItem;
    private JMenuItem openMenuItem;
    private JMenuItem pasteMenuItem;
    private JMenuItem pointListMenuItem;
    private JRadioButtonMenuItem presentMenuItem1;
    private JRadioButtonMenuItem presentMenuItem2;
    private JMenuItem redoMenuItem;
    private JMenuItem saveAsMenuItem;
    private JMenuItem saveMenuItem;
    private JMenu settingsMenu;
    private JMenuItem tileHorzMenuItem;
    private JMenuItem tileVertMenuItem;
    private JMenu transferMenu;
    private JMenuItem undoMenuItem;
    private JMenuItem uploadMenuItem;
    private JMenuItem warrantyMenuItem;
    private JMenu windowMenu;
    private JMenu MGRSPresentationMenu;
    // End of variables declaration//GEN-END:variables
// </editor-fold>
}
