package com.wellerix.cmf.tsquery;

/**
 * Name helper class to protect any quoted name with blanks.
 * <p>
 * A name of two or more characters has its first and last characters (the quotes) stripped and
 * its escaped quotes unescaped after construction. NULL will be kept as-is.
 */
public class QuotedNameHelper {
  /**
   * Escaped double quote inside a quoted name.
   */
  private static final String ESCAPED_QUOTE = "\\\"";

  private final String normalizeString;

  public QuotedNameHelper(String source) {
    String tmp = source;
    // Assumes the first and last characters are quotes without checking them. Strings shorter than
    // two characters and null are kept unchanged.
    if (null != source && (source.length() >= 2)) {
      tmp = tmp.substring(1, tmp.length() - 1);
      tmp = tmp.replace(ESCAPED_QUOTE, "\"");
    }
    this.normalizeString = tmp;

  }

  public String getNormalizedString() {
    return this.normalizeString;
  }
}
