/*
 * Checks that the CONFIGURATION rules produce the expected KMS-related configs, using a mocked
 * cluster. The cluster holds HDFS, two ZooKeeper services, a plain KMS, a Keytrustee KMS and two
 * Ranger KMS variants. Setup registers each mock with a mocked ServiceHandlerRegistry, sets a
 * mocked CmfEntityManager as current, and builds a shared base fact list. Each test stubs
 * credential or SSL behaviour, then calls assertResultsStrict with those facts plus one
 * ServiceConfiguration that picks the service being configured. The static entity manager is set
 * before each test and cleared after it.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class KmsRulesTest extends RulesBaseTest {

  /**
   * Every mock except the two Ranger KMS services is built on this release.
   */
  private static final Release CDH5_RELEASE = CdhReleases.CDH5_5_0;
  /**
   * Used only for the Ranger KMS and Ranger KMS KTS services.
   */
  private static final Release CDH7_RELEASE = CdhReleases.LATEST_CDH7_RELEASE;

  private ServiceHandlerRegistry shr;
  private DbCluster cluster = null;
  private DbService hdfs = null;
  private ServiceHandler hdfsSh = null;
  private DbService zk1 = null;
  private DbService zk2 = null;
  private ServiceHandler zkSh = null;
  private DbService kmsSvc = null;
  private DbRoleConfigGroup kmsRoleGroup = null;
  private DbRole kmsRole = null;

  private DbService ktKmsSvc = null;
  private DbRoleConfigGroup ktKmsRoleGroup = null;
  private DbRole ktKmsRole = null;
  private DbService rangerKms = null;
  private DbService rangerKmsKts = null;
  private CmfEntityManager cmfEm = null;

  /**
   * Base facts shared by every test; getFacts appends the per-test facts to a copy of this list.
   */
  private List<Object> facts = null;

  @Before
  public void setupKmsMocks() {
    shr = Mockito.mock(ServiceHandlerRegistry.class);
    cluster = Mockito.mock(DbCluster.class);

    // HDFS
    hdfs = mockService(cluster, "HDFS", CDH5_RELEASE);
    hdfsSh = Mockito.mock(ServiceHandler.class);
    // shr must map hdfs to hdfsSh so that lookups that start from the HDFS service reach the
    // stubbed connector below.
    Mockito.when(shr.get(hdfs)).thenReturn(hdfsSh);
    // The stub matches only when the context equals ConnectorContext.of(hdfs), so the
    // DfsConnector.TYPE lookup must use the hdfs service itself.
    Mockito.when(hdfsSh.supportsConnectorType(DfsConnector.TYPE,
        ConnectorContext.of(hdfs))).thenReturn(true);
    DfsConnector dfsConnector = Mockito.mock(DfsConnector.class);
    Mockito.when(hdfsSh.createConnector(DfsConnector.TYPE, hdfs))
      .thenReturn(dfsConnector);

    // ZOOKEEPER
    zkSh = Mockito.mock(ServiceHandler.class);
    zk1 = mockService(cluster, "ZOOKEEPER", CDH5_RELEASE);
    Mockito.when(shr.get(zk1)).thenReturn(zkSh);
    zk2 = mockService(cluster, "ZOOKEEPER", CDH5_RELEASE);
    Mockito.when(shr.get(zk2)).thenReturn(zkSh);

    // KMS
    kmsSvc = mockService(cluster, "KMS", CDH5_RELEASE);
    kmsRoleGroup = mockGroup(kmsSvc, "KMS", CDH5_RELEASE);
    kmsRole = mockRole(kmsSvc, kmsRoleGroup, CDH5_RELEASE);

    // KMS Keytrustee
    ktKmsSvc = mockService(cluster, "KEYTRUSTEE", CDH5_RELEASE);
    ktKmsRoleGroup = mockGroup(ktKmsSvc, "KMS_KEYTRUSTEE", CDH5_RELEASE);
    ktKmsRole = mockRole(ktKmsSvc, ktKmsRoleGroup, CDH5_RELEASE);
    ServiceHandler ktKmsSh = Mockito.mock(ServiceHandler.class);
    Mockito.when(shr.get(ktKmsSvc)).thenReturn(ktKmsSh);
    ParamSpec ktKmsPs = Mockito.mock(ParamSpec.class);
    // The Keytrustee handler reports one Kerberos change: a ParamSpec with template name
    // hadoop_kms_authentication_type mapped to "kerberos". That matches the config every Kerberos
    // test expects.
    Mockito.when(ktKmsSh.getConfigChangesForKerberos(ktKmsSvc))
      .thenReturn(ImmutableMap.of(ktKmsPs, "kerberos"));
    Mockito.when(ktKmsPs.getTemplateName()).thenReturn("hadoop_kms_authentication_type");

    rangerKms = mockService(cluster, "RANGER_KMS", CDH7_RELEASE);
    rangerKmsKts = mockService(cluster, "RANGER_KMS_KTS", CDH7_RELEASE);


    // CMF EM
    cmfEm = Mockito.mock(CmfEntityManager.class);
    // requiresCredentials stubs take cmfEm as an argument, so they match only calls made with this
    // exact instance.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEm);

    // No ServiceConfiguration is in the base list, so a test chooses the configured service by
    // passing one to getFacts.
    facts = Lists.newArrayList(cluster, hdfs, zk1, zk2, kmsSvc, kmsRole,
      ktKmsSvc, ktKmsRole, rangerKms, rangerKmsKts);
  }

  /**
   * Stubs isSslEnabled on whatever connector the lookup from hdfs returns through shr; with the
   * setup stubs this is the dfsConnector mock.
   */
  private void turnOnDfsSsl() {
    DfsConnector dfsConnector =
      ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(shr, hdfs,
        DfsConnector.TYPE);
    Mockito.when(dfsConnector.isSslEnabled()).thenReturn(true);
  }

  @After
  public void cleanupMocks() {
    // Clears the static current manager so later tests do not inherit this test's mock.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * Returns a new array and leaves the shared list unchanged; each extra fact is appended after
   * the base facts.
   */
  private Object[] getFacts(Object... extraFacts) {
    return ImmutableList.builder().addAll(facts).add(extraFacts).build()
        .toArray();
  }

  @Test
  public void testKtKmsKerberos() {
    // HDFS and both ZooKeeper services need credentials, so the SASL ZooKeeper auth type is
    // expected alongside Kerberos.
    Mockito.when(hdfsSh.requiresCredentials(cmfEm, hdfs)).thenReturn(true);
    Mockito.when(zkSh.requiresCredentials(cmfEm, zk1)).thenReturn(true);
    Mockito.when(zkSh.requiresCredentials(cmfEm, zk2)).thenReturn(true);

    Set<DbConfig> expectedConfigs = ImmutableSet.of(
      new DbConfig(ktKmsSvc,
        "hadoop_kms_authentication_signer_secret_provider_zookeeper_auth_type",
        "sasl"),
      new DbConfig(ktKmsSvc, "hadoop_kms_authentication_type", "kerberos"));
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
      shr, expectedConfigs, getFacts(new ServiceConfiguration(ktKmsSvc)));
  }

  @Test
  public void testKtKmsKerberosOneZkNotKerberized() {
    Mockito.when(hdfsSh.requiresCredentials(cmfEm, hdfs)).thenReturn(true);
    Mockito.when(zkSh.requiresCredentials(cmfEm, zk1)).thenReturn(true);
    // With zk2 not needing credentials, only the Kerberos auth type is expected and the SASL
    // setting must not appear.
    Mockito.when(zkSh.requiresCredentials(cmfEm, zk2)).thenReturn(false);

    Set<DbConfig> expectedConfigs = ImmutableSet.of(
      new DbConfig(ktKmsSvc, "hadoop_kms_authentication_type", "kerberos"));
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
      shr, expectedConfigs, getFacts(new ServiceConfiguration(ktKmsSvc)));
  }

  @Test
  public void testKtKmsKerberosNoZkKerberized() {
    Mockito.when(hdfsSh.requiresCredentials(cmfEm, hdfs)).thenReturn(true);
    // No ZooKeeper service needs credentials, so again only the Kerberos auth type is expected.
    Mockito.when(zkSh.requiresCredentials(cmfEm, zk1)).thenReturn(false);
    Mockito.when(zkSh.requiresCredentials(cmfEm, zk2)).thenReturn(false);

    Set<DbConfig> expectedConfigs = ImmutableSet.of(
      new DbConfig(ktKmsSvc, "hadoop_kms_authentication_type", "kerberos"));
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
      shr, expectedConfigs, getFacts(new ServiceConfiguration(ktKmsSvc)));
  }

  @Test
  public void testKmsSsl() {
    // With DFS SSL on, the KMS role group is expected to get ssl_enabled=true.
    turnOnDfsSsl();

    Set<DbConfig> expectedConfigs = ImmutableSet.of(
      new DbConfig(kmsSvc, kmsRoleGroup, "ssl_enabled", "true"));
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
      shr, expectedConfigs, getFacts(new ServiceConfiguration(kmsSvc)));
  }

  @Test
  public void testKtKmsSsl() {
    // Same check as testKmsSsl, but on the Keytrustee KMS role group.
    turnOnDfsSsl();

    Set<DbConfig> expectedConfigs = ImmutableSet.of(
      new DbConfig(ktKmsSvc, ktKmsRoleGroup, "ssl_enabled", "true"));
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
      shr, expectedConfigs, getFacts(new ServiceConfiguration(ktKmsSvc)));
  }

  @Test
  public void testHdfsRangerKmsDependency() {
    // Without this stub the mock would return null, and the expected HDFS KMS connector value is
    // built from this name.
    Mockito.when(rangerKms.getName()).thenReturn("ranger_kms1");
    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        new DbConfig(hdfs, CoreSettingsParams.KMS_CONNECTOR.getTemplateName(),
            rangerKms.getName()));
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
        shr, expectedConfigs, getFacts(new ServiceConfiguration(rangerKms)));
  }

  @Test
  public void testHdfsRangerKmsKtsDependency() {
    // The expected HDFS KMS connector value comes from the stubbed Ranger KMS KTS name.
    Mockito.when(rangerKmsKts.getName()).thenReturn("ranger_kms_kts1");
    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        new DbConfig(hdfs, CoreSettingsParams.KMS_CONNECTOR.getTemplateName(),
            rangerKmsKts.getName()));
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
        shr, expectedConfigs, getFacts(new ServiceConfiguration(rangerKmsKts)));
  }
}
