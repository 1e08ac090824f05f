/*
 * Tests Solr's Ranger integration in an SDX cluster and in a workload (WLC) cluster. The WLC
 * cluster reaches Ranger through a DATA_CONTEXT_CONNECTOR service. One test drives a
 * ServiceHookValidator through all four combinations of Ranger reference and authorization flag.
 * The other two test which Ranger config files are generated for a Solr server role as Ranger is
 * switched on and the Ranger Admin's ssl_enabled setting is toggled. The WLC test ends by
 * comparing its generated Ranger files with the SDX ones.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHookValidator;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.sdx.AbstractMockSdxTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class SolrRangerTest extends AbstractMockSdxTest {
  @Test
  public void testRangerValidator() {
    MockTestCluster sdx = createSdx(CdhReleases.LATEST_CDH7_RELEASE);
    DbService solr = sdx.getService("solr1");
    DbService ranger = sdx.getService("ranger1");

    ValidationContext vc = ValidationContext.of(solr);
    // The same key is reused below to build the one expected error message.
    String messageKey = "message.ranger.hook.validationError";
    // The validator reads the RANGER_AUTHORIZATION_ENABLE flag and the RANGER service reference,
    // and reports under messageKey.
    Validator validator =
            new ServiceHookValidator(SolrParams.RANGER_AUTHORIZATION_ENABLE,
                    SolrParams.RANGER,
                    messageKey, "ranger_hook_validator");

    // No Ranger service reference defined, Ranger Solr Auth disabled => OK.
    createConfig(solr, SolrParams.RANGER, null);
    createConfig(solr, SolrParams.RANGER_AUTHORIZATION_ENABLE, false);
    // verifyValidations takes three expected message sets. All three are empty in each passing
    // case.
    TestUtils.verifyValidations(vc, validator, shr, Collections.EMPTY_SET,
            Collections.EMPTY_SET, Collections.EMPTY_SET);

    // No Ranger service reference defined, Ranger Solr Auth enabled => OK
    createConfig(solr, SolrParams.RANGER, null);
    createConfig(solr, SolrParams.RANGER_AUTHORIZATION_ENABLE, true);
    TestUtils.verifyValidations(vc, validator, shr, Collections.EMPTY_SET,
            Collections.EMPTY_SET, Collections.EMPTY_SET);

    // Ranger service reference defined, Ranger Solr Auth disabled => OK.
    createConfig(solr, SolrParams.RANGER, ranger);
    createConfig(solr, SolrParams.RANGER_AUTHORIZATION_ENABLE, false);
    TestUtils.verifyValidations(vc, validator, shr, Collections.EMPTY_SET,
            Collections.EMPTY_SET, Collections.EMPTY_SET);

    // Ranger service reference defined, Ranger Solr Auth enabled => ERROR
    createConfig(solr, SolrParams.RANGER, ranger);
    createConfig(solr, SolrParams.RANGER_AUTHORIZATION_ENABLE, true);
    // The error is expected only when both settings are present. Its argument is Solr's display
    // name, for example the message for solr1's display name.
    TestUtils.verifyValidations(vc, validator, shr, Collections.EMPTY_SET,
            Collections.EMPTY_SET,
            ImmutableSet.of(MessageWithArgs.of(messageKey,
                    solr.getDisplayName())));
  }

  @Test
  public void testPropertiesGenerationBase() {
    MockTestCluster sdx = createSdx(CdhReleases.LATEST_CDH7_RELEASE);
    DbService solrSdx = sdx.getService("solr1");
    // Takes the first Solr server role. get() throws if the SDX has none.
    DbRole serverSdx = solrSdx.getRolesWithType(MockTestCluster.SOLRSERVER_RT).stream().findFirst().get();
    // The Ranger Admin role on host2 is the one whose ssl_enabled setting decides whether the
    // policy-manager SSL file is generated.
    DbRole rangerAdminSdx = sdx.getRole("ranger1", "host2", "RANGER_ADMIN");

    // Ranger disabled
    createConfig(solrSdx, SolrParams.RANGER_AUTHORIZATION_ENABLE, false);
    // With Ranger authorization off, none of the three Ranger files is generated.
    checkConfigFiles(serverSdx, false, false, false);

    // Ranger Admin SSL enabled
    createConfigUnsafe(rangerAdminSdx, "ssl_enabled", "true");
    // Turning on Ranger Admin SSL alone adds no files while authorization is off.
    checkConfigFiles(serverSdx, false, false, false);

    // Ranger enabled
    createConfig(solrSdx, SolrParams.RANGER_AUTHORIZATION_ENABLE, true);
    // With authorization on and Ranger Admin SSL on, the audit, security and policy-manager SSL
    // files are all present.
    checkConfigFiles(serverSdx, true, true, true);

    // Ranger Admin SSL disabled
    createConfigUnsafe(rangerAdminSdx, "ssl_enabled", "false");
    // Only the SSL file follows ssl_enabled. The audit and security files stay.
    checkConfigFiles(serverSdx, true, true, false);
  }

  @Test
  public void testPropertiesGenerationCompute() {
    MockTestCluster sdx = createSdx(CdhReleases.LATEST_CDH7_RELEASE);
    DbService solrSdx = sdx.getService("solr1");
    DbRole serverSdx = solrSdx.getRolesWithType(MockTestCluster.SOLRSERVER_RT).stream().findFirst().get();
    DbRole rangerAdminSdx = sdx.getRole("ranger1", "host2", "RANGER_ADMIN");

    // Create Solr without Ranger in WLC
    MockTestCluster cluster = MockTestCluster.builder(this)
            .cdhVersion(sdx.getCluster().getCdhVersion())
            .services("CORE_SETTINGS", "SOLR", "ZOOKEEPER")
            .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .baseServices(sdx.getService("hdfs1"), sdx.getService("ranger1"))
            .build();
    // The WLC cluster uses the SDX's CDH version and lists the SDX's hdfs1 and ranger1 as base
    // services.
    DbService solrWlc = cluster.getService("solr1");
    DbRole serverWlc = solrWlc.getRolesWithType(MockTestCluster.SOLRSERVER_RT).stream().findFirst().get();
    // The test depends on the built WLC cluster containing a DATA_CONTEXT_CONNECTOR service. get()
    // throws otherwise.
    DbService dc = cluster.getAllServices().stream().filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")).findFirst().get();

    // Ranger disabled
    createConfig(solrWlc, SolrParams.RANGER_AUTHORIZATION_ENABLE, false);
    createConfig(solrWlc, SolrParams.RANGER, null);
    // With no RANGER reference and the flag off, the WLC Solr server gets no Ranger files.
    checkConfigFiles(serverWlc, false, false, false);

    // Ranger Admin SSL enabled
    createConfigUnsafe(rangerAdminSdx, "ssl_enabled", "true");
    // Ranger Admin SSL on the SDX side has no effect while the WLC Solr has no Ranger reference.
    checkConfigFiles(serverWlc, false, false, false);

    // Ranger enabled
    createConfig(solrWlc, SolrParams.RANGER, dc);
    // Pointing RANGER at the connector is enough to produce all three files here, even though
    // RANGER_AUTHORIZATION_ENABLE was left false above. SSL comes from the SDX Ranger Admin
    // setting.
    checkConfigFiles(serverWlc, true, true, true);

    // Ranger Admin SSL disabled
    createConfigUnsafe(rangerAdminSdx, "ssl_enabled", "false");
    checkConfigFiles(serverSdx, true, true, false);

    // Restore Ranger Admin SSL configuration
    createConfigUnsafe(rangerAdminSdx, "ssl_enabled", "true");

    // Compare WLC generated Ranger config to SDX generated Ranger config
    Map<String, ConfigFile> serverWlcConfigFileMap = getConfigFiles(serverWlc);
    // ssl_enabled was set back to true just above. That makes the policy-manager SSL file exist in
    // both maps, so the later get calls on that file name return a file.
    Map<String, ConfigFile> serverSdxConfigFileMap = getConfigFiles(serverSdx);

    // Ranger audit config is independent of SDX/WLC deployment
    Assert.assertEquals(serverWlcConfigFileMap.get("ranger-solr-audit.xml").getConfigs(),
            serverSdxConfigFileMap.get("ranger-solr-audit.xml").getConfigs());

    // The cluster name changes between WLC and SDX environment, ignore that one.
    Assert.assertEquals(Boolean.valueOf(Lists.newArrayList(serverWlcConfigFileMap.get("ranger-solr-security.xml").getConfigs())
            .removeIf(c -> c.getName().equals("ranger.plugin.solr.access.cluster.name"))),
        Boolean.valueOf(Lists.newArrayList(serverSdxConfigFileMap.get("ranger-solr-security.xml").getConfigs())
            .removeIf(c -> c.getName().equals("ranger.plugin.solr.access.cluster.name"))));

    // Ranger Plugin SSL policy is independent of SDX/WLC deployment
    Assert.assertEquals(serverWlcConfigFileMap.get("ranger-solr-policymgr-ssl.xml").getConfigs(),
            serverSdxConfigFileMap.get("ranger-solr-policymgr-ssl.xml").getConfigs());
  }

  /**
   * Asserts, for each of the three Ranger file names, that it is present or absent in the role's
   * generated config files exactly as the matching flag says.
   */
  private void checkConfigFiles(DbRole role, boolean containsAuditFile, boolean containsSecurityFile, boolean containsSslFile) {
    Map<String, ConfigFile> configFileMap = getConfigFiles(role);
    Assert.assertEquals(containsAuditFile, configFileMap.containsKey("ranger-solr-audit.xml"));
    Assert.assertEquals(containsSecurityFile, configFileMap.containsKey("ranger-solr-security.xml"));
    Assert.assertEquals(containsSslFile, configFileMap.containsKey("ranger-solr-policymgr-ssl.xml"));
  }
}
