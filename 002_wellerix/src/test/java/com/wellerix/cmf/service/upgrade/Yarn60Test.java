/*
 * Tests the Yarn60 upgrade handler against a mocked cluster and a mocked operationsManager. The
 * registration test checks the version the handler registers for, and that the handler registry
 * returns it for a YARN upgrade into that version. The conversion tests seed classpath overrides
 * at group or service level and run convertPostVersionChange. They then verify which setConfig
 * calls the handler made, expecting STANDARD_ADDITIONS to be put in front of the custom entries
 * unless an entry is already present. The confirmation tests set the scheduler class on the RM_RT
 * role and check whether getConfirmations returns the single scheduler warning.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class Yarn60Test extends MockBaseTest {
  /**
   * Role type name used to look up the gateway role config groups.
   */
  private static final String GATEWAY = YarnServiceHandler.RoleNames.GATEWAY
      .name();
  /**
   * The conversion tests check only this classpath parameter.
   */
  private static final StringListParamSpec PS = MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH;
  /**
   * Entries the conversion tests expect ahead of any custom classpath value; order matters because
   * the verified lists are compared with equals.
   */
  private static final List<String> STANDARD_ADDITIONS = ImmutableList.of(
      "$HADOOP_CLIENT_CONF_DIR",
      "$PWD/mr-framework/*");

  /**
   * Assume skips this test, rather than failing it, when UPLOAD_MR2_JARS_SINCE is not a supported
   * release.
   */
  @Test
  public void testRegistration() {
    // Always skip this test if the version does not exist.
    Assume.assumeTrue(CdhReleases.SUPPORTED.contains(
        YarnServiceHandler.UPLOAD_MR2_JARS_SINCE));
    assertEquals(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE,
        new Yarn60(sdp).getRegisteredVersion());
    // Asks the registry for the handlers of a YARN upgrade from CDH5_0_0 to UPLOAD_MR2_JARS_SINCE;
    // at least one of them must be a Yarn60 instance.
    List<UpgradeHandler> upgradeHandlers = uhr.getUpgradeHandlers(
        TestUtils.getUpgradeContextForTest(sdp, CdhReleases.CDH5_0_0,
            YarnServiceHandler.UPLOAD_MR2_JARS_SINCE, "YARN"));
    boolean found = false;
    for (UpgradeHandler handler : upgradeHandlers) {
      if (handler instanceof Yarn60) {
        found = true;
        break;
      }
    }
    assertTrue(found);
  }

  @Test
  public void testConvertPostVersionChange() {
    // Always skip this test if the version does not exist.
    Assume.assumeTrue(CdhReleases.SUPPORTED.contains(
        YarnServiceHandler.UPLOAD_MR2_JARS_SINCE));
    // One YARN service at the upgrade target version, with roles created in the default groups so
    // that yarn1 has a base gateway group.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE)
        .services("YARN")
        .createRolesInDefaultRcgs(true)
        .build();
    DbService yarn = cluster.getService("yarn1");
    DbRoleConfigGroup group = yarn.getBaseRoleConfigGroup(GATEWAY);
    Yarn60 upgradeHandler = new Yarn60(sdp);
    // There are no custom configs, so no change.
    upgradeHandler.convertPostVersionChange(em, yarn);
    // Once one argument is a matcher, Mockito needs every argument as a matcher, hence same(em)
    // and the helpers; the role, container and host must be null, and any group counts.
    verify(operationsManager, never()).setConfig(same(em), same(PS),
        anyList(), same(yarn), nullRole(), anyGroup(), nullContainer(),
        nullHost());
    // Add a base custom config, and expect that it get copied to the default
    // classpath.
    createConfig(group, PS, ImmutableList.of("custom"));
    upgradeHandler.convertPostVersionChange(em, yarn);
    List<String> expectedList =
        ImmutableList.<String>builder()
            .addAll(STANDARD_ADDITIONS)
            .add("custom")
            .build();
    verify(operationsManager, times(1)).setConfig(em, PS,
        expectedList, yarn, null, group, null, null);

    // Add a service wide custom config that would require an upgrade, as it has
    // relative paths. We expect that it get copied to the base config of MR2
    // while respecting the rest of the original list.
    createConfig(yarn, PS, ImmutableList.<String>builder()
        .add("custom")
        .add(STANDARD_ADDITIONS.get(1))
        .add("$MR2_CLASSPATH")
        .add("custom2")
        .build());
    upgradeHandler.convertPostVersionChange(em, yarn);
    List<String> toPrepend =
        Lists.newArrayList(Yarn60Test.STANDARD_ADDITIONS);
    toPrepend.remove(Yarn60Test.STANDARD_ADDITIONS.get(1));
    // "$MR2_CLASSPATH" is not in STANDARD_ADDITIONS, so this removal changes nothing; toPrepend
    // ends as ["$HADOOP_CLIENT_CONF_DIR"].
    toPrepend.remove("$MR2_CLASSPATH");
    expectedList =
        ImmutableList.<String>builder()
            .addAll(toPrepend)
            .add("custom")
            .add(STANDARD_ADDITIONS.get(1))
            .add("$MR2_CLASSPATH")
            .add("custom2")
            .build();
    // times(1) counts only calls with this exact list, so the earlier write of the first expected
    // list does not affect this check.
    verify(operationsManager, times(1)).setConfig(em, PS,
        expectedList, yarn, null, group, null, null);
  }

  @Test
  public void testMultipleGroups() {
    // Always skip this test if the version does not exist.
    Assume.assumeTrue(CdhReleases.SUPPORTED.contains(
        YarnServiceHandler.UPLOAD_MR2_JARS_SINCE));
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE)
        .hostCount(4)
        .services("YARN")
        .createRolesInDefaultRcgs(true)
        .build();
    DbService yarn = cluster.getService("yarn1");
    DbRoleConfigGroup defaultGroup = yarn.getBaseRoleConfigGroup(GATEWAY);
    // A second gateway group on the same service; only this group gets a custom value.
    DbRoleConfigGroup extraGroup = cluster.addGroup(GATEWAY, yarn);
    Yarn60 upgradeHandler = new Yarn60(sdp);
    // There are no custom configs, so no change.
    upgradeHandler.convertPostVersionChange(em, yarn);
    verify(operationsManager, never()).setConfig(same(em), same(PS),
        anyList(), same(yarn), nullRole(), anyGroup(), nullContainer(),
        nullHost());
    // Add a base custom config, and expect that it get copied to the default
    // classpath.
    createConfig(extraGroup, PS, ImmutableList.of("customGroup"));
    upgradeHandler.convertPostVersionChange(em, yarn);
    List<String> expectedList =
        ImmutableList.<String>builder()
            .addAll(STANDARD_ADDITIONS)
            .add("customGroup")
            .build();
    verify(operationsManager, never()).setConfig(same(em), same(PS),
        anyList(), same(yarn), nullRole(), same(defaultGroup), nullContainer(), nullHost());
    verify(operationsManager, times(1)).setConfig(em, PS,
        expectedList, yarn, null, extraGroup, null, null);
  }

  /**
   * Converts the typed value to its config-file string through the param spec, passes null
   * straight through, then stores the result on the group.
   */
  @Override
  public <T> DbConfig createConfig(DbRoleConfigGroup group, ParamSpec<T> ps,
      T value) {
    String str = value == null ? null : ps.toConfigFileString(value);
    return createConfigUnsafe(group, ps, str);
  }

  /**
   * Stores the raw string under the param spec's template name through the name-based overload.
   */
  @Override
  public DbConfig createConfigUnsafe(DbRoleConfigGroup group, ParamSpec<?> ps,
      String value) {
    return createConfigUnsafe(group, ps.getTemplateName(), value);
  }

  /**
   * Four hosts running YARN, HDFS and ZOOKEEPER; host1 carries the NN_RT role of hdfs1 and the
   * RM_RT role of yarn1, and the confirmation tests read that RM_RT role back.
   */
  private MockTestCluster createCluster(Release version) {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(version)
        .hostCount(4)
        .services("YARN", "HDFS", "ZOOKEEPER")
        .roles("hdfs1", "host1", ImmutableList.of(MockTestCluster.NN_RT))
        .roles("yarn1", "host1", ImmutableList.of(MockTestCluster.RM_RT))
        .createRolesInDefaultRcgs(true)
        .build();
    return cluster;
  }

  /**
   * A FairScheduler class on the RM_RT role must produce no confirmation.
   */
  @Test
  public void testNoConfirmation() {
    MockTestCluster cluster = createCluster(CdhReleases.LATEST_CDH5_RELEASE);
    DbService yarn = cluster.getService("yarn1");
    DbRole role = cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT);
    createConfig(role, YarnParams.RM_SCHEDULER_CLASS,
        "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler");
    Yarn60 upgradeHandler = new Yarn60(sdp);
    assertConfirmations(upgradeHandler.getConfirmations(yarn), false);
  }

  /**
   * A CapacityScheduler class on the RM_RT role must produce exactly one confirmation.
   */
  @Test
  public void testConfirmation() {
    MockTestCluster cluster = createCluster(CdhReleases.LATEST_CDH5_RELEASE);
    DbService yarn = cluster.getService("yarn1");
    DbRole role = cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT);
    createConfig(role, YarnParams.RM_SCHEDULER_CLASS,
        "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler");
    Yarn60 upgradeHandler = new Yarn60(sdp);
    assertConfirmations(upgradeHandler.getConfirmations(yarn), true);
  }

  /**
   * Compares with List equality, so when exists is true the list must hold one ConfirmInfo equal
   * to the scheduler title and message, and nothing else.
   */
  private void assertConfirmations(List<ConfirmInfo> confirmations,
      boolean exists) {
    if (!exists) {
      Assert.assertEquals("There should be no confirmations",
          Collections.emptyList(), confirmations);
    } else {
      Assert.assertEquals("There should be 1 confirmation", ImmutableList.of(
              new ConfirmInfo(I18n.t(Yarn60.I18nKeys.SCHEDULER),
                  I18n.t(Yarn60.I18nKeys.SCHEDULER_CONFIRMATION))),
          confirmations);
    }
  }

  /**
   * Mockito matcher wrappers typed for the setConfig parameters: any() matches everything and
   * eq(null) matches only null. Each registers a matcher when called and returns a placeholder, so
   * call them only inline inside verify, in argument order.
   */
  private List<String> anyList() {
    return any();
  }

  private DbRole nullRole() {
    return eq(null);
  }

  private DbRoleConfigGroup anyGroup() {
    return any();
  }

  private DbConfigContainer nullContainer() {
    return eq(null);
  }

  private DbHost nullHost() {
    return eq(null);
  }
}
