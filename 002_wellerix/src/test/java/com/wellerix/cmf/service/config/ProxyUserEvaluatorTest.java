/*
 * Tests that ProxyUserEvaluator turns a service's proxy-user hosts and groups lists into two
 * evaluated properties whose names embed the user the service acts as. Each test calls
 * setupCluster to build one HDFS service on a mocked evaluation context, then calls
 * createProxyConfigs to store HOSTS and GROUPS under a pair of proxy param specs. It then builds a
 * MockProxyUserEvaluator and checks the result with assertProxyUsers. Across the tests, the
 * expected user is the process user name on a non-secure cluster and the Kerberos principal on a
 * secure one. A dependent service's user is expected when the mocked ch returns one, a role
 * group's user when a role type is given, and a default name otherwise.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.core.CoreSettingsParams.HDFS_PROXY_GROUPS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.HDFS_PROXY_HOSTS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.HTTPFS_PROXY_GROUPS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.HTTPFS_PROXY_HOSTS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.KNOX_PROXY_GROUPS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.KNOX_PROXY_HOSTS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.LIVY_PROXY_GROUPS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.LIVY_PROXY_HOSTS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.MAPRED_PROXY_GROUPS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.MAPRED_PROXY_HOSTS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.PHOENIX_PROXY_GROUPS;
import static com.wellerix.cmf.service.core.CoreSettingsParams.PHOENIX_PROXY_HOSTS;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ProxyUserEvaluatorTest extends MockBaseTest {

  /**
   * Values are expected as comma-joined strings, so HOSTS is expected to be emitted as
   * "host1,host2" and GROUPS as "group1,group2".
   */
  private static final Joiner COMMA_JOINER = Joiner.on(",");
  private static final List<String> HOSTS = ImmutableList.of("host1", "host2");
  private static final List<String> GROUPS = ImmutableList.of("group1", "group2");
  private static final String EMITTED_HOSTS = COMMA_JOINER.join(HOSTS);
  private static final String EMITTED_GROUPS = COMMA_JOINER.join(GROUPS);

  /**
   * Both fields are reassigned by every setupCluster call, so createProxyConfigs and the test
   * bodies must run after it.
   */
  private DbCluster cluster;
  private DbService hdfs;

  /**
   * Stubbed in setupCluster so the evaluator is handed hdfs as the service under evaluation, at
   * SERVICE scope, with the cluster's release and sdp.
   */
  @Mock private ConfigEvaluationContext configEvaluationContext;

  /**
   * Uses CDH5_0_0 as the release; only the custom-service tests pass a different one.
   */
  private void setupCluster(boolean secure) {
    setupCluster(secure, CdhReleases.CDH5_0_0);
  }

  private void setupCluster(boolean secure, Release release) {
    // Default stub with no dependent services, so the user comes from hdfs itself or a default.
    // The tests that need a dependent service stub this again after setupCluster, and the later
    // stubbing is the one that answers.
    when(ch.getDependentServicesOfType(any(CmfEntityManager.class), any(DbService.class),
        anyString(), anyBoolean(), anyBoolean()))
        .thenReturn(ImmutableList.<DbService>of());

    cluster = createCluster(1L, "cluster1", release);
    hdfs = createService(1L, "hdfs1", "HDFS", cluster, true);
    // Security is switched on only by setting authentication to kerberos on hdfs; the secure tests
    // rely on this to make a configured principal win over the process user.
    if (secure) {
      createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    }

    when(configEvaluationContext.getSdp()).thenReturn(sdp);
    when(configEvaluationContext.getRelease()).thenReturn(release);
    when(configEvaluationContext.getScope()).thenReturn(Enums.ConfigScope.SERVICE);
    when(configEvaluationContext.getService()).thenReturn(hdfs);
  }

  /**
   * Both lists go on hdfs, the evaluated service, even when the specs belong to another service
   * type such as MapReduce.
   */
  private void createProxyConfigs(ParamSpec<List<String>> hostsPS, ParamSpec<List<String>> groupsPS) {
    createConfig(hdfs, hostsPS, HOSTS);
    createConfig(hdfs, groupsPS, GROUPS);
  }

  @Test
  public void testCurrentServiceUserProxyNonSecure()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(false);

    String customUser = "hdfsx";
    createConfig(hdfs, HdfsParams.HDFS_PROCESS_USER_NAME, customUser);

    // The proxy config is stored after the user, but the order only matters relative to
    // setupCluster.
    createProxyConfigs(HDFS_PROXY_HOSTS, HDFS_PROXY_GROUPS);

    // A null role type makes the user come from service-level config; the expected names are
    // hadoop.proxyuser.hdfsx.hosts and hadoop.proxyuser.hdfsx.groups.
    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
        "HDFS", null, HDFS_PROXY_GROUPS, HDFS_PROXY_HOSTS, false);
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);
    assertProxyUsers(configs, customUser);
  }

  @Test
  public void testCurrentServiceUserProxySecure()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(true);

    String customUser = "hdfsx";
    createConfig(hdfs, HdfsParams.HDFS_PROCESS_USER_NAME, customUser);

    String customPrinc = "hdfsPrinc";
    // On the secure cluster the principal takes precedence over the process user "hdfsx" set just
    // above, so the expected name becomes hadoop.proxyuser.hdfsPrinc.hosts.
    createConfig(hdfs, HdfsParams.HDFS_KERBEROS_PRINC, customPrinc);

    createProxyConfigs(HDFS_PROXY_HOSTS, HDFS_PROXY_GROUPS);

    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
        "HDFS", null, HDFS_PROXY_GROUPS, HDFS_PROXY_HOSTS, false);
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);
    assertProxyUsers(configs, customPrinc);
  }

  @Test
  public void testUserProxyNonSecure()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(false);

    DbService proxyService = createService(1L, "mr1", "MAPREDUCE", cluster, true);

    // Re-stubbed so the lookup returns mr1, which makes the evaluator take the user from the
    // MapReduce service rather than from hdfs.
    when(ch.getDependentServicesOfType(any(CmfEntityManager.class), any(DbService.class),
        anyString(), anyBoolean(), anyBoolean()))
        .thenReturn(Lists.newArrayList(proxyService));

    String customUser = "mrx";
    createConfig(proxyService, MapReduceParams.MAPREDUCE_PROCESS_USER_NAME, customUser);
    // DFS_CONNECTOR points mr1 at hdfs, tying the dependent service to the one being evaluated.
    createConfig(proxyService, MapReduceParams.DFS_CONNECTOR, hdfs);

    createProxyConfigs(MAPRED_PROXY_HOSTS, MAPRED_PROXY_GROUPS);

    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
        "MAPREDUCE", null, MAPRED_PROXY_GROUPS, MAPRED_PROXY_HOSTS, false);
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);
    assertProxyUsers(configs, customUser);
  }

  @Test
  public void testUserProxySecure()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(true);

    DbService proxyService = createService(1L, "mr1", "MAPREDUCE", cluster, true);

    when(ch.getDependentServicesOfType(any(CmfEntityManager.class), any(DbService.class),
        anyString(), anyBoolean(), anyBoolean()))
        .thenReturn(Lists.newArrayList(proxyService));

    String customUser = "mrx";
    createConfig(proxyService, MapReduceParams.MAPREDUCE_PROCESS_USER_NAME, customUser);
    createConfig(proxyService, MapReduceParams.DFS_CONNECTOR, hdfs);

    createProxyConfigs(MAPRED_PROXY_HOSTS, MAPRED_PROXY_GROUPS);

    String customPrinc = "mapredPrinc";
    // The principal is set on mr1 rather than hdfs, and the expected property names use
    // "mapredPrinc" instead of the process user "mrx".
    createConfig(proxyService, MapReduceParams.MAPREDUCE_KERBEROS_PRINC, customPrinc);

    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
        "MAPREDUCE", null, MAPRED_PROXY_GROUPS, MAPRED_PROXY_HOSTS, false);
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);
    assertProxyUsers(configs, customPrinc);
  }

  @Test
  public void testRoleUserProxyNonSecure()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(false);

    String customUser = "httpfsx";
    // The user is set on the HTTPFS base role config group rather than on the service, so only an
    // evaluator given that role type should find it.
    createConfig(hdfs.getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.HTTPFS.name()),
        HdfsParams.HTTPFS_PROCESS_USER_NAME, customUser);

    createProxyConfigs(HTTPFS_PROXY_HOSTS, HTTPFS_PROXY_GROUPS);

    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
        "HDFS", HdfsServiceHandler.RoleNames.HTTPFS.name(), HTTPFS_PROXY_GROUPS, HTTPFS_PROXY_HOSTS, false);
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);
    assertProxyUsers(configs, customUser);
  }

  @Test
  public void testRoleUserProxySecure()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(true);

    String customUser = "httpfsx";
    createConfig(hdfs.getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.HTTPFS.name()),
        HdfsParams.HTTPFS_PROCESS_USER_NAME, customUser);

    createProxyConfigs(HTTPFS_PROXY_HOSTS, HTTPFS_PROXY_GROUPS);

    String customPrinc = "httpfsPrinc";
    // The principal is set on the same role group as the user and is expected to override it
    // because the cluster is secure.
    createConfig(hdfs.getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.HTTPFS.name()),
        HdfsParams.HTTPFS_KERBEROS_PRINC, customPrinc);

    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
        "HDFS", HdfsServiceHandler.RoleNames.HTTPFS.name(), HTTPFS_PROXY_GROUPS, HTTPFS_PROXY_HOSTS, false);
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);
    assertProxyUsers(configs, customPrinc);
  }

  @Test
  public void testNoDependentServiceDefaultUserProxyNonSecure()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(false);

    // No dependent service and no MapReduce user are configured, so the expected user is the
    // fallback "mapred".
    createProxyConfigs(MAPRED_PROXY_HOSTS, MAPRED_PROXY_GROUPS);
    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
        "MAPREDUCE", null, MAPRED_PROXY_GROUPS, MAPRED_PROXY_HOSTS, false);
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);
    assertProxyUsers(configs, "mapred");
  }

  @Test
  public void testNoDependentServiceDefaultUserProxySecure()
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(true);

    // Even with kerberos on, no principal is configured anywhere, so the fallback "mapred" is
    // still expected.
    createProxyConfigs(MAPRED_PROXY_HOSTS, MAPRED_PROXY_GROUPS);
    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
        "MAPREDUCE", null, MAPRED_PROXY_GROUPS, MAPRED_PROXY_HOSTS, false);
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);
    assertProxyUsers(configs, "mapred");
  }

  @Test
  public void testEmitGroupsFirst() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(false);

    String customUser = "hdfsx";
    createConfig(hdfs, HdfsParams.HDFS_PROCESS_USER_NAME, customUser);

    createProxyConfigs(HDFS_PROXY_HOSTS, HDFS_PROXY_GROUPS);

    // The final argument true asks for the groups property before the hosts property, which the
    // three-argument assertProxyUsers checks by position.
    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
      "HDFS", null, HDFS_PROXY_GROUPS, HDFS_PROXY_HOSTS, true);

    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);

    assertProxyUsers(configs, customUser, true);
  }

  @Test
  public void testPropertyNameFormat() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    setupCluster(false);

    createProxyConfigs(MAPRED_PROXY_HOSTS, MAPRED_PROXY_GROUPS);

    // The format takes the user first and then "hosts" or "groups", so the expected names here are
    // custom.format.mapred.hosts and custom.format.mapred.groups.
    String customFormat = "custom.format.%s.%s";
    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
      customFormat, "MAPREDUCE", null, MAPRED_PROXY_GROUPS, MAPRED_PROXY_HOSTS, false);

    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);

    assertProxyUsers(configs, "mapred", false, customFormat);
  }

  @Test
  public void testKnoxProxyUser() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    testCSDProxyUser(ProxyUserParamSpecs.ProxyUserType.KNOX, "KNOX", KNOX_PROXY_HOSTS, KNOX_PROXY_GROUPS);
  }

  @Test
  public void testLivyProxyUser() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    testCSDProxyUser(ProxyUserParamSpecs.ProxyUserType.LIVY, "LIVY", LIVY_PROXY_HOSTS, LIVY_PROXY_GROUPS);
  }

  @Test
  public void testPhoenixProxyUser() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    testCSDProxyUser(ProxyUserParamSpecs.ProxyUserType.PHOENIX, "PHOENIX", PHOENIX_PROXY_HOSTS, PHOENIX_PROXY_GROUPS);
  }

  /**
   * Shared body for the custom service types: it uses LATEST_CDH_RELEASE and passes
   * type.getProxyUser() as the evaluator's default user. That same name is then expected in the
   * property names, since no service or dependent user is configured.
   */
  private void testCSDProxyUser(ProxyUserParamSpecs.ProxyUserType type,
                                String serviceType,
                                ParamSpec<List<String>> hostsConfig,
                                ParamSpec<List<String>> groupsConfig)
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {

    setupCluster(false, CdhReleases.LATEST_CDH_RELEASE);
    createProxyConfigs(hostsConfig, groupsConfig);

    ProxyUserEvaluator evaluator = new MockProxyUserEvaluator(
      serviceType, null, groupsConfig, hostsConfig, false, type.getProxyUser());
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(configEvaluationContext, null);
    assertProxyUsers(configs, type.getProxyUser(), false);
  }


  /**
   * Defaults to hosts first with the hadoop.proxyuser format.
   */
  private void assertProxyUsers(List<EvaluatedConfig> configs, String user) {
    assertProxyUsers(configs, user, false);
  }

  private void assertProxyUsers(List<EvaluatedConfig> configs, String user, boolean groupsFirst) {
    assertProxyUsers(configs, user, groupsFirst, "hadoop.proxyuser.%s.%s");
  }

  private void assertProxyUsers(List<EvaluatedConfig> configs,
    String user,
    boolean groupsFirst,
    String propertyNameFormat) {

    // Exactly one hosts entry and one groups entry must be emitted, with no extra properties.
    assertEquals(2, configs.size());

    // For example, user "hdfsx" with the default format gives hadoop.proxyuser.hdfsx.hosts with
    // the value "host1,host2".
    EvaluatedConfig expectedHosts = new EvaluatedConfig(
        String.format(propertyNameFormat, user, "hosts"),
      EMITTED_HOSTS);
    EvaluatedConfig expectedGroups = new EvaluatedConfig(
        String.format(propertyNameFormat, user, "groups"),
      EMITTED_GROUPS);

    // Order is checked by list index, so swapping the emitted entries fails the test even when
    // both values are correct.
    if (groupsFirst) {
      assertEquals(expectedGroups, configs.get(0));
      assertEquals(expectedHosts, configs.get(1));
    } else {
      assertEquals(expectedHosts, configs.get(0));
      assertEquals(expectedGroups, configs.get(1));
    }
  }

  /**
   * Adds no overrides; it only supplies constructors that fill in the default property name format
   * and the default user.
   */
  private class MockProxyUserEvaluator extends ProxyUserEvaluator {

    /**
     * Takes an explicit format and passes it straight to the six-argument super constructor, with
     * no default user.
     */
    public MockProxyUserEvaluator(String propertyNameFormat,
      String serviceType,
      String roleType,
      ParamSpec<List<String>> groupsPS,
      ParamSpec<List<String>> hostsPS,
      boolean emitGroupsFirst) {
      super(propertyNameFormat, serviceType, roleType, groupsPS, hostsPS, emitGroupsFirst);
    }

    /**
     * Note that the groups spec comes before the hosts spec in every constructor. This one
     * forwards to the six-argument overload below with a null default user.
     */
    public MockProxyUserEvaluator(String serviceType,
                                  String roleType,
                                  ParamSpec<List<String>> groupsPS,
                                  ParamSpec<List<String>> hostsPS,
                                  boolean emitGroupsFirst) {
      this(serviceType, roleType, groupsPS, hostsPS, emitGroupsFirst, null);
    }

    public MockProxyUserEvaluator(String serviceType,
                                  String roleType,
                                  ParamSpec<List<String>> groupsPS,
                                  ParamSpec<List<String>> hostsPS,
                                  boolean emitGroupsFirst,
                                  String defaultUser) {
      // Fixes the format to hadoop.proxyuser.%s.%s and passes defaultUser through, which only the
      // custom-service tests set.
      super("hadoop.proxyuser.%s.%s", serviceType, roleType, groupsPS, hostsPS, emitGroupsFirst, defaultUser);
    }
  }

}
