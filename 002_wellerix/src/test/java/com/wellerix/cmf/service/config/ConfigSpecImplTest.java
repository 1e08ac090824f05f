/*
 * Unit tests for ConfigSpecImpl, built from hand-made parameter specs. One test checks that a spec
 * built for CDH3_0_0 resolves parameters by template name and returns null for a parameter whose
 * only supported range is the CDH4 one. The other checks that toMap turns a blank user value into
 * the numeric parameter's default, while a blank string parameter stays blank.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ConfigSpecImplTest {

  /**
   * Names its property for the CDH3 range, so getPropertyName for CDH3_0_0 yields
   * dfs.permissions.supergroup.
   */
  private static final StringParamSpec HDFS_USER_SUPER_GROUP =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.service.dfs_permissions_supergroup")
          .templateName("dfs_permissions_supergroup")
          .supportedVersions("dfs.permissions.supergroup", Constants.SERVICE_CDH3_VERSION_RANGE)
          .defaultValue("hadoop")
          .build();

  /**
   * Declares a version range without a property name, so the test expects an empty property name
   * for CDH3_0_0 even though that version is supported.
   */
  private static final StringListParamSpec DFS_HOSTS_DECOMMISSION =
      StringListParamSpec.builder()
          .i18nKeyPrefix("config.hdfs.namenode.dfs_hosts_decommission")
          .templateName("dfs_hosts_decommission")
          .supportedVersions(Constants.SERVICE_CDH3_VERSION_RANGE)
          .defaultValue(Lists.<String>newArrayList())
          .maxLen(8 * 1024)
          .changesIncreaseConfigGeneration(false)
          .build();

  private static final StringParamSpec FAKE_CDH3_PARAM =
      StringParamSpec.builder()
          .i18nKeyPrefix("fake.cdh3.param")
          .templateName("fake_cdh3_param")
          .supportedVersions("fake.cdh3.param", Constants.SERVICE_CDH3_VERSION_RANGE)
          .defaultValue("foo")
          .build();

  /**
   * Supported only in the CDH4 range, so a spec built for CDH3_0_0 does not expose it.
   */
  private static final StringParamSpec FAKE_CDH4_PARAM =
      StringParamSpec.builder()
          .i18nKeyPrefix("fake.cdh4.param")
          .templateName("fake_cdh4_param")
          .supportedVersions("fake.cdh4.param", Constants.SERVICE_CDH4_VERSION_RANGE)
          .defaultValue("hadoop")
          .build();

  @Test
  public void testGetParams() {
    // Insertion-ordered set of specs, handed to ConfigSpecImpl together with an empty second set.
    Set<ParamSpec<?>> paramSpecs = Sets.newLinkedHashSet();
    assertEquals("dfs.permissions.supergroup",
        HDFS_USER_SUPER_GROUP.getPropertyName(CdhReleases.CDH3_0_0));
    assertEquals("dfs_permissions_supergroup", HDFS_USER_SUPER_GROUP.getTemplateName());
    assertTrue(DFS_HOSTS_DECOMMISSION.supportsVersion(CdhReleases.CDH3_0_0));
    assertEquals("dfs_hosts_decommission", DFS_HOSTS_DECOMMISSION.getTemplateName());
    // Supporting a version does not require a property name: the list spec reports an empty one.
    assertEquals("", DFS_HOSTS_DECOMMISSION.getPropertyName(CdhReleases.CDH3_0_0));
    paramSpecs.add(HDFS_USER_SUPER_GROUP);
    paramSpecs.add(DFS_HOSTS_DECOMMISSION);
    paramSpecs.add(FAKE_CDH4_PARAM);
    ConfigSpec configSpec = new ConfigSpecImpl(paramSpecs, Sets.newHashSet(),
        CdhReleases.CDH3_0_0);
    assertEquals(HDFS_USER_SUPER_GROUP, configSpec.getParam("dfs_permissions_supergroup"));
    assertEquals(DFS_HOSTS_DECOMMISSION, configSpec.getParam("dfs_hosts_decommission"));
    // Present in the input set, yet left out because CDH3_0_0 lies outside its range.
    assertNull(configSpec.getParam("fake_cdh4_param"));
  }

  @Test
  public void testToMap() {
    Release serviceVersion = CdhReleases.CDH7_0_0;
    Set<ParamSpec<?>> paramSpecs = Sets.newLinkedHashSet();
    long defaultValue = 100;
    NumericParamSpec numSpec = NumericParamSpec.builder()
        .templateName("numParam")
        .defaultValue(defaultValue)
        .displayNameKey("")
        .descriptionKey("")
        .build();
    paramSpecs.add(numSpec);

    StringParamSpec stringSpec = StringParamSpec.builder()
        .templateName("stringParam")
        .defaultValue("value")
        .displayNameKey("")
        .descriptionKey("")
        .build();
    paramSpecs.add(stringSpec);

    ConfigSpecImpl configSpec = new ConfigSpecImpl(paramSpecs, Sets.newHashSet(),
        serviceVersion);

    Map<String, String> userConfig = Maps.newHashMap();
    // Both parameters get blank user values so the test can compare how each type treats them.
    userConfig.put("numParam", "");
    userConfig.put("stringParam", "");
    // The blank numeric value maps to the default, boxed as Long 100, not to an empty string.
    assertEquals(Long.valueOf(defaultValue), configSpec.toMap(userConfig).get("numParam"));
    // toMap is called again for this lookup, and the blank string value stays the empty string
    // instead of being replaced by the default "value".
    assertEquals("", configSpec.toMap(userConfig).get("stringParam"));
  }
}
