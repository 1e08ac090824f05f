/*
 * Checks the POST_CONFIGURATION rules that give a second Solr service its own paths, ports and
 * client config root when Ranger or Atlas depends on it. setupMocks builds a mocked cluster, host,
 * services, role groups and a server role, registers a mocked entity manager as the current one,
 * and collects the shared facts. getFacts appends each test's extra facts to that list. Without a
 * dependent service no configs are expected; with Ranger or Atlas pointing at infraSolr, the
 * expected set is the dependency config plus getConfigsForSolrInfra. cleanupMocks clears the
 * current entity manager after each test.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class SolrInfraTest extends RulesBaseTest {

  /**
   * Every mocked service, group and role is built against this one release.
   */
  private static final Release RELEASE = CdhReleases.CDH7_1_1;

  // Mock resources
  private ServiceHandlerRegistry shr;
  private DbCluster cluster = null;

  private DbHost host = null;

  private DbService solr = null;
  private DbService infraSolr = null;
  private DbService ranger = null;
  private DbService atlas = null;

  private DbRoleConfigGroup infraSolrServerRoleGroup = null;
  private DbRoleConfigGroup infraSolrGatewayRoleGroup = null;
  private DbRole infraSolrServer = null;

  private CmfEntityManager cmfEm = null;

  private DbConfig rangerSolrDependency = null;
  private DbConfig atlasSolrDependency = null;

  private List<Object> facts = null;


  @Before
  public void setupMocks() {
    shr = Mockito.mock(ServiceHandlerRegistry.class);

    cluster = Mockito.mock(DbCluster.class);

    host = mockHost(1L);

    solr = mockService(cluster, "SOLR", RELEASE);
    // Both SOLR services share type and release; only this one is given a name, and it is the name
    // the dependency configs below point to.
    infraSolr = mockService(cluster, "SOLR", RELEASE);
    ranger = mockService(cluster, "RANGER", RELEASE);
    atlas = mockService(cluster, "ATLAS", RELEASE);

    infraSolrServerRoleGroup = mockGroup(infraSolr, SolrServiceHandler.RoleNames.SOLR_SERVER.name(), RELEASE);
    infraSolrGatewayRoleGroup = mockGroup(infraSolr, SolrServiceHandler.RoleNames.GATEWAY.name(), RELEASE);
    infraSolrServer = mockRole(infraSolr, infraSolrServerRoleGroup, RELEASE);

    Mockito.when(infraSolrServer.getHost()).thenReturn(host);

    Mockito.when(infraSolr.getName()).thenReturn("infraSolr");
    Mockito.when(ranger.getName()).thenReturn("ranger");
    Mockito.when(atlas.getName()).thenReturn("atlas");

    // The value is the name mocked on infraSolr; solr has no name stubbed.
    rangerSolrDependency = new DbConfig(ranger, "solr_service", "infraSolr");
    rangerSolrDependency.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);

    atlasSolrDependency = new DbConfig(atlas, "solr_service", "infraSolr");
    atlasSolrDependency.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);

    cmfEm = Mockito.mock(CmfEntityManager.class);
    // Installed statically for the code under test; cleanupMocks resets it to null so the mock
    // does not reach later tests.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEm);

    // Base facts for every test; solr, ranger and atlas are left out so each test chooses which of
    // them are present.
    facts = Lists.<Object>newArrayList(cluster, infraSolr, infraSolrServerRoleGroup,
        infraSolrGatewayRoleGroup, infraSolrServer);
  }

  @After
  public void cleanupMocks() {
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  private Object[] getFacts(Object... extraFacts) {
    // Each element of extraFacts is added after the base facts, in order, and the result is copied
    // to a plain array for the assertion helpers.
    return ImmutableList.builder().addAll(facts).add(extraFacts)
        .build().toArray();
  }

  @Test
  public void testSolr() {
    // With no Ranger or Atlas service among the facts, configuring infraSolr alone must yield no
    // configs.
    Set<DbConfig> expectedConfigs = ImmutableSet.of();
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, expectedConfigs,
        getFacts(
            new ServiceConfiguration(infraSolr)
        ));
  }

  @Test
  public void testRangerSolrInfra() {
    Set<DbConfig> expectedConfigs = getConfigsForSolrInfra();

    ImmutableSet.Builder<DbConfig> expectedConfigsForRangerBuilder =
        ImmutableSet.builder();

    ImmutableSet<DbConfig> expectedConfigsForRanger =
        expectedConfigsForRangerBuilder.add(rangerSolrDependency).addAll(expectedConfigs).build();

    // The first run configures infraSolr while ranger and its dependency config are plain facts;
    // the second run, below, configures ranger instead, with neither ranger itself nor
    // rangerSolrDependency inserted, yet the same set is expected.
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, expectedConfigsForRanger,
        getFacts(
            solr,
            ranger,
            rangerSolrDependency,
            new ServiceConfiguration(infraSolr)
        ));

    // Check that if the Ranger service already exists, the corresponding rules
    // fire
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, expectedConfigsForRanger,
        getFacts(
            solr,
            infraSolr,
            new ServiceConfiguration(ranger)
        ));
  }

  @Test
  public void testAtlasSolrInfra() {
    Set<DbConfig> expectedConfigs = getConfigsForSolrInfra();

    ImmutableSet.Builder<DbConfig> expectedConfigsForAtlasBuilder =
        ImmutableSet.builder();

    ImmutableSet<DbConfig> expectedConfigsForAtlas =
        expectedConfigsForAtlasBuilder.add(atlasSolrDependency).addAll(expectedConfigs).build();

    // Mirrors the Ranger test: first infraSolr is the configured service with atlas and its
    // dependency as facts, then atlas is configured with only its ServiceConfiguration wrapper
    // present.
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, expectedConfigsForAtlas,
        getFacts(
            solr,
            atlas,
            atlasSolrDependency,
            new ServiceConfiguration(infraSolr)
        ));

    // Check that if the Atlas service already exists, the corresponding rules
    // fire
    assertResultsStrict(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        shr, expectedConfigsForAtlas,
        getFacts(
            solr,
            infraSolr,
            new ServiceConfiguration(atlas)
        ));
  }

  /**
   * Configs expected on infraSolr whenever a consumer depends on it: six service-level values,
   * four on the server role group, and the client config root on the gateway group. Each value
   * keys on the parameter's template name; the audit path keeps the ranger_base_audit_url
   * placeholder as literal text.
   */
  private ImmutableSet<DbConfig> getConfigsForSolrInfra() {
    return ImmutableSet.of(

        // Service-Level
        new DbConfig(infraSolr,
            SolrParams.ZOOKEEPER_ZNODE.getTemplateName(), "/solr-infra"),

        new DbConfig(infraSolr,
            SolrParams.HDFS_DATA_DIR.getTemplateName(), "/solr-infra"),

        new DbConfig(infraSolr,
            SolrParams.RANGER_POLICY_CACHE_DIR.getTemplateName(),
            "/var/lib/ranger/solr-infra/policy-cache"),

        new DbConfig(infraSolr,
            SolrParams.RANGER_AUDIT_HDFS_PATH.getTemplateName(),
            "${ranger_base_audit_url}/solr-infra"),

        new DbConfig(infraSolr,
            SolrParams.RANGER_AUDIT_HDFS_SPOOL.getTemplateName(),
            "/var/log/solr-infra/audit/hdfs/spool"),

        new DbConfig(infraSolr,
            SolrParams.RANGER_AUDIT_SOLR_SPOOL.getTemplateName(),
            "/var/log/solr-infra/audit/solr/spool"),

        // Role Config Group-Level
        new DbConfig(infraSolr, infraSolrServerRoleGroup,
            SolrParams.SOLR_DATA_DIR.getTemplateName(), "/var/lib/solr-infra"),

        new DbConfig(infraSolr, infraSolrServerRoleGroup,
            SolrParams.SOLR_LOG_DIR.getTemplateName(), "/var/log/solr-infra"),

        new DbConfig(infraSolr, infraSolrServerRoleGroup,
            SolrParams.SOLR_HTTP_PORT.getTemplateName(), "8993"),

        new DbConfig(infraSolr, infraSolrServerRoleGroup,
            SolrParams.SOLR_HTTPS_PORT.getTemplateName(), "8995"),

        // Gateway role config group
        new DbConfig(infraSolr, infraSolrGatewayRoleGroup,
            SolrParams.SOLR_CLIENT_CONFIG_ROOT.getTemplateName(),
            "/etc/solr-infra"));
  }
}
