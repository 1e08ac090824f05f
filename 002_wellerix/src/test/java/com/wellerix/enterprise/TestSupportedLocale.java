/*
 * Checks SupportedLocale.fromLocale on three Java locales: Portuguese with Brazil maps to
 * PORTUGUESE_BR, and English maps to ENGLISH both with the US country and with no country.
 */
package com.wellerix.enterprise;

import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class TestSupportedLocale {

  @Test
  public void testFromLocaleNeedCountry() {
    // Brazilian Portuguese
    Locale brazilPortuguese = new Locale("pt","BR");
    SupportedLocale sLocale = SupportedLocale.fromLocale(brazilPortuguese);
    Assert.assertEquals(SupportedLocale.PORTUGUESE_BR, sLocale);
  }

  @Test
  public void testFromLocaleLanguageAndCountry() {
    // plain english
    Locale locale = new Locale("en", "US");
    // The US country does not change the result from the bare-language case below.
    SupportedLocale sLocale = SupportedLocale.fromLocale(locale);
    Assert.assertEquals(SupportedLocale.ENGLISH, sLocale);
  }


  @Test
  public void testFromLocaleStandard() {
    // plain english
    Locale locale = new Locale("en");
    SupportedLocale sLocale = SupportedLocale.fromLocale(locale);
    Assert.assertEquals(SupportedLocale.ENGLISH, sLocale);
  }
}
