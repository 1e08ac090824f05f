/*
 * Checks that UniqueConfigValidator reports a value that must be unique as an ERROR only when it
 * repeats across different Solr services of one cluster. Repeats across clusters, or among roles
 * of one service, still yield CHECK. setupCluster rebuilds two mock clusters before each test, and
 * setupUniqueConfigs gives each service and role a distinct value, so every test starts from a
 * non-duplicate state. Tests copy one value onto chosen services or roles with
 * duplicateConfigValues, then call validateService or validateRole, which pass the single result
 * to checkValidationErrors. One more test checks which unique validators the Solr handlers
 * register.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.solr.GatewayRoleHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServerRoleHandler;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UniqueConfigValidatorTest extends MockBaseTest {

  /**
   * Role type strings declare roles in the builder and also form the role names looked up later,
   * which follow service-host-roletype, e.g. "solr1-host3-" + SOLRSERVER_RT.
   */
  private static final String SOLRSERVER_RT =
      MockTestCluster.SOLRSERVER_RT;

  private static final String GATEWAY_RT = SolrServiceHandler.RoleNames.GATEWAY.name();

  /**
   * Names read as cluster, service, role index: cluster1Solr2Role1 is the gateway of solr2 on
   * host5 in cluster1; setupUniqueConfigs fills all of these fields.
   */
  DbService cluster1Solr1;
  DbService cluster1Solr2;
  DbService cluster2Solr1;

  DbRole cluster1Solr1Role1;
  DbRole cluster1Solr1Role2;
  DbRole cluster1Solr1Role3;
  DbRole cluster1Solr1Role4;

  DbRole cluster1Solr2Role1;
  DbRole cluster1Solr2Role2;

  DbRole cluster2Solr1Role1;
  DbRole cluster2Solr1Role2;

  private MockTestCluster cluster1;
  private MockTestCluster cluster2;

  @Before
  public void setupCluster() {
    // Cluster1 holds two Solr services, solr1 and solr2, so cross-service duplicates inside one
    // cluster can be produced; hostCount(6) matches the six hosts named in the roles calls.
    cluster1 = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "ZOOKEEPER", "SOLR", "SOLR")
        // one Solr service with GW and Solr Servers
        .roles("solr1", "host1", GATEWAY_RT)
        .roles("solr1", "host2", GATEWAY_RT)
        .roles("solr1", "host3", SOLRSERVER_RT)
        .roles("solr1", "host4", SOLRSERVER_RT)
        // another Solr service with GW and Solr Server
        .roles("solr2", "host5", GATEWAY_RT)
        .roles("solr2", "host6", SOLRSERVER_RT)
        .satisfyDependency("hdfs1", "zookeeper1").hostCount(6).build();

    // Cluster2 has one Solr service whose service and host names reuse those of cluster1, which
    // lets the cross-cluster tests show that equal values in another cluster are not flagged.
    cluster2 = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "ZOOKEEPER", "SOLR")
        // one Solr service with GW and one Solr Server
        .roles("solr1", "host1", GATEWAY_RT)
        .roles("solr1", "host2", SOLRSERVER_RT)
        .satisfyDependency("hdfs1", "zookeeper1").hostCount(2).build();

    // Must run after both clusters are built, since it fetches their services and roles by name.
    setupUniqueConfigs();
  }

  private void setupUniqueConfigs() {
    cluster1Solr1 = cluster1.getService("solr1");
    // Every znode, client config root and HTTP port set below differs from the others, e.g. ports
    // 8993 to 8996, so the first validations in each test expect CHECK.
    createConfig(cluster1Solr1, SolrParams.ZOOKEEPER_ZNODE, "/solr");

    cluster1Solr2 = cluster1.getService("solr2");
    createConfig(cluster1Solr2, SolrParams.ZOOKEEPER_ZNODE, "/solr-infra");

    cluster2Solr1 = cluster2.getService("solr1");
    createConfig(cluster2Solr1, SolrParams.ZOOKEEPER_ZNODE, "/solr-infra-2");

    cluster1Solr1Role1 = cluster1.getRole("solr1-host1-" + GATEWAY_RT);
    createConfig(cluster1Solr1Role1, SolrParams.SOLR_CLIENT_CONFIG_ROOT, "/etc/solr");

    cluster1Solr1Role2 = cluster1.getRole("solr1-host2-" + GATEWAY_RT);
    createConfig(cluster1Solr1Role2, SolrParams.SOLR_CLIENT_CONFIG_ROOT, "/etc/solr-infra");

    cluster1Solr1Role3 = cluster1.getRole("solr1-host3-" + SOLRSERVER_RT);
    createConfig(cluster1Solr1Role3, SolrParams.SOLR_HTTP_PORT, 8993L);

    cluster1Solr1Role4 = cluster1.getRole("solr1-host4-" + SOLRSERVER_RT);
    createConfig(cluster1Solr1Role4, SolrParams.SOLR_HTTP_PORT, 8994L);

    cluster1Solr2Role1 = cluster1.getRole("solr2-host5-" + GATEWAY_RT);
    createConfig(cluster1Solr2Role1, SolrParams.SOLR_CLIENT_CONFIG_ROOT, "/etc/solr-infra-2");

    cluster1Solr2Role2 = cluster1.getRole("solr2-host6-" + SOLRSERVER_RT);
    createConfig(cluster1Solr2Role2, SolrParams.SOLR_HTTP_PORT, 8995L);

    cluster2Solr1Role1 = cluster2.getRole("solr1-host1-" + GATEWAY_RT);
    createConfig(cluster2Solr1Role1, SolrParams.SOLR_CLIENT_CONFIG_ROOT, "/etc/solr-infra-3");

    cluster2Solr1Role2 = cluster2.getRole("solr1-host2-" + SOLRSERVER_RT);
    createConfig(cluster2Solr1Role2, SolrParams.SOLR_HTTP_PORT, 8996L);
  }

  /**
   * Writes the same value for ps onto each provider in the set; roleType picks the cast, so it
   * must be true for roles and false for services or the cast throws ClassCastException.
   */
  private void duplicateConfigValues(ParamSpec ps,
                                     Set<ConfigValueProvider> configValueProviders,
                                     Object duplicateValue,
                                     Boolean roleType) {
    for (ConfigValueProvider configValueProvider : configValueProviders) {
      if (roleType) {
        createConfig((DbRole) configValueProvider, ps, duplicateValue);
      } else {
        createConfig((DbService) configValueProvider, ps, duplicateValue);
      }
    }
  }

  /**
   * Expects exactly one Validation. For an ERROR the message args hold the entity display name at
   * index 0 and the parameter display name at index 2; for a CHECK the parameter name is at index
   * 0 and the entity name at index 1, so expected decides both the state and which indexes are
   * read.
   */
  private void checkValidationErrors(String displayName, ParamSpec<?> ps,
                                     Collection<Validation> validations,
                                     Boolean expected) {
    Assert.assertEquals("Wrong number of validations", 1, validations.size());
    Validation response = Iterables.getOnlyElement(validations);
    String[] responseArgs = response.getMessageWithArgs().args;
    Assert.assertEquals("State of response",
        (expected ? Validation.ValidationState.ERROR : Validation.ValidationState.CHECK),
        response.getState());
    Assert.assertTrue("Text must contain the display name",
        expected ? responseArgs[0].contains(displayName) : responseArgs[1].contains(displayName));
    Assert.assertEquals("Wrong parameter display name", ps.getDisplayName(),
        (expected ? responseArgs[2] : responseArgs[0]));
  }

  private void validateService(ParamSpec<?> ps, DbService service, Boolean expected) {
    // The service-scoped validator is built from the parameter and the service type only, then run
    // against the given service through shr.
    Validator validator = new UniqueConfigValidator(ps, service.getServiceType());
    checkValidationErrors(service.getDisplayName(), ps,
        validator.validate(shr, ValidationContext.of(service)), expected);
  }

  private void validateRole(ParamSpec<?> ps, String roleType, DbRole role,
                            Boolean expected) {
    // The role-scoped form also takes the role type, so gateway and Solr Server parameters are
    // each checked within their own role type.
    Validator validator = new UniqueConfigValidator(ps,
        role.getService().getServiceType(), roleType);
    checkValidationErrors(role.getDisplayName(), ps,
        validator.validate(shr, ValidationContext.of(role)), expected);
  }

  private void validateConfigValidatorRegistration(
      Collection<Validator> configValidators,
      Set<String> expectedNotificationProducerIds) {

    Set<String> notificationProducerIds = new HashSet<>();

    for (Validator validator : configValidators) {
      // Only consider UniqueConfigValidator instances
      if (validator instanceof UniqueConfigValidator) {

        // "_validator" is removed so the id compares to the expected form: lower-case service
        // type, a dot, then the template name.
        String notificationProducerId = validator.getNotificationProducerId()
            .replaceAll("_validator", "");

        // Each UniqueConfigValidator instance is unique
        Assert.assertFalse("Duplicate validator", notificationProducerIds.contains(notificationProducerId));

        // Other validator classes are ignored; after the loop, containsAll requires each expected
        // id to be among the ones recorded here.
        notificationProducerIds.add(notificationProducerId);
      }
    }

    // Let's validate whether all UniqueConfigValidator validators have been
    // populated
    Assert.assertTrue("There are missing or extra validations",
        notificationProducerIds.containsAll(expectedNotificationProducerIds));
  }

  @Test
  public void testAllSolrUniqueConfigValidatorsAreRegistered() {
    // For the SOLR services built here, prefix is "solr.", e.g. "solr." plus the ZOOKEEPER_ZNODE
    // template name.
    String prefix = cluster1Solr1.getServiceType().toLowerCase() + ".";

    /* Test service unique validators: 2 */
    Set<String> expectedSolrServiceNotificationProducerIds =
        ImmutableSet.of(prefix + SolrParams.ZOOKEEPER_ZNODE.getTemplateName(),
            prefix + SolrParams.HDFS_DATA_DIR.getTemplateName());

    // The service handler and both role handlers are fetched for cluster1Solr1; the casts require
    // the registry to return these Solr handler classes.
    SolrServiceHandler solrServiceHandler =
        (SolrServiceHandler) sdp.getServiceHandlerRegistry().get(cluster1Solr1);
    validateConfigValidatorRegistration(solrServiceHandler.getValidators(),
        expectedSolrServiceNotificationProducerIds);

    /* Test SolrServers role unique validators: 4 */
    Set<String> expectedSolrServerRoleNotificationProducerIds =
        ImmutableSet.of(prefix + SolrParams.SOLR_DATA_DIR.getTemplateName(),
            prefix + SolrParams.SOLR_LOG_DIR.getTemplateName(),
            prefix + SolrParams.SOLR_HTTP_PORT.getTemplateName(),
            prefix + SolrParams.SOLR_HTTPS_PORT.getTemplateName());

    SolrServerRoleHandler solrServerRoleHandler =
        (SolrServerRoleHandler) sdp.getServiceHandlerRegistry().getRoleHandler(
            cluster1Solr1, SolrServiceHandler.RoleNames.SOLR_SERVER.toString());
    validateConfigValidatorRegistration(solrServerRoleHandler.getValidators(),
        expectedSolrServerRoleNotificationProducerIds);

    /* Test Gateway role unique validators: 1 */
    Set<String> expectedGatewayRoleNotificationProducerIds =
        ImmutableSet.of(prefix + SolrParams.SOLR_CLIENT_CONFIG_ROOT.getTemplateName());

    GatewayRoleHandler gatewayRoleHandler =
        (GatewayRoleHandler) sdp.getServiceHandlerRegistry().getRoleHandler(
            cluster1Solr1, SolrServiceHandler.RoleNames.GATEWAY.toString());
    validateConfigValidatorRegistration(gatewayRoleHandler.getValidators(),
        expectedGatewayRoleNotificationProducerIds);
  }

  @Test
  public void testServiceLevelValidationWithinSameCluster() {
    // Both services are in cluster1, so once they share /solr-infra-x each one's validation turns
    // from CHECK to ERROR.
    PathParamSpec ps = SolrParams.ZOOKEEPER_ZNODE;

    // verify that the value is not a duplicate initially
    validateService(ps, cluster1Solr1, false);
    validateService(ps, cluster1Solr2, false);

    // assign the same value to both Solr services
    // verify that they are now duplicates
    duplicateConfigValues(ps, ImmutableSet.of(cluster1Solr1, cluster1Solr2), "/solr-infra-x", false);
    validateService(ps, cluster1Solr1, true);
    validateService(ps, cluster1Solr2, true);
  }

  @Test
  public void testServiceLevelValidationOnDifferentClusters() {
    // cluster1Solr1 and cluster2Solr1 sit in different clusters, so giving them the same znode
    // leaves both at CHECK.
    PathParamSpec ps = SolrParams.ZOOKEEPER_ZNODE;

    // verify that the value is not a duplicate initially
    validateService(ps, cluster1Solr1, false);
    validateService(ps, cluster2Solr1, false);

    // assign the same value to services from different clusters
    // verify that they are still not duplicates
    duplicateConfigValues(ps, ImmutableSet.of(cluster1Solr1, cluster2Solr1), "/solr-infra-x", false);
    validateService(ps, cluster1Solr1, false);
    validateService(ps, cluster2Solr1, false);
  }

  @Test
  public void testRoleLevelValidationWithinSameService() {
    // Both gateways and both Solr Servers belong to solr1 of cluster1; a value shared inside one
    // service is not reported, so every check stays CHECK.
    PathParamSpec ps = SolrParams.SOLR_CLIENT_CONFIG_ROOT;

    // verify that the value is not a duplicate initially
    validateRole(ps, GATEWAY_RT, cluster1Solr1Role1, false);
    validateRole(ps, GATEWAY_RT, cluster1Solr1Role2, false);

    PortNumberParamSpec ps2 = SolrParams.SOLR_HTTP_PORT;
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr1Role3, false);
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr1Role4, false);


    // assign the same value to both Gateway instances
    // verify that roles of the same service are not reported as duplicates
    duplicateConfigValues(ps, ImmutableSet.of(cluster1Solr1Role1, cluster1Solr1Role2),
        "/etc/solr-infra-x", true);
    validateRole(ps, GATEWAY_RT, cluster1Solr1Role1, false);
    validateRole(ps, GATEWAY_RT, cluster1Solr1Role2, false);

    // assign the same value to both Solr Server instances
    // verify that roles of the same service are not reported as duplicates
    duplicateConfigValues(ps2, ImmutableSet.of(cluster1Solr1Role3, cluster1Solr1Role4),
        8999L, true);
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr1Role3, false);
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr1Role4, false);
  }

  @Test
  public void testRoleLevelValidationAcrossServicesOnSameCluster() {
    // Each pair spans solr1 and solr2 of cluster1, for gateways and servers alike, so a shared
    // value turns both roles of the pair to ERROR.
    PathParamSpec ps = SolrParams.SOLR_CLIENT_CONFIG_ROOT;
    // verify that the value is not a duplicate initially
    validateRole(ps, GATEWAY_RT, cluster1Solr1Role1, false);
    validateRole(ps, GATEWAY_RT, cluster1Solr2Role1, false);

    PortNumberParamSpec ps2 = SolrParams.SOLR_HTTP_PORT;
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr1Role3, false);
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr2Role2, false);

    // assign the same value to both Gateway instances
    // verify that they are now duplicates
    duplicateConfigValues(ps, ImmutableSet.of(cluster1Solr1Role1, cluster1Solr2Role1),
        "/solr-infra-x", true);
    validateRole(ps, GATEWAY_RT, cluster1Solr1Role1, true);
    validateRole(ps, GATEWAY_RT, cluster1Solr2Role1, true);

    // assign the same value to both Solr Server instances
    // verify that they are now duplicates
    duplicateConfigValues(ps2, ImmutableSet.of(cluster1Solr1Role3, cluster1Solr2Role2),
        8999L, true);
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr1Role3, true);
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr2Role2, true);

  }

  @Test
  public void testRoleLevelValidationAcrossServicesOnDifferentClusters() {
    // Same pairs as the previous test but split across cluster1 and cluster2, so a shared client
    // config root or port 8999 stays CHECK.
    PathParamSpec ps = SolrParams.SOLR_CLIENT_CONFIG_ROOT;
    // verify that the value is not a duplicate initially
    validateRole(ps, GATEWAY_RT, cluster1Solr1Role1, false);
    validateRole(ps, GATEWAY_RT, cluster2Solr1Role1, false);

    PortNumberParamSpec ps2 = SolrParams.SOLR_HTTP_PORT;
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr1Role3, false);
    validateRole(ps2, SOLRSERVER_RT, cluster2Solr1Role2, false);

    // assign the same value to both Gateway instances from different clusters
    // verify that they are still not duplicates
    duplicateConfigValues(ps, ImmutableSet.of(cluster1Solr1Role1, cluster2Solr1Role1),
        "/solr-infra-x", true);
    validateRole(ps, GATEWAY_RT, cluster1Solr1Role1, false);
    validateRole(ps, GATEWAY_RT, cluster2Solr1Role1, false);

    // assign the same value to both Solr Server instances from different clusters
    // verify that they are still not duplicates
    duplicateConfigValues(ps2, ImmutableSet.of(cluster1Solr1Role3, cluster2Solr1Role2),
        8999L, true);
    validateRole(ps2, SOLRSERVER_RT, cluster1Solr1Role3, false);
    validateRole(ps2, SOLRSERVER_RT, cluster2Solr1Role2, false);
  }
}
