package mellezo;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.table.TableColumnModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The program's settings, kept in an XML file with the root element "Settings". Its child elements
 * PointTypes and LoggerLegend are read as they are; every other setting is a
 * <Value name="...">text</Value> element, and a missing one gives the default.
 */
public class Settings
{
  public static final String FILE_NAME = "settings.xml";

  private final File file;
  private final Document document;

  public Settings(String fileName) throws Exception
  {
    file = new File(fileName);
    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    removeWhitespace(document.getDocumentElement());
  }

  // Drops the indentation read from the file, so that writing it again indents it only once.
  private static void removeWhitespace(Node node)
  {
    Node child = node.getFirstChild();
    while (child != null)
    {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank())
        node.removeChild(child);
      else
        removeWhitespace(child);
      child = next;
    }
  }

  /**
   * Writes the settings back to the file they were read from.
   */
  public void save()
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.transform(new DOMSource(document), new StreamResult(file));
    } catch (Exception ex)
    {
      System.err.println("Settings not saved: " + ex);
    }
  }

  /**
   * @return the child element of the root with that name, or null when there is none
   */
  public Node getXMLSettingsNode(String name)
  {
    for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
        return node;
    }
    return null;
  }

  private Element findValue(String name)
  {
    for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("Value")
          && ((Element) node).getAttribute("name").equals(name))
        return (Element) node;
    }
    return null;
  }

  private String getValue(String name, String defaultValue)
  {
    Element value = findValue(name);
    return value != null ? value.getTextContent() : defaultValue;
  }

  private int getValue(String name, int defaultValue)
  {
    try
    {
      return Integer.parseInt(getValue(name, ""));
    } catch (NumberFormatException ex)
    {
      return defaultValue;
    }
  }

  private int[] getValues(String name)
  {
    String[] texts = getValue(name, "").split(",");
    int[] values = new int[texts.length];
    try
    {
      for (int i = 0; i < texts.length; i++)
        values[i] = Integer.parseInt(texts[i].trim());
    } catch (NumberFormatException ex)
    {
      return new int[0];
    }
    return values;
  }

  private void setValue(String name, Object value)
  {
    Element element = findValue(name);
    if (element == null)
    {
      element = document.createElement("Value");
      element.setAttribute("name", name);
      document.getDocumentElement().appendChild(element);
    }
    element.setTextContent(value == null ? "" : value.toString());
  }

  public String getActiveLanguage()
  {
    return getValue("ActiveLanguage", "English");
  }

  public void setActiveLanguage(String language)
  {
    setValue("ActiveLanguage", language);
  }

  // Position in the Settings > Geodetic units menu, 0 to 2
  public int getGeodeticUnitsFormat()
  {
    return getValue("GeodeticUnitsFormat", 0);
  }

  public void setGeodeticUnitsFormat(int format)
  {
    setValue("GeodeticUnitsFormat", format);
  }

  // Position in the Settings > MGRS presentation menu, 0 or 1
  public int getMGRSCoordFormat()
  {
    return getValue("MGRSCoordFormat", 1);
  }

  public void setMGRSCoordFormat(int format)
  {
    setValue("MGRSCoordFormat", format);
  }

  public String getPreferredGrid()
  {
    return getValue("PreferredGrid", "");
  }

  public void setPreferredGrid(String grid)
  {
    setValue("PreferredGrid", grid);
  }

  public String getOpenDialogDirectory()
  {
    return getValue("OpenDialogDirectory", "");
  }

  public void setOpenDialogDirectory(String directory)
  {
    setValue("OpenDialogDirectory", directory);
  }

  public String getSaveDialogDirectory()
  {
    return getValue("SaveDialogDirectory", "");
  }

  public void setSaveDialogDirectory(String directory)
  {
    setValue("SaveDialogDirectory", directory);
  }

  public String getWmmUploadComPort()
  {
    return getValue("WmmUploadComPort", "");
  }

  public void setWmmUploadComPort(String port)
  {
    setValue("WmmUploadComPort", port);
  }

  public String getWmmFilePath()
  {
    return getValue("WmmFilePath", "");
  }

  public void setWmmFilePath(String path)
  {
    setValue("WmmFilePath", path);
  }

  public int getLoggerDisplayOffset()
  {
    return getValue("LoggerDisplayOffset", 0);
  }

  public void setLoggerDisplayOffset(int offset)
  {
    setValue("LoggerDisplayOffset", offset);
  }

  public int getLegendImageIndex()
  {
    return getValue("LegendImageIndex", 0);
  }

  public void setLegendImageIndex(int index)
  {
    setValue("LegendImageIndex", index);
  }

  public int getLoggerSplitterPos()
  {
    return getValue("LoggerSplitterPos", 0);
  }

  public void setLoggerSplitterPos(int pos)
  {
    setValue("LoggerSplitterPos", pos);
  }

  /**
   * @param type one of the Protocols.TIMEOUT_* constants
   * @return the timeout in ms
   */
  public int getGLV2Timeout(int type, int defaultTimeout)
  {
    return getValue("GLV2Timeout" + type, defaultTimeout);
  }

  /**
   * Moves and sizes the component as it was saved for its class; unchanged when nothing is saved.
   */
  public void getComponentBounds(Component component)
  {
    int[] b = getValues("Bounds." + component.getClass().getSimpleName());
    if (b.length == 4)
      component.setBounds(b[0], b[1], b[2], b[3]);
  }

  public void setComponentBounds(Component component)
  {
    Rectangle b = component.getBounds();
    setValue("Bounds." + component.getClass().getSimpleName(), b.x + "," + b.y + "," + b.width + "," + b.height);
  }

  /**
   * Sizes the component as it was saved for its class; unchanged when nothing is saved.
   */
  public void getComponentSize(Component component)
  {
    int[] s = getValues("Size." + component.getClass().getSimpleName());
    if (s.length == 2)
      component.setSize(s[0], s[1]);
  }

  public void setComponentSize(Component component)
  {
    setValue("Size." + component.getClass().getSimpleName(), component.getWidth() + "," + component.getHeight());
  }

  /**
   * Sets the column widths saved for the grid; unchanged when none or another count is saved.
   */
  public void getTableColumnWidths(TableColumnModel columns, Grid grid)
  {
    int[] widths = getValues("ColumnWidths." + grid.getName());
    if (widths.length != columns.getColumnCount())
      return;
    for (int i = 0; i < widths.length; i++)
      columns.getColumn(i).setPreferredWidth(widths[i]);
  }

  public void setTableColumnWidths(TableColumnModel columns, Grid grid)
  {
    StringBuilder widths = new StringBuilder();
    for (int i = 0; i < columns.getColumnCount(); i++)
      widths.append(i > 0 ? "," : "").append(columns.getColumn(i).getWidth());
    setValue("ColumnWidths." + grid.getName(), widths);
  }
}
