/*
 * Checks what lands in hadoop.security.auth_to_local in the core-site.xml generated for an HDFS
 * NameNode and DataNode, depending on whether Ranger, a KMS, a KTS service and Kerberos are
 * present. Class setup loads the Ranger and Ranger KMS KTS bundles and builds a handler from the
 * ECHO_KMS CSD bundle. createCluster assembles a fixed base cluster and adds the optional services
 * per flag. Each test builds the expected default rules with makeAuthToLocalRulesRanger from the
 * realm and a principal map. It then either expects those rules present or expects only the user
 * rules from the extra auth_to_local setting.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class RangerAuthToLocalEvaluatorTest extends MockBaseTest {
  private static final String ECHO_KMS_ST = "ECHO_KMS";
  private static final String ECHO_KMS_SERVER = "ECHO_KMS_SERVER";
  private static final String RANGER_KMS_KTS_ST = "RANGER_KMS_KTS";
  private static final String RANGER_KMS_SERVER_KTS_RT =
      "RANGER_KMS_SERVER_KTS";
  /**
   * Built once in setup and shared by every test; the registry returns it for the KMS service each
   * time createCluster adds one.
   */
  private static ServiceHandler kmsHandler;

  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(ImmutableList.of(
        CsdTestUtils.getRangerBundle(),
        CsdTestUtils.getRangerKmsKtsBundle()
    ));
    CsdBundle kmsBundle = CsdTestUtils.createBundle(new File(CsdTestUtils.CSD_FILES_PATH, ECHO_KMS_ST));
    // Built against the latest CDH 7 release, the same version createCluster uses for every
    // cluster.
    kmsHandler = CsdTestUtils.createServiceHandlerFromBundle(kmsBundle, sdp, CdhReleases.LATEST_CDH7_RELEASE);
  }

  private MockTestCluster createCluster(boolean hasRanger, boolean hasKms,
      boolean hasKts, boolean hasKerberos) throws ParamParseException {
    // Every cluster has the same base: HDFS, ZooKeeper, Solr, YARN and Hive roles on host1 and
    // Impala on host3. That leaves host2 for the optional Ranger admin, KMS and KTS roles.
    MockTestCluster c =
        MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
            .services("HDFS", "HIVE", "SOLR", "YARN", "ZOOKEEPER", "IMPALA")
            .hostCount(3)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
            .roles("yarn1", "host1", MockTestCluster.RM_RT,
                MockTestCluster.NM_RT,
                MockTestCluster.JHS_RT)
            .roles("hive1", "host1", MockTestCluster.HS2_RT, MockTestCluster.HMS_RT)
            .roles("impala1", "host3", MockTestCluster.IMPALAD_RT,
                MockTestCluster.IMPCATALOG_RT,
                MockTestCluster.IMPSTATESTORE_RT)
            .build();

    DbService hdfs = c.getService("hdfs1");

    if (hasRanger) {
      c.addService("RANGER");
      c.addRole("ranger1", "host2", "RANGER_ADMIN");
      c.addRole("ranger1", "host1", "RANGER_TAGSYNC");
      c.addRole("ranger1", "host1", "RANGER_USERSYNC");
    }
    if (hasKms) {
      c.addService(ECHO_KMS_ST);
      c.addRole("echo_kms1", "host2", ECHO_KMS_SERVER);

      // The KMS service is added under the echo type but stubbed to report RANGER_KMS. Its
      // registry lookup is stubbed to return kmsHandler, so a type or handler lookup through these
      // mocks yields RANGER_KMS and the echo-bundle handler.
      DbService rangerKmsService = c.getService("echo_kms1");
      Mockito.when(rangerKmsService.getServiceType()).thenReturn("RANGER_KMS");
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      Mockito.doReturn(kmsHandler).when(shr).get(rangerKmsService);
    }
    if (hasKts) {
      c.addService(RANGER_KMS_KTS_ST);
      c.addRole("ranger_kms_kts1", "host2", RANGER_KMS_SERVER_KTS_RT);
    }
    if (hasKerberos) {
      // Kerberos decides which check a test makes: those that enable it expect the Ranger default
      // rules, the others expect only user rules.
      c.enableKerberos();
    }
    // Applied whatever the flags, so every cluster's HDFS has a name directory and a data
    // directory with an empty prefix.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
    return c;
  }

  @Test
  public void testClusterKMS() throws ParamParseException {
    MockTestCluster cluster = createCluster(true, true, false, true);
    String realm =
        ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, em.getScmConfigProvider());
    // The linked map fixes the order in which the helper receives the principals. The resulting
    // rules are joined one per line into a single expected string, here including keyadmin mapped
    // to rangerkms.
    Map<String, String> principals = Maps.newLinkedHashMap();
    principals.put("ranger", "rangeradmin");
    principals.put("rangertagsync", "rangertagsync");
    principals.put("rangerusersync", "rangerusersync");
    principals.put("keyadmin", "rangerkms");
    String defaultPlusKmsRules = StringUtils.join(
        HadoopCommonHelpers.makeAuthToLocalRulesRanger(
            realm, principals), "\n");

    testRulesExist(defaultPlusKmsRules, cluster);
  }

  @Test
  public void testClusterKTS() throws ParamParseException {
    MockTestCluster cluster = createCluster(true, false, true, true);
    String realm =
        ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, em.getScmConfigProvider());
    // Same expected rules as the KMS case, keyadmin included, while this cluster has the KTS
    // service and no KMS.
    Map<String, String> principals = Maps.newLinkedHashMap();
    principals.put("ranger", "rangeradmin");
    principals.put("rangertagsync", "rangertagsync");
    principals.put("rangerusersync", "rangerusersync");
    principals.put("keyadmin", "rangerkms");
    String defaultPlusKmsRules = StringUtils.join(
        HadoopCommonHelpers.makeAuthToLocalRulesRanger(
            realm, principals), "\n");

    testRulesExist(defaultPlusKmsRules, cluster);
  }

  @Test
  public void testClusterRanger() throws ParamParseException {
    MockTestCluster cluster = createCluster(true, false, false, true);
    DbService hdfs = cluster.getService("hdfs1");

    String realm =
        ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, em.getScmConfigProvider());
    // Without a KMS, keyadmin is left out of the expected defaults.
    Map<String, String> principals = Maps.newLinkedHashMap();
    principals.put("ranger", "rangeradmin");
    principals.put("rangertagsync", "rangertagsync");
    principals.put("rangerusersync", "rangerusersync");
    String defaultRules = StringUtils.join(HadoopCommonHelpers.makeAuthToLocalRulesRanger(
        realm, principals), "\n");
    // A user rule distinct from every default, so its presence shows the extra rules setting was
    // applied.
    String testRule = "RULE:[1:$1@$0](.*@HADOOP.COM)s/.*/test/";

    testRulesExist(defaultRules, cluster);

    // Test user-only
    createConfig(hdfs, HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES, "");
    // An empty extra rules setting is expected to drop the defaults; testOnlyUserRulesExist then
    // overwrites the setting with its own rule.
    testOnlyUserRulesExist(defaultRules, cluster);

    // Test default and user
    createConfig(hdfs, HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES, "{DEFAULT_RULES}\n" + testRule);
    // The {DEFAULT_RULES} token is expected to expand in place, so the defaults come first, then a
    // newline and the test rule.
    testRulesExist(defaultRules.concat("\n").concat(testRule), cluster);
  }

  @Test
  public void testClusterNoKerberos() throws ParamParseException {
    // Ranger is present but Kerberos is not, so the defaults must be absent and only the user rule
    // may appear.
    MockTestCluster clusterNoKerberos = createCluster(true, false, false, false);
    String realm =
        ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, em.getScmConfigProvider());
    Map<String, String> principals = Maps.newLinkedHashMap();
    principals.put("ranger", "rangeradmin");
    principals.put("rangertagsync", "rangertagsync");
    principals.put("rangerusersync", "rangerusersync");
    principals.put("keyadmin", "rangerkms");
    String defaultPlusKmsRules = StringUtils.join(
        HadoopCommonHelpers.makeAuthToLocalRulesRanger(
            realm, principals), "\n");

    testOnlyUserRulesExist(defaultPlusKmsRules, clusterNoKerberos);
  }

  @Test
  public void testClusterKMSNoKerberos() throws ParamParseException {
    // Adding a KMS does not bring the defaults back while Kerberos is off.
    MockTestCluster clusterNoKerberos = createCluster(true, true, false, false);
    String realm =
        ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, em.getScmConfigProvider());
    Map<String, String> principals = Maps.newLinkedHashMap();
    principals.put("ranger", "rangeradmin");
    principals.put("rangertagsync", "rangertagsync");
    principals.put("rangerusersync", "rangerusersync");
    principals.put("keyadmin", "rangerkms");
    String defaultPlusKmsRules = StringUtils.join(
        HadoopCommonHelpers.makeAuthToLocalRulesRanger(
            realm, principals), "\n");

    testOnlyUserRulesExist(defaultPlusKmsRules, clusterNoKerberos);
  }

  @Test
  public void testClusterKTSNoKerberos() throws ParamParseException {
    // Likewise for the KTS service without Kerberos.
    MockTestCluster clusterNoKerberos = createCluster(true, false, true, false);
    String realm =
        ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, em.getScmConfigProvider());
    Map<String, String> principals = Maps.newLinkedHashMap();
    principals.put("ranger", "rangeradmin");
    principals.put("rangertagsync", "rangertagsync");
    principals.put("rangerusersync", "rangerusersync");
    principals.put("keyadmin", "rangerkms");
    String defaultPlusKmsRules = StringUtils.join(
        HadoopCommonHelpers.makeAuthToLocalRulesRanger(
            realm, principals), "\n");

    testOnlyUserRulesExist(defaultPlusKmsRules, clusterNoKerberos);
  }

  @Test
  public void testClusterNoRanger() throws ParamParseException {
    // With no optional service and no Kerberos, the Ranger rules are expected absent as well.
    MockTestCluster clusterNoRanger = createCluster(false, false, false, false);
    String realm =
        ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, em.getScmConfigProvider());
    Map<String, String> principals = Maps.newLinkedHashMap();
    principals.put("ranger", "rangeradmin");
    principals.put("rangertagsync", "rangertagsync");
    principals.put("rangerusersync", "rangerusersync");
    principals.put("keyadmin", "rangerkms");
    String defaultPlusKmsRules = StringUtils.join(
        HadoopCommonHelpers.makeAuthToLocalRulesRanger(
            realm, principals), "\n");

    testOnlyUserRulesExist(defaultPlusKmsRules, clusterNoRanger);
  }

  /**
   * Checks both the NameNode and the DataNode on host1, so the rules must reach core-site.xml for
   * either role.
   */
  private void testRulesExist(String rules, MockTestCluster cluster) {
    DbRole nameNode = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    DbRole dataNode = cluster.getRole("hdfs1", "host1", MockTestCluster.DN_RT);

    // Check the core-site for the rules
    Assert.assertThat(generateConfigs(nameNode, "core-site.xml"),
        CoreMatchers.allOf((Matcher) EvaluatedConfigMatchers.configContains(rules, "hadoop.security.auth_to_local")));
    Assert.assertThat(generateConfigs(dataNode, "core-site.xml"),
        CoreMatchers.allOf((Matcher) EvaluatedConfigMatchers.configContains(rules, "hadoop.security.auth_to_local")));
  }

  /**
   * Counterpart of testRulesExist: fails if the configContains matcher accepts either role's
   * generated core-site.xml configs.
   */
  private void testRulesDontExist(String rules, MockTestCluster cluster) {
    DbRole nameNode = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    DbRole dataNode = cluster.getRole("hdfs1", "host1", MockTestCluster.DN_RT);

    // Check the core-site for the rules
    Assert.assertThat(generateConfigs(nameNode, "core-site.xml"),
        CoreMatchers.not(EvaluatedConfigMatchers.configContains(rules, "hadoop.security.auth_to_local")));
    Assert.assertThat(generateConfigs(dataNode, "core-site.xml"),
        CoreMatchers.not(EvaluatedConfigMatchers.configContains(rules, "hadoop.security.auth_to_local")));
  }

  /**
   * Changes the cluster: after asserting the defaults are absent, it sets the extra rules to the
   * test rule. Later checks on the same cluster see that setting until it is overwritten.
   */
  private void testOnlyUserRulesExist(String defaultRules, MockTestCluster cluster) {
    String testRule = "RULE:[1:$1@$0](.*@HADOOP.COM)s/.*/test/";
    DbService hdfs = cluster.getService("hdfs1");

    // Runs before the user rule is written, so it checks the cluster exactly as the caller left
    // it.
    testRulesDontExist(defaultRules, cluster);

    // Test user-only rules
    createConfig(hdfs, HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES, testRule);
    testRulesExist(testRule, cluster);
  }
}
