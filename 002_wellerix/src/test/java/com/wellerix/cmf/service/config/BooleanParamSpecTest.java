/*
 * Checks that BooleanParamSpec writes booleans to config files as the strings "true" and "false"
 * and parses those strings back. It also checks that a spec built with no default value reports
 * false.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.version.CdhReleases;

import org.junit.Assert;
import org.junit.Test;

public class BooleanParamSpecTest {

  @Test
  public void testDefault() throws ParamParseException {
    BooleanParamSpec bps = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.zookeeper.service.leaderServes")
        .templateName("leaderServes")
        .supportedVersions("leaderServes")
        .defaultValue(true)
        .build();

    // Both directions are checked for each value, so the rendering and the parsing have to agree.
    Assert.assertEquals("true", bps.toConfigFileString(true));
    Assert.assertEquals("false", bps.toConfigFileString(false));
    Assert.assertTrue(bps.parse("true"));
    Assert.assertFalse(bps.parse("false"));
  }

  @Test
  public void testDefaultIsFalse() throws ParamParseException {
    // Don't set the defaultValue in the param spec builder.
    BooleanParamSpec bps = BooleanParamSpec.builder()
        .i18nKeyPrefix("config.zookeeper.service.leaderServes")
        .templateName("leaderServes")
        .supportedVersions("leaderServes")
        .build();
    // With no defaultValue given to the builder, the getter that takes no version and the getter
    // for a specific release both return false.
    Assert.assertFalse(bps.getDefaultValueNoVersion());
    Assert.assertFalse(bps.getDefaultValue(CdhReleases.CDH5_10_0));
  }
}
