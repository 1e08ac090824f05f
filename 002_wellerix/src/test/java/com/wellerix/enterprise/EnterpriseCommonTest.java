/*
 * Exercises the shared library through Translator, MessageWithArgs, the two JSON helpers and
 * ThrottlingLogger. Translator holds global message state, so setUp loads fresh English messages
 * and tearDown reloads whatever bundles were there before, leaving other tests unaffected.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;

/**
 * The rules of the common library: messages with arguments, JSON round
 * trips, throttled logging.
 */
public class EnterpriseCommonTest {
  private List<String> previousBundles;

  @Before
  public void setUp() {
    // reset hands back the bundle list that was loaded, kept so tearDown can reload it after this
    // test's changes.
    previousBundles = Translator.reset();
    Translator.initializeMessages(SupportedLocale.ENGLISH);
  }

  @After
  public void tearDown() {
    Translator.reset();
    // A null list means nothing was loaded before, so there is nothing to restore.
    if (previousBundles != null) {
      Translator.initializeMessages(SupportedLocale.ENGLISH, previousBundles);
    }
  }

  @Test
  public void testMessageFormatting() {
    assertEquals("12 KiB", Translator.t(MessageWithArgs.of("common.quantity.spaced", "12", "KiB")));
    assertEquals("3 Hosts", Translator.t("common.host.type.pluralWithCount", 3));
    // A key without a message translates to itself.
    assertEquals("no.such.key", Translator.t(MessageWithArgs.of("no.such.key", "x")));
    // A message added at run time is found, and gone once removed.
    java.util.Properties p = new java.util.Properties();
    p.setProperty("test.added", "Added {0}");
    // The translations are filed under the name TEST, and removeTranslations below takes the same
    // name and the key set to drop them again.
    Translator.addTranslations("TEST", ImmutableMap.of(SupportedLocale.ENGLISH, p));
    assertEquals("Added x", Translator.t("test.added", "x"));
    Translator.removeTranslations("TEST", p.stringPropertyNames());
    assertEquals("test.added", Translator.t("test.added", "x"));
  }

  @Test
  public void testJsonRoundTrip() {
    // Map equality ignores order, so the round trip passes whatever key order the JSON string
    // uses.
    Map<String, String> map = ImmutableMap.of("b", "2", "a", "1");
    assertEquals(map, JsonUtil.jsonStringToMap(JsonUtil.mapToJsonString(map)));
    MessageWithArgs msg = MessageWithArgs.of("key", "a", "b");
    assertEquals(msg, JsonUtil2.valueFromString(MessageWithArgs.class,
        JsonUtil2.valueAsString(msg)));
    assertEquals(msg, JsonUtil.valueFromString(MessageWithArgs.class,
        JsonUtil.valueAsString(msg, true)));
  }

  @Test(expected = JsonUtil2.JsonRuntimeException.class)
  public void testBadJson() {
    // A JSON array cannot become a map, so the conversion throws.
    JsonUtil2.jsonStringToMap("[1, 2]");
  }

  @Test
  public void testThrottledLogging() {
    Logger wrapped = mock(Logger.class);
    // With a 30-minute period, all three warnings fall inside one period.
    ThrottlingLogger log = new ThrottlingLogger(wrapped, Duration.standardMinutes(30));
    log.warn("disk full");
    log.warn("disk full");
    log.warn("other");
    // The repeat within the period is skipped; another message is not.
    verify(wrapped, times(1)).warn("disk full");
    verify(wrapped, times(1)).warn("other");
  }
}
