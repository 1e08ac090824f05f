/*
 * Unit tests for LocaleInterceptor.getLocale, which turns Accept-Language style header values into
 * a Locale. The last test round-trips every SupportedLocale through I18n's language tag.
 */
package com.wellerix.api;

import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LocaleInterceptorTest {

  private LocaleInterceptor interceptor;

  @Before
  public void setup() {
    interceptor = new LocaleInterceptor();
  }

  @After
  public void clean() {
    // testAllSupportedLanguageTags changes the global I18n locale, so it is reset to English after
    // each test.
    I18n.setLocale(Locale.ENGLISH);
  }

  @Test
  public void testGetLocaleSingleLanguage() {
    List<String> header = ImmutableList.of("en;q=0.8");
    Assert.assertEquals(Locale.ENGLISH, interceptor.getLocale(header));
  }

  @Test
  public void testGetLocaleLanguageAndCountry() {
    List<String> header = ImmutableList.of("en-US;q=0.8");
    Assert.assertEquals(Locale.US, interceptor.getLocale(header));
  }

  @Test
  public void testGetLocaleMultipleLanguages() {
    // With no q weights, the first tag decides the result: French, not English.
    List<String> header = ImmutableList.of("fr,en,en-US");
    Assert.assertEquals(Locale.FRENCH, interceptor.getLocale(header));
  }

  @Test
  public void testAllSupportedLanguageTags() {
    for (final SupportedLocale sLocale : SupportedLocale.values()) {
      Locale locale = sLocale.getLocale();
      I18n.setLocale(locale);
      // The header holds only the tag I18n produces for the locale just set, so getLocale must map
      // it back to that same Locale.
      List<String> header = ImmutableList.of(I18n.getLocaleLanguageTag());
      Assert.assertEquals(locale, interceptor.getLocale(header));
    }
  }
}
