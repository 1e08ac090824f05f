/*
 * Checks that each ConfigEvaluationContext factory sets the right cluster, service, role config
 * group, role, handler, release and scope for its level. It also checks that a context built from
 * a ValidationContext matches one built directly. setupTest builds a mock cluster with one HDFS
 * service and one NameNode role on host1, then stores a value at the SCM, service, group and role
 * levels. Every test hands its context to a shared check method, so the direct path and the
 * ValidationContext path face the same assertions. The SCM, service, group and role checks also
 * read a value back through ConfigEvaluatorHelpers, to show the context resolves configs at its
 * own level.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;
import org.junit.Test;

/**
 * Test the static creation methods for ConfigEvaluationContext.
 */
public class ConfigEvaluationContextTest extends MockBaseTest {
  /**
   * One parameter for each config level; ROLE_PS is reused at both group and role level so the
   * tests can tell which of the two a context reads.
   */
  private static final ParamSpec<String> SCM_PS = ScmParams.NT_DOMAIN;
  private static final StringParamSpec SERVICE_PS = HdfsParams.HDFS_SUPERUSER_GROUP;
  private static final PathParamSpec ROLE_PS = HdfsParams.NAMENODE_LOG_DIR;
  private static final String SCM_VAL = "scm_val";
  private static final String SERVICE_VAL = "service_val";
  /**
   * The group and role values are written as paths to suit the PathParamSpec used for ROLE_PS.
   */
  private static final String RCG_VAL = "/rcg_val";
  private static final String ROLE_VAL = "/role_val";

  private DbCluster cluster;
  private DbHost host;
  private DbService service;
  private DbRoleConfigGroup rcg;
  private DbRole role;
  private ServiceHandler sh;
  private RoleHandler rh;

  @Before
  public void setupTest() {
    MockTestCluster mockCluster =
        MockTestCluster.builder(this)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .build();
    cluster = mockCluster.getCluster();
    host = mockCluster.getHost("host1");
    service = mockCluster.getService("hdfs1");
    role = mockCluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    // The group comes from the role itself, so the group and role configs below sit on the same
    // chain.
    rcg = role.getRoleConfigGroup();
    sh = shr.get(service);
    rh = shr.getRoleHandler(role);

    createScmConfig(SCM_PS, SCM_VAL);
    createConfig(service, SERVICE_PS, SERVICE_VAL);
    // The group and the role hold different values for the same parameter: a group context must
    // return RCG_VAL and a role context ROLE_VAL.
    createConfig(rcg, ROLE_PS, RCG_VAL);
    createConfig(role, ROLE_PS, ROLE_VAL);
  }

  @Test
  public void testClusterContext() {
    checkClusterContext(ConfigEvaluationContext.of(sdp, cluster, null));
  }

  /**
   * A cluster context has no service, group, role or handler, takes its release from the cluster's
   * CDH version, and uses CLUSTER as both scope and type.
   */
  private void checkClusterContext(ConfigEvaluationContext ctx) {
    assertEquals(sdp, ctx.getSdp());
    assertEquals(cluster, ctx.getCluster());
    assertNull(ctx.getService());
    assertNull(ctx.getRoleConfigGroup());
    assertNull(ctx.getRole());
    assertNull(ctx.getRh());
    assertNull(ctx.getRoleType2alias());
    assertEquals(cluster.getCdhVersion(), ctx.getRelease());
    assertEquals(Enums.ConfigScope.CLUSTER, ctx.getScope());
    assertEquals(Enums.ConfigScope.CLUSTER, ctx.getTypeEnum());
  }

  @Test
  public void testScmContext() throws ConfigGenException {
    checkScmContext(ConfigEvaluationContext.of(sdp));
  }

  /**
   * An SCM context has no cluster, a release fixed at CmReleases.MGMT, and scope CONFIG_CONTAINER
   * with the SCM container type.
   */
  private void checkScmContext(ConfigEvaluationContext ctx) throws ConfigGenException {
    assertEquals(sdp, ctx.getSdp());
    assertNull(ctx.getCluster());
    assertNull(ctx.getService());
    assertNull(ctx.getRoleConfigGroup());
    assertNull(ctx.getRole());
    assertNull(ctx.getRh());
    assertNull(ctx.getRoleType2alias());
    assertEquals(CmReleases.MGMT, ctx.getRelease());
    assertEquals(Enums.ConfigScope.CONFIG_CONTAINER, ctx.getScope());
    assertEquals(Enums.ConfigContainerType.SCM, ctx.getTypeEnum());
    assertTrue(ctx.getConfigSpec().containsParam(SCM_PS));
    assertEquals(SCM_VAL, ConfigEvaluatorHelpers.getParamSpecValue(ctx, SCM_PS));
  }

  @Test
  public void testServiceContext() throws ConfigGenException {
    checkServiceContext(ConfigEvaluationContext.of(sdp, service, null));
  }

  /**
   * The service-level release is the service handler's version, not the cluster's.
   */
  private void checkServiceContext(ConfigEvaluationContext ctx) throws ConfigGenException {
    assertEquals(sdp, ctx.getSdp());
    assertNull(ctx.getCluster());
    assertEquals(service, ctx.getService());
    assertNull(ctx.getRoleConfigGroup());
    assertNull(ctx.getRole());
    assertNull(ctx.getRh());
    assertNull(ctx.getRoleType2alias());
    assertEquals(sh.getVersion(), ctx.getRelease());
    assertEquals(Enums.ConfigScope.SERVICE, ctx.getScope());
    assertEquals(Enums.ConfigScope.SERVICE, ctx.getTypeEnum());
    assertTrue(ctx.getConfigSpec().containsParam(SERVICE_PS));
    assertEquals(SERVICE_VAL, ConfigEvaluatorHelpers.getParamSpecValue(ctx, SERVICE_PS));
  }

  @Test
  public void testRcgContext() throws ConfigGenException {
    // The first form gets the group but a null handler; the second gets the handler but a null
    // group. The check requires both to report rcg and rh, so the context must fill in whichever
    // one it lacks.
    checkRcgContext(ConfigEvaluationContext.of(sdp, service, rcg, null));
    checkRcgContext(ConfigEvaluationContext.of(sdp, service, null, rh, null));
  }

  private void checkRcgContext(ConfigEvaluationContext ctx) throws ConfigGenException {
    assertEquals(sdp, ctx.getSdp());
    assertNull(ctx.getCluster());
    assertEquals(service, ctx.getService());
    assertEquals(rcg, ctx.getRoleConfigGroup());
    assertNull(ctx.getRole());
    assertEquals(rh, ctx.getRh());
    assertNull(ctx.getRoleType2alias());
    assertEquals(sh.getVersion(), ctx.getRelease());
    assertEquals(Enums.ConfigScope.ROLE_CONFIG_GROUP, ctx.getScope());
    // At group and role level the type is the role type enum from the handler, not a ConfigScope.
    assertEquals(rh.getRoleTypeEnum(), ctx.getTypeEnum());
    assertTrue(ctx.getConfigSpec().containsParam(ROLE_PS));
    assertEquals(RCG_VAL, ConfigEvaluatorHelpers.getParamSpecValue(ctx, ROLE_PS));
  }

  @Test
  public void testRoleContext() throws ConfigGenException {
    // The four-argument and five-argument forms must agree when the extra argument is null.
    checkRoleContext(ConfigEvaluationContext.of(sdp, service, role, rh));
    checkRoleContext(ConfigEvaluationContext.of(sdp, service, role, rh, null));
  }

  private void checkRoleContext(ConfigEvaluationContext ctx) throws ConfigGenException {
    assertEquals(sdp, ctx.getSdp());
    assertNull(ctx.getCluster());
    assertEquals(service, ctx.getService());
    assertEquals(rcg, ctx.getRoleConfigGroup());
    assertEquals(role, ctx.getRole());
    assertEquals(rh, ctx.getRh());
    assertNull(ctx.getRoleType2alias());
    assertEquals(sh.getVersion(), ctx.getRelease());
    assertEquals(Enums.ConfigScope.ROLE, ctx.getScope());
    assertEquals(rh.getRoleTypeEnum(), ctx.getTypeEnum());
    assertTrue(ctx.getConfigSpec().containsParam(ROLE_PS));
    assertEquals(ROLE_VAL, ConfigEvaluatorHelpers.getParamSpecValue(ctx, ROLE_PS));
  }

  @Test
  public void testFromValidationContext() throws ConfigGenException {
    ValidationContext vc = ValidationContext.of(cluster);
    checkClusterContext(ConfigEvaluationContext.of(sdp, vc));
    // The SCM validation context is built from the SCM config provider's container rather than
    // from a model object.
    vc = ValidationContext.of(em.getScmConfigProvider().getConfigContainer());
    checkScmContext(ConfigEvaluationContext.of(sdp, vc));
    vc = ValidationContext.of(service);
    checkServiceContext(ConfigEvaluationContext.of(sdp, vc));
    vc = ValidationContext.of(service, rcg);
    checkRcgContext(ConfigEvaluationContext.of(sdp, vc));
    vc = ValidationContext.of(role);
    checkRoleContext(ConfigEvaluationContext.of(sdp, vc));

    // Test with new role, uncommitted, config.
    DbConfig config = new DbConfig(role, ROLE_PS.getTemplateName(),
                                   ROLE_PS.toConfigFileString(ROLE_VAL));
    // A config plus its spec must still lead to the full role context: the same group, the same
    // handler and the stored ROLE_VAL.
    vc = ValidationContext.of(config, ROLE_PS);
    checkRoleContext(ConfigEvaluationContext.of(sdp, vc));

    // Test unsupported ones.
    checkUnsupportedVcConversion(ValidationContext.of(host));
    checkUnsupportedVcConversion(ValidationContext.of(em.getHostsConfigProvider()
          .getConfigContainer()));
  }

  /**
   * Host-level and hosts-container validation contexts have no conversion, so the factory must
   * throw IllegalArgumentException. Any other exception escapes and fails the test, and returning
   * normally hits fail().
   */
  private void checkUnsupportedVcConversion(ValidationContext vc) {
    try {
      ConfigEvaluationContext.of(sdp, vc);
      fail("Expected exception but none thrown.");
    } catch (IllegalArgumentException e) {
      // ok.
    }
  }
}
