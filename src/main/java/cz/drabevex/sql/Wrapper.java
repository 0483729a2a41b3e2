package cz.drabevex.sql;

/**
 * Puts values into SQL text.
 */
public class Wrapper {

  /** The value as an SQL string literal; quotes and backslashes are escaped, null gives null. */
  public static String put(String value) {
    if (value == null)
      return "null";
    return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
  }
}
