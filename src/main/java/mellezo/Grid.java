package mellezo;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A grid type of a point list: its table columns and its form in files. There is one instance per
 * grid type, so grids are compared by reference.
 */
public abstract class Grid
{
  private final String name;
  private final String fileId;      // grid field of a point line in a file
  private final String fileHeader;  // the grid's columns in a file's column-header line
  private final int fileColumnCount; // fields of a point line, less the leading '#'
  private final String[] props;     // point property of each table column
  private final int[] widths;       // default width of each table column

  private static final List<Grid> gridTypes = Arrays.asList(
      new UTMGrid(), new UTMCMGrid(), new MGRSGrid(), new LaLoGrid());

  protected Grid(String aName, String aFileId, String aFileHeader, int aFileColumnCount, String[] aProps, int[] aWidths)
  {
    name = aName;
    fileId = aFileId;
    fileHeader = aFileHeader;
    fileColumnCount = aFileColumnCount;
    props = aProps;
    widths = aWidths;
  }

  /**
   * @return the grid types in the order UTM, UTM CM, MGRS, Latitude/Longitude
   */
  public static List<Grid> getGridTypes()
  {
    return gridTypes;
  }

  /**
   * @return the grid of that name; UTM for an empty or unknown name
   */
  public static Grid getInstanceByName(String name)
  {
    for (Grid grid : gridTypes)
    {
      if (grid.getName().equals(name))
        return grid;
    }
    return gridTypes.get(0);
  }

  public String getName()
  {
    return name;
  }

  public String getFileId()
  {
    return fileId;
  }

  public String getFileHeader()
  {
    return fileHeader;
  }

  public int getFileColumnCount()
  {
    return fileColumnCount;
  }

  public int getPointPropCount()
  {
    return props.length;
  }

  public String mapColumnToProp(int column)
  {
    return props[column];
  }

  // @return the column of the property, or -1 when the grid lacks it
  public int mapPropToColumn(String prop)
  {
    return Arrays.asList(props).indexOf(prop);
  }

  public boolean hasProp(String prop)
  {
    return mapPropToColumn(prop) != -1;
  }

  public int getPropDefaultWidth(int column)
  {
    return widths[column];
  }

  public static class UTMGrid extends Grid
  {
    // WGS84 ellipsoid and the UTM scale factor
    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double K0 = 0.9996;

    public UTMGrid()
    {
      this("UTM");
    }

    protected UTMGrid(String aName)
    {
      super(aName, "UTM", "EASTING;NORTHING;ALTITUDE;ZONE;HEMISPHERE;", 10,
          new String[] {Point.PROP_STATUS, Point.PROP_NO, Point.PROP_POINTTYPE, Point.PROP_ID, Point.PROP_EAST,
            Point.PROP_NORTH, Point.PROP_ALTITUDE, Point.PROP_ZONE, Point.PROP_BAND, Point.PROP_HEMISPHERE,
            Point.PROP_REMARK1, Point.PROP_REMARK2},
          new int[] {50, 40, 90, 60, 100, 100, 80, 45, 45, 75, 130, 130});
    }

    /**
     * Converts UTM coordinates on WGS84 to geographic ones.
     * @param hemisphere 'N' or 'S'
     * @return {latitude, longitude} in degrees
     */
    public static double[] convertUTMToLaLo(char hemisphere, int zone, double north, double east)
    {
      double e2 = F * (2 - F);
      double ep2 = e2 / (1 - e2);
      double x = east - 500000;
      double y = hemisphere == 'S' ? north - 10000000 : north;
      double lon0 = Math.toRadians((zone - 1) * 6 - 180 + 3);

      // footpoint latitude
      double mu = y / K0 / (A * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
      double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
      double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
          + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
          + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
          + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

      double sin = Math.sin(phi1);
      double cos = Math.cos(phi1);
      double n1 = A / Math.sqrt(1 - e2 * sin * sin);
      double t1 = Math.tan(phi1) * Math.tan(phi1);
      double c1 = ep2 * cos * cos;
      double r1 = A * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
      double d = x / (n1 * K0);

      double lat = phi1 - (n1 * Math.tan(phi1) / r1) * (d * d / 2
          - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
          + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
      double lon = lon0 + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
          + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
      return new double[] {Math.toDegrees(lat), Math.toDegrees(lon)};
    }
  }

  /**
   * UTM lists that go to the device by the ASCII protocol: same columns and file form as UTM.
   */
  public static class UTMCMGrid extends UTMGrid
  {
    public UTMCMGrid()
    {
      super("UTM CM");
    }
  }

  public static class MGRSGrid extends Grid
  {
    // Band letters from 80 S in steps of 8 degrees; X spans 72 to 84 N
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

    public MGRSGrid()
    {
      super("MGRS", "MGRS", "MGRS;ALTITUDE;", 7,
          new String[] {Point.PROP_STATUS, Point.PROP_NO, Point.PROP_POINTTYPE, Point.PROP_ID, Point.PROP_MGRSCOORD,
            Point.PROP_ALTITUDE, Point.PROP_REMARK1, Point.PROP_REMARK2},
          new int[] {50, 40, 90, 60, 160, 80, 130, 130});
    }

    /**
     * @return the alphabet index (A = 0) of the latitude band letter, or -1 outside 80 S to 84 N
     */
    public static int getLatitudeLetter(double lat)
    {
      if (!(lat >= -80 && lat <= 84))
        return -1;
      int band = Math.min((int) Math.floor((lat + 80) / 8), BANDS.length() - 1);
      return BANDS.charAt(band) - 'A';
    }

    /**
     * @return true for a coordinate of the form zzbss + 5 + 5 digits: zone 01 to 60, band letter,
     * column and row letter of the 100 km square
     */
    public static boolean validateMGRSCoord(String coord)
    {
      return coord != null && coord.matches("(0[1-9]|[1-5]\\d|60)[C-HJ-NP-X][A-HJ-NP-Z][A-HJ-NP-V]\\d{10}");
    }

    /**
     * Removes spaces, changes to upper case and pads a one-digit zone.
     * @return the coordinate in the 15-character form, or null when the text can't take it
     */
    public static String fixMGRSCoordString(String text)
    {
      String coord = text.replaceAll("\\s", "").toUpperCase();
      if (coord.matches("\\d[A-Z]{3}\\d{10}"))
        coord = "0" + coord;
      return coord.matches("\\d{2}[A-Z]{3}\\d{10}") ? coord : null;
    }

    /**
     * @return the fixed coordinate when it is valid, else null
     */
    public static String validateAndFixMGRSCoord(String text)
    {
      String coord = fixMGRSCoordString(text);
      return validateMGRSCoord(coord) ? coord : null;
    }

    /**
     * @param format the MGRS presentation: 0 "zzbsseeeeennnnn", 1 "zzbss eeeee nnnnn"
     */
    public static String formatMGRSCoord(int format, String coord)
    {
      if (format == 1 && coord != null && coord.length() == 15)
        return coord.substring(0, 5) + " " + coord.substring(5, 10) + " " + coord.substring(10);
      return coord;
    }
  }

  public static class LaLoGrid extends Grid
  {
    private static final Pattern[] ANGLE_FORMATS = {
      Pattern.compile("([+-]?)(\\d+):(\\d{1,2}):(\\d{1,2}(\\.\\d*)?)"), // +ddd:mm:ss.ff
      Pattern.compile("([+-]?)(\\d+):(\\d{1,2}(\\.\\d*)?)"),            // +ddd:mm.ffff
      Pattern.compile("([+-]?)(\\d+(\\.\\d*)?)")                        // +ddd.fffffff
    };

    public LaLoGrid()
    {
      super("Latitude/Longitude", "LALO", "LATITUDE;LONGITUDE;ALTITUDE;", 8,
          new String[] {Point.PROP_STATUS, Point.PROP_NO, Point.PROP_POINTTYPE, Point.PROP_ID, Point.PROP_LATITUDE,
            Point.PROP_LONGITUDE, Point.PROP_ALTITUDE, Point.PROP_REMARK1, Point.PROP_REMARK2},
          new int[] {50, 40, 90, 60, 120, 130, 80, 130, 130});
    }

    /**
     * @param format the geodetic units: 0 "+ddd:mm:ss.ff", 1 "+ddd:mm.ffff", 2 "+ddd.fffffff"
     * @param degreesDigits digits of the degrees, 2 for latitude and 3 for longitude
     */
    public static String formatAngleValue(int format, double value, int degreesDigits)
    {
      String sign = value < 0 ? "-" : "+";
      double angle = Math.abs(value);
      String text;
      if (format == 0)
      {
        long hundredths = Math.round(angle * 360000);
        text = String.format(Locale.ROOT, "%0" + degreesDigits + "d:%02d:%02d.%02d", hundredths / 360000,
            hundredths % 360000 / 6000, hundredths % 6000 / 100, hundredths % 100);
      } else if (format == 1)
      {
        long fraction = Math.round(angle * 600000);
        text = String.format(Locale.ROOT, "%0" + degreesDigits + "d:%02d.%04d", fraction / 600000,
            fraction % 600000 / 10000, fraction % 10000);
      } else
      {
        text = String.format(Locale.ROOT, "%0" + (degreesDigits + 8) + ".7f", angle);
      }
      return sign + text.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    /**
     * Reads an angle written in the format, with the locale's decimal separator or '.'.
     * @return the angle in degrees, or NaN when the text can't be read
     */
    public static double parseAngleValue(int format, String text)
    {
      return parseAngleValue(format, text, DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    public static double parseAngleValue(int format, String text, char decimalSeparator)
    {
      if (text == null || format < 0 || format >= ANGLE_FORMATS.length)
        return Double.NaN;
      Matcher m = ANGLE_FORMATS[format].matcher(text.trim().replace(decimalSeparator, '.'));
      if (!m.matches())
        return Double.NaN;
      double angle = Double.parseDouble(m.group(2));
      if (format < 2)
      {
        double minutes = Double.parseDouble(m.group(3));
        double seconds = format == 0 ? Double.parseDouble(m.group(4)) : 0;
        if (minutes >= 60 || seconds >= 60)
          return Double.NaN;
        angle += minutes / 60 + seconds / 3600;
      }
      return m.group(1).equals("-") ? -angle : angle;
    }

    /**
     * @return the angle in fixed-width decimal degrees as files and V2 messages carry it, e.g.
     * "-32.03887" for 2 degree digits and "+115.74793" for 3
     */
    public static String formatAngleForIO(double value, int degreesDigits)
    {
      return String.format(Locale.ROOT, "%+0" + (degreesDigits + 7) + ".5f", value);
    }
  }
}
