package mellezo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Class holding list of points.
 */
public final class PointList {
	
	/**
	 * row is a model index, and oldPoint and newPoint are clones of the stored point.
	 */
	static public interface CellChangeListener {
		public void cellChanged(int row, Point oldPoint, Point newPoint);
	}

	public static final int MAX_POINTS = 100;


	// File constants
	private static int LINE_VALUES = 11;
	private static char QUOTE_CHAR = '"';
	private static String LINE_HEADER = "#";
	private static String VALUE_SEPARATOR = ";";
	private static String LINE_TERMINATOR = "\r\n";
	private static String LIST_START = "START";
	private static String LIST_POINTS = "POINTS";
	private static String LIST_ASCII_FLAG = "ASCII";
	private static String LIST_END = "END";
	/**
	 * %s is replaced with the grid's file header.
	 */
	private static String COLUMN_HEADERS = "#;GRID;CAT;NO;%sREMARK1[15];REMARK2[15]";
	private static String EOF_MARKER_LINE = "#;END;POINTS;;;;;;;;";
	
	// GUI constants
	
	// Table cells:	
	private static final Color defaultCellBg = new Color(228, 228, 228);
	private static final Color invalidCellBg = new Color(255, 32, 32);
	private static final Color modifiedCellBg = Color.WHITE;
	private static final Color lastCellBg = new Color(192, 192, 192);
	private static final Color selectedCellBg = new Color(255, 255, 225);
	private static final Color defaultCellFg = Color.BLACK;
	private static final Color invalidCellFg = Color.WHITE;
	private static final Color focusCellFg = new Color(192, 255, 192);
	private static final Color selInvalidCellFg = new Color(32, 32, 32);
	/**
	 * For example, 1234.5 shows as "1,234.50" and 12345 as "12,345" under a locale grouping with
	 * ','.
	 */
	private static String floatFormat = "%,.2f";
	/**
	 * The sign is always shown, e.g. 12 gives "+12.00" and -3 gives "-3.00".
	 */
	private static String altitudeFormat = "%+,.2f";
	private static String intFormat = "%,d";
	private static Border focusCellBorder = new LineBorder(focusCellFg, 2, false);
	private static Border selInvalidCellBorder = new LineBorder(selInvalidCellFg, 2, false);
	private static Border noFocusCellBorder = new EmptyBorder(2, 2, 2, 2);
	
	/**
	 * Cell renderer that displays strings centered and on red background if not set or not valid.
	 */
	private class StringCellRenderer extends DefaultTableCellRenderer {		
				
		public StringCellRenderer() {
	        setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		private Color invertColor(Color c) {
			return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
		}
		
		@Override
		public Component getTableCellRendererComponent(
						JTable table, Object value, 
						boolean isSelected, boolean hasFocus, 
						int row, int column)
		{
			Component renderer = super.getTableCellRendererComponent(
							table, value, isSelected, hasFocus, 
							row, column); 
			
			Point point = points.get(row);
			boolean isLast = row == (points.size() - 1);
			
			// Background:		
	        setBackground(defaultCellBg);
	        setForeground(defaultCellFg);
	        setBorder(noFocusCellBorder);
	        if (point.isValid(column) && point.isSet(column)) {
	        	// point is valid
	        	if (point.isModified() || isLast) {
		        	// field has been changed
		        	setBackground(modifiedCellBg);
		        }
	        } else {
	        	// value is invalid or not set
	        	setBackground(invalidCellBg);
	        	setForeground(invalidCellFg);
	        }
			if (isSelected) {
				// Valid selected cells show inverted colours, e.g. background (228,228,228)
				// becomes (27,27,27). Invalid selected cells keep red and get a dark border
				// instead.
				if (point.isValid(column) && point.isSet(column)) {
					setForeground(invertColor(renderer.getForeground()));
	        		setBackground(invertColor(renderer.getBackground()));
				} else {
					setBorder(selInvalidCellBorder);
				}
			}
			// The focus border replaces any selection border.
			if (hasFocus) {
				setBorder(focusCellBorder);
			}
			
			// Hint:
			String tip = determinePointHint(point, column);
			// Empty hints and hints beginning with '!' are not shown as a tooltip.
			if (tip != null && (tip.length() == 0 || tip.charAt(0) == '!'))
				tip = null;
			setToolTipText(tip);
			
			// Unset properties show as blank rather than whatever value the point holds.
			if (!point.isSet(column)) {
				setText("");
			}
			
			return renderer;
		}
		
	}
	
	/**
	 * Cell renderer that displays strings leading-aligned and on red background if not set or not valid.
	 */
	private class StringLeftCellRenderer extends StringCellRenderer {
		
		public StringLeftCellRenderer() {
			super();
	        setHorizontalAlignment(SwingConstants.LEADING);
		}
		
	}
	
	/**
	 * Cell renderer that displays formatted numbers and on red background if not set or not valid.
	 */
	private class NumericCellRenderer extends StringCellRenderer {
		
		private String format;
		
		public NumericCellRenderer(String aFormat) {
			super();
	        setHorizontalAlignment(SwingConstants.TRAILING);
	        format = aFormat;
		}
		
		@Override
		public Component getTableCellRendererComponent(
						JTable table, Object value, 
						boolean isSelected, boolean hasFocus, 
						int row, int column) {
			Component renderer = super.getTableCellRendererComponent(
							table, value, 
							isSelected, hasFocus, 
							row, column); 
			Point point = points.get(row);					
			if (point.isSet(column)) {
					setText(String.format(format, point.getProp(column)));
			}
			return renderer;
		}
		
	}
	
    /**
	 * Cell renderer that displays MGRS coordinates 
	 */
	private class MGRSCellRenderer extends StringCellRenderer {
		
		public MGRSCellRenderer() {
			super();
	        setHorizontalAlignment(SwingConstants.TRAILING);
		}
		
		@Override
		public Component getTableCellRendererComponent(
						JTable table, Object value, 
						boolean isSelected, boolean hasFocus, 
						int row, int column) {
			Component renderer = super.getTableCellRendererComponent(
							table, value, 
							isSelected, hasFocus, 
							row, column); 
			Point point = points.get(row);					
			if (point.isSet(column)) {
					setText(Grid.MGRSGrid.formatMGRSCoord(Main.settings.getMGRSCoordFormat(), (String)point.getProp(column)));
			}
			return renderer;
		}
		
	}
	
 	
    /**
	 * Cell renderer that displays Latitude and Longitude 
	 */
	private class LaLoCellRenderer extends StringCellRenderer {
		
		private int degreesDigits;
		
		public LaLoCellRenderer(int aDegreesDigits) {
			super();
	        setHorizontalAlignment(SwingConstants.TRAILING);
	        degreesDigits = aDegreesDigits;
		}
		
		@Override
		public Component getTableCellRendererComponent(
						JTable table, Object value, 
						boolean isSelected, boolean hasFocus, 
						int row, int column) {
			Component renderer = super.getTableCellRendererComponent(
							table, value, 
							isSelected, hasFocus, 
							row, column); 
			Point point = points.get(row);					
			if (point.isSet(column)) {
				setText(Grid.LaLoGrid.formatAngleValue(
						Main.settings.getGeodeticUnitsFormat(),
						((Double) point.getProp(column)).doubleValue(), 
						degreesDigits));
			}
			return renderer;
		}
		
	}
	
	/**
	 * Comparator used for sorting of table
	 */
	private class ColumnSorter implements Comparator<Point> {
		
		private int col;
		boolean ascending;
		
		public ColumnSorter(int aCol, boolean aAscending) {
			col = aCol;
			ascending = aAscending;
		}
		
		/**
		 * The trailing empty row, empty strings and unset values all become null. The null checks
		 * in compare run before the direction is applied, so these entries stay at the bottom in
		 * both ascending and descending order.
		 */
		private Object checkValue(Point p, Object o) {
			// Null or empty strings must be always last
			if (o instanceof String && ((String)o).length() == 0)
				return null;
			// Last point in list (empty one) must be always last
			if (p == points.lastElement())
				return null;
			// unset values must be last
			if (!p.isSet(col))
				return null;
			return o;
		}
	 
		@SuppressWarnings("null")
		@Override
		public int compare(Point p1, Point p2) {
	 
			Object o1 = p1.getProp(col);
			Object o2 = p2.getProp(col);
			o1 = checkValue(p1, o1);
			o2 = checkValue(p2, o2);
			
			if (o1 == null && o2 == null)
				return 0;
			if (o1 == null)
				return 1;
			if (o2 == null)
				return -1;
			
			if (o1 instanceof Integer) {
				if (ascending) {
					return ((Integer)o1).compareTo((Integer)o2);
				} else {
					return ((Integer)o2).compareTo((Integer)o1);
				}
			}
			  
			if (o1 instanceof Double) {
				if (ascending) {
					return ((Double)o1).compareTo((Double)o2);
				} else {
					return ((Double)o2).compareTo((Double)o1);
				}
			}
	    
			if (ascending) {
				return o1.toString().compareTo(o2.toString());
			} else {
				return o2.toString().compareTo(o1.toString());
			}
	    }
	 
	};
	
	/**
	 * Combobox listener used for editors from enumeration types
	 */
	private class ComboBoxEditorListener implements PopupMenuListener {
		
		private TableColumn col;
		
		public ComboBoxEditorListener(TableColumn aCol) {
			col = aCol;
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			// Committing as soon as the popup closes stores the chosen item without a further
			// click or focus change.
			col.getCellEditor().stopCellEditing();
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}
	
	}
	
    /**
     * The table model required for display and editing of point table.
     */
    public class PointTableModel extends AbstractTableModel {
    	
		@Override
		public int getColumnCount() {
			return grid.getPointPropCount();
		}

		@Override
		public String getColumnName(int column) {
			// Column names, classes and editability are taken from the first point. The trailing
			// empty row keeps the list from ever being empty here.
			return points.get(0).getPropName(column);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return points.get(0).getPropClass(columnIndex);
		}

		@Override
		public int getRowCount() {
			return points.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			return points.get(row).getProp(col);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return points.get(0).isPropEditable(columnIndex);
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// The stored point is left untouched. The listener receives an unchanged clone and an
			// edited clone, and the list changes only if the listener applies newPoint.
			// cellChangeListener is set in setupTable, so editing needs that call first.
			Point oldPoint = points.get(rowIndex).clone();
			Point newPoint = oldPoint.clone();
			boolean changed = newPoint.setProp(columnIndex, aValue);
			if (changed) {
				cellChangeListener.cellChanged(rowIndex, oldPoint, newPoint);
				Main.mainFrame.setStatusBarText(Main.localization.getText("!Value changed to", "General.StatusBarChanged") 
						+ " " + newPoint.getProp(columnIndex), newPoint, columnIndex);
			}
		}
		
	}
    
    /**
     * The cell editor for generic point properties
     */
    public class PointPropertyCellEditor extends DefaultCellEditor {
		
    	public PointPropertyCellEditor(final JTextField textField) {
    		super(textField);
    	}
    	
    	public String prepareText(String s, int row, int col) { return s; }
    	
    }
    
    /**
     * This class is editor for floating point values to allow use of different decimal separator characters 
     */
    public class FloatCellEditor extends PointPropertyCellEditor {
    	
    	private double value;
    	private DecimalFormatSymbols decSymbols;
    	
    	public FloatCellEditor() {
    		super(new JTextField());
    		((JTextField)super.getComponent()).setHorizontalAlignment(JTextField.TRAILING);
    		decSymbols = new DecimalFormatSymbols(Locale.getDefault());
    	}
    	
    	public boolean stopCellEditing() {
    		String s = (String)super.getCellEditorValue();
    		// The locale's decimal separator is mapped to '.', e.g. "12,5" under a comma locale
    		// parses as 12.5. Grouping separators are not removed, so "1,234.5" under a '.' locale
    		// fails and editing continues.
    		s = s.replace(decSymbols.getDecimalSeparator(), '.');
    		
    		try {
    			 value = Double.parseDouble(s);
    		} catch (Exception e) {
    			((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
    			return false;
    		}
    		return super.stopCellEditing();
    	}

		@Override
    	public String prepareText(String s, int row, int col) {
    		// The reverse mapping, so "12.5" appears as "12,5" under a comma locale.
    		return s.replace('.',  decSymbols.getDecimalSeparator());
    	}
    	
        /**
         * This is the value from the last successful stopCellEditing, not the current text.
         */
        public Object getCellEditorValue() {
        	return value;
        }

    }
    
    /**
     * This class is editor for MGRS coordinates
     */
    public class MGRSCellEditor extends PointPropertyCellEditor {
    	
    	public MGRSCellEditor() {
    		super(new JTextField());
    		((JTextField)super.getComponent()).setHorizontalAlignment(JTextField.TRAILING);
    	}
    	
    	public boolean stopCellEditing() {
    		String s = (String)super.getCellEditorValue();
    		// Only a string that cannot be repaired blocks the edit. The stored value then prefers
    		// a validated coordinate, falls back to the repaired string, and finally to the raw
    		// text.
    		if (Grid.MGRSGrid.fixMGRSCoordString(s) == null) {
    			((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
    			return false;
    		}
    		return super.stopCellEditing();
    	}

		@Override
    	public String prepareText(String s, int row, int col) {
    		return Grid.MGRSGrid.formatMGRSCoord(Main.settings.getMGRSCoordFormat(), s);
    	}
    	
        public Object getCellEditorValue() {
            String text = ((JTextField)getComponent()).getText();
        	String coord = Grid.MGRSGrid.validateAndFixMGRSCoord(text);
        	if (coord == null) {
        		coord = Grid.MGRSGrid.fixMGRSCoordString(text);
        		if (coord == null)
        			return text;
        		else
        			return coord;
        	}
        	return coord;
        }

    }
    
    /**
     * This allows to enter Latitude and Longitude in proper format.
     */
    public class LaLoCellEditor extends PointPropertyCellEditor {
    	
    	private int degreesDigits;
    	
    	public LaLoCellEditor(int aDegreesDigits) {
    		super(new JTextField());
    		((JTextField)super.getComponent()).setHorizontalAlignment(JTextField.TRAILING);
    		degreesDigits = aDegreesDigits;
    	}
    	
    	public boolean stopCellEditing() {
    		String s = ((JTextField)super.getComponent()).getText();
    		// NaN marks text that cannot be read in the configured units format.
    		double val = Grid.LaLoGrid.parseAngleValue(Main.settings.getGeodeticUnitsFormat(), s);
    		if (Double.isNaN(val)){
    			((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
    			return false;
    		}
    		return super.stopCellEditing();
    	}

		@Override
    	public String prepareText(String s, int row, int col) {
			// Starts from the stored value rather than the rendered text s, so the property must
			// hold a Double.
			double value = (Double) points.get(row).getProp(col);
			
    		return Grid.LaLoGrid.formatAngleValue(Main.settings.getGeodeticUnitsFormat(), value, degreesDigits);
    	}
    	
        public Object getCellEditorValue() {
            String str = ((JTextField)getComponent()).getText();
            return Grid.LaLoGrid.parseAngleValue(Main.settings.getGeodeticUnitsFormat(), str);
        }

    }
    
	/**
	 * Class constructor
	 */
	public PointList(Grid aGrid) {
		// There is one inner map per point type key. appendPoints(null) creates the trailing empty
		// row, so the list is never empty after construction.
		grid = aGrid;
		points = new Vector<Point>();
		conflictGroups = new HashMap<String, Map<Integer, Set<Point>>>();
		for (String key : Point.getPointTypes().keySet()) {
			Map<Integer, Set<Point>> map = new HashMap<Integer, Set<Point>>();
			conflictGroups.put(key, map);
		}
		pointTableModel = new PointTableModel();
		appendPoints(null);
	}
	
	public Grid getGrid() {
		return grid;
	}
	
	public void setCellRenderer(String prop, TableCellRenderer renderer) {
		int col = grid.mapPropToColumn(prop);
		if (col != -1) {
			pointTable.getColumnModel().getColumn(col).setCellRenderer(renderer);
		}
	}
	
	public void setCellEditor(String prop, TableCellEditor editor) {
		int col = grid.mapPropToColumn(prop);
		if (col != -1)
			pointTable.getColumnModel().getColumn(col).setCellEditor(editor);
	}
	
	/**
	 * Initialize given table for this list.
	 * @param table - table to be initialized
	 * @param aCellChangeListener - listener notified about cell changes
	 */
	public void setupTable(JTable table, CellChangeListener aCellChangeListener) {
		
		pointTable = table;
		cellChangeListener = aCellChangeListener;
		table.setModel(pointTableModel);
		
		// Special editor: Point Type
		JComboBox comboBox = new JComboBox();
        // The pointType column is looked up without the -1 check used by setCellEditor, so every
        // grid must have this column.
        TableColumn typeColumn = table.getColumnModel().getColumn(grid.mapPropToColumn("pointType"));
	    typeColumn.setCellEditor(
	    		new DefaultCellEditor(comboBox));
	    for (String type : Point.getPointTypes().values())
	        comboBox.addItem(type);
	    comboBox.addPopupMenuListener(new ComboBoxEditorListener(typeColumn));
	    
	    // Special editor: Hemisphere
	    if (grid.hasProp("hemisphere")) {
	    	comboBox = new JComboBox();
	    	comboBox.addItem("North");
	    	comboBox.addItem("South");
	        typeColumn = table.getColumnModel().getColumn(grid.mapPropToColumn("hemisphere"));
		    typeColumn.setCellEditor(
		    		new DefaultCellEditor(comboBox));
		    comboBox.addPopupMenuListener(new ComboBoxEditorListener(typeColumn));
	    }
	    
	    // Numeric editors
	    setCellEditor("east", new FloatCellEditor());
	    setCellEditor("north", new FloatCellEditor());
	    setCellEditor("altitude", new FloatCellEditor());
	    
	    setCellEditor("mgrsCoord", new MGRSCellEditor());
	    // Latitude degrees fit in 2 digits (up to 90) and longitude degrees in 3 (up to 180).
	    setCellEditor("latitude", new LaLoCellEditor(2));
	    setCellEditor("longitude", new LaLoCellEditor(3));
	    
	    // Special renderers
	    setCellRenderer("status", new StringCellRenderer());
	    setCellRenderer("no", new NumericCellRenderer(intFormat));
	    setCellRenderer("pointType", new StringCellRenderer());
	    setCellRenderer("id", new NumericCellRenderer(intFormat));
	    setCellRenderer("zone", new NumericCellRenderer(intFormat));
	    setCellRenderer("band", new StringCellRenderer());
	    setCellRenderer("east", new NumericCellRenderer(floatFormat));
	    setCellRenderer("north", new NumericCellRenderer(floatFormat));
	    setCellRenderer("altitude", new NumericCellRenderer(altitudeFormat));
	    setCellRenderer("hemisphere", new StringCellRenderer());
	    setCellRenderer("remark1", new StringLeftCellRenderer());
	    setCellRenderer("remark2", new StringLeftCellRenderer());
	    setCellRenderer("mgrsCoord", new MGRSCellRenderer());
	    setCellRenderer("latitude", new LaLoCellRenderer(2));
	    setCellRenderer("longitude", new LaLoCellRenderer(3));
	    
	    // Size of rows and table
	    table.setRowHeight(24);
	    // columnAtPoint returns a view index, which sortByColumn and the renderers use as a model
	    // index. With reordering disabled the two always match.
	    table.getTableHeader().setReorderingAllowed(false);
	    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    
	    // Now set table column widths
	    int tableWidth = 0;
	    for (int i = 0; i < grid.getPointPropCount(); i++) {
	    	tableWidth += grid.getPropDefaultWidth(i);
	    }
	    table.setPreferredScrollableViewportSize(new Dimension(tableWidth + 30, table.getHeight()));

	    // Default widths
	    for (int i = 0; i < grid.getPointPropCount(); i++) {
	    	table.getColumnModel().getColumn(i).setPreferredWidth(grid.getPropDefaultWidth(i));
	    }
	    
        sortKeys = new Vector<SortOrder>();
	    for (int i = 0; i < grid.getPointPropCount(); i++) {
	    	sortKeys.add(SortOrder.UNSORTED);
	    }
	    
        // Removing the previous listener keeps repeated setupTable calls from stacking header
        // listeners. On the first call the field is null, which removeMouseListener ignores.
        table.getTableHeader().removeMouseListener(tableHeaderListener);
	    tableHeaderListener = new MouseAdapter() {
        	@Override
        	public void mousePressed(MouseEvent e) {
        		int col = table.columnAtPoint(e.getPoint());
        		if (col >= 0)
        			PointList.this.sortByColumn(col);
        	}
        };
        table.getTableHeader().addMouseListener(tableHeaderListener);
	    
	}
	
	public void changeGrid(Grid aGrid) {
		// Only valid while the list holds at most the empty row. The new empty row is built
		// against the new grid.
		assert(points.size() <= 1);
		points.clear();
		
		grid = aGrid;
		appendPoints(null);
	}
    
	public Vector<Point> getPoints() {
    	return points;
    }
	
	/**
	 * Truncates the list to at most MAX_POINTS points.
	 */
	public void trim() {
		// setSize drops everything from index MAX_POINTS on, including the trailing empty row when
		// the list is longer. No conflict or table updates are fired here.
		if (points.size() > MAX_POINTS) {
			points.setSize(MAX_POINTS);
			points.trimToSize();
		}
	}
	
	/**
	 * Returns formatted Date of last modification of this list
	 * @return Modification date or warning message if file was not saved yet.
	 */
	public String getModifiedDateFormatted() {
		if (modifiedDate != null)
			return uiDateFormat.format(modifiedDate);
		else
			return Main.localization.getText("!Not yet saved", "PointList.LastMod.NotSaved");
	}
	
	/**
	 * Returns formatted Date of sending of this list
	 * @return Sent date or warning message if list was not sent yet.
	 */
	public String getSentDateFormatted() {
		if (sentDate != null)
			return uiDateFormat.format(sentDate);
		else
			return Main.localization.getText("!Not yet sent", "PointList.SentToGL.NotSent");
	}
	
	/**
	 * Sets the given date as date of sending of this list.
	 */
	public void setSentDate(Date date) {
		sentDate = date;
	}

	
	public String getPointsFileName() {
		return pointsFileName;
	}
	
	public AbstractTableModel getTableModel() {
		return pointTableModel;
	}
	
	public void clear() {
		points.clear();
	}
	
	public int size() {
		return points.size();
	}
	
	/**
	 * Creates hint text for a point property in table.
	 * @param p Point to create hint for.
	 * @param column Column of property to create hint for.
	 * @return Hint text, or null if doesn't need to be set
	 */
	public String determinePointHint(Point p, int column) {
		
		String prop = grid.mapColumnToProp(column);
		assert !prop.isEmpty();

		if (prop.equals("status")) {
	        if (p.getProp(prop) != "") {
				return Main.localization.getText("!A - Id conflict, B - property not set, C - " +
							"property invalid, D - property modified.", "PointList.Tooltip.Status");
	        }
		} else if (!p.isValid(prop) && p.isSet(prop) && p.isPropEditable(prop)) {
			if (Point.isPropOneOf(prop, "zone")) {
				int[] ibounds = p.getIntPropBounds(prop);
				return String.format(Main.localization.getText("!%s is out of range. Please enter valid " +
					"integer number between %d and %d.", "PointList.Tooltip.OutOfRangeInt"), 
					p.getPropName(prop), ibounds[0], ibounds[1]);
				
			} else if (Point.isPropOneOf(prop, "east", "north", "altitude", "latitude", "longitude")) {
				double[] fbounds = p.getDoublePropBounds(prop);
				return String.format(Main.localization.getText("%s is out of range. Please enter valid " +
					"floating point number between %.02f and %.02f.", "PointList.Tooltip.OutOfRangeFloat"), 
					p.getPropName(prop), fbounds[0], fbounds[1]);
			} else if (Point.isPropOneOf(prop, "id")) {
				// When the id is within bounds but invalid, the hint reports a conflict if another
				// point of the same type shares it.
				if (p.isSetAndValidBounds("id")) { 
					if (hasConflict(p)) {
						return Main.localization.getText("Id conflicts with Id of another point. " +
										"Ids must be unique for all points of same Point Type.",
								"PointList.Tooltip.InvalidId");
					}
					return Main.localization.getText("!Invalid. Please enter proper value.", "PointList.Tooltip.Invalid");
				} else {
					int[] ibounds = p.getIntPropBounds(prop);
					return String.format(Main.localization.getText("!%s is out of range. Please enter valid " +
						"integer number between %d and %d.", "PointList.Tooltip.OutOfRangeInt"), 
						p.getPropName(prop), ibounds[0], ibounds[1]);
				}
			} else if (Point.isPropOneOf(prop, "pointType", "hemisphere")) {
				return String.format(Main.localization.getText("!%s has invalid enumeration value. Please " +
							"select valid value from dropdown menu.", "PointList.Tooltip.InvalidEnum"),
							p.getPropName(prop));
			} else if (Point.isPropOneOf(prop, "remark1", "remark2")) {
				return Main.localization.getText("!Remark is invalid. Allowed characters are A-Z, 0-9, and space. " +
								"Max length is 15.", "PointList.Tooltip.InvalidRemark");
			} else if (Point.isPropOneOf(prop, "mgrsCoord")) {
				return Main.localization.getText("!MGRS coordinate is invalid.", "PointList.Tooltip.InvalidMGRSCoord");
			}
		} else if (!p.isSet(prop) && p.isPropEditable(prop)) {
			return Main.localization.getText("!Please enter a value.", "PointList.Tooltip.Empty");
		}
		return null;

	}
	
	/**
	 * Determines if this point list is valid: Every row has all required properties set and valid.
	 * @return true if this point list contains at least one valid point and all rows are valid, 
	 * false otherwise. 
	 */
	public boolean isValid() {
		// A list holding only the empty row has no points, so it is not valid. The trailing row is
		// excluded from the check.
		if (points.size() < 2)
			return false;
		for (int i = 0; i < points.size() - 1; i++)
			if (!points.get(i).isSetAndValid(null))
				return false;
		return true;
	}
		
	/**
	 * Determines if this point list was modified: One or more rows or properties were added or changed.
	 * @return true if this point list was modified, false otherwise.
	 */
	public boolean isModified() {
		if (modified)
			return true;
		// The trailing empty row is not counted as a modification.
		for (int i = 0; i < points.size() - 1; i++)
			if (points.get(i).isModified())
				return true;
		return false;
	}
	
	/**
	 * Sorts table by given column.
	 * @param column index of column to sort by
	 */
	public void sortByColumn(int column) {
		assert column < grid.getPointPropCount();
		
		// Clicks cycle UNSORTED, ASCENDING, DESCENDING, ASCENDING, and never return to UNSORTED.
		// sortKeys is created in setupTable, so this must run after it.
		SortOrder order = sortKeys.get(column);
		if (order == SortOrder.UNSORTED)
			order = SortOrder.ASCENDING;
		else if (order == SortOrder.ASCENDING)
			order = SortOrder.DESCENDING;
		else if (order == SortOrder.DESCENDING)
			order = SortOrder.ASCENDING;
		sortKeys.set(column, order);
		if (grid.mapColumnToProp(column).equals("status")) {
			// Sort by ID secondary
			Collections.sort(points, new ColumnSorter(grid.mapPropToColumn("id"), true));
			// Sort by point type secondary
			Collections.sort(points, new ColumnSorter(grid.mapPropToColumn("pointType"), true));
		}
		Collections.sort(points, new ColumnSorter(column, order == SortOrder.ASCENDING));
		pointTableModel.fireTableDataChanged();
	}
	
	/**
	 * Sets the point - required because of edits.
	 * @param index Index of point to set.
	 * @param point The new point.
	 */
	public void setPoint(int index, Point point) {
		Point old = points.get(index);
		// The number stays with the row position, not with the new object, so replacing a point
		// never renumbers the list.
		point.no = old.no;
    	points.set(index, point);
    	point.setList(this);
    	updateConflictGroups(point, old);
    	pointTableModel.fireTableRowsUpdated(index, index);
    	// Editing the trailing row into a modified state appends a fresh empty row. Reverting that
    	// same row, now second to last, while the trailing row is still unmodified removes the
    	// extra row again. Either way exactly one empty row stays at the end.
    	if (index == points.size() - 1 && point.isModified()) {
    		appendPoints(null);
    	} else if (index == points.size() - 2 && !point.isModified() && !points.lastElement().isModified()) {
    		int[] indices = new int[1];
    		indices[0] = points.size() - 1;
    		this.deletePoints(indices, true);
    	}
    	modified = true;
	}
	
	/**
	 * Deletes points at specified indices.
	 * @param indices Array of indices to delete points from.
	 * @param canDeleteLast Decides if last (empty) point can be deleted.
	 */
	public void deletePoints(int[] indices, boolean canDeleteLast) {
		// Points are collected before anything is removed because each removal shifts later
		// indices. The trailing row is skipped unless canDeleteLast is set.
		Collection<Point> pointsForDeletion = new ArrayList<Point>();
		for (int idx: indices)
			if (idx != points.size() - 1 || canDeleteLast)
				pointsForDeletion.add(points.get(idx));
		
		if (!pointsForDeletion.isEmpty()) {
			for (Point p: pointsForDeletion) {
				int idx = points.indexOf(p);
				// Every later point's number drops by one per removal, which keeps numbering
				// consecutive, e.g. deleting no 2 of 1..4 leaves 1..3.
				for (int i = idx + 1; i < points.size(); i++) {
					points.get(i).no--;
				}
	    		points.remove(idx);
			}
    		modified = true;
    		rebuildConflictGroups();
    		pointTableModel.fireTableDataChanged();
    	}
	}
	
	/**
	 * Un-deletes points - undoes deletePoints by insertion of given points at given indices.
	 * @param indices Array of indices to insert points to.
	 * @param oldPointNos Old point No values.
	 * @param oldPoints Points to insert.
	 */
	public void undeletePoints(int[] indices, Map<Point, Integer> oldPointNos, Point[] oldPoints) {
		// Numbers are restored before the insertion. Indices must be ascending so that each point
		// lands at its old position once the earlier ones are back in place.
		for (Point p: points) {
			if (oldPointNos.containsKey(p))
				p.no = oldPointNos.get(p);
		}
		for (int i = 0; i < indices.length; i++) {
			points.insertElementAt(oldPoints[i], indices[i]);
			oldPoints[i].setList(this);
		}
		rebuildConflictGroups();
		pointTableModel.fireTableDataChanged();
	}
	
	/**
	 * Appends new points to the end of this list.
	 * @param newPoints Points to append. Null means append new point.
	 */
	public void appendPoints(Point[] newPoints) {
		int oldSize = points.size();
		
		if (newPoints != null) {
			for (Point p : newPoints) {
				loadPoint(p);
			}
		} else {
			Point p = new Point(this);
			points.add(p);
			p.no = points.size();
    	}
    	modified = true;
    	rebuildConflictGroups();
    	
    	// The row that was last before is repainted too, since it lost the trailing-row styling.
    	pointTableModel.fireTableRowsInserted(oldSize, points.size() - 1);
		// refresh the previously last row
    	pointTableModel.fireTableRowsUpdated(oldSize - 1, oldSize - 1);
		
		if (pointTable != null)
			pointTable.scrollRectToVisible(pointTable.getCellRect(
					points.size() - 1, 0, true));
	}
	
	/**
	 * Adds supplied point to list. This is intended for mass loading of points (from files, or from Garmin) because
	 * updates of table states are NOT performed.
	 * @param p The loaded point.
	 */
	public void loadPoint(Point p) {
		assert p != null;
    	// Inserts just before the trailing empty row, which must already exist. With size n after
    	// the insertion, the new point sits at index n-2 and gets number n-1, and the empty row's
    	// number rises by one. For example, a list holding only the empty row (no 1) ends up with
    	// the new point as no 1 and the empty row as no 2.
    	points.insertElementAt(p, points.size() - 1);
    	p.setList(this);
    	p.no = points.size() - 1;
    	points.lastElement().no++;
	}
	
	/**
	 * Creates internal list of conflicting points 
     */
    private void rebuildConflictGroups() {
    	// Now re-build point conflicts
    	for (Map<Integer, Set<Point>> map: conflictGroups.values())
			map.clear();
    	// Only points with an in-bounds id and a valid type are indexed. The outer map keeps its
    	// keys while the inner maps are refilled.
    	for (Point p: points) {
    		
    		if (p.isSetAndValidBounds("id") && p.isSetAndValid("pointType")) {
    			Map<Integer, Set<Point>> map = conflictGroups.get(p.pointType);
    			
    			if (map.get(p.id) == null) {
    				map.put(p.id, new HashSet<Point>());
    			}
    			Set<Point> set = map.get(p.id);
    			set.add(p);
    			
    		}
    	}
   }
	
	private void updateConflictGroups(Point np, Point op) {
		// The old point leaves its group, and the remaining members are repainted because their
		// conflict marking may have cleared. An empty group is removed, so hasConflict sees null.
		if (op.isSetAndValidBounds("id") && op.isSetAndValid("pointType")) {
			
			Map<Integer, Set<Point>> map = conflictGroups.get(op.pointType);
			if (map.isEmpty())
				return;
			Set<Point> set = map.get(op.id); 
			assert(set != null);
			set.remove(op);
			updateTableRowsForPoints(set);
			
			// remove conflict group if empty
			if (set.size() == 0)
				map.remove(op.id);
		}
		
		// The whole group is repainted because a second member turns every member into a conflict.
		if (np.isSetAndValidBounds("id") && np.isSetAndValid("pointType")) {
			
			Map<Integer, Set<Point>> map = conflictGroups.get(np.pointType);
			if (map.get(np.id) == null) {
				map.put(np.id, new HashSet<Point>());
			}
			Set<Point> set = map.get(np.id); 
			set.add(np);
			updateTableRowsForPoints(set);
			
		}
	}
	
	/**
	 * Fires updates for given collection of points in this list.
	 * @param c Collection of points for update.
	 */
	private void updateTableRowsForPoints(Collection<Point> c) {
		for (Point p: c) {
			int index = points.indexOf(p);
			pointTableModel.fireTableRowsUpdated(index, index);
		}
	}
    
    /**
     * Determines whether this point is in conflict: it has same id and same type as other point.
     * @param p The point to check.
     * @return true if point has id in conflict with some other point, false otherwise.
     */
    public boolean hasConflict(Point p) {
		if (p.isSetAndValidBounds("id") && p.isSetAndValid("pointType")) {
			Map<Integer, Set<Point>> map = conflictGroups.get(p.pointType);
			Set<Point> set = map.get(p.id);
			// Two or more points of the same type sharing an id form a conflict.
			if (set != null && set.size() > 1)
				return true;
    	}
    	return false;
    }
	
	/**
	 * Loads points from given CSV formatted file
	 * @param fileName Path and name of file from which to load (including extension)
	 * @throws IOException		When opening of file or loading failed
	 * @throws Error.BadFileFormatException	When the file has invalid format
	 */
	public void loadCSVFile(String fileName) throws IOException, Error.BadFileFormatException {
		InputStream stream = new FileInputStream(fileName);
		try {
			// pointsFileName changes only after a successful load; on an exception the previous
			// name stays.
			loadCSVStream(stream, true);
		} finally {
			stream.close();
		}
		pointsFileName = fileName;
	}
	
	/**
	 * Saves points to the given CSV file.
	 * @param fileName Path and name of file to save points into (including extension).
	 * @throws IOException	When saving of file has failed
	 */
	public void saveCSVFile(String fileName) throws IOException {
		OutputStream stream = new FileOutputStream(fileName);
		try {
			saveCSVStream(stream, true);
		} finally {
			stream.close();
		}
		pointsFileName = fileName;
	}
	
	/**
	 * Loads this point list from the supplied stream
	 * @param stream Stream to load from.
	 * @param loadFromFile Decides if this transfer is part of application's File/Load.
	 * @throws IOException	When opening of stream or loading failed
	 * @throws Error.BadFileFormatException	When loading fails because of invalid format 
	 */
	public void loadCSVStream(InputStream stream, boolean loadFromFile) throws IOException, Error.BadFileFormatException {	
		loadCSVStream(new InputStreamReader(stream), loadFromFile);
	}
	
	/**
	 * Loads the list from CSV-formatted data.
	 * @param dataReader The reader used for load.
	 * @param loadFromFile Decides if this transfer is part of application's File/Load.
	 * @throws IOException
	 * @throws Error.BadFileFormatException
	 */
	public void loadCSVStream(Reader dataReader, final boolean loadFromFile) throws IOException, Error.BadFileFormatException {
		List<String[]> entries;
		boolean asciiFlag = false;
		CSVTools.CSVReader reader = new CSVTools.CSVReader(dataReader, CSVTools.DEFAULT_SEPARATOR);
		entries = reader.readAll();
		reader.close();
					
		Set<Integer> parseErrorLines = new HashSet<Integer>();
		Set<Integer> entryErrorLines = new HashSet<Integer>();

		// Any BadFileFormatException puts back the points, and the grid, held before.
		Vector<Point> oldPoints = new Vector<Point>(points);
		this.clear();
		
		// Field 1 of the first line must be START and field 2 POINTS, the first line must reach
		// the dates in fields 3 and 4, and there must be at least three lines.
		if (entries.size() > 2 && entries.get(0).length > 4 &&
			entries.get(0)[1].equals(LIST_START) && 
			entries.get(0)[2].equals(LIST_POINTS)) {

			// Fields 3 and 4 hold the modification and sent dates. Unparsable dates become null,
			// and field 5 may carry the ASCII flag.
			try {
				modifiedDate = fileDateFormat.parse(entries.get(0)[3]);
			} catch (ParseException ex) {
				// We do not care of date not present/ bad format in file
				modifiedDate = null;
			}
			try {
				sentDate = fileDateFormat.parse(entries.get(0)[4]);
			} catch (ParseException ex) {
				// We do not care of date not present/ bad format in file
				sentDate = null;
			}
			if (entries.get(0).length > 5) {
				asciiFlag = entries.get(0)[5].equalsIgnoreCase(LIST_ASCII_FLAG);
			}
			
			// Set grid first
			Grid oldGrid = grid;
			grid = null;
			String[] line = entries.get(1);
			// The fields of the column-header line are joined back with ';' and compared with
			// COLUMN_HEADERS, with each grid's header put in place of %s. The first exact match
			// selects the grid.
			String fileHeader = "";
			for (String s: line)
				fileHeader += s + ';';
			fileHeader = fileHeader.substring(0, fileHeader.length() - 1);
			// Find the grid matching the column header line
			for (Grid g : Grid.getGridTypes()) {
				String header = String.format(COLUMN_HEADERS, g.getFileHeader());
				if (header.equals(fileHeader)) {
					grid =  g;
					break;
				}
			}
			
			if (grid == null) {
				points = oldPoints;
				grid = oldGrid;
				throw new Error.BadFileFormatException(Main.localization.getText("!Unsupported grid or point table columns",
							"PointList.Load.BadGridOrColumns"));
			}
			
			// The +1 covers the leading '#' field, matching prepareLine.
			int lineValues = grid.getFileColumnCount() + 1;
			
			// and now points
			for (int i = 2; i < entries.size(); i++) {
				line = entries.get(i);
				// Up to two missing fields are accepted because remark1 and remark2 are read only
				// when present. Any other count mismatch is recorded only as a warning. This check
				// runs before the END test, so the end line must also meet the minimum length.
				if (line.length < lineValues - 2) {
					points = oldPoints;
					grid = oldGrid;
					throw new Error.BadFileFormatException(Main.localization.getText("!Bad number of entries on line",
								"PointList.Load.BadEntries") + ": " + (i + 1));
				}
				
				// Lines after END are ignored. Without an END line, reading runs to the last line.
				if (line[1].equals(LIST_END))
					// End of points was reached
					break;
				
				if (line.length != lineValues) {
					// Non-fatal error - mark as warning
					entryErrorLines.add(i + 1);
				}
								
				Point point = new Point(this);
				
				String fileGrid = line[1];
				// The file id is upper-cased before comparing, so getFileId must return upper case
				// for any line to match.
				if (!fileGrid.toUpperCase().equals(grid.getFileId())) {
					String tableGrid = grid.getFileId();
					points = oldPoints;
					grid = oldGrid;
					throw new Error.BadFileFormatException(String.format(Main.localization.getText("!Point in %s grid was " +
							"found in %s point table on line: %d", "PointList.Load.BadGridInTable"),
							fileGrid, tableGrid, i + 1));
				}
						
				// Read point
				point.setProp("pointType", line[2]);

				// Parsing ID
				try {
					// A parse failure records the 1-based line number, but the point is still kept
					// with that property unset.
					int id = Integer.parseInt(line[3]); 
					point.setProp("id", id);
				} catch (Exception ex) {
					parseErrorLines.add(i + 1);
				}				
				
				// Parse others
				int j = 4;
				
				if (grid.getClass() == Grid.UTMGrid.class) {
					try {
						double east = Double.parseDouble(line[j++]);
						point.setProp("east", east);
					} catch (NumberFormatException ex) {
						parseErrorLines.add(i + 1);
					}
					try {
						double north = Double.parseDouble(line[j++]);
						point.setProp("north", north);
					} catch (NumberFormatException ex) {
						parseErrorLines.add(i + 1);
					}
					try {
						double alt = Double.parseDouble(line[j++]);
						point.setProp("altitude", alt);
					} catch (NumberFormatException ex) {
						parseErrorLines.add(i + 1);
					}
					try {
						int zone = Integer.parseInt(line[j++]);
						point.setProp("zone", zone);
					} catch (NumberFormatException ex) {
						parseErrorLines.add(i + 1);
					}
					point.setProp("hemisphere", line[j++]);
				} else if (grid.getClass() == Grid.MGRSGrid.class) {
					String coord = Grid.MGRSGrid.fixMGRSCoordString(line[j++]);
					if (coord == null) {
						parseErrorLines.add(i + 1);
						// A placeholder coordinate keeps the property set while the line is still
						// reported.
						coord = "01NAA0000000000";
					}
					point.setProp("mgrsCoord", coord);
					try {
						double alt = Double.parseDouble(line[j++]);
						point.setProp("altitude", alt);
					} catch (NumberFormatException ex) {
						parseErrorLines.add(i + 1);
					}
				} else if (grid.getClass() == Grid.LaLoGrid.class) {
					// File values always use '.' and format 2, independent of the user's settings.
					double lat = Grid.LaLoGrid.parseAngleValue(2, line[j++], '.');
					if (Double.isNaN(lat)) {
						parseErrorLines.add(i + 1);
						lat = 0.0;
					}
					point.setProp("latitude", lat);
					
					double lon = Grid.LaLoGrid.parseAngleValue(2, line[j++], '.');
					if (Double.isNaN(lon)) {
						parseErrorLines.add(i + 1);
						lon = 0.0;
					}
					point.setProp("longitude", lon);
					try {
						double alt = Double.parseDouble(line[j++]);
						point.setProp("altitude", alt);
					} catch (NumberFormatException ex) {
						parseErrorLines.add(i + 1);
					}
				}

				if (line.length > j) {
					point.setProp("remark1", line[j++]);
				}
				if (line.length > j) {
					point.setProp("remark2", line[j++]);
				}
				
		    	// Numbers are 1-based, with no = size. The list was cleared, and the trailing
		    	// empty row is added only afterwards.
		    	points.add(point);
		    	point.no = points.size();
		    	if (loadFromFile)
		    		point.setUnmodifiedState();
			}
			
			// Adds the trailing empty row and rebuilds the conflict groups for the loaded points.
			appendPoints(null);
			
			// Keep the UTM CM grid when the data was read as UTM
			if (oldGrid != null && oldGrid.getClass() == Grid.UTMCMGrid.class && 
					grid.getClass() == Grid.UTMGrid.class)
				grid = oldGrid;
			// The ASCII flag in the file header marks the UTM CM grid
			if (loadFromFile && asciiFlag)
				grid = Grid.getInstanceByName("UTM CM");
			// are we now considered as modified?
			modified = !loadFromFile;
			
			// Line sets print as e.g. "[3, 7]"; HashSet gives no ordering guarantee.
			if (entryErrorLines.size() > 0 || parseErrorLines.size() > 0) {
				String msg = Main.localization.getText("!Recoverable errors found", "PointList.Load.Warning");
				if (entryErrorLines.size() > 0) {
					msg += "\n\n" + Main.localization.getText("!Entry errors on lines", "PointList.Load.Entry") + ":";
					msg += "\n" + entryErrorLines;
				}
				if (parseErrorLines.size() > 0) {
					msg += "\n\n" + Main.localization.getText("!Parse errors on lines", "PointList.Load.Parse") + ":";
					msg += "\n" + parseErrorLines;
				}
				Error.showWarning(msg);
			}
			
			return;
		} else {
			points = oldPoints;
			throw new Error.BadFileFormatException(Main.localization.getText("!Bad file header", "PointList.Load.BadHeader"));
		}
	}

	/**
	 * Saves this list into the supplied stream in CSV format used by Garmin. 
	 * @param stream Output stream to save points into.
	 * @param saveToFile Specifies if saving is done as part of saving list to file.
	 * @throws IOException	When saving of file fails
	 */
	public void saveCSVStream(OutputStream stream, boolean saveToFile) throws IOException {
		CSVTools.CSVWriter writer = new CSVTools.CSVWriter(
				new OutputStreamWriter(stream), CSVTools.DEFAULT_SEPARATOR, LINE_TERMINATOR);
		
		// header
		String[] header = prepareLine();
		header[1] = LIST_START;
		header[2] = LIST_POINTS;
		// A file save stamps the modification date into the header. Any other save stamps sentDate
		// instead, but writes no dates into the header.
		if (saveToFile) {
			modifiedDate = new Date();
			header[3] = fileDateFormat.format(modifiedDate);
			if (sentDate != null)
				header[4] = fileDateFormat.format(sentDate);
		} else {
			sentDate = new Date();
		}
		// Write UTM CM format flag
		if (grid.getClass() == Grid.UTMCMGrid.class)
			header[5] = LIST_ASCII_FLAG;
		writer.writeNext(header);
		String columnHeader = String.format(COLUMN_HEADERS, grid.getFileHeader());
		writer.writeLine(columnHeader);
		
		// Copy of current list sorted by point number
		Vector<Point> savePoints = new Vector<Point>(points);  
		// Sorting a copy by number writes points in numbering order, whatever the current table
		// sort. ColumnSorter keeps the trailing row last, so removing lastElement drops exactly
		// that row.
		Collections.sort(savePoints, new ColumnSorter(grid.mapPropToColumn("no"), true));
		// We must not save last (empty) point
		savePoints.remove(savePoints.lastElement());

		// once again all points
		for (Point point : savePoints) {
			String[] line = prepareLine();	
			// The grid id comes from the point's own grid, not the list's grid.
			line[1] = point.grid.getFileId();
			line[2] = point.pointType;
			
			line[3] = String.valueOf(point.id);
			
			int i = 4;

			// Coordinates according to grid
			if (grid.getClass() == Grid.UTMGrid.class ||
				grid.getClass() == Grid.UTMCMGrid.class) {
				line[i++] = String.valueOf(point.east);
				line[i++] = String.valueOf(point.north);
				line[i++] = String.valueOf(point.altitude);
				line[i++] = String.valueOf(point.zone);
				// Only the first letter is written, e.g. "North" becomes "N", so hemisphere must
				// not be empty.
				line[i++] = point.hemisphere.substring(0, 1);
			} else if (grid.getClass() == Grid.MGRSGrid.class) {
				line[i++] = point.mgrsCoord;
				line[i++] = String.valueOf(point.altitude);
			} else if (grid.getClass() == Grid.LaLoGrid.class) {
				line[i++] = Grid.LaLoGrid.formatAngleForIO(point.latitude, 2);
				line[i++] = Grid.LaLoGrid.formatAngleForIO(point.longitude, 3);
				line[i++] = String.valueOf(point.altitude);
			}
			
			line[i++] = point.remark1;
			line[i++] = point.remark2;
			
			writer.writeNext(line);
			if (saveToFile) {
				point.setUnmodifiedState();
			}
		}
		
		// footer
		writer.writeLine(EOF_MARKER_LINE);
		
		writer.close();
		
		// Repainting the saved rows clears their modified highlighting.
		if (saveToFile) {
			// File was saved
			modified = false;
			updateTableRowsForPoints(savePoints);
		}
	}
	
	/**
	 * Creates and initializes new line for manual reading or writing
	 * @return New line array
	 */
	private String[] prepareLine() {
		// Slot 0 holds '#'. The remaining slots stay null until filled.
		String[] result = new String[grid.getFileColumnCount() + 1];
		result[0] = LINE_HEADER;
		return result;
	}

	private Grid grid;
	private Vector<Point> points;
	private PointTableModel pointTableModel;
    private JTable pointTable;
    private PointListFrame frame;
    private Date modifiedDate;
    private Date sentDate;
    private String pointsFileName = "";
    private CellChangeListener cellChangeListener;
    private Vector<SortOrder> sortKeys;
    /// Dictionary holding groups of points, indexed by point type and id, used for detection of id conflicts.
    private Map<String, Map<Integer, Set<Point>>> conflictGroups;
    /// Determines if list was changed
    private boolean modified = false;
    
    // Other GUI things
    private MouseAdapter tableHeaderListener;

    /**
     * Files keep seconds and the UI drops them. SimpleDateFormat has mutable state, so these
     * shared instances must be used from one thread at a time.
     */
    private static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat uiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
}
