/*
 * Unit tests pin down the static helpers of ReplicationUtils: picking a target role by host health
 * and maintenance state, turning replication safety-valve configs into per-file maps, building
 * Kerberos settings from SCM parameters and a keytab file, version gates, and cloud path and
 * account checks. Mockito mocks stand in for the service data provider, the handler registry and
 * the host handler. setup chains them so every role built by createRole reports its health through
 * the shared hostHandler. Tests that change a system property save and restore it in finally
 * blocks, and the Kerberos test deletes its temporary keytab the same way.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.externalAccounts.ExternalAccountParams.AWS_ACCESS_KEY;
import static com.wellerix.cmf.externalAccounts.ExternalAccountParams.AWS_SECRET_KEY;
import static com.wellerix.cmf.service.Enums.ScmHealth.BAD;
import static com.wellerix.cmf.service.Enums.ScmHealth.CONCERNING;
import static com.wellerix.cmf.service.Enums.ScmHealth.GOOD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiHdfsCloudReplicationArguments;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(MockitoJUnitRunner.class)
public class ReplicationUtilsTest {
  /**
   * Used only to report a temporary keytab file that could not be deleted.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ReplicationUtilsTest.class);
  /**
   * sdp is the entry point handed to ReplicationUtils; setup wires its registry to shr and the
   * registry's host handler to hostHandler.
   */
  @Mock
  private ServiceDataProvider sdp;
  @Mock
  private ServiceHandlerRegistry shr;
  /**
   * Answers the health of each host mock created by createRole, so all roles share one handler but
   * get their own health.
   */
  @Mock
  private HostHandler hostHandler;

  @Before
  public void setup() {
    // The getter chain is stubbed once per test; createRole relies on it, since health is read
    // through sdp, then shr, then hostHandler.
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    Mockito.when(shr.getHostHandler()).thenReturn(hostHandler);
  }

  /**
   * Builds a role mock whose host and role share the given name, so a test can compare by name or
   * by identity.
   */
  private DbRole createRole(String name, Enums.ScmHealth health,
                            boolean inMaintenance) {
    DbHost host = Mockito.mock(DbHost.class);
    // Health is stubbed on the shared hostHandler with this host mock as the argument, so each
    // role's health comes from its own host.
    Mockito.when(hostHandler.health(host)).thenReturn(health);
    Mockito.when(host.getName()).thenReturn(name);

    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getName()).thenReturn(name);
    Mockito.when(role.getHost()).thenReturn(host);
    // Every role reports commissioned, so the cases below differ only in health and maintenance
    // state.
    Mockito.when(role.isCommissioned()).thenReturn(true);

    // Maintenance is expressed only through isEffectivelyOn on the object returned by
    // checkMaintenanceMode.
    MaintenanceMode mm = Mockito.mock(MaintenanceMode.class);
    Mockito.when(mm.isEffectivelyOn()).thenReturn(inMaintenance);
    Mockito.when(role.checkMaintenanceMode()).
        thenReturn(mm);

    return role;
  }

  /**
   * The expected ranking is GOOD first, then CONCERNING, then a role in maintenance. A BAD role is
   * never returned, so the result is null when it is the only one. A role name passed as third
   * argument overrides the ranking.
   */
  @Test
  public void testFindTargetRole() {
    DbRole bad = createRole("bad", BAD, false);
    DbRole good = createRole("good", GOOD, false);
    DbRole maintenance = createRole("maintenance", GOOD, true);
    // This CONCERNING role is named "target"; the last case passes that name to select it
    // explicitly.
    DbRole concerning = createRole("target", CONCERNING, false);


    // Each getRoles stub replaces the previous one, so every assertion sees only the set just
    // given. The null third argument means no role is requested by name.
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getRoles()).thenReturn(
        ImmutableSet.of(bad));
    // No usable role to pick from.
    assertNull(ReplicationUtils.findTargetRole(sdp, service, null));

    Mockito.when(service.getRoles()).thenReturn(
        ImmutableSet.of(bad, good));
    // Pick the only GOOD role.
    assertEquals(good, ReplicationUtils.findTargetRole(sdp, service, null));

    Mockito.when(service.getRoles()).thenReturn(
        ImmutableSet.of(bad, concerning));
    // Otherwise pick a CONCERNING role.
    assertEquals(concerning, ReplicationUtils.findTargetRole(sdp, service,
        null));

    Mockito.when(service.getRoles()).thenReturn(
        ImmutableSet.of(bad, maintenance));
    // If no other role is found, pick a role in maintenance.
    assertEquals(maintenance, ReplicationUtils.findTargetRole(sdp, service,
        null));

    // Compared by name rather than by identity; the chosen role must be the GOOD one, not the
    // GOOD-health role in maintenance.
    Mockito.when(service.getRoles()).thenReturn(
        ImmutableSet.of(bad, good, maintenance));
    // GOOD role takes priority over everything else.
    assertEquals(good.getName(), ReplicationUtils.findTargetRole(sdp, service,
        null).getName());

    Mockito.when(service.getRoles()).thenReturn(
        ImmutableSet.of(bad, concerning, maintenance));
    // CONCERNING takes priority over MAINTENANCE
    assertEquals(concerning, ReplicationUtils.findTargetRole(sdp, service,
        null));

    Mockito.when(service.getRoles()).thenReturn(
        ImmutableSet.of(bad, good, maintenance, concerning));
    // But if you specify the concerning role explicitly, we honor that ..
    //  and it doesn't matter what other roles are around.
    assertEquals(concerning, ReplicationUtils.findTargetRole(sdp, service,
        concerning.getName()));

  }


  /**
   * A Hive service keeps its replication safety valve as a raw XML property snippet, and the
   * helper must parse it into a map keyed by file name. Worked case: name XXX and value YYY become
   * {"hive-site.xml": {"XXX": "YYY"}}.
   */
  @Test
  public void testGetHiveBdrConfigs() throws InterruptedException {
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getName()).thenReturn("test");
    Mockito.when(service.getId()).thenReturn(1L);
    Mockito.when(service.getServiceType()).thenReturn("HIVE");
    // Keys of the service config map are parameter template names; the valve is placed under the
    // template name of its parameter.
    Map<String, String> configMap = Maps.newHashMap();
    configMap.put(HiveParams.HIVE_REPLICATION_SAFETY_VALVE.
        getTemplateName(), createPropertyXml("XXX", "YYY"));
    Mockito.when(service.getServiceConfigsMap()).thenReturn(configMap);
    Map<String, Map<String, String>> additionalConfigs =
        ReplicationUtils.getHiveBdrConfigs(service);
    assertEquals(1, additionalConfigs.size());
    assertEquals("hive-site.xml", additionalConfigs.keySet().iterator().next());
    assertEquals(1, additionalConfigs.get("hive-site.xml").size());
    assertEquals("YYY",
        additionalConfigs.get("hive-site.xml").get("XXX"));
  }

  /**
   * Builds one property element with a name and a value, without a surrounding configuration
   * element. No escaping is done, so keys and values must be plain text.
   */
  private static String createPropertyXml(String key, String value) {
    return "<property>\n  <name>" + key + "</name>\n" +
      "  <value>" + value + "</value>\n" +
      "</property>";
  }

  /**
   * A YARN service holds two valves, one for MapReduce and one for YARN, and each lands in its own
   * file: mapred-site.xml gets XXX=YYY and yarn-site.xml gets AAA=BBB.
   */
  @Test
  public void testGetMrBdrConfigsYarn() throws InterruptedException {
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getName()).thenReturn("test");
    Mockito.when(service.getId()).thenReturn(1L);
    Mockito.when(service.getServiceType()).thenReturn("YARN");
    Map<String, String> configMap = Maps.newHashMap();
    configMap.put(YarnParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE.
        getTemplateName(), createPropertyXml("XXX", "YYY"));
    configMap.put(YarnParams.YARN_REPLICATION_CONFIG_SAFETY_VALVE.
        getTemplateName(), createPropertyXml("AAA", "BBB"));
    Mockito.when(service.getServiceConfigsMap()).thenReturn(configMap);
    Map<String, Map<String, String>> additionalConfigs =
        ReplicationUtils.getMrBdrConfigs(service);
    assertEquals(2, additionalConfigs.size());
    assertEquals(1,
        additionalConfigs.get("mapred-site.xml").size());
    assertEquals("YYY",
        additionalConfigs.get("mapred-site.xml").get("XXX"));
    assertEquals(1,
        additionalConfigs.get("yarn-site.xml").size());
    assertEquals("BBB",
        additionalConfigs.get("yarn-site.xml").get("AAA"));
  }

  /**
   * A MAPREDUCE service carries only the MapReduce valve, so only mapred-site.xml appears and the
   * result has one entry rather than the two seen for YARN.
   */
  @Test
  public void testGetMrBdrConfigsMapReduce() throws InterruptedException {
    DbService mockMr = Mockito.mock(DbService.class);
    Mockito.when(mockMr.getName()).thenReturn("test");
    Mockito.when(mockMr.getId()).thenReturn(1L);
    Mockito.when(mockMr.getServiceType()).thenReturn("MAPREDUCE");
    Map<String, String> configMap = Maps.newHashMap();
    configMap.put(MapReduceParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE.
        getTemplateName(), createPropertyXml("XXX", "YYY"));
    Mockito.when(mockMr.getServiceConfigsMap()).thenReturn(configMap);
    Map<String, Map<String, String>> additionalConfigs =
        ReplicationUtils.getMrBdrConfigs(mockMr);
    assertEquals(1, additionalConfigs.size());
    assertEquals(1,
        additionalConfigs.get("mapred-site.xml").size());
    assertEquals("YYY",
        additionalConfigs.get("mapred-site.xml").get("XXX"));
  }


  @Test
  public void testGetHdfsBdrConfigs() throws InterruptedException {
    DbService mockHdfs = Mockito.mock(DbService.class);
    Mockito.when(mockHdfs.getName()).thenReturn("test2");
    Mockito.when(mockHdfs.getId()).thenReturn(2L);
    Mockito.when(mockHdfs.getServiceType()).thenReturn("HDFS");
    Map<String, String> configMap = Maps.newHashMap();
    // The hadoop-env.sh valve is plain NAME=VALUE text rather than XML; "NNN=MMM" must come back
    // as the pair NNN to MMM.
    configMap.put(HdfsParams.HDFS_REPLICATION_HADOOP_ENV_SAFETY_VALVE.
        getTemplateName(), "NNN=MMM");
    configMap.put(HdfsParams.HDFS_REPLICATION_HDFS_SITE_SAFETY_VALVE.
        getTemplateName(), createPropertyXml("XXX", "YYY"));
    configMap.put(HdfsParams.HDFS_REPLICATION_CORE_SITE_SAFETY_VALVE.
        getTemplateName(), createPropertyXml("AAA", "BBB"));
    Mockito.when(mockHdfs.getServiceConfigsMap()).thenReturn(configMap);
    Map<String, Map<String, String>> additionalConfigs =
        ReplicationUtils.getHdfsBdrConfigs(mockHdfs);
    // Three valves give three files, each holding exactly one pair.
    assertEquals(3, additionalConfigs.size());
    assertEquals(1,
        additionalConfigs.get("hadoop-env.sh").size());
    assertEquals("MMM",
        additionalConfigs.get("hadoop-env.sh").get("NNN"));
    assertEquals(1,
        additionalConfigs.get("hdfs-site.xml").size());
    assertEquals("YYY",
        additionalConfigs.get("hdfs-site.xml").get("XXX"));
    assertEquals(1,
        additionalConfigs.get("core-site.xml").size());
    assertEquals("BBB",
        additionalConfigs.get("core-site.xml").get("AAA"));
  }

  /**
   * Runs KerberosConfigGenerator four times on the same context, changing only what the mocked
   * ScmParamTrackerStore returns for principal name and keytab location. Each run builds a fresh
   * generator, and invoke() returns that generator, so the getters read that run's outcome. A
   * config is expected only when both values are set and the keytab exists; a missing keytab file
   * yields a work output with the load error id.
   */
  @Test
  public void testKerberosConfigGenerator() {

    DbService hdfs = Mockito.mock(DbService.class);
    Mockito.when(hdfs.getName()).thenReturn("test2");
    Mockito.when(hdfs.getId()).thenReturn(2L);
    Mockito.when(hdfs.getServiceType()).thenReturn("HDFS");

    // The NAMENODE role is the source role passed to the generator; its service and role type
    // point back to the HDFS mock so lookups through the registry resolve.
    DbRole sourceRole = Mockito.mock(DbRole.class);
    Mockito.when(sourceRole.getName()).thenReturn("NAMENODE");
    Mockito.when(sourceRole.getId()).thenReturn(1L);
    Mockito.when(sourceRole.getService()).thenReturn(hdfs);
    Mockito.when(sourceRole.getRoleType()).thenReturn(RoleNames.NAMENODE.name());


    DbRole sourceRole2 = Mockito.mock(DbRole.class);
    Mockito.when(sourceRole2.getName()).thenReturn("GATEWAY");
    Mockito.when(sourceRole2.getId()).thenReturn(2L);
    Mockito.when(sourceRole2.getService()).thenReturn(hdfs);
    Mockito.when(sourceRole2.getRoleType()).thenReturn(RoleNames.GATEWAY.name());

    // A real command is built for the HDFS mock and wrapped in a work context with sdp and a
    // mocked entity manager; the generator gets the parameter store through this context.
    DbCommand test = CommandUtils.createCommand(hdfs, "test");
    ScmParamTrackerStore scmParamTrackerStore = Mockito.mock(ScmParamTrackerStore.class);

    // Until specific params are stubbed, the store mock returns null for every get, which gives
    // the first run its missing principal.
    Mockito.when(sdp.getScmParamTrackerStore()).thenReturn(scmParamTrackerStore);

    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    CmdWorkCtx ctx = CmdWorkCtx.of(test, sdp, em);

    // The service handler returns a daemon role handler for NAMENODE and a gateway role handler
    // for GATEWAY, keyed by role type strings, and the registry hands it out for the HDFS mock.
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.when(sh.getRoleHandler(RoleNames.NAMENODE.name())).thenReturn(
        Mockito.mock(DaemonRoleHandler.class));
    Mockito.when(sh.getRoleHandler(RoleNames.GATEWAY.name())).thenReturn(
        Mockito.mock(AbstractGatewayRoleHandler.class));
    Mockito.when(shr.get(hdfs)).thenReturn(sh);

    // The same env map is passed to every run.
    Map<String, String> env = Maps.newHashMap();

    // Declared outside the try so the finally block can delete the file even when an assertion
    // fails.
    File keytabFile = null;
    try {
      try {
        // A temporary file with some content stands for an existing keytab; only its absolute path
        // reaches the generator.
        keytabFile = File.createTempFile("abc", "xyz");
        FileUtils.write(keytabFile, "foo was here");
      } catch (IOException e) {
        // Turns the checked IOException into an unchecked one so setup failure ends the test at
        // once.
        throw new IllegalStateException(e);
      }

      // Two distinct messages let the last run show which of them the generator reported.
      String testCustomMissingKeytabError = "foo1";
      String testCustomLoadErrorMessage = "foo2";
      // should produce nulls when scmParamTrackerStore does not have principal configured
      ReplicationUtils.KerberosConfigGenerator generator =
          new ReplicationUtils.KerberosConfigGenerator(ctx, hdfs, sourceRole, env,
              testCustomMissingKeytabError, testCustomLoadErrorMessage).invoke();
      assertNull(generator.getKerberosConfig());
      assertNull(generator.getKerberosWorkOutput());


      // when the principal and an existing keytab are configured, a config is produced
      Mockito.when(
          scmParamTrackerStore.get(ScmParams.BDR_REPLICATION_KERBEROS_PRINCIPAL_NAME))
          .thenReturn("principal_name");
      // The cast fixes which get overload this stub is bound to at compile time.
      Mockito.when(
          scmParamTrackerStore.get((ParamSpec) ScmParams.BDR_REPLICATION_KERBEROS_KEYTAB_LOCATION))
          .thenReturn(keytabFile.getAbsolutePath());

      // Here the message strings differ from the other runs; with a valid principal and keytab the
      // work output stays null, so neither string shows up.
      generator =
          new ReplicationUtils.KerberosConfigGenerator(ctx, hdfs, sourceRole, env, "foo",
              "foo2")
              .invoke();
      assertNotNull(generator.getKerberosConfig());
      assertNull(generator.getKerberosWorkOutput());


      // when only the keytab is configured and the principal is missing,
      // should return nulls
      Mockito.when(
          scmParamTrackerStore.get(ScmParams.BDR_REPLICATION_KERBEROS_PRINCIPAL_NAME))
          .thenReturn(null);
      Mockito.when(
          scmParamTrackerStore.get((ParamSpec) ScmParams.BDR_REPLICATION_KERBEROS_KEYTAB_LOCATION))
          .thenReturn(keytabFile.getAbsolutePath());

      generator =
          new ReplicationUtils.KerberosConfigGenerator(ctx, hdfs, sourceRole, env,
              testCustomMissingKeytabError, testCustomLoadErrorMessage)
              .invoke();
      assertNull(generator.getKerberosConfig());
      assertNull(generator.getKerberosWorkOutput());

      // a keytab path that does not exist reports the load error message
      Mockito.when(
          scmParamTrackerStore.get(ScmParams.BDR_REPLICATION_KERBEROS_PRINCIPAL_NAME))
          .thenReturn("principal_name");
      // A principal is set but the keytab path does not exist on disk.
      Mockito.when(
          scmParamTrackerStore.get((ParamSpec) ScmParams.BDR_REPLICATION_KERBEROS_KEYTAB_LOCATION))
          .thenReturn("/foobar/dummy/path/wontexist");
      generator =
          new ReplicationUtils.KerberosConfigGenerator(ctx, hdfs, sourceRole, env,
              testCustomMissingKeytabError, testCustomLoadErrorMessage).invoke();
      assertNull(generator.getKerberosConfig());
      // The messageId is compared directly with the custom load string, so the generator uses that
      // string as the id of its message.
      assertEquals(testCustomLoadErrorMessage, generator.getKerberosWorkOutput().getMessage().messageId);

    } finally {
      // Cleanup must not hide the test result: a failed delete or any Throwable during it is only
      // logged.
      if (keytabFile != null) {
        try {
          boolean deletedFile = keytabFile.delete();
          if (!deletedFile)
            LOG.warn("Failed to clean up temporary keytab file: {}",
                keytabFile.getAbsolutePath());
        } catch (Throwable t) {
          LOG.warn("Failed to clean up temporary keytab file: {}",
              keytabFile.getAbsolutePath());
        }
      }
    }

  }


  /**
   * With the kill switch off, 5.3.0 and 5.8.0 allow Hive function export and 5.2.0 does not, so
   * the version floor lies between 5.2.0 and 5.3.0. Turning the switch on disables export for all
   * three.
   */
  @Test
  public void testHiveFunctionKillSwitchAndVersionSupport() {
    // Save the JVM-wide property so the finally block can restore it; otherwise later tests in the
    // same JVM would see the value set here.
    String previousValue = System.getProperty("hive.replication.skipHiveFunction");

    try {
      System.setProperty("hive.replication.skipHiveFunction", Boolean.FALSE.toString());

      assertTrue(ReplicationUtils.allowHiveFunctionExport(CdhReleases.CDH5_8_0));
      assertTrue(ReplicationUtils.allowHiveFunctionExport(CdhReleases.CDH5_3_0));
      assertFalse(ReplicationUtils.allowHiveFunctionExport(CdhReleases.CDH5_2_0));


      System.setProperty("hive.replication.skipHiveFunction", Boolean.TRUE.toString());
      assertFalse(ReplicationUtils.allowHiveFunctionExport(CdhReleases.CDH5_8_0));
      assertFalse(ReplicationUtils.allowHiveFunctionExport(CdhReleases.CDH5_3_0));
      assertFalse(ReplicationUtils.allowHiveFunctionExport(CdhReleases.CDH5_2_0));
    } finally {
      // A property that was absent before is cleared rather than set, returning system properties
      // to their prior state.
      if (previousValue != null) {
        System.setProperty("hive.replication.skipHiveFunction", previousValue);
      } else {
        System.clearProperty("hive.replication.skipHiveFunction");
      }
    }
  }

  /**
   * Builds an external account with name, display name, type, and created and modified times set
   * to now. The access and secret key are stored as two configs under the AWS key template names,
   * only when both are given; passing exactly one throws IllegalStateException from checkState.
   * With a null entity manager the account is returned unpersisted, as testCheckHdfsCloudArgs uses
   * it.
   */
  public static DbExternalAccount createAccount(CmfEntityManager em,
                                                String name, String displayName,
                                                DbExternalAccountType type,
                                                String accessKey, String secretKey) {
    DbExternalAccount account = new DbExternalAccount();

    account.setName(name);
    account.setDisplayName(displayName);
    account.setCreatedInstant(Instant.now());
    account.setLastModifiedInstant(Instant.now());
    account.setType(type);

    if ((accessKey != null) && (secretKey != null)) {
      final DbConfig config =
          new DbConfig(account, AWS_ACCESS_KEY.getTemplateName(), accessKey);
      final DbConfig config2 =
          new DbConfig(account, AWS_SECRET_KEY.getTemplateName(), secretKey);
      account.addConfig(config);
      account.addConfig(config2);
    } else {
      Preconditions.checkState((accessKey == null) && (secretKey == null));
    }

    if (em != null) {
      em.persistEntity(account);
    }

    return account;
  }

  // Test the logic that determines the default value filled in for the
  // "export impala table metadata" option.
  @Test
  public void testImpalaMetadataDefault() {
    // Same save-and-restore of the skipHiveFunction property as in the kill switch test.
    String previousValue = System.getProperty("hive.replication.skipHiveFunction");

    try {
      System.setProperty("hive.replication.skipHiveFunction", Boolean.FALSE.toString());
      // With the switch off, 5.2.0 and 5.3.0 default to true while 5.8.0 and 5.1.0 default to
      // false.
      assertTrue(
          ReplicationUtils.getImpalaReplicationDefault(CdhReleases.CDH5_2_0));
      assertTrue(
          ReplicationUtils.getImpalaReplicationDefault(CdhReleases.CDH5_3_0));
      assertFalse(
          ReplicationUtils.getImpalaReplicationDefault(CdhReleases.CDH5_8_0));
      assertFalse(
          ReplicationUtils.getImpalaReplicationDefault(CdhReleases.CDH5_1_0));

      // With the switch on, only 5.8.0 changes, from false to true; 5.1.0 stays false and 5.2.0
      // and 5.3.0 stay true.
      System.setProperty("hive.replication.skipHiveFunction",
          Boolean.TRUE.toString());
      assertTrue(
          ReplicationUtils.getImpalaReplicationDefault(CdhReleases.CDH5_2_0));
      assertTrue(
          ReplicationUtils.getImpalaReplicationDefault(CdhReleases.CDH5_3_0));
      assertTrue(
          ReplicationUtils.getImpalaReplicationDefault(CdhReleases.CDH5_8_0));
      assertFalse(
          ReplicationUtils.getImpalaReplicationDefault(CdhReleases.CDH5_1_0));
    } finally {
      if (previousValue != null) {
        System.setProperty("hive.replication.skipHiveFunction",
            previousValue);
      } else {
        System.clearProperty("hive.replication.skipHiveFunction");
      }
    }
  }

  @Test
  public void testSourceSupportsKMSFix() {
    assertTrue(ReplicationUtils.sourceSupportsKMSFix("5.13.3"));
    assertTrue(ReplicationUtils.sourceSupportsKMSFix("5.13.3.2"));
    assertTrue(ReplicationUtils.sourceSupportsKMSFix("5.13.4"));
    assertTrue(ReplicationUtils.sourceSupportsKMSFix("5.14.2"));
    assertTrue(ReplicationUtils.sourceSupportsKMSFix("5.15.0"));
    assertTrue(ReplicationUtils.sourceSupportsKMSFix("5.16.0"));
    assertTrue(ReplicationUtils.sourceSupportsKMSFix("6.0.0"));
    assertTrue(ReplicationUtils.sourceSupportsKMSFix("6.0.1"));
    assertTrue(ReplicationUtils.sourceSupportsKMSFix("6.1.0"));

    assertFalse(ReplicationUtils.sourceSupportsKMSFix("5.12.2"));
    assertFalse(ReplicationUtils.sourceSupportsKMSFix("5.13.2"));
    assertFalse(ReplicationUtils.sourceSupportsKMSFix("5.13.2.2"));
    assertFalse(ReplicationUtils.sourceSupportsKMSFix("5.14.1"));
    assertFalse(ReplicationUtils.sourceSupportsKMSFix("5.14.0"));
  }

  /**
   * checkMinCloudSupport returns normally when the service version supports the path's scheme; on
   * 5.15.0 both a full adl URI and the bare scheme adl pass.
   */
  @Test
  public void testAdlsSuport() {
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_15_0);
    ReplicationUtils.checkMinCloudSupport(service, "adl://tree/hello");
    ReplicationUtils.checkMinCloudSupport(service, "adl");

    // On 5.12.0 the adl path is checked again; any RuntimeException it raises is caught so the
    // test carries on.
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_12_0);
    try {
      ReplicationUtils.checkMinCloudSupport(service, "adl://tree/hello");
    } catch (RuntimeException e) {
      // Expected
    }
  }

  /**
   * On 5.10.0 s3a passes both as a full URI and as the bare scheme.
   */
  @Test
  public void testS3Suport() {
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_10_0);
    ReplicationUtils.checkMinCloudSupport(service, "s3a://tree/hello");
    ReplicationUtils.checkMinCloudSupport(service, "s3a");

    // On 5.7.0 the s3a path is checked inside a catch for RuntimeException.
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_7_0);
    try {
      ReplicationUtils.checkMinCloudSupport(service, "s3a://tree/hello");
    } catch (RuntimeException e) {
      // Expected
    }
  }

  /**
   * On 5.15.0 both cloud schemes pass; then the unknown scheme foo is checked on 5.7.0 inside a
   * catch for RuntimeException.
   */
  @Test
  public void testUnsupportedCloud() {
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_15_0);
    ReplicationUtils.checkMinCloudSupport(service, "s3a://tree/hello");
    ReplicationUtils.checkMinCloudSupport(service, "adl://tree/hello");
    ReplicationUtils.checkMinCloudSupport(service, "s3a");

    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_7_0);
    try {
      ReplicationUtils.checkMinCloudSupport(service, "foo://tree/hello");
    } catch (RuntimeException e) {
      // Expected
    }
  }

  /**
   * isAvailable takes a version string and a BETA suffix counts: 5.15.0 and 6.1.0-BETA report the
   * feature while 6.0.0-BETA and 6.0.0 do not, so availability is not a single lower bound.
   */
  @Test
  public void testReplicationFeatures() {
    Assert.assertTrue(ReplicationUtils.ReplicationFeatures.
        HIVE_REPLICATION_USE_MULTITHREADING.isAvailable("5.15.0"));
    Assert.assertFalse(ReplicationUtils.ReplicationFeatures.
        HIVE_REPLICATION_USE_MULTITHREADING.isAvailable("6.0.0-BETA"));
    Assert.assertFalse(ReplicationUtils.ReplicationFeatures.
        HIVE_REPLICATION_USE_MULTITHREADING.isAvailable("6.0.0"));
    Assert.assertTrue(ReplicationUtils.ReplicationFeatures.
        HIVE_REPLICATION_USE_MULTITHREADING.isAvailable("6.1.0-BETA"));
  }

  /**
   * Feeds XML whose DOCTYPE declares an external entity pointing to a local file and whose
   * property name is that entity. With empty lists of names and values,
   * checkIfConfigPresentWithValue must return false; the test asserts only that result, so an
   * exception from parsing would fail it.
   */
  @Test
  public void testExternalEntityInjection() {
    final String vulnerableInput = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE foo [ <!ENTITY xxe SYSTEM \"file:///etc/passwd\"> ]>\n"
        + "<property><name>&xxe;</name></property>";
    final InputStream vulnerableStream = new ByteArrayInputStream(
        vulnerableInput.getBytes(StandardCharsets.UTF_8));
    final List<String> dummyConfigNames = new ArrayList<>();
    final List<String> dummyValues = new ArrayList<>();
    Assert.assertFalse(ReplicationUtils.checkIfConfigPresentWithValue(
        vulnerableStream, dummyConfigNames, dummyValues));
  }

  /**
   * Both cloud accounts are found by their category names, AWS and AZURE, and are built without
   * persistence. Each helper call below builds fresh arguments and runs checkCloudArgs, so any
   * exception fails the test, except in the account helper, which accepts one matching message.
   */
  @Test
  public void testCheckHdfsCloudArgs() {
    final CmfEntityManager mockEm = Mockito.mock(CmfEntityManager.class);

    final String awsName = DbExternalAccountCategory.AWS.name();
    final String azureName = DbExternalAccountCategory.AZURE.name();
    // The Azure account uses the service principal type and the AWS account the access key type;
    // both keys are non-null so createAccount stores both configs.
    Mockito.when(mockEm.findExternalAccountByName(azureName))
        .thenReturn(createAccount(null,
            azureName, "azureAccountDisplayName",
            DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH,
            "azureAccountAccessKey", "azureAccountSecretKey"));
    Mockito.when(mockEm.findExternalAccountByName(awsName))
        .thenReturn(createAccount(null,
            awsName, "awsAccountDisplayName",
            DbExternalAccountType.AWS_ACCESS_KEY_AUTH,
            "awsAccountKey", "awsAccountNameSecretKey"));

    // Methods below call ReplicationUtils.checkCloudArgs and will throw exception
    // if the given arguments are not valid.

    // check for null, empty, blank and unknown names
    checkHdfsCloudArgsForAccount(null, mockEm);
    // Empty and blank names take the same path as null: accepted, or rejected with the
    // invalid-name message formatted with that exact name.
    checkHdfsCloudArgsForAccount("", mockEm);
    checkHdfsCloudArgsForAccount("   ", mockEm);
    checkHdfsCloudArgsForAccount("unknownAccount", mockEm);

    // check for AWS source
    checkHdfsCloudArgsForSource("/tmp", awsName, mockEm);
    // With the AWS account, a local path and Azure-scheme source paths are all accepted.
    checkHdfsCloudArgsForSource("adl://path/to", awsName, mockEm);
    checkHdfsCloudArgsForSource("abfs://", awsName, mockEm);
    checkHdfsCloudArgsForSource("abfss://", awsName, mockEm);

    // check for AZURE source
    checkHdfsCloudArgsForSource("/tmp", azureName, mockEm);
    checkHdfsCloudArgsForSource("s3a://bucket/path", azureName, mockEm);
    checkHdfsCloudArgsForSource("s3a://", azureName, mockEm);
    checkHdfsCloudArgsForSource("s3a", azureName, mockEm);

    // check for AWS and AZURE destinations
    checkHdfsCloudArgsForDestination("s3a://bucket/path", awsName, mockEm);
    // Each destination pairs a scheme with its matching account: s3a with AWS, and adl, abfs and
    // abfss with Azure.
    checkHdfsCloudArgsForDestination("adl://path/to", azureName, mockEm);
    checkHdfsCloudArgsForDestination("abfs://", azureName, mockEm);
    checkHdfsCloudArgsForDestination("abfss://path", azureName, mockEm);
  }

  /**
   * Runs a source check with a local path; an IllegalArgumentException passes only if its message
   * equals the localized invalid-account-name text for that name, and other exceptions propagate.
   */
  private void checkHdfsCloudArgsForAccount(String accountName,
                                            CmfEntityManager mockEm) {
    try {
      checkHdfsCloudArgsForSource("/tmp", accountName, mockEm);
    } catch (IllegalArgumentException ex) {
      // The expected text is formatted with the raw account name, so null, empty and blank names
      // each produce their own message.
      String errorMessage = I18n.t(DistCpCommand.I18nKeys.CLOUD_ACCOUNT_NAME_INVALID,
          accountName);
      Assert.assertEquals(errorMessage, ex.getMessage());
    }
  }

  /**
   * Sets only the source side of fresh arguments, leaving destination fields as the constructor
   * set them.
   */
  private void checkHdfsCloudArgsForSource(String sourcePath, String sourceAccount,
                                           CmfEntityManager mockEm) {
    final ApiHdfsCloudReplicationArguments cloudArgs = createHdfsCloudArgs();
    cloudArgs.setSourcePath(sourcePath);
    cloudArgs.setSourceAccount(sourceAccount);

    ReplicationUtils.checkCloudArgs(cloudArgs, mockEm);
  }

  /**
   * Sets only the destination side, mirroring the source helper.
   */
  private void checkHdfsCloudArgsForDestination(String destinationPath, String destinationAccount,
                                           CmfEntityManager mockEm) {
    final ApiHdfsCloudReplicationArguments cloudArgs = createHdfsCloudArgs();
    cloudArgs.setDestinationPath(destinationPath);
    cloudArgs.setDestinationAccount(destinationAccount);

    ReplicationUtils.checkCloudArgs(cloudArgs, mockEm);
  }

  /**
   * Base arguments reference service serviceName in cluster clusterName; the other constructor
   * values are fixed so only the path and account set by callers vary.
   */
  private ApiHdfsCloudReplicationArguments createHdfsCloudArgs() {
    return new ApiHdfsCloudReplicationArguments(new ApiServiceRef("clusterName", "serviceName"),
        null, null, "serviceName", 5, "", null, null);
  }

  /**
   * checkPathUriScheme checks a path's scheme against the type of an external account; the last
   * call shows a local path with no scheme passes for that account type.
   */
  @Test
  public void testCheckPathUriScheme() {
    checkAwsUriSchemes();
    checkAdlUriSchemes();
    checkAbfsUriSchemes();
    checkAbfssUriSchemes();
    checkPathUriScheme("/tmp/path/to", DbExternalAccountType.ALTUS_ACCESS_KEY_AUTH);
  }

  /**
   * For AWS types the scheme must be s3a in any letter case, either followed by :// or alone.
   */
  private void checkAwsUriSchemes() {
    checkPathUriScheme("s3a://bucket/path", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    checkPathUriScheme("s3A://bucket", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    checkPathUriScheme("S3A://", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    checkPathUriScheme("S3a", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);

    // Other schemes and s3a with extra or doubled letters must be rejected.
    checkPathUriSchemeAndExpectError("vwe://bucket/path",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    checkPathUriSchemeAndExpectError("NbR://bucket/path",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    checkPathUriSchemeAndExpectError("s3aa://",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    checkPathUriSchemeAndExpectError("S3aA://BUCKET/PATH",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    checkPathUriSchemeAndExpectError("ss3a://bucket/path",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    checkPathUriSchemeAndExpectError("sS3a://bucket/path",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);

    // Any space before or after the scheme must be rejected, even when the letters match.
    checkPathUriSchemeAndExpectError("s3a ",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    checkPathUriSchemeAndExpectError(" s3a:",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    checkPathUriSchemeAndExpectError(" s3a ://bucket/path",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    checkPathUriSchemeAndExpectError(" S3a ://bucket/path",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);

    // Empty, blank and null paths are rejected as well.
    checkPathUriSchemeAndExpectError("",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    checkPathUriSchemeAndExpectError("  ",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    checkPathUriSchemeAndExpectError(null, DbExternalAccountType.AWS_IAM_ROLES_AUTH);
  }

  /**
   * The Azure service principal type accepts adl in any case, alone or with ://.
   */
  private void checkAdlUriSchemes() {
    checkPathUriScheme("adl://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriScheme("AdL",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriScheme("ADL://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);

    // A scheme that only starts with or contains adl, such as adll, aadl or adls, is rejected, as
    // are spaces before or after the scheme.
    checkPathUriSchemeAndExpectError("bgh://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("JTR://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("adll://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("adlL://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("ADlL://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("aadl://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("aADL://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("adls",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("AdlS",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);

    checkPathUriSchemeAndExpectError("adl :",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("ADL :",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" adl://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" ADL://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" adl ://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" ADL ://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);

    checkPathUriSchemeAndExpectError(" ", DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(null, DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
  }

  /**
   * abfs passes under the same Azure type as adl, with the same case-insensitive match and the
   * same rejection of extra letters and surrounding spaces.
   */
  private void checkAbfsUriSchemes() {
    checkPathUriScheme("abfs://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriScheme("AbFs",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriScheme("ABFS://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);

    checkPathUriSchemeAndExpectError("iulz",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("HRtE://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("abfsss:",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("abfSSS:",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("aabfs://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("Aabfs://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("abbfs://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);

    checkPathUriSchemeAndExpectError("abfs ://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("ABfs ://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" abfs://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" aBFs://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" abfs ://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" AbfS ://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
  }

  /**
   * abfss is its own accepted scheme, not a longer abfs; abfsss, aabfss and abffss still fail.
   */
  private void checkAbfssUriSchemes() {
    checkPathUriScheme("abfss",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriScheme("ABFSS://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriScheme("AbfsS://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriScheme("aBFSs://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);

    checkPathUriSchemeAndExpectError("kztjk://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("HRbvR://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("abfsss://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("ABFSSS://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("aabfss:",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("Aabfss://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("abffss",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("abFFSS://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);

    checkPathUriSchemeAndExpectError("abfss ://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError("ABFSS ://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" abfss://path/to",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" AbfsS",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" abfss ://path",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    checkPathUriSchemeAndExpectError(" ABfsS ://",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
  }

  /**
   * An IllegalArgumentException must carry the wrong-scheme message for the account's category,
   * AZURE for ADLS_AD_SVC_PRINC_AUTH and AWS for every other type; any other message fails the
   * assertion.
   */
  private void checkPathUriSchemeAndExpectError(String path,
                                                DbExternalAccountType dbExternalAccountType) {
    try {
      checkPathUriScheme(path, dbExternalAccountType);
    } catch (IllegalArgumentException ex) {
      DbExternalAccountCategory category = DbExternalAccountCategory.AWS;
      if (dbExternalAccountType == DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH) {
        category = DbExternalAccountCategory.AZURE;
      }
      final String errorMessage = I18n.t(
          DistCpCommand.I18nKeys.WRONG_DESTINATION_PATH_URI_SCHEME, category);
      Assert.assertEquals(errorMessage, ex.getMessage());
    }
  }

  /**
   * The account mock stubs only getType, and that type is what each case varies.
   */
  private void checkPathUriScheme(String path,
                                  DbExternalAccountType dbExternalAccountType) {
    final DbExternalAccount dbExternalAccount = Mockito.mock(DbExternalAccount.class);
    Mockito.when(dbExternalAccount.getType()).thenReturn(dbExternalAccountType);
    ReplicationUtils.checkPathUriScheme(path, dbExternalAccount);
  }

}
