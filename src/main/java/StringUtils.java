/**
 * Small string helpers: repeated substring replacement, reading a 32-bit int packed into two
 * chars, and a case-insensitive check for "true".
 */
public final class StringUtils {
  public static String replaceAll(
      String text, String from, String to) {
    int i;
    while ((i = text.indexOf(from)) != -1) {
      int fromLen = from.length();

      text = new StringBuffer()
          .append(text.substring(0, i))
          .append(to)
          .append(text.substring(i + fromLen))
          .toString();
    }

    return text;
  }

  public static int readIntAt(String str, int pos) {
    // Each int takes up two chars with the high half first, so pos 1 reads chars 2 and 3.
    int basePos = pos << 1;
    int high = str.charAt(basePos);
    int low = str.charAt(basePos + 1);

    return high << 16 | low;
  }

  public static boolean parseBoolean(String str) {
    return str != null &&
            str.toLowerCase().equals("true");
  }
}
