/*
 * Tests that FlumeConfParamSpec validates pasted flume.conf text and caches its results. Each case
 * goes through the validate helper, which runs the shared optional spec PS against one string and
 * compares the returned Validation objects with the expected ones as sets. The config constants
 * build on each other by appending lines, so each one differs from the next by a single property.
 * testCaching builds its own spec and reads its cache statistics after every call.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.cache.CacheStats;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class FlumeConfParamSpecTest extends BaseTest {

  /**
   * Built with required(false), so null or empty input passes with a plain check rather than an
   * error.
   */
  private static final FlumeConfParamSpec PS = FlumeConfParamSpec.builder()
      .displayNameKey("name")
      .descriptionKey("desc")
      .templateName("key")
      .required(false)
      .build();
  /**
   * Every expected Validation is built from this same context, so the results can only compare
   * equal when they carry it too.
   */
  private static final ValidationContext CTX = ValidationContext.of().detail(PS, (DbConfig) null);

  /**
   * The source src1 gets a type, but no tier1.sources list names it; testBadConfigs expects only a
   * warning for this.
   */
  private static final String CONFIG_MISSING_SOURCES = "" +
      "tier1.channels = ch1\n" +
      "tier1.sinks    = snk1\n" +
      "tier1.sources.src1.type = seq\n" +
      "tier1.channels.ch1.type = memory\n" +
      "tier1.sinks.snk1.type = logger\n" +
      "tier1.sinks.snk1.channel = channel1\n";

  /**
   * Names src1 in the sources list but gives it no channels, which testBadConfigs expects to fail
   * with a ChannelSelector error.
   */
  private static final String CONFIG_MISSING_SOURCE_CHANNELS = CONFIG_MISSING_SOURCES +
      "tier1.sources = src1\n";

  /**
   * Adds the source's channels line; testValidConfig expects this to pass with a single check.
   */
  private static final String FULL_CONFIG = CONFIG_MISSING_SOURCE_CHANNELS +
      "tier1.sources.src1.channels = channel1\n";

  private void validate(String flumeConf, Validation... exp) {
    // Both sides become sets, so the order in which the spec reports problems does not matter, and
    // duplicate results count once.
    Collection<Validation> validations = PS.validate(sdp.getServiceHandlerRegistry(), CTX, flumeConf);
    Assert.assertEquals(
            Sets.newLinkedHashSet(Arrays.asList(exp)),
            Sets.newLinkedHashSet(validations));
  }

  @Test
  public void testExampleConfig() {
    String flumeConf = "" +
      "# Please paste flume.conf here. Example:\n" +
      "\n" +
      "# Sources, channels, and sinks are defined per\n" +
      "# agent name, in this case 'tier1'.\n" +
      "tier1.sources  = source1\n" +
      "tier1.channels = channel1\n" +
      "tier1.sinks    = sink1\n" +
      "\n" +
      "# For each source, channel, and sink, set\n" +
      "# standard properties.\n" +
      "tier1.sources.source1.type     = netcat\n" +
      "tier1.sources.source1.bind     = 127.0.0.1\n" +
      "tier1.sources.source1.port     = 9999\n" +
      "tier1.sources.source1.channels = channel1\n" +
      "tier1.channels.channel1.type   = memory\n" +
      "tier1.sinks.sink1.type         = logger\n" +
      "tier1.sinks.sink1.channel      = channel1\n" +
      "\n" +
      "# Other properties are specific to each type of\n" +
      "# source, channel, or sink. In this case, we\n" +
      "# specify the capacity of the memory channel.\n" +
      "tier1.channels.channel1.capacity = 100\n";
    validate(flumeConf, Validation.check(CTX));
  }

  @Test
  public void testValidConfig() {
    validate(FULL_CONFIG, Validation.check(CTX));
  }

  @Test
  public void testBadConfigs() {
    validate(
        "\\ux893",
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Malformed \\uxxxx encoding.")));

    // A null string and an empty string both produce just a check, because PS is not required.
    validate(null, Validation.check(CTX));
    validate("", Validation.check(CTX));

    validate("asdf",
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component asdf: Property value missing.")));

    // A key with no dot is reported as missing an agent name; the two errors are listed in the
    // reverse order of the keys, which the set comparison allows.
    validate("asdf=34\nsdf=12",
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component sdf: Agent name is required.")),
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component asdf: Agent name is required.")));

    validate("tier1.foo=asdf",
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component tier1: No such property. (\"foo\")")),
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component tier1: Property value missing. (\"channels\")")),
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component tier1: Agent configuration is invalid.")));

    // Lists the components but gives none of them any properties, so configuring channel ch1 fails
    // and the agent as a whole is rejected.
    validate("tier1.sources=src1\ntier1.channels=ch1\ntier1.sinks=snk1",
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component tier1: Configuration of component failed. (\"ch1\")")),
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component tier1: Property value missing. (\"channels\")")),
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component tier1: Agent configuration is invalid.")));

    // Missing source warning
    validate(CONFIG_MISSING_SOURCES,
        Validation.warning(CTX, MessageWithArgs.of("error.rules.exception", "Component tier1: Property value missing. (\"sources\")")));

    // Missing source channels
    validate(CONFIG_MISSING_SOURCE_CHANNELS,
        Validation.error(CTX, MessageWithArgs.of("error.rules.exception", "Component src1: Configuration of component failed. (\"ChannelSelector\")")));
  }

  @Test
  public void testCaching() {
    // A fresh spec has its own cache, so its counters start at zero and do not depend on earlier
    // tests. It is built with required(true), unlike PS.
    FlumeConfParamSpec flumePS = FlumeConfParamSpec.builder()
        .displayNameKey("name")
        .descriptionKey("desc")
        .templateName("key")
        .required(true)
        .build();
    // The first validation is just a cache miss
    flumePS.validate(shr, CTX, "foo0");
    // Arguments are in the order hits, misses, evictions.
    checkCacheStats(flumePS, 0, 1, 0);

    // Subsequent validation with the same value is a cache hit
    flumePS.validate(shr, CTX, "foo0");
    checkCacheStats(flumePS, 1, 1, 0);

    // A different value is not a hit
    for (int i = 1; i < 5; i++) {
      flumePS.validate(shr, CTX, "foo" + i);
      checkCacheStats(flumePS, 1, i + 1, 0);
    }

    // Another new value is a miss and evicts one entry
    flumePS.validate(shr, CTX, "bar");
    checkCacheStats(flumePS, 1, 6, 1);
  }

  private void checkCacheStats(FlumeConfParamSpec flumePS,
                               int expectedHitCount,
                               int expectedMissCount,
                               int expectedEvictionCount) {
    // Reads the spec's cache field directly.
    CacheStats stats = flumePS.cache.stats();
    Assert.assertEquals(expectedHitCount, stats.hitCount());
    Assert.assertEquals(expectedMissCount, stats.missCount());
    Assert.assertEquals(expectedEvictionCount, stats.evictionCount());
  }
}
