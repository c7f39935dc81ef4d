/*
 * Shows one point list as an editable table inside an internal frame, with combo boxes for the
 * grid and the port, and buttons that upload or download the points through TransferPointsDialog.
 * Cell edits, cut, copy, paste and delete are each wrapped in a Commands object and run through
 * doCommand, which keeps the undo and redo stacks and refreshes the buttons and edit menu.
 * setPoints installs a list: it resets both stacks, builds a fresh PointTable, syncs the grid
 * combo box and restores the column widths saved for that grid. afterConstruction must run before
 * the frame is used, because it creates the listeners that setPoints hands to each new table. The
 * last row of the list is left out of every selection-based command.
 */
package mellezo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

/**
 * A window showing a PointList in a grid, with buttons to send to and
 * receive points from GL.
 * @see Point
 * @see PointList
 */
public class PointListFrame extends DoggyInternalFrame {

    /**
     * The list currently shown; it is replaced as a whole by setPoints and read by every command,
     * hint and view update.
     */
    private PointList points;
    /**
     * Commands that can be undone, most recent on top. doCommand and redoCommand push here, and
     * undoCommand pops from here.
     */
    private Stack<Commands.AbstractCommand> commandsDone;
    /**
     * Commands that were undone and can be redone. It is cleared whenever a new undoable command
     * runs, so redo only replays onto the list state it was undone from.
     */
    private Stack<Commands.AbstractCommand> commandsUndone;
    /**
     * Rebuilt by every setPoints call, so code that holds on to an older table reference would be
     * talking to a table that is no longer in the scroll pane.
     */
    private PointTable table;
    /**
     * Created in afterConstruction and passed to PointList.setupTable, so each edited cell becomes
     * a ChangeCellCommand holding the row's old and new point.
     */
    private PointList.CellChangeListener cellChangeListener;
    /**
     * Added to the selection model of each new table, so every selection change re-evaluates the
     * edit menu items.
     */
    private ListSelectionListener selectionListener;
    /**
     * Set while setPoints selects the list's grid in comboGrid. The combo's action listener calls
     * tryChangeGrid, which would otherwise call setPoints(null) and throw away the list that was
     * just installed.
     */
    private boolean isUpdatingGrid = false;

    /**
     * JTable with the frame's keyboard handling, status-bar hints on mouse movement, first-cell
     * preselection on focus, and editors that start with their whole text selected.
     */
    private class PointTable extends JTable {

        public PointTable() {
            // intializes new table style
            setFillsViewportHeight(true);
            setIntercellSpacing(new Dimension(1, 1));
            setMaximumSize(new Dimension(
                    Integer.MAX_VALUE, Integer.MAX_VALUE));

            // keyboard handling
            setSurrendersFocusOnKeystroke(true);
            setAutoResizeMode(
                    JTable.AUTO_RESIZE_OFF);
            setFocusTraversalKeysEnabled(true);
            setRequestFocusEnabled(true);
            setFocusable(true);
            requestFocusInWindow();
            // Routes key presses to tableKeyPressed, which handles the Ctrl shortcuts, Escape and
            // Delete before JTable's own bindings can see them.
            addKeyListener(new KeyAdapter() {

                public void keyPressed(KeyEvent evt) {
                    tableKeyPressed(evt);
                }
            });

            // use mouse for status bar point information
            addMouseMotionListener(new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                }

                // rowAtPoint and columnAtPoint return -1 when the pointer is outside any cell, for
                // example below the last row in the filled viewport, so the hint lookup only runs
                // over a real cell.
                public void mouseMoved(MouseEvent e) {
                    int row = PointTable.this.rowAtPoint(e.getPoint());
                    int col = PointTable.this.columnAtPoint(e.getPoint());
                    if ((col != -1) && (row != -1)) {
                        Point p = points.getPoints().get(row);
                        String s = points.determinePointHint(p, col);
                        // A null hint leaves the status bar unchanged, so it keeps the last text
                        // shown.
                        if (s != null) {
                            Main.mainFrame.setStatusBarText(s, p, col);
                        }
                    }
                }
            });

            // focus listener used to preselect first cell when tabbing in
            addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent evt) {
                    if (table.getSelectedRowCount() == 0) {
                        table.setRowSelectionInterval(0, 0);
                        table.changeSelection(0, 0, false, true);
                    }
                }

                public void focusLost(FocusEvent evt) {
                }
            });
        }

        /**
         * Runs each time a cell editor is about to start on a cell. For the point-property editor,
         * the cell's text is first rewritten by prepareText for that row and column. For any text
         * editor, all text is then selected, so the first typed character replaces the old value
         * instead of being appended to it.
         */
        public Component prepareEditor(TableCellEditor editor, int row, int column) {
            Component c = super.prepareEditor(editor, row, column);

            if (c instanceof JTextComponent) {
                JTextField text = (JTextField) c;

                // create nice editor-specific text and highlighting
                if (editor instanceof PointList.PointPropertyCellEditor) {
                    text.setText(((PointList.PointPropertyCellEditor) editor).prepareText(
                            text.getText(), row, column));

                    // remove costum blue highlighting
                    // from input fields
                    text.setBorder(comboGrid.getBorder());
                }

                text.selectAll();
            }

            return c;
        }


    }

    /**Creates new form PointListFrame */
    public PointListFrame() {
        commandsDone = new Stack<Commands.AbstractCommand>();
        commandsUndone = new Stack<Commands.AbstractCommand>();
        
        DoggyInternalFrame.setupPortComboBox(comboCOMPort);

        // preset current grid
        comboGrid.removeAllItems();
        for (Grid g : Grid.getGridTypes())
            comboGrid.addItem(g.getName());
        
        // The preferred grid is only applied when at least one grid was added.
        if (comboGrid.getItemCount() > 0) {
            String grid = Main.settings.getPreferredGrid();
            if (grid.isEmpty())
                comboGrid.setSelectedItem("UTM");
            else
                comboGrid.setSelectedItem(grid);
        }
        
            // The action listener is added after the preselection above, so filling the combo box
            // does not trigger tryChangeGrid and replace the list.
            comboGrid.addActionListener(
                    new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            tryChangeGrid();
                        }
                    });
    }

    public void afterConstruction() {
        cellChangeListener = new PointList.CellChangeListener() {

            public void cellChanged(int row, Point oldValue, Point newValue) {
                Commands.ChangeCellCommand cmd = new Commands.ChangeCellCommand(
                        points, row, oldValue, newValue);
                doCommand(cmd);
            }
        };

        selectionListener = new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // isVisible() is passed through, so a hidden frame reports false for the edit menu
                // items.
                Main.mainFrame.updateEditMenuItems(isVisible());
            }
        };
        setPoints(null);
    }

    /**
     * Replaces every caption, tooltip and mnemonic with localized text, then refreshes the column
     * headers and the title. Each mnemonic text must be non-empty, because only its first
     * character is used.
     */
    public void localizeComponents() {
        setTitle(Main.localization.getText("!Point List", "PointList.Title"));

        ((TitledBorder) panelInfo.getBorder()).setTitle(Main.localization.getText("!Information", "PointList.Information"));
        ((TitledBorder) panelSetup.getBorder()).setTitle(Main.localization.getText("!Setup", "PointList.Setup"));

        labelCOMPort.setText(Main.localization.getText("!COM Port", "General.COMPort") + ":");
        labelCOMPort.setToolTipText(Main.localization.getText("!COM Port Hint", "General.COMPortHint"));
        labelCOMPort.setDisplayedMnemonic(Main.localization.getText("C", "General.COMPort.Mnemonic").charAt(0));
        comboCOMPort.setToolTipText(Main.localization.getText("!COM Port Hint", "General.COMPortHint"));

        btnReceive.setText(Main.localization.getText("!Receive form GL", "PointList.Receive"));
        btnReceive.setToolTipText(Main.localization.getText("!Downloads points from GL", "PointList.Receive.Hint"));
        btnReceive.setMnemonic(Main.localization.getText("R", "PointList.Receive.Mnemonic").charAt(0));
        btnSend.setText(Main.localization.getText("!Send to GL", "PointList.Send"));
        btnSend.setMnemonic(Main.localization.getText("S", "PointList.Send.Mnemonic").charAt(0));
        btnSend.setToolTipText(Main.localization.getText("!Uploads points to GL", "PointList.Send.Hint"));

        labelGridTypeTitle.setText(Main.localization.getText("!Grid Type", "PointList.GridType.Label") + ":");
        labelGridTypeTitle.setToolTipText(Main.localization.getText("!Grid Hint", "PointList.GridType.Hint"));
        labelGridTypeTitle.setDisplayedMnemonic(Main.localization.getText("G", "PointList.GridType.Mnemonic").charAt(0));
        comboGrid.setToolTipText(Main.localization.getText("!Grid Hint", "PointList.GridType.Hint"));

        labelSentGLTitle.setText(Main.localization.getText("!Sent to GL", "PointList.SentToGL.Label") + ":");
        labelLastModTitle.setText(Main.localization.getText("!Last modification", "PointList.LastMod.Label") + ":");

        // Header values are copied into the columns when the table is set up, so they are read
        // again from the model to pick up the localized column names.
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setHeaderValue(
                    table.getModel().getColumnName(i));
        }

        // Sets the title again, because the plain title set above would otherwise drop the file
        // name suffix.
        updatePointView();
    }

    /**
     * Copies the upload port from the settings into the port combo box. It only sets the selection
     * when the port differs, and it expects the combo box to have a selected item.
     */
    public void notifySettingsChanged() {
        String port = Main.settings.getWmmUploadComPort();
        if (!comboCOMPort.getSelectedItem().toString().equals(port))
            comboCOMPort.setSelectedItem(port);
    }
    
    /**
     * Does nothing while a cell is being edited, so these keys reach the editor instead. Ctrl+C,
     * Ctrl+X, Ctrl+V, Ctrl+Z and Ctrl+R (redo) run only when isEditCommandAvaiable allows them.
     * Each of these keys is consumed even when its command is unavailable, which keeps JTable's
     * own key bindings for the same keystrokes from running.
     */
    private void tableKeyPressed(KeyEvent evt) {

        if (table.isEditing()) {
            return;
        }

        if (evt.isControlDown()) {
            switch (evt.getKeyCode()) {
                case KeyEvent.VK_C:  	// copy
                    if (isEditCommandAvaiable(Commands.EditCommandId.COPY)) {
                        execCopy();
                    }
                    evt.consume();
                    break;
                case KeyEvent.VK_R:  	// redo
                    if (isEditCommandAvaiable(Commands.EditCommandId.REDO)) {
                        redoCommand();
                    }
                    evt.consume();
                    break;
                case KeyEvent.VK_V:  	// paste
                    if (isEditCommandAvaiable(Commands.EditCommandId.PASTE)) {
                        execPaste();
                    }
                    evt.consume();
                    break;
                case KeyEvent.VK_X:  	// cut
                    if (isEditCommandAvaiable(Commands.EditCommandId.CUT)) {
                        execCut();
                    }
                    evt.consume();
                    break;
                case KeyEvent.VK_Z:  	// undo
                    if (isEditCommandAvaiable(Commands.EditCommandId.UNDO)) {
                        undoCommand();
                    }
                    evt.consume();
                    break;
            }
        } else {
            switch (evt.getKeyCode()) {
                case KeyEvent.VK_ESCAPE:
                    // Escape moves the focus out of the table to the next component in the focus
                    // cycle root's traversal order, since Tab and Enter move between cells.
                    Component target = table.getFocusCycleRootAncestor().
                            getFocusTraversalPolicy().
                            getComponentAfter(table.getFocusCycleRootAncestor(),
                            table);
                    if (target != null) {
                        target.requestFocusInWindow();
                    }
                    evt.consume();
                    break;
                case KeyEvent.VK_DELETE:
                    if (isEditCommandAvaiable(Commands.EditCommandId.DELETE)) {
                        execDelete();
                    }
                    evt.consume();
                    break;
            }
        }
    }

    /**
     * Offers to save a modified list before closing. Choosing Yes saves through the main frame,
     * and any other answer closes without saving. The column widths are stored per grid in either
     * case, so the next list in the same grid opens with the same layout.
     */
    public void notifyFrameClosing() {
        // ask for saving on closing modified points file
        if (points.isModified()) {
            int result = JOptionPane.showConfirmDialog(
                    Main.mainFrame.getDesktopPane(),
                    Main.localization.getText("!There are unsaved changes in the point list.\nDo you want to save it?",
                    "PointList.ClosingPrompt"),
                    Main.localization.getText("!Save Modified Point List",
                    "PointList.ClosingTitle"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                Main.mainFrame.savePointListFile(this);
            }
        }

        // save column widths
        Main.settings.setTableColumnWidths(table.getColumnModel(), points.getGrid());

        super.notifyFrameClosing();
    }

    /**
     * Runs when the user picks a grid. It remembers the choice as the preferred grid and replaces
     * the list with a new empty one in that grid. updatePointViewByPoint enables the combo box
     * only while the list has at most one row, so no entered points are lost this way.
     */
    private void tryChangeGrid() {
        if (isUpdatingGrid) {
            return;
        }

        Main.settings.setPreferredGrid((String) comboGrid.getSelectedItem());
        setPoints(null);
    }

    /**Sets the point list to show in this Frame. Passing null shows a new,
     * empty list in the preferred grid.
     */
    public void setPoints(PointList newPoints) {
        // The commands done on the list shown before cannot be undone or redone on this one.
        commandsDone = new Stack<Commands.AbstractCommand>();
        commandsUndone = new Stack<Commands.AbstractCommand>();

        // create a nicely-styled table
        table = new PointTable();
        tableScrollPane.setViewportView(table);
        table.getSelectionModel().addListSelectionListener(selectionListener);

        // An empty list gets one appended row, so the table always has a row to edit and a row for
        // getSelectedRows to leave out.
        if (newPoints != null) {
            if (newPoints.size() == 0) {
                // show an initial row in empty lists
                newPoints.appendPoints(null);
            }
            points = newPoints;
        } else {
            points = new PointList(Grid.getInstanceByName(
                    Main.settings.getPreferredGrid()));
        }

        // setup combo box and table
        isUpdatingGrid = true;
        comboGrid.setSelectedItem(points.getGrid().getName());
        isUpdatingGrid = false;

        // The grid and the cell-change listener must be in place before the table is set up, and
        // the saved widths are applied after it, because setupTable creates the columns for this
        // list's grid.
        points.setupTable(table, cellChangeListener);
        Main.settings.getTableColumnWidths(table.getColumnModel(), points.getGrid());
        table.requestFocusInWindow();

        updatePointView();
    }

    /**Returns the current point list shown in this frame.*/
    public PointList getPoints() {
        return points;
    }

    /**Updates all controls on the frame to show current information
     * on the point list, including the frame caption.
     */
    public void updatePointView() {
        // update Frame title
        File file = new File(points.getPointsFileName());
        setTitle(Main.localization.getText("!Point List", "PointList.Title") +
                (points.getPointsFileName().isEmpty() ? "" : " - " + file.getName()));

        // update point information
        labelLastMod.setText(points.getModifiedDateFormatted());
        labelSentGL.setText(points.getSentDateFormatted());

        updatePointViewByPoint();
    }

    /**Updates all controls that change, when the body of the
     * point list changes.
     */
    public void updatePointViewByPoint() {
        // enable/disable send/receive buttons
        btnSend.setEnabled(points.isValid() && points.getPoints().size() <= 101);

        // enable/disable grid combo box
        comboGrid.setEnabled(points.size() <= 1);

        // enable menu items
        Main.mainFrame.updateEditMenuItems(true);
    }

    /**Saves the current point list to a CSV file.
     * This method merely takes care of any communication between the
     * point list and the frame. Use PointList.saveCSVFile if you only
     * want to export to CSV.
     */
    public void savePointsToFile(String fileName) {
        // try to save file
        try {
            points.saveCSVFile(fileName);
        } catch (IOException ex) {
            Error.showError(Error.SAVE_ERROR_IO,
                    ex.getMessage());
        }

        // refresh frontface
        updatePointView();
    }

    /**
     * Returns the selected rows without the last row of the list. JTable reports the selected
     * indices in ascending order, so only the final entry can be that row. For example, with 5
     * rows, the selection {1, 4} becomes {1}, and the selection {4} becomes empty, which disables
     * cut, copy and delete.
     */
    private int[] getSelectedRows() {
        int[] rows = table.getSelectedRows();
        if (rows.length > 0) {
            // remove last row, if selected, because
            // this row should not be removed
            if (rows[rows.length - 1] == points.size() - 1) {
                rows = Arrays.copyOfRange(rows, 0, rows.length - 1);
            }
        }
        return rows;
    }

    /**Returns if a specific edit command is available. This method should
     * be checked before executing the edit command.*/
    public boolean isEditCommandAvaiable(Commands.EditCommandId id) {
        // Copy, cut and delete need at least one selected row other than the last one. Paste needs
        // a non-empty clipboard whose first point has this list's grid, compared by reference.
        // Undo and redo need a non-empty stack.
        boolean rowsSelected = (getSelectedRows().length > 0);

        switch (id) {
            case COPY:
                return rowsSelected;
            case CUT:
                return rowsSelected;
            case DELETE:
                return rowsSelected;
            case PASTE:
                return (Main.clipboard.size() > 0) &&
                        Main.clipboard.get(0).grid == points.getGrid();
            case UNDO:
                return commandsDone.size() > 0;
            case REDO:
                return commandsUndone.size() > 0;
            default:
                return false;
        }
    }

    /**Executes a cut command on the point list.*/
    public void execCut() {
        // cut selected data
        int[] rows = getSelectedRows();
        // Nothing happens while a cell is being edited, so a half-typed value is never cut from
        // under its editor.
        if (table.isEditing() == false && rows.length > 0) {
            Commands.CutRowsCommand cmd = new Commands.CutRowsCommand(points, rows,
                    Main.clipboard);
            doCommand(cmd);
        }
    }

    /**Executes a copy command on the point list.*/
    public void execCopy() {
        // copy selected data
        int[] rows = getSelectedRows();
        if (table.isEditing() == false && rows.length > 0) {
            Commands.CopyRowsCommand cmd = new Commands.CopyRowsCommand(
                    points, rows, Main.clipboard);
            // Copying also goes through doCommand. Whether it lands on the undo stack depends on
            // the command's undoable flag.
            doCommand(cmd);
        }
    }

    /**Executes a paste command to the point list.*/
    public void execPaste() {
        // paste data
        if (table.isEditing() == false) {
            // Only checked when assertions are enabled. Callers must first confirm with
            // isEditCommandAvaiable(PASTE) that the clipboard is non-empty and that its grid
            // matches this list's grid.
            assert points.getGrid() == Main.clipboard.get(0).grid;

            Commands.PasteRowsCommand cmd = new Commands.PasteRowsCommand(points,
                    Main.clipboard);
            doCommand(cmd);
        }
    }

    /**Executes a delete command on the point list.
     * Does not remove from clipboard.*/
    public void execDelete() {
        // delete selected data 
        int[] rows = getSelectedRows();
        if (table.isEditing() == false && rows.length > 0) {
            // Passing null instead of Main.clipboard is what keeps delete from touching the
            // clipboard, unlike cut.
            Commands.DeleteRowsCommand cmd = new Commands.DeleteRowsCommand(points, rows, null);
            doCommand(cmd);
        }
    }

    /**Performs a new command on the point list.*/
    public void doCommand(Commands.AbstractCommand cmd) {
        // Only undoable commands go on the undo stack, but every command is executed either way.
        // A new undoable command drops what was undone, so redo never runs on a changed list.
        if (cmd.undoable) {
            commandsDone.push(cmd);
            commandsUndone.clear();
        }
        cmd.execute();
        // Refreshes the send button, the grid combo box and the edit menu, because the command may
        // have changed the row count or the validity of the list.
        updatePointViewByPoint();
    }

    /**Undoes the last command on this point list.*/
    public void undoCommand() {
        Commands.AbstractCommand cmd = commandsDone.pop();
        commandsUndone.push(cmd);
        cmd.undo();
        updatePointViewByPoint();
    }

    /**Redoes the last undone command on this point list.*/
    public void redoCommand() {
        Commands.AbstractCommand cmd = commandsUndone.pop();
        commandsDone.push(cmd);
        cmd.execute();
        updatePointViewByPoint();
    }

    /**Refreshes the point table, but doesn't recalcuate
     * point positions. Useful for changes in the view layer.*/
    public void repaintTable() {
        table.repaint();
    }

    /**Updates all cells in the table to show the current formatting. */
    public void updateTableFormats() {
        // kill current editor
        TableCellEditor edit = table.getCellEditor();
        // Stops an active edit first, which lets a typed value go through the usual cell-change
        // path. Without this, the open editor would keep showing its text in the old format after
        // the repaint.
        if (edit != null) {
            edit.stopCellEditing();
        }

        repaintTable();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {

        btnReceive = new javax.swing.JButton();
        btnSend = new javax.swing.JButton();
        tableScrollPane = new javax.swing.JScrollPane();
        panelSetup = new javax.swing.JPanel();
        labelGridTypeTitle = new javax.swing.JLabel();
        labelCOMPort = new javax.swing.JLabel();
        comboCOMPort = new javax.swing.JComboBox();
        comboGrid = new javax.swing.JComboBox();
        panelInfo = new javax.swing.JPanel();
        labelSentGLTitle = new javax.swing.JLabel();
        labelSentGL = new javax.swing.JLabel();
        labelLastMod = new javax.swing.JLabel();
        labelLastModTitle = new javax.swing.JLabel();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setTitle("Point List");
        setToolTipText("");
        setFocusTraversalPolicyProvider(true);
        setMinimumSize(new java.awt.Dimension(615, 354));
        setPreferredSize(new java.awt.Dimension(615, 354));
        // Only the activation and deactivation events are forwarded, both to the main frame.
        // Closing is handled through notifyFrameClosing.
        addInternalFrameListener(new javax.swing.event.InternalFrameListener() {
            public void internalFrameActivated(javax.swing.event.InternalFrameEvent evt) {
                formInternalFrameActivated(evt);
            }
            public void internalFrameClosed(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameDeactivated(javax.swing.event.InternalFrameEvent evt) {
                formInternalFrameDeactivated(evt);
            }
            public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameIconified(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameOpened(javax.swing.event.InternalFrameEvent evt) {
            }
        });

        btnReceive.setText("Receive from GL");
        btnReceive.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnReceiveActionPerformed(evt);
            }
        });

        btnSend.setText("Send to GL");
        btnSend.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSendActionPerformed(evt);
            }
        });

        tableScrollPane.setMinimumSize(new java.awt.Dimension(300, 200));
        tableScrollPane.setPreferredSize(new java.awt.Dimension(452, 212));

        panelSetup.setBorder(javax.swing.BorderFactory.createTitledBorder("Setup"));
        panelSetup.setMinimumSize(new java.awt.Dimension(186, 84));
        panelSetup.setPreferredSize(new java.awt.Dimension(186, 84));
        panelSetup.setRequestFocusEnabled(false);

        labelGridTypeTitle.setDisplayedMnemonic('G');
        labelGridTypeTitle.setFont(new java.awt.Font("Tahoma", 0, 12));
        labelGridTypeTitle.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        labelGridTypeTitle.setLabelFor(comboGrid);
        labelGridTypeTitle.setText("Grid Type:");

        labelCOMPort.setFont(new java.awt.Font("Tahoma", 0, 12));
        labelCOMPort.setLabelFor(comboCOMPort);
        labelCOMPort.setText("COM Port:");

        comboCOMPort.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        comboGrid.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        // Places the labels in one column and the combo boxes, each 129 pixels wide, in a second
        // column, with the grid row above the port row.
        javax.swing.GroupLayout panelSetupLayout = new javax.swing.GroupLayout(panelSetup);
        panelSetup.setLayout(panelSetupLayout);
        panelSetupLayout.setHorizontalGroup(
            panelSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelSetupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(labelGridTypeTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 99, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelCOMPort))
                .addGap(18, 18, 18)
                .addGroup(panelSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelSetupLayout.createSequentialGroup()
                        .addComponent(comboGrid, javax.swing.GroupLayout.PREFERRED_SIZE, 129, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelSetupLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(comboCOMPort, javax.swing.GroupLayout.PREFERRED_SIZE, 129, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        panelSetupLayout.setVerticalGroup(
            panelSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelSetupLayout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(panelSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelGridTypeTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboGrid, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(comboCOMPort, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelCOMPort))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        panelInfo.setBorder(javax.swing.BorderFactory.createTitledBorder("Information"));
        panelInfo.setPreferredSize(new java.awt.Dimension(187, 85));
        panelInfo.setVerifyInputWhenFocusTarget(false);
        panelInfo.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        labelSentGLTitle.setFont(new java.awt.Font("Tahoma", 0, 12));
        labelSentGLTitle.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        labelSentGLTitle.setText("Sent to GL:");
        labelSentGLTitle.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        panelInfo.add(labelSentGLTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(16, 23, 120, 14));

        labelSentGL.setFont(new java.awt.Font("Tahoma", 1, 12));
        labelSentGL.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        labelSentGL.setText("2007-05-09 11:12");
        labelSentGL.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        panelInfo.add(labelSentGL, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 20, 158, -1));

        labelLastMod.setFont(new java.awt.Font("Tahoma", 1, 12));
        labelLastMod.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        labelLastMod.setText("2007-06-25 21:16");
        panelInfo.add(labelLastMod, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 50, 158, -1));

        labelLastModTitle.setFont(new java.awt.Font("Tahoma", 0, 12));
        labelLastModTitle.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        labelLastModTitle.setText("Last modification:");
        panelInfo.add(labelLastModTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(16, 49, 120, 14));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the table, the button row and the row holding both panels share the
        // frame's width. The setup panel is fixed at 278 pixels, and the information panel takes
        // the remaining width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnReceive)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSend)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(panelSetup, javax.swing.GroupLayout.PREFERRED_SIZE, 278, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(panelInfo, javax.swing.GroupLayout.DEFAULT_SIZE, 434, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the panels come first, then the table, which takes the extra height, then
        // the buttons, with 8 pixels below them.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(panelSetup, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(tableScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 182, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(btnSend)
                    .addComponent(btnReceive))
                .addGap(8, 8, 8))
        );

        pack();
    }
    // </editor-fold>

private void btnSendActionPerformed(java.awt.event.ActionEvent evt) {
    TransferPointsDialog.uploadPoints(points, (String) comboCOMPort.getSelectedItem());
    updatePointView();
}

private void btnReceiveActionPerformed(java.awt.event.ActionEvent evt) {
    // A size above 1 means the list holds more than its single initial row, so the user is asked
    // before it is replaced. Only a No answer stops the download. Closing the dialog lets it
    // continue.
    if (points.size() - 1 > 0) {
        // there's more than one point in the current list
        // -> ask for overwriting
        int answer = JOptionPane.showConfirmDialog(
                this, Main.localization.getText(
                "!Overwrite Dialog Text",
                "PointList.OverwriteDialog.Text"),
                Main.localization.getText(
                "!Overwrite Dialog Title",
                "PointList.OverwriteDialog.Title"),
                JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.NO_OPTION) {
            return;
        }
    }

    // The download goes into a fresh list in the currently selected grid. setPoints then installs
    // that list, which clears the undo history and adds a row if nothing was received.
    PointList newPoints = new PointList(Grid.getInstanceByName((
            String) comboGrid.getSelectedItem()));
    TransferPointsDialog.downloadPoints(newPoints, (String) comboCOMPort.getSelectedItem());
    setPoints(newPoints);
}

/**
 * Tells the main frame that no point frame is active any more.
 */
private void formInternalFrameDeactivated(javax.swing.event.InternalFrameEvent evt) {
    Main.mainFrame.notifyPointFrameActivation(false);
}

/**
 * Tells the main frame that this point frame became active.
 */
private void formInternalFrameActivated(javax.swing.event.InternalFrameEvent evt) {
    Main.mainFrame.notifyPointFrameActivation(true);
}


// Variables declaration - do not modify//GEN-BEGIN:variables
private javax.swing.JButton btnReceive;
private javax.swing.JButton btnSend;
/**
 * Its selected item is passed as the port name for both upload and download, and
 * notifySettingsChanged keeps it in line with the upload port setting.
 */
private javax.swing.JComboBox comboCOMPort;
/**
 * Holds the grid names from Grid.getGridTypes. Its selection drives tryChangeGrid, and its border
 * is also reused for the table's text editors.
 */
private javax.swing.JComboBox comboGrid;
private javax.swing.JLabel labelCOMPort;
private javax.swing.JLabel labelGridTypeTitle;
private javax.swing.JLabel labelLastMod;
private javax.swing.JLabel labelLastModTitle;
private javax.swing.JLabel labelSentGL;
private javax.swing.JLabel labelSentGLTitle;
private javax.swing.JPanel panelInfo;
private javax.swing.JPanel panelSetup;
private javax.swing.JScrollPane tableScrollPane;
// End of variables declaration//GEN-END:variables
}
