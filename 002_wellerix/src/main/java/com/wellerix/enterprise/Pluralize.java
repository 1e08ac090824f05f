package com.wellerix.enterprise;

/**
 * The plural rules of the supported languages.
 */
public class Pluralize {

  private Pluralize() {
  }

  /**
   * Whether a count takes the plural form in the locale's language. In
   * English and German every count but one does; in Brazilian Portuguese
   * zero and one are singular.
   */
  public static boolean isPlural(SupportedLocale locale, long count) {
    if (locale == SupportedLocale.PORTUGUESE_BR) {
      return Math.abs(count) > 1;
    }
    return Math.abs(count) != 1;
  }
}
