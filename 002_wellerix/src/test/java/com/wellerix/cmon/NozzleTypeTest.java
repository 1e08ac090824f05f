/*
 * Checks the two timeouts that each NozzleType reads from system properties. Every constant must
 * name distinct property keys for its default timeout and its ts timeout. Setting either property
 * must change the Duration its getter returns, so the getters must consult the property when
 * called.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.google.common.collect.Sets;

import java.util.Set;

import org.joda.time.Duration;
import org.junit.Assert;
import org.junit.Test;

/**
 * Makes sure that each {@link NozzleType} reports unique system property keys.
 */
public class NozzleTypeTest {
  @Test
  public void testUniqueKeys() {
    // Collecting both keys of every constant into a set merges any repeats, so the size must be
    // exactly twice the number of constants. For example, 3 constants need 6 distinct keys, and
    // one shared key would leave 5.
    Set<String> keys = Sets.newHashSet();
    for (NozzleType nozzleType : NozzleType.values()) {
      keys.add(nozzleType.getDefaultTimeoutProperty());
      keys.add(nozzleType.getDefaultTsTimeoutProperty());
    }

    Assert.assertEquals("Duplicate system property in NozzleType",
        NozzleType.values().length * 2, keys.size());
  }

  @Test
  public void testTimeoutValues() {
    for (NozzleType nozzleType : NozzleType.values()) {
      Duration defaultTimeout = nozzleType.getDefaultTimeout();
      // Adding one second makes the property value differ from the built-in default, so the
      // assertion can pass only if the property is actually read.
      long testTimeoutSecs = defaultTimeout.getStandardSeconds() + 1L;
      // The property holds whole seconds, matching the getStandardSeconds read-back.
      System.setProperty(nozzleType.getDefaultTimeoutProperty(), String.valueOf(
          testTimeoutSecs));
      Assert.assertEquals("Failed to handle system property for default timeout", testTimeoutSecs,
          nozzleType.getDefaultTimeout().getStandardSeconds());

      // The ts timeout is read through getTsTimeout, but its property key comes from
      // getDefaultTsTimeoutProperty.
      Duration defaultTsTimeout = nozzleType.getTsTimeout();
      long testTimeoutTsSecs = defaultTsTimeout.getStandardSeconds() + 1L;
      System.setProperty(nozzleType.getDefaultTsTimeoutProperty(), String.valueOf(
          testTimeoutTsSecs));
      Assert.assertEquals("Failed to handl system property for ts timeout", testTimeoutTsSecs,
          nozzleType.getTsTimeout().getStandardSeconds());  }
  }
}
