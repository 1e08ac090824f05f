/*
 * Tests for the Hbase60 upgrade handler. They cover the version ranges it is registered for, the
 * confirmations returned by getConfirmations, and the config cleanup done by
 * convertPostVersionChange. Most tests build a fresh cluster at the latest CDH5 release through
 * createCluster, set configs with createConfig, run the handler on the HBase service, and then
 * read the values back. A null value after conversion shows that the handler removed the config.
 * One test instead builds a CDH6 cluster and checks the hbase-site.xml generated for a region
 * server.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.I18n;
import com.wellerix.test.matchers.ContainsClasses;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.wellerix.test.matchers.NotContainsClasses;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class Hbase60Test extends MockBaseTest {

  @Test
  public void testRegistration() {
    // Upgrades from 5.9.0 and from 5.14.0 to 6.0.0 must include the handler, while an upgrade from
    // 4.0.0 to 5.8.0 must not, because its target stays below 6.
    List<UpgradeHandler> upgradeHandlers = uhr.getUpgradeHandlers(
        TestUtils.getUpgradeContextForTest(sdp, CdhReleases.CDH5_9_0, CdhReleases.CDH6_0_0, "HBASE"));

    assertThat(upgradeHandlers, ContainsClasses.of(Hbase60.class));

    upgradeHandlers = uhr.getUpgradeHandlers(
        TestUtils.getUpgradeContextForTest(sdp, CdhReleases.CDH5_14_0, CdhReleases.CDH6_0_0, "HBASE"));

    assertThat(upgradeHandlers, ContainsClasses.of(Hbase60.class));

    upgradeHandlers = uhr.getUpgradeHandlers(
        TestUtils.getUpgradeContextForTest(sdp, CdhReleases.CDH4_0_0, CdhReleases.CDH5_8_0, "HBASE"));

    assertThat(upgradeHandlers, NotContainsClasses.of(Hbase60.class));
  }

  /**
   * Test that unconditional warning is produced
   */
  @Test
  public void testPreUpgradeConfirmation() {
    // No config is set before asking for confirmations, so this confirmation must appear
    // unconditionally.
    MockTestCluster cluster = createCluster(CdhReleases.LATEST_CDH5_RELEASE);
    DbService hbase = cluster.getService("hbase1");

    Hbase60 upgradeHandler = new Hbase60(sdp);

    assertHasConfirmation(upgradeHandler.getConfirmations(hbase), Hbase60.I18nKeys.UPGRADE_PRE_UPGRADE,
        Hbase60.I18nKeys.UPGRADE_PRE_UPGRADE_CONFIRMATION);
  }

  @Test
  public void testRegionCoprocessorConfirmation() {
    MockTestCluster cluster = createCluster(CdhReleases.LATEST_CDH5_RELEASE);
    DbService hbase = cluster.getService("hbase1");
    DbRoleConfigGroup group = hbase.getBaseRoleConfigGroup(HbaseServiceHandler.RoleNames.REGIONSERVER.toString());
    // Setting one region coprocessor class on the base region-server group is enough to require
    // the coprocessor confirmation.
    createConfig(group, HbaseParams.HBASE_COPROCESSOR_REGION_CLASSES,
        ImmutableList.of("com.wellerix.test.region_server.Test"));

    Hbase60 upgradeHandler = new Hbase60(sdp);

    assertHasConfirmation(upgradeHandler.getConfirmations(hbase), Hbase60.I18nKeys.UPGRADE_CO_PROCESSORS,
        Hbase60.I18nKeys.UPGRADE_CO_PROCESSORS_CONFIRMATION);
  }

  @Test
  public void testMasterCoprocessorConfirmation() {
    MockTestCluster cluster = createCluster(CdhReleases.LATEST_CDH5_RELEASE);
    DbService hbase = cluster.getService("hbase1");
    // Master coprocessors must produce the same i18n keys as the region-server case above.
    DbRoleConfigGroup group = hbase.getBaseRoleConfigGroup(HbaseServiceHandler.RoleNames.MASTER.toString());
    createConfig(group, HbaseParams.HBASE_COPROCESSOR_MASTER_CLASSES,
        ImmutableList.of("com.wellerix.test.master_server.Test"));

    Hbase60 upgradeHandler = new Hbase60(sdp);

    assertHasConfirmation(upgradeHandler.getConfirmations(hbase), Hbase60.I18nKeys.UPGRADE_CO_PROCESSORS,
      Hbase60.I18nKeys.UPGRADE_CO_PROCESSORS_CONFIRMATION);
  }

  /**
   * Test that deleted CDH5 configuration properties are deleted from all role config groups
   */
  @Test
  public void testCdh5ConfigurationsAreDeleted() {
    MockTestCluster cluster = createCluster(CdhReleases.LATEST_CDH5_RELEASE);
    DbService hbase = cluster.getService("hbase1");
    DbRoleConfigGroup rsGroup = hbase.getBaseRoleConfigGroup(HbaseServiceHandler.RoleNames.REGIONSERVER.name());
    DbRole rs = Iterables.getFirst(rsGroup.getRoles(), null);

    // This sets two service-level configs and two region-server group configs, all of which must
    // be gone after conversion.
    createConfig(hbase, HbaseParams.HBASE_SNAPSHOT_MASTER_TIMEOUTMILLIS, 0L);
    createConfig(hbase, HbaseParams.HBASE_FS_TMP_DIR, "/foo");
    createConfig(rsGroup, HbaseParams.HFILE_BUCKETCACHE_COMBINEDCACHE_ENABLED, false);
    createConfig(rsGroup, HbaseParams.HBASE_BULKLOAD_STAGING_DIR, "/bar");

    // This shows the value was really stored, so a null after conversion means it was removed and
    // not that it was never set.
    assertNotNull(hbase.getConfigValue(HbaseParams.HBASE_FS_TMP_DIR.getTemplateName()));

    Hbase60 upgradeHandler = new Hbase60(sdp);

    // The handler receives only the service, yet values in the region-server group are asserted
    // too, so one call on the service has to cover its groups.
    upgradeHandler.convertPostVersionChange(em, hbase);

    assertNull(hbase.getConfigValue(HbaseParams.HBASE_SNAPSHOT_MASTER_TIMEOUTMILLIS.getTemplateName()));
    assertNull(hbase.getConfigValue(HbaseParams.HBASE_FS_TMP_DIR.getTemplateName()));

    assertNull(rsGroup.getConfigValue(HbaseParams.HFILE_BUCKETCACHE_COMBINEDCACHE_ENABLED.getTemplateName()));
    assertNull(rsGroup.getConfigValue(HbaseParams.HBASE_BULKLOAD_STAGING_DIR.getTemplateName()));
  }

  /**
   * Test that configurations set to their CDH6 default value are removed
   */
  @Test
  public void testCdh5ConfigurationCdh6Defaults() {
    MockTestCluster cluster = createCluster(CdhReleases.LATEST_CDH5_RELEASE);
    DbService hbase = cluster.getService("hbase1");
    DbRoleConfigGroup gatewayGroup = hbase.getBaseRoleConfigGroup(HbaseServiceHandler.RoleNames.GATEWAY.name());
    DbRoleConfigGroup rsGroup = hbase.getBaseRoleConfigGroup(HbaseServiceHandler.RoleNames.REGIONSERVER.name());

    // Each config is stored with exactly the parameter's CDH6_0_0 default value, at either service
    // or group level.
    useCdh6DefaultValue(hbase, HbaseParams.HBASE_SNAPSHOT_REGION_TIMEOUT);
    useCdh6DefaultValue(hbase, HbaseParams.HBASE_SNAPSHOT_MASTER_TIMEOUT_MILLIS);
    useCdh6DefaultValue(hbase, HbaseParams.HBASE_CLIENT_RETRIES_NUMBER);
    useCdh6DefaultValue(rsGroup, HbaseParams.HBASE_HSTORE_BLOCKINGSTOREFILES);

    // These preconditions confirm the values exist before conversion, so the later nulls show that
    // the handler removed them.
    assertNotNull(hbase.getConfigValue(HbaseParams.HBASE_CLIENT_RETRIES_NUMBER.getTemplateName()));
    assertNotNull(rsGroup.getConfigValue(HbaseParams.HBASE_HSTORE_BLOCKINGSTOREFILES.getTemplateName()));

    Hbase60 upgradeHandler = new Hbase60(sdp);

    upgradeHandler.convertPostVersionChange(em, hbase);

    assertNull(hbase.getConfigValue(HbaseParams.HBASE_SNAPSHOT_REGION_TIMEOUT.getTemplateName()));
    assertNull(hbase.getConfigValue(HbaseParams.HBASE_SNAPSHOT_MASTER_TIMEOUT_MILLIS.getTemplateName()));
    assertNull(hbase.getConfigValue(HbaseParams.HBASE_CLIENT_RETRIES_NUMBER.getTemplateName()));
    assertNull(rsGroup.getConfigValue(HbaseParams.HBASE_HSTORE_BLOCKINGSTOREFILES.getTemplateName()));
  }

  /**
   * Test that things that are not CDH5 default configurations are unchanged
   */
  @Test
  public void testCdh5CustomConfigurationsAreUnchanged() {
    MockTestCluster cluster = createCluster(CdhReleases.LATEST_CDH5_RELEASE);
    DbService hbase = cluster.getService("hbase1");
    DbRoleConfigGroup group = hbase.getBaseRoleConfigGroup(HbaseServiceHandler.RoleNames.REGIONSERVER.name());

    // override with a value that is unlikely to be the CDH6 default
    createConfig(group, HbaseParams.HBASE_HSTORE_BLOCKINGSTOREFILES, 0L);

    // Stored values are read back as strings, so 0L reads as "0".
    assertEquals("0", group.getConfigValue(HbaseParams.HBASE_HSTORE_BLOCKINGSTOREFILES.getTemplateName()));

    Hbase60 upgradeHandler = new Hbase60(sdp);

    upgradeHandler.convertPostVersionChange(em, hbase);

    // assert value was not affected
    assertEquals("0", group.getConfigValue(HbaseParams.HBASE_HSTORE_BLOCKINGSTOREFILES.getTemplateName()));
  }

  /**
   * This overload stores the CDH6_0_0 default at service level; the one below does the same on a
   * role config group.
   */
  private <T> void useCdh6DefaultValue(DbService service, ParamSpec<T> ps) {
    createConfig(service, ps, ps.getDefaultValue(CdhReleases.CDH6_0_0));
  }

  private <T> void useCdh6DefaultValue(DbRoleConfigGroup group, ParamSpec<T> ps) {
    createConfig(group, ps, ps.getDefaultValue(CdhReleases.CDH6_0_0));
  }


  @Test
  public void testCdh5ConfigurationsNotEmitted() {
    // Four names are resolved at the latest CDH5 release and one is given as a literal; none of
    // them may appear in the generated file.
    String[] noEmitConfigurations = {
        HbaseParams.HBASE_SNAPSHOT_MASTER_TIMEOUTMILLIS.getPropertyName(CdhReleases.LATEST_CDH5_RELEASE),
        HbaseParams.HBASE_FS_TMP_DIR.getPropertyName(CdhReleases.LATEST_CDH5_RELEASE),
        HbaseParams.HFILE_BUCKETCACHE_COMBINEDCACHE_ENABLED.getPropertyName(CdhReleases.LATEST_CDH5_RELEASE),
        HbaseParams.HBASE_BULKLOAD_STAGING_DIR.getPropertyName(CdhReleases.LATEST_CDH5_RELEASE),
        "hbase.regionserver.hlog.blocksize"
    };

    // The cluster is built directly at CDH6 and no handler runs, so this checks config generation
    // on its own.
    MockTestCluster cluster = createCluster(CdhReleases.CDH6_0_0);
    // In createCluster, host2 holds one of the three region servers.
    DbRole rs = cluster.getRole("hbase1", "host2", MockTestCluster.RS_RT);
    Map<String, EvaluatedConfig> conf = generateConfigs(rs, "hbase-site.xml");
    assertThat(conf, EvaluatedConfigMatchers.noneOfConfigs(noEmitConfigurations));
  }

  /**
   * Builds four hosts: the NameNode and HBase master on host1 and a region server on each of host2
   * to host4. Roles are created in the default role config groups, and the NameNode's name
   * directory list is set to /data before the cluster is returned.
   */
  private MockTestCluster createCluster(Release version) {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(version)
        .hostCount(4)
        .services("HBASE", "HDFS", "ZOOKEEPER")
        .roles("hdfs1", "host1", ImmutableList.of(MockTestCluster.NN_RT))
        .roles("hbase1", "host1", ImmutableList.of(MockTestCluster.HBMASTER_RT))
        .roles("hbase1", "host2", ImmutableList.of(MockTestCluster.RS_RT))
        .roles("hbase1", "host3", ImmutableList.of(MockTestCluster.RS_RT))
        .roles("hbase1", "host4", ImmutableList.of(MockTestCluster.RS_RT))
        .createRolesInDefaultRcgs(true)
        .build();

    DbRole role = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    createConfig(role, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));

    return cluster;
  }

  /**
   * Builds the expected ConfirmInfo from the translated main and checkbox texts. contains compares
   * by equals, so the order of the confirmations does not matter, but both texts must match.
   */
  private void assertHasConfirmation(List<ConfirmInfo> confirmations, Hbase60.I18nKeys mainText, Hbase60.I18nKeys checkboxText) {
    ConfirmInfo confirmInfo = new ConfirmInfo(I18n.t(
        mainText),
        I18n.t(checkboxText));

    assertTrue("Missing confirmation " + mainText, confirmations.contains(confirmInfo));
  }
}
