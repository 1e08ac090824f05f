package com.wellerix.enterprise;

import java.util.Locale;

/**
 * The locales that the product has translations for.
 */
public enum SupportedLocale {
  ENGLISH(Locale.ENGLISH),
  GERMAN(Locale.GERMAN),
  PORTUGUESE_BR(new Locale("pt", "BR"));

  private final Locale locale;

  private SupportedLocale(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }

  /** The code stored in the configuration and sent by the UI, e.g. "en" or "pt_BR". */
  public String getCode() {
    return locale.toString();
  }

  /** The IETF language tag, e.g. "en" or "pt-BR". */
  public String getLanguageTag() {
    return locale.toLanguageTag();
  }

  /** The name of the language in the language itself. */
  public String getDisplayLanguage() {
    return locale.getDisplayName(locale);
  }

  /**
   * The supported locale for a locale: one with the same language and
   * country, else one for the language alone. Null if there is none.
   */
  public static SupportedLocale fromLocale(Locale locale) {
    if (locale == null) {
      return null;
    }
    SupportedLocale languageOnly = null;
    for (SupportedLocale s : values()) {
      if (!s.locale.getLanguage().equals(locale.getLanguage())) {
        continue;
      }
      if (s.locale.getCountry().equals(locale.getCountry())) {
        return s;
      }
      if (s.locale.getCountry().isEmpty()) {
        languageOnly = s;
      }
    }
    return languageOnly;
  }

  /**
   * The supported locale whose code (or language tag) is the given string;
   * null if there is none.
   */
  public static SupportedLocale fromString(String code) {
    if (code == null) {
      return null;
    }
    for (SupportedLocale s : values()) {
      if (s.getCode().equals(code) || s.getLanguageTag().equals(code)) {
        return s;
      }
    }
    return null;
  }
}
