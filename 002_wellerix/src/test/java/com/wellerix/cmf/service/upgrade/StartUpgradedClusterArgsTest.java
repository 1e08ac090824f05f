/*
 * Round-trips StartUpgradedClusterArgs through JSON with JsonUtil2 and checks that the parsed copy
 * equals the original. Every field, including the null third argument and the string set, must
 * survive serialization.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.Test;

public class StartUpgradedClusterArgsTest {

  @Test
  public void testSerDeser() {
    StartUpgradedClusterArgs args = new StartUpgradedClusterArgs(CdhReleases.CDH5_16_0,
        CdhReleases.CDH6_0_0, null, false, false, ImmutableSet.of("foo", "bar"));
    String json = JsonUtil2.valueAsString(args);
    Assert.assertNotNull(json);
    System.out.println(json);

    StartUpgradedClusterArgs parsed = JsonUtil2.valueFromString(StartUpgradedClusterArgs.class, json);
    Assert.assertNotNull(parsed);
    Assert.assertEquals(args, parsed);
  }
}
