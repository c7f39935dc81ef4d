package mellezo;

/**
 * Text helpers.
 */
public class StringUtils
{
  /**
   * Counts the line breaks between the lines of the text, so a text of n lines gives n - 1
   * whether its last line ends in a line break or not.
   */
  public static int getLineCount(String text)
  {
    return (int) text.lines().count() - 1;
  }
}
