package mellezo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading and writing of separated values, one record a line.
 */
public class CSVTools
{
  public static final char DEFAULT_SEPARATOR = ';';
  private static final char QUOTE = '"';

  public static class CSVReader
  {
    private final BufferedReader reader;
    private final char separator;

    public CSVReader(Reader aReader, char aSeparator)
    {
      reader = new BufferedReader(aReader);
      separator = aSeparator;
    }

    /**
     * Reads every line as a record. Empty fields are kept; a field in quotes may hold the separator,
     * and two quotes in it stand for one.
     */
    public List<String[]> readAll() throws IOException
    {
      List<String[]> records = new ArrayList<>();
      String line;
      while ((line = reader.readLine()) != null)
      {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
          char c = line.charAt(i);
          if (c == QUOTE && quoted && i + 1 < line.length() && line.charAt(i + 1) == QUOTE)
          {
            field.append(QUOTE);
            i++;
          } else if (c == QUOTE)
          {
            quoted = !quoted;
          } else if (c == separator && !quoted)
          {
            fields.add(field.toString());
            field.setLength(0);
          } else
          {
            field.append(c);
          }
        }
        fields.add(field.toString());
        records.add(fields.toArray(new String[0]));
      }
      return records;
    }

    public void close() throws IOException
    {
      reader.close();
    }
  }

  public static class CSVWriter
  {
    private final Writer writer;
    private final char separator;
    private final String lineTerminator;

    public CSVWriter(Writer aWriter, char aSeparator, String aLineTerminator)
    {
      writer = aWriter;
      separator = aSeparator;
      lineTerminator = aLineTerminator;
    }

    /**
     * Writes the fields as one line; a null field is written empty, and a field holding the
     * separator or a quote is quoted.
     */
    public void writeNext(String[] fields) throws IOException
    {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < fields.length; i++)
      {
        if (i > 0)
          line.append(separator);
        String field = fields[i] == null ? "" : fields[i];
        if (field.indexOf(separator) >= 0 || field.indexOf(QUOTE) >= 0)
          field = QUOTE + field.replace("\"", "\"\"") + QUOTE;
        line.append(field);
      }
      writeLine(line.toString());
    }

    // Writes the text as it is, as one line.
    public void writeLine(String line) throws IOException
    {
      writer.write(line + lineTerminator);
    }

    public void close() throws IOException
    {
      writer.close();
    }
  }
}
