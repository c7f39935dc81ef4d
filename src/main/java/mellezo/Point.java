package mellezo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Point {
  /**
   * This must equal the number of entries put into propFields and propNames; asserts in
   * initPointVariables check both.
   */
  private static final int PROPS_COUNT = 15;
  public static final String
    PROP_STATUS = "status", PROP_NO = "no",
    PROP_POINTTYPE = "pointType", PROP_ID = "id",
    PROP_ZONE = "zone", PROP_BAND = "band",
    PROP_EAST = "east", PROP_NORTH = "north",
    PROP_ALTITUDE = "altitude", PROP_HEMISPHERE = "hemisphere",
    PROP_REMARK1 = "remark1", PROP_REMARK2 = "remark2",
    PROP_MGRSCOORD = "mgrsCoord", PROP_LATITUDE = "latitude",
    PROP_LONGITUDE = "longitude";

  // Properties are accessed by reflection, so they have to be public.
  public String status = "", pointType = "";
  /**
   * The defaults lie inside the bounds checked by isValidBounds: id 1 is ID_MIN and zone 1 is the
   * lowest zone.
   */
  public int no, id = 1, zone = 1;
  public String band = "";
  /**
   * 100000 is the lowest allowed east value, so a new point passes the east bounds check.
   */
  public double east = 100000, north = 0;
  public double altitude = 0;
  public String mgrsCoord = "01NAA0000000000";
  public double latitude = 0, longitude = 0;
  /**
   * Stored as one letter; getProp shows "North" or "South", and setProp keeps only the first
   * character.
   */
  public String hemisphere = String.valueOf('N');
  public String remark1 = "", remark2 = "";

  public static final int ID_MIN = 1, ID_MAX = 99999;
  /**
   * This must agree with the {0,15} in regExAllowedRemarkString; validateRemark checks both
   * limits.
   */
  public static final char REMARK_MAX_LENGTH = 15;

  /**
   * Raised by any setProp that changes a value and cleared only by setUnmodifiedState; shown as
   * status letter D.
   */
  private boolean modified = false;
  /**
   * Names of properties written at least once; this drives isSet and the status letter B.
   */
  private Set<String> propSet = new HashSet<String>();

  private PointList list;
  public Grid grid;

  // Statics
  private static Map<String, String> pointTypes, pointTypesByTitle;
  private static Map<String, Field> propFields;
  private static Map<String, String> propNames;
  private static String regExAllowedRemarkString = "[A-Z0-9 ]{0,15}";  // Whole remark; upper case only
  private static String regExAllowedRemarkChar = "[^A-Z0-9 ]"; // Characters not allowed in a remark

  public Point(PointList aList) {
    setList(aList);
    // pointTypes is a HashMap, so the default type is the first key in hash order, not the first
    // entry in the settings. With no types loaded, next() throws NoSuchElementException, so
    // initPointVariables must have run first.
    pointType = pointTypes.keySet().iterator().next();
    // These properties count as set from the start, so a fresh point is not flagged with status B
    // because of them.
    propSet.add(PROP_STATUS);
    propSet.add(PROP_NO);
    propSet.add(PROP_BAND);
    propSet.add(PROP_REMARK1);
    propSet.add(PROP_REMARK2);
  }

  @SuppressWarnings("CloneDoesntCallSuperClone")
  @Override
  public Point clone() {
    // Every property is copied through getProp and setProp, so values pass the same conversions as
    // user edits. A point type goes out as its title and comes back as its name, hemisphere
    // "North" comes back as "N", and status and band are recomputed on the way out.
    Point point = new Point(list);
    // Copy fields
    for(String prop : propNames.keySet()) {
      point.setProp(prop, this.getProp(prop));
    }
    // Copy special fields
    point.propSet.clear();
    point.propSet.addAll(this.propSet); // Copied, not assigned, so it won't affect the source point
    // Each setProp on the fresh point marks the property as set and raises modified, so both are
    // reset to the source's state here.
    point.modified = this.modified;
    return point;
  }

  /**
    Set this point's list and take the grid from it.
  */
  public void setList(PointList aList) {
    list = aList;
    if(list != null) {
      grid = list.getGrid();
    }
  }

  public Grid getGrid() {
    return list.getGrid();
  }

  /**
    Get property value.
  */
  public Object getProp(String prop) {
    assert !prop.isEmpty();
    // An unknown name gives a null field, and the resulting exception makes this return null, as
    // any other failure does.
    Field field = propFields.get(prop);
    try {
      // Numbers come back boxed as Integer or Double. Text is converted for display: a type name
      // becomes its title, and a hemisphere letter becomes "North" or "South".
      if(field.getType() == int.class || field.getType() == double.class) {
        return field.get(this); // Direct int or double access
      } else {
        String s = (String) field.get(this);
        if(prop.equals(PROP_POINTTYPE) && pointTypes.get(s) != null) {
          s = pointTypes.get(s);
        } else if(prop.equals(PROP_HEMISPHERE) && s.length() == 1) {
          if(s.charAt(0) == 'N') {
            s = "North";
          } else if(s.charAt(0) == 'S') {
            s = "South";
          }
        } else if(prop.equals(PROP_BAND)) {
          // Band is recomputed on every read and cached in the field; isValid recomputes it only
          // when the cache is empty.
          band = calculateBand();
          s = band;
        } else if(prop.equals(PROP_STATUS)) {
          // Status is never read from its field; it is derived on each call.
          s = getStatus();
        }
        return s;
      }
    } catch(Exception e) {
      return null;
    }
  }

  /**
    Get property value by table's column number.
  */
  public Object getProp(int column) {
    assert column < grid.getPointPropCount();
    return getProp(grid.mapColumnToProp(column));
  }

  /**
    Set property value.
    Returns true if the value was really modified.
  */
  public boolean setProp(String prop, Object value) {
    assert !prop.isEmpty();
    Field field = propFields.get(prop);
    try {
      if(field.getType() == int.class || field.getType() == double.class) {
        Object oldValue = field.get(this);
        // The first write to a property counts as a change even when it equals the default,
        // because the property is not yet in propSet.
        if(oldValue.equals(value) && propSet.contains(prop)) {
          return false;
        }

        // Convert the value to the field's primitive type
        if(field.getType() == double.class && value.getClass() != double.class) {
          double d = Double.parseDouble(value.toString());
          field.set(this, d);
        } else if(field.getType() == int.class && value.getClass() != int.class) {
          int i = Integer.parseInt(value.toString());
          field.set(this, i);
        } else {
          field.set(this, value);
        }
        modified = true;
        propSet.add(prop);
        return true;
      } else {
        String oldValue = (String) field.get(this);
        // A null value clears a text property to the empty string.
        String newValue = value != null ? (String) value : "";
        // Titles are mapped back to type names; any other text is stored unchanged and later fails
        // isValid.
        if(prop.equals(PROP_POINTTYPE) && pointTypesByTitle.containsKey(newValue)) {
          newValue = pointTypesByTitle.get(newValue);
        } else if(prop.equals(PROP_HEMISPHERE)) {
          // Only the first character is kept, so "North" and "N" both store "N". An empty string
          // throws, so the method returns false.
          newValue = newValue.substring(0, 1);
        } else if(prop.equals(PROP_REMARK1) || prop.equals(PROP_REMARK2)) {
          // Remarks are normalised before the comparison below, so "ab-c " becomes "AB C". Length
          // is not cut, so a longer remark is stored and then fails validation.
          newValue = transformRemarkValue(newValue);
        }

        // The comparison uses the converted value, so writing "North" over a set "N" returns false
        // and leaves modified alone.
        if(oldValue.equals(newValue) && propSet.contains(prop)) {
          return false;
        } else modified = true;

        field.set(this, newValue);
        propSet.add(prop);
        return true;
      }
    } catch(Exception e) {
      return false;
    }
  }

  /**
    Set property value by table's column number.
  */
  public boolean setProp(int column, Object value) {
    assert column < grid.getPointPropCount();
    return setProp(grid.mapColumnToProp(column), value);
  }

  /**
    Transform remark value to the allowed form.
    @param remark A remark string being processed
    @return Transformed remark string
   */
  protected static String transformRemarkValue(String remark) {
    // Upper-casing comes first so lowercase letters survive the replacement. Disallowed characters
    // become spaces, trailing whitespace is dropped and leading spaces are kept.
    String s = remark.toUpperCase();
    return s.replaceAll(regExAllowedRemarkChar, " ").replaceAll("\\s+$", "");
  }

  public boolean isModified() {
    return modified;
  }

  /*
    Validates this point.
    @param prop Name of the property to validate or null to validate all properties
    @return True when point is valid (or property), false when invalid. When validating all properties, those absent in the table are ignored
  */
  @SuppressWarnings("UnusedAssignment")
  public boolean isValid(String prop) {
    if(prop == null) {
      for(String key : propFields.keySet()) {
        // Every property is checked, but a failure only counts when the grid has a column for it.
        if(!isValid(key) && grid.hasProp(key)) return false; // For properties absent in the table assume always valid
      }
      return true;
    }

    // Status and number are derived, so they are always valid.
    if(prop.equals(PROP_STATUS) || prop.equals(PROP_NO)) {
      return true;
    }
    if(prop.equals(PROP_BAND)) {
      // An empty cache is filled from calculateBand. "?" means hemisphere, north or east is unset
      // or invalid, and "-" means no band letter was found for the latitude.
      if(band.isEmpty()) band = (String) getProp(PROP_BAND);
      return !band.isEmpty() && !band.equals("-") && !band.equals("?");
    }
    if(prop.equals(PROP_POINTTYPE)) {
      return pointTypes.containsKey(pointType);
    }
    if(prop.equals(PROP_ID)) {
      // The id must be within 1..99999 and must not clash with another point in the list.
      return isValidBounds(prop) && !list.hasConflict(this);
    }
    if(isPropOneOf(prop, PROP_EAST, PROP_NORTH, PROP_ALTITUDE, PROP_LATITUDE, PROP_LONGITUDE, PROP_ZONE)) {
      return isValidBounds(prop);
    }
    if(prop.equals(PROP_HEMISPHERE)) {
      return hemisphere.length() == 1 && (hemisphere.charAt(0) == 'N' || hemisphere.charAt(0) == 'S');
    }
    if(prop.equals(PROP_REMARK1)) {
      return validateRemark(remark1);
    }
    if(prop.equals(PROP_REMARK2)) {
      return validateRemark(remark2);
    }
    if(prop.equals(PROP_MGRSCOORD)) {
      return Grid.MGRSGrid.validateMGRSCoord(mgrsCoord);
    }
    // Unknown property names are invalid.
    return false; // Unknown property
  }

  /*
    Validates this point.
    @param column A table's column number of the property to validate
    @return True when point is valid (or property), false when invalid
  */
  public boolean isValid(int column) {
    assert column < grid.getPointPropCount();
    return isValid(grid.mapColumnToProp(column));
  }

  /**
    Validates point's value ranges.
    @param prop Name of the property to validate or null to validate all properties
    @return True when point's value is within a proper range
  */
  public boolean isValidBounds(String prop) {
    if(prop == null) {
      for(Iterator<String> iterator = propFields.keySet().iterator(); iterator.hasNext(); ) {
        String key = iterator.next();
        if(!isValidBounds(key) && grid.hasProp(key)) return false;
      }
      return true;
    }

    assert !prop.isEmpty();
    if(prop.equals(PROP_ID) || prop.equals(PROP_ZONE)) { // Integer props
      int[] bounds = getIntPropBounds(prop);
      // getProp returns boxed values, so these casts must match the field types: id and zone are
      // int, and the ones below are double.
      int ivalue = (Integer) getProp(prop);
      return ivalue >= bounds[0] && ivalue <= bounds[1];
    }
    if(isPropOneOf(prop, PROP_EAST, PROP_NORTH, PROP_ALTITUDE, PROP_LATITUDE, PROP_LONGITUDE)) { // Floating point props
      double[] bounds = getDoublePropBounds(prop);
      double fvalue = (Double) getProp(prop);
      return fvalue >= bounds[0] && fvalue <= bounds[1];
    }
    // Properties without numeric bounds always pass.
    return true;
  }

  /**
    Validates point's value ranges.
    @param column A table's column number of the property to validate
    @return True when point's value is within a proper range
  */
  public boolean isValidBounds(int column) {
    assert column < grid.getPointPropCount();
    return isValidBounds(grid.mapColumnToProp(column));
  }

  /**
    Checks if the point's property was set at least once.
    @param prop Name of the property to check or null to check all properties
    @return True when the property (or every property in the table) was set
  */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean isSet(String prop) {
    if(prop == null) {
      for(String key : propFields.keySet()) {
        if(!isSet(key) && grid.hasProp(key)) return false;
      }
      return true;
    }
    assert !prop.isEmpty();
    return propSet.contains(prop);
  }

  /**
    Checks if the point's property was set at least once.
    @param column A table's column number of the property to check
    @return True when the property was set
  */
  public boolean isSet(int column) {
    assert column < grid.getPointPropCount();
    return isSet(grid.mapColumnToProp(column));
  }

  /**
    Checks if the point was set at least once and is valid.
    @param prop Name of the property to check
    @return True when property value is set and valid
  */
  @SuppressWarnings("unused")
  public boolean isSetAndValid(String prop) {
    return isSet(prop) && isValid(prop);
  }

  /**
    Checks if the point was set at least once and is valid.
    @param column A table's column number of the property to check
    @return True when property value is set and valid
  */
  public boolean isSetAndValid(int column) {
    return isSet(column) && isValid(column);
  }

  /**
    Checks if the point was set at least once and is within valid value ranges.
    @param prop Name of the property to check
    @return True when property value is set and within a proper range
  */
  @SuppressWarnings({"unused", "WeakerAccess"})
  public boolean isSetAndValidBounds(String prop) {
    return isSet(prop) && isValidBounds(prop);
  }

  /**
    Checks if the point was set at least once and is within valid value ranges.
    @param column A table's column number of the property to check
    @return True when property value is set and within a proper range
  */
  public boolean isSetAndValidBounds(int column) {
    return isSet(column) && isValidBounds(column);
  }

  /**
    Checks if the point wasn't set or was set and is valid too.
    @param prop Name of the property to check or null to check all properties
    @return True when property value isn't set or is set and valid
  */
  public boolean isSetAndThenValid(String prop) {
    // Unset properties count as fine; only set ones must be valid. In the null case, properties
    // absent from the grid are skipped.
    if(prop == null) {
      for(String key : propFields.keySet()) {
        if(!isSetAndThenValid(key) && grid.hasProp(key)) return false;
      }
      return true;
    } else if(isSet(prop)) return isValid(prop); else return true;
  }

  /**
    Marks the point as unmodified.
  */
  public void setUnmodifiedState() {
    modified = false;
  }

  /**
    Status property calculated as needed.
    @return Status letters: A for an id conflict, B for unset properties (except on the last point), C for invalid properties, D for modified.
  */
  private String getStatus() {
    // Letters are appended in a fixed order, so an id conflict on a modified point gives "AD". An
    // empty string means nothing to report.
    String res = "";
    if(list.hasConflict(this)) res += "A";
    // The last point of the list is never flagged B for unset properties.
    if(!isSet(null) && list.getPoints().lastElement() != this) res += "B";
    if(!isSetAndThenValid(null)) res += "C";
    if(modified) res += "D";
    return res;
  }

  /**
    Numerically calculate this point's band property assignment
    @return Grid band name for point's latitude
  */
  private String calculateBand() {
    // A band needs hemisphere, north and east to be set and valid; otherwise "?" is returned.
    if(isSetAndValid(PROP_HEMISPHERE) && isSetAndValid(PROP_NORTH) && isSetAndValid(PROP_EAST)) {
      double lat = Grid.UTMGrid.convertUTMToLaLo(hemisphere.charAt(0), zone, north, east)[0];
      int bandIdx = Grid.MGRSGrid.getLatitudeLetter(lat);
      if(bandIdx != -1) {
        // The index counts from 0 in the alphabet, so 2 gives "C".
        return Character.toString("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(bandIdx));
      } else return "-";
    } else return "?";
  }

  /**
    Remark property validator.
    @param remark A remark string being processed
    @return True if remark is valid
   */
  protected static boolean validateRemark(String remark) {
    // Maximum length, character set upper case only
    if(remark.length() > REMARK_MAX_LENGTH) return false;
    // The pattern must match the whole string, so "AB 12" passes while "ab" and "A-B" fail.
    if(!remark.matches(regExAllowedRemarkString)) return false;
    // Only digits, spaces and upper case letters
    for(int i = 0; i < remark.length(); i++) {
      char c = remark.charAt(i);
      if(Character.getType(c) != Character.DECIMAL_DIGIT_NUMBER && c != ' '
          && Character.getType(c) != Character.UPPERCASE_LETTER)
        return false;
    }
    return true;
  }

  /**
    Get table column name for this property at point.
    @param prop Name of the property to get the name of
    @return Localized property name
  */
  public String getPropName(String prop) {
    assert !prop.isEmpty();
    return Main.localization.getText("!" + prop, propNames.get(prop));
  }

  /**
    Get table column name for this property at point.
    @param column A table's column number of the property to get the name of
    @return Localized property name
  */
  public String getPropName(int column) {
    return getPropName(grid.mapColumnToProp(column));
  }

  public int[] getIntPropBounds(String prop) {
    assert !prop.isEmpty();
    // Properties other than id and zone get bounds {0, 0}.
    int[] bounds = {0, 0};
    if(prop.equals(PROP_ID)) {
      bounds[0] = ID_MIN; bounds[1] = ID_MAX;
    } else if(prop.equals(PROP_ZONE)) {
      bounds[0] = 1; bounds[1] = 60;
    }
    return bounds;
  }

  public int[] getIntPropBounds(int column) {
    return getIntPropBounds(grid.mapColumnToProp(column));
  }

  public double[] getDoublePropBounds(String prop) {
    assert !prop.isEmpty();
    // Properties without their own range get bounds {0, 0}.
    double[] bounds = {0, 0};
    if(prop.equals(PROP_EAST)) {
      bounds[0] = 100000; bounds[1] = 900000;
    } else if(prop.equals(PROP_NORTH)) {
      bounds[0] = 0; bounds[1] = 10000000;
    } else if(prop.equals(PROP_ALTITUDE)) {
      bounds[0] = -1200; bounds[1] = 12000;
    } else if(prop.equals(PROP_LATITUDE)) {
      bounds[0] = -80; bounds[1] = 84;
    } else if(prop.equals(PROP_LONGITUDE)) {
      bounds[0] = -180; bounds[1] = 180;
    }
    return bounds;
  }

  public double[] getDoublePropBounds(int column) {
    return getDoublePropBounds(grid.mapColumnToProp(column));
  }

  public Class<?> getPropClass(String prop) {
    assert !prop.isEmpty();
    Class<?> clazz = propFields.get(prop).getType();
    // Primitive types are reported as their wrapper classes, matching the boxed values getProp
    // returns.
    if(clazz == int.class) return Integer.class;
    if(clazz == double.class) return Double.class;
    return clazz;
  }

  public Class<?> getPropClass(int column) {
    assert column < grid.getPointPropCount();
    return getPropClass(grid.mapColumnToProp(column));
  }

  public boolean isPropEditable(String prop) {
    // Status, number and band are derived, so they are never editable; an empty name is not
    // editable either.
    return !prop.isEmpty() && !prop.equals(PROP_STATUS) && !prop.equals(PROP_NO) && !prop.equals(PROP_BAND);
  }

  public boolean isPropEditable(int column) {
    assert column < grid.getPointPropCount();
    return isPropEditable(grid.mapColumnToProp(column));
  }

  public static Map<String, String> getPointTypes() {
    return pointTypes;
  }

  /**
    Check if prop equals to any in a set of choices.
    @param prop The property to check.
    @return True if prop equals to any of given choices.
  */
  public static boolean isPropOneOf(String prop, String... propChoices) {
    for(String c : propChoices) {
      if(prop.equals(c)) return true;
    }
    return false;
  }

  /**
    Initializes the property fields, property names and point types from the settings.
    @throws Exception When the point types settings are malformed
  */
  public static void initPointVariables() throws Exception {
    // This must run before any Point is constructed or any property is used, since every static
    // map is null until then. Calling it again replaces all the maps.
    pointTypes = new HashMap<String, String>(); // Name => Title
    pointTypesByTitle = new HashMap<String, String>(); // Backward
    propFields = new HashMap<String, Field>();
    // !!! Please update the whole class on adding/deleting/renaming property
    try {
      // A name without a matching public field throws here, the remaining puts are skipped, and
      // the size assert below reports the shortfall when assertions are enabled.
      propFields.put(PROP_STATUS, Point.class.getField(PROP_STATUS));
      propFields.put(PROP_NO, Point.class.getField(PROP_NO));
      propFields.put(PROP_POINTTYPE, Point.class.getField(PROP_POINTTYPE));
      propFields.put(PROP_ID, Point.class.getField(PROP_ID));
      propFields.put(PROP_ZONE, Point.class.getField(PROP_ZONE));
      propFields.put(PROP_BAND, Point.class.getField(PROP_BAND));
      propFields.put(PROP_EAST, Point.class.getField(PROP_EAST));
      propFields.put(PROP_NORTH, Point.class.getField(PROP_NORTH));
      propFields.put(PROP_ALTITUDE, Point.class.getField(PROP_ALTITUDE));
      propFields.put(PROP_HEMISPHERE, Point.class.getField(PROP_HEMISPHERE));
      propFields.put(PROP_REMARK1, Point.class.getField(PROP_REMARK1));
      propFields.put(PROP_REMARK2, Point.class.getField(PROP_REMARK2));
      propFields.put(PROP_MGRSCOORD, Point.class.getField(PROP_MGRSCOORD));
      propFields.put(PROP_LATITUDE, Point.class.getField(PROP_LATITUDE));
      propFields.put(PROP_LONGITUDE, Point.class.getField(PROP_LONGITUDE));
    } catch(Exception ignored) {} // Handled by assert below
    assert propFields.size() == PROPS_COUNT;

    // !!! Please update the whole class on adding/deleting/renaming property
    propNames = new HashMap<String, String>();
    propNames.put(PROP_STATUS, "PointList.Table.Status");
    propNames.put(PROP_NO, "PointList.Table.No");
    propNames.put(PROP_POINTTYPE, "PointList.Table.PointType");
    propNames.put(PROP_ID, "PointList.Table.Id");
    propNames.put(PROP_ZONE, "PointList.Table.Zone");
    propNames.put(PROP_BAND, "PointList.Table.Band");
    propNames.put(PROP_EAST, "PointList.Table.East");
    propNames.put(PROP_NORTH, "PointList.Table.North");
    propNames.put(PROP_ALTITUDE, "PointList.Table.Altitude");
    propNames.put(PROP_HEMISPHERE, "PointList.Table.Hemisphere");
    propNames.put(PROP_REMARK1, "PointList.Table.Remark1");
    propNames.put(PROP_REMARK2, "PointList.Table.Remark2");
    propNames.put(PROP_MGRSCOORD, "PointList.Table.MGRSCoord");
    propNames.put(PROP_LATITUDE, "PointList.Table.Latitude");
    propNames.put(PROP_LONGITUDE, "PointList.Table.Longitude");

    assert propNames.size() == PROPS_COUNT;

    // Load point types
    Element root = (Element) Main.settings.getXMLSettingsNode("PointTypes");
    NodeList nodes = root.getElementsByTagName("Type");
    for(int i = 0; i < nodes.getLength(); i++) {
      // Each Type element holds the type name as its first child's text and the display title in
      // its title attribute. A missing attribute throws, and a repeated name or title overwrites
      // the earlier entry.
      Node node = nodes.item(i);
      pointTypes.put(node.getFirstChild().getNodeValue(),
          node.getAttributes().getNamedItem("title").getNodeValue());
      pointTypesByTitle.put(node.getAttributes().getNamedItem("title").getNodeValue(),
          node.getFirstChild().getNodeValue());
    }
  }

}
