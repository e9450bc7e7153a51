/*
 * Holds static fields for a URL history, title and periodic checks, and log discards whatever
 * message it gets.
 */
import javax.microedition.lcdui.Font;

public class Debug 
{

  private static String[] urlHistory = new String[5];
  private static int historyIndex = 0;

  private static String lastUrl = "";

  private static String currentTitle = "";

  private static boolean loaded = false;
  private static long lastCheckTime = 0;
  private static long checkIntervalMs = 10000L;

  private static Font defaultFont = Font.getFont(Font.FACE_MONOSPACE,
                                                 Font.STYLE_PLAIN,
                                                 Font.SIZE_SMALL);
  private static int stateCode = 0;


  /**
   * Ignores its message, so calls have no effect.
   */
  public static void log(String message)
  {

  }

}
