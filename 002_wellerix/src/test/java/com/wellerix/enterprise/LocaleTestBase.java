package com.wellerix.enterprise;

import java.util.Locale;

/**
 * For tests that depend on the locale: runs them in English, and puts the
 * JVM's default locale back afterwards.
 */
public class LocaleTestBase {
  private static Locale previousDefault;

  public static void beforeClass() {
    previousDefault = Locale.getDefault();
    Locale.setDefault(Locale.US);
    Translator.setThreadLocale(SupportedLocale.ENGLISH);
  }

  public static void afterClass() {
    if (previousDefault != null) {
      Locale.setDefault(previousDefault);
      previousDefault = null;
    }
  }
}
