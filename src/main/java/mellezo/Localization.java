package mellezo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Texts of the active language, read from lang/<Language>.properties (UTF-8). The language names
 * are the file names.
 */
public class Localization
{
  private static final String DIRECTORY = "lang";
  private static final String EXTENSION = ".properties";

  private Properties texts = new Properties();

  /**
   * @return the key's text in the active language, or the default text when it has none
   */
  public String getText(String defaultText, String key)
  {
    return texts.getProperty(key, defaultText);
  }

  public List<String> getLanguages()
  {
    List<String> languages = new ArrayList<>();
    for (String name : new File(DIRECTORY).list())
    {
      if (name.endsWith(EXTENSION))
        languages.add(name.substring(0, name.length() - EXTENSION.length()));
    }
    Collections.sort(languages);
    return languages;
  }

  /**
   * Makes the language active. When its file can't be read, every text shows its default.
   */
  public void setLanguage(String language)
  {
    Properties newTexts = new Properties();
    try (Reader reader = new InputStreamReader(new FileInputStream(new File(DIRECTORY, language + EXTENSION)),
        StandardCharsets.UTF_8))
    {
      newTexts.load(reader);
    } catch (IOException ex)
    {
      System.err.println("Language not loaded: " + ex);
    }
    texts = newTexts;
  }
}
