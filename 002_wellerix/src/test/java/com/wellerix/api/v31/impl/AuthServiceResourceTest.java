/*
 * JUnit tests that drive the authentication service through the version 31 REST root proxy. They
 * check its setup rules, roles, role types, configuration, commands, auto-assignment,
 * auto-configuration, maintenance mode and log endpoints. Before each test, setupCluster registers
 * three hosts with heartbeats, a management service, a cluster with one HDFS service, and an admin
 * user; after each test, cleanup calls cleanDatabase. Tests either build an ApiService by hand and
 * pass it to setup, or use the ApiTestUtils create and delete helpers, then read results back
 * through resource proxies obtained from authSrv. Failure cases catch the expected JAX-RS
 * exception and match a fragment of its response body, read by getMessage.
 */
package com.wellerix.api.v31.impl;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v1.MgmtRolesResource;
import com.wellerix.api.v1.MgmtServiceResource;
import com.wellerix.api.v31.AuthServiceResource;
import com.wellerix.api.v31.AuthServiceRoleCommandsResource;
import com.wellerix.api.v31.AuthServiceRoleConfigGroupsResource;
import com.wellerix.api.v31.AuthServiceRolesResource;
import com.wellerix.api.v31.RootResourceV31;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.auth.AuthParams;
import com.wellerix.cmf.service.auth.AuthServiceHandler.RoleNames;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.io.IOUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthServiceResourceTest extends ApiBaseTest {

  /**
   * Filled by setupCluster with three hosts named host0 to host2. Tests place roles on them by
   * index, and testAutoAssignNoHosts deletes all three.
   */
  private ApiHost[] hosts;
  /**
   * Created in setupCluster; the two auto-assign tests delete the HDFS service and then this
   * cluster before doing anything with the auth service.
   */
  private ApiCluster cluster;
  private ApiService hdfs;
  private ApiService mgmt;

  /**
   * Name that setupAuthWithRole registers the service under, and that the revision check in
   * testRoleConfigGroups uses to look the service up in the database.
   */
  private static final String AUTH_SVC_NAME = "auth";
  /**
   * Role names used by setupAuthWithRole: the first is always added, the second only when ha is
   * true.
   */
  private static final String[] AUTH_ROLE_NAMES =
    new String[] { "authrole1", "authrole2" };
  /**
   * Load-balancer role name; such a role exists only after setupAuthWithRole(true).
   */
  private static final String AUTH_LB_NAME = "authlb";

  /**
   * The two role types the auth service should offer. They are compared with listRoleTypes and
   * with the role type of each role config group.
   */
  private Set<String> expectedRoleTypes =
    ImmutableSet.of(RoleNames.AUTHSERVER.name(),
      RoleNames.AUTH_LOAD_BALANCER.name());

  @Before
  public void setupCluster() {
    RootResourceV31 root = rootv31();
    hosts = new ApiHost[3];
    for (int i = 0; i < hosts.length; i++) {
      hosts[i] = ApiTestUtils.createHost(root, "host" + i, "1.1.1." + i);
    }

    // Give all the hosts non-null heartbeat DbHostStatus objects.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // The entity manager is closed in the finally block, so a failed host lookup does not leave it
    // open.
    try {
      cmfEM.beginForRollbackAndReadonly();
      for (int i = 0; i < hosts.length; i++) {
        DbHost h = cmfEM.findHostByHostName("host" + i);
        // Each host gets a heartbeat stamped with the current time, and the component info list
        // inside its host status is then set to an empty list.
        h.setHeartbeat(DbTestUtils.makeHostHeartbeat(new Instant()));
        h.getHeartbeat().getHostStatus().setComponentInfo(ImmutableList.of());
      }
    } finally {
      cmfEM.close();
    }

    // Runs only after the hosts exist and have heartbeats, since the host loop above must finish
    // first.
    mgmt = ApiTestUtils.createMgmtService(root);
    cluster = ApiTestUtils.createCluster(root, "cluster1", ApiClusterVersion.CDH6);
    hdfs = ApiTestUtils.createService(root, cluster, "hdfs1", "HDFS");

    currentUserMgr.setUsername("admin");
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);
  }

  /**
   * Runs after every test, so tests that skip their own delete calls still leave no auth service
   * or roles behind.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Each call starts again from getRootProxy, so the helpers below get the resource chain anew on
   * every use.
   */
  private RootResourceV31 rootv31() {
    return getRootProxy().getRootV31();
  }

  /**
   * Follows root, then manager resource, then auth service resource; every test reaches the
   * service under test through this.
   */
  private AuthServiceResource authSrv() {
    return rootv31()
        .getClouderaManagerResource()
        .getAuthServiceResource();
  }

  /**
   * Reads the error response body as UTF-8 text. It casts the entity to InputStream, so it relies
   * on the response carrying a stream. If reading fails it returns an empty string, and the
   * caller's contains check then fails, rather than the test throwing.
   */
  private String getMessage(ClientErrorException cee) {
    InputStream is = (InputStream) cee.getResponse().getEntity();
    try {
      return IOUtils.toString(is, StandardCharsets.UTF_8);
    } catch (IOException ioe) {
      return "";
    }
  }

  /**
   * Sets up the service with one AUTHSERVER role, or, when ha is true, two AUTHSERVER roles plus
   * one AUTH_LOAD_BALANCER role. The roles carry only a name and a type, with no host. The method
   * returns the service as read back from the server, not the object it sent.
   */
  private ApiService setupAuthWithRole(boolean ha) {
    ApiService svc = new ApiService();
    svc.setName(AUTH_SVC_NAME);
    // A mutable list is needed because the roles below are appended to it.
    svc.setRoles(Lists.<ApiRole> newArrayList());
    svc.setType("AUTH");

    ApiRole role1 = new ApiRole();
    role1.setType(RoleNames.AUTHSERVER.name());
    role1.setName(AUTH_ROLE_NAMES[0]);
    svc.getRoles().add(role1);

    if (ha) {
      ApiRole role2 = new ApiRole();
      role2.setType(RoleNames.AUTHSERVER.name());
      role2.setName(AUTH_ROLE_NAMES[1]);
      svc.getRoles().add(role2);

      ApiRole lb = new ApiRole();
      lb.setType(RoleNames.AUTH_LOAD_BALANCER.name());
      lb.setName(AUTH_LB_NAME);
      svc.getRoles().add(lb);
    }

    // setup creates the service and its roles in one call; readService then returns the server's
    // view of the result.
    authSrv().setup(svc);

    return authSrv().readService();
  }

  /**
   * Smallest round trip: create the service, add one AUTHSERVER role on host0, then delete the
   * role before the service.
   */
  @Test
  public void createSimple() {
    RootResourceV31 root = rootv31();
    ApiTestUtils.createAuthService(root);
    ApiRole role = ApiTestUtils.createAuthRole(root, hosts[0], "A1",
        RoleNames.AUTHSERVER.name());
    ApiTestUtils.deleteAuthRole(root, role);
    ApiTestUtils.deleteAuthService(root);
  }

  /**
   * A second create must fail with a BadRequestException whose body says "already exists"; the
   * first service is then deleted.
   */
  @Test
  public void thereCanBeOnlyOne() {
    RootResourceV31 root = rootv31();

    ApiService svc = ApiTestUtils.createAuthService(root);
    assertNotNull(svc);

    try {
      ApiTestUtils.createAuthService(root);
      fail("Created two authentication services");
    } catch (BadRequestException bre) {
      assertTrue(getMessage(bre).contains("already exists"));
    }

    ApiTestUtils.deleteAuthService(root);
  }

  /**
   * Passing type MGMT to the auth setup endpoint must be rejected with "Invalid service type".
   */
  @Test
  public void wrongResourceType() {
    ApiService svc = new ApiService();
    svc.setName(AUTH_SVC_NAME);
    // try non-AUTH resource type
    svc.setType("MGMT");

    ApiServiceList list = new ApiServiceList();
    list.getServices().add(svc);

    try {
      authSrv().setup(svc);
      fail("Bad type for auth service");
    } catch (BadRequestException bre) {
      assertTrue(getMessage(bre).contains("Invalid service type"));
    }
  }

  /**
   * Deleting an auth service that was never created must give a NotFoundException saying it "has
   * not yet been created".
   */
  @Test
  public void deleteNoAuthService() {
    RootResourceV31 root = rootv31();

    try {
      ApiTestUtils.deleteAuthService(root);
      fail("Deleted non-existent auth service");
    } catch (NotFoundException nfe) {
      assertTrue(getMessage(nfe).contains("has not yet been created"));
    }
  }

  /**
   * A role with no type set makes setup fail with "No role type provided".
   */
  @Test
  public void noRoleType() {
    ApiService svc = new ApiService();
    svc.setName(AUTH_SVC_NAME);
    svc.setType("AUTH");

    ApiServiceList list = new ApiServiceList();
    list.getServices().add(svc);

    ApiRole role = new ApiRole();
    // don't set the role type
    svc.setRoles(ImmutableList.of(role));
    try {
      authSrv().setup(svc);
      fail("Unexpectedly added role with no role type to auth service");
    } catch (BadRequestException bre) {
      assertTrue(getMessage(bre).contains("No role type provided"));
    }
  }

  /**
   * NAMENODE is not one of the two auth role types, so setup must fail with "Invalid role type".
   */
  @Test
  public void badRoleType() {
    ApiService svc = new ApiService();
    svc.setName(AUTH_SVC_NAME);
    svc.setType("AUTH");

    ApiServiceList list = new ApiServiceList();
    list.getServices().add(svc);

    ApiRole role = new ApiRole();
    role.setType("NAMENODE");
    svc.setRoles(ImmutableList.of(role));
    try {
      authSrv().setup(svc);
      fail("Unexpectedly added role with bad type to auth service");
    } catch (BadRequestException bre) {
      assertTrue(getMessage(bre).contains("Invalid role type"));
    }
  }

  /**
   * An empty role list is accepted, and the service then reports zero roles.
   */
  @Test
  public void noRoleSetup() {
    ApiService svc = new ApiService();
    svc.setName(AUTH_SVC_NAME);
    svc.setType("AUTH");

    ApiServiceList list = new ApiServiceList();
    list.getServices().add(svc);

    // don't set any roles
    svc.setRoles(ImmutableList.<ApiRole>of());
    authSrv().setup(svc);
    ApiRoleList roleList = authSrv().getRolesResource().readRoles();
    assertTrue(roleList.getRoles().size() == 0);
  }

  /**
   * Reads the full service config and writes each config that has a default back with its default
   * value. The test passes as long as the update call does not throw.
   */
  @Test
  public void readUpdateServiceConfigs() {
    RootResourceV31 root = rootv31();

    ApiTestUtils.createAuthService(root);

    ApiConfigList cfgs =
        authSrv().readServiceConfig(DataView.FULL);

    // Send back only the configs that have a non-null default value.
    ApiServiceConfig newCfgs = new ApiServiceConfig();
    for (ApiConfig cfg : cfgs) {
      if (cfg.getDefaultValue() != null) {
        newCfgs.add(new ApiConfig(cfg.getName(), cfg.getDefaultValue()));
      }
    }
    authSrv().updateServiceConfig("Testing", newCfgs);

    ApiTestUtils.deleteAuthService(root);
  }

  /**
   * The service must report exactly the two expected role types; comparing as sets makes the check
   * independent of order.
   */
  @Test
  public void roleTypes() {
    RootResourceV31 root = rootv31();

    ApiTestUtils.createAuthService(root);

    // Check role types
    ApiRoleTypeList roleTypeList =
        authSrv().listRoleTypes();

    assertEquals(2, roleTypeList.size());
    Set<String> actualRoleTypes = ImmutableSet.copyOf(roleTypeList.getTypeNames());
    assertEquals(expectedRoleTypes, actualRoleTypes);

    ApiTestUtils.deleteAuthService(root);
  }

  /**
   * Traces the service-level commands. A restart leaves an active command. A start issued while
   * the restart is active comes back neither active nor successful. After the restart is aborted,
   * a start becomes active and a stop issued meanwhile comes back inactive. At each point exactly
   * one active command is listed.
   */
  @Test
  public void serviceCommands() {
    RootResourceV31 root = rootv31();

    ApiTestUtils.createAuthService(root);
    ApiRole kcRole = ApiTestUtils.createAuthRole(root, hosts[0], "A1",
        RoleNames.AUTHSERVER.name());
    ApiRole lbRole = ApiTestUtils.createAuthRole(root, hosts[1], "A2",
        RoleNames.AUTH_LOAD_BALANCER.name());

    // Check service commands
    ApiCommand restartCmd = authSrv().restartCommand();
    // The command is read again by id, so its state is taken from the commands resource rather
    // than from the object the call returned.
    restartCmd = root.getCommandsResource().readCommand(restartCmd.getId());
    assertTrue(restartCmd.isActive());

    ApiCommand startCmd = authSrv().startCommand();
    startCmd = root.getCommandsResource().readCommand(startCmd.getId());
    // The assertion passes only when the command is neither active nor successful.
    assertFalse(startCmd.isActive() || startCmd.getSuccess());

    // Check that listActiveCmds just throws back the one active command
    ApiCommandList cmdList =
        authSrv().listActiveCommands(DataView.FULL);
    // getOnlyElement throws unless the list holds exactly one command, so this line also asserts
    // that only the restart is active.
    ApiCommand cmd = Iterables.getOnlyElement(cmdList.getCommands());
    assertEquals(restartCmd.getId(), cmd.getId());

    // The abort comes before the next start; the second start below is expected to be active.
    root.getCommandsResource().abortCommand(restartCmd.getId());

    startCmd = authSrv().startCommand();
    startCmd = root.getCommandsResource().readCommand(startCmd.getId());
    assertTrue(startCmd.isActive());

    ApiCommand stopCmd = authSrv().stopCommand();
    stopCmd = root.getCommandsResource().readCommand(stopCmd.getId());
    assertFalse(stopCmd.isActive() || stopCmd.getSuccess());

    // Only the start command should still be active
    cmdList = authSrv().listActiveCommands(DataView.FULL);
    cmd = Iterables.getOnlyElement(cmdList.getCommands());
    assertEquals(startCmd.getId(), cmd.getId());

    root.getCommandsResource().abortCommand(startCmd.getId());

    ApiTestUtils.deleteAuthRole(root, kcRole);
    ApiTestUtils.deleteAuthRole(root, lbRole);
    ApiTestUtils.deleteAuthService(root);
  }

  /**
   * Writes default values back into the config of an AUTHSERVER role, then of a load-balancer role
   * on another host. The roles and service are not deleted here; cleanup handles that.
   */
  @Test
  public void readUpdateRoleConfigs() {
    RootResourceV31 root = rootv31();

    ApiTestUtils.createAuthService(root);

    // Test roles config management in servicesResource
    ApiTestUtils.createAuthRole(root, hosts[0], AUTH_ROLE_NAMES[0],
        RoleNames.AUTHSERVER.name());
    ApiConfigList cfgs =
        authSrv().getRolesResource().readRoleConfig(AUTH_ROLE_NAMES[0], DataView.FULL);

    // Send back only the configs that have a non-null default value.
    ApiConfigList newCfgs = new ApiConfigList();
    for (ApiConfig cfg : cfgs) {
      if (cfg.getDefaultValue() != null) {
        newCfgs.add(new ApiConfig(cfg.getName(), cfg.getDefaultValue()));
      }
    }

    authSrv().getRolesResource().updateRoleConfig(AUTH_ROLE_NAMES[0],
        "testing", newCfgs);

    ApiTestUtils.createAuthRole(root, hosts[1], AUTH_LB_NAME,
        RoleNames.AUTH_LOAD_BALANCER.name());
    // The load-balancer role config is read separately because it is a different role type from
    // the server role above.
    cfgs = authSrv().getRolesResource().readRoleConfig(AUTH_LB_NAME, DataView.FULL);
    newCfgs = new ApiConfigList();
    for (ApiConfig cfg : cfgs) {
      if (cfg.getDefaultValue() != null) {
        newCfgs.add(new ApiConfig(cfg.getName(), cfg.getDefaultValue()));
      }
    }
    authSrv().getRolesResource().updateRoleConfig(AUTH_LB_NAME, "testing", newCfgs);
  }

  /**
   * Creates three AUTHSERVER roles, two of them on host0, and checks that readRoles returns
   * exactly those three names.
   */
  @Test
  public void readRoles() {
    RootResourceV31 root = rootv31();

    ApiTestUtils.createAuthService(root);

    ApiRole alpha = ApiTestUtils.createAuthRole(root, hosts[0], "alpha",
        RoleNames.AUTHSERVER.name());
    ApiRole beta = ApiTestUtils.createAuthRole(root, hosts[0], "beta",
        RoleNames.AUTHSERVER.name());
    ApiRole gamma = ApiTestUtils.createAuthRole(root, hosts[1], "gamma",
        RoleNames.AUTHSERVER.name());

    ApiRoleList roleList = authSrv().getRolesResource().readRoles();
    assertTrue(roleList.getRoles().size() == 3);

    boolean sawAlpha = false;
    boolean sawBeta = false;
    boolean sawGamma = false;

    // Any name other than the three created fails at once, so the flags below only need to show
    // that each expected name appeared.
    for (ApiRole role : roleList.getRoles()) {
      switch (role.getName()) {
      case "alpha":
        sawAlpha = true;
        break;
      case "beta":
        sawBeta = true;
        break;
      case "gamma":
        sawGamma = true;
        break;
      default:
        fail("Unknown role name");
      }
    }

    assertTrue(sawAlpha && sawBeta && sawGamma);

    ApiTestUtils.deleteAuthRole(root, gamma);
    ApiTestUtils.deleteAuthRole(root, beta);
    ApiTestUtils.deleteAuthRole(root, alpha);
    ApiTestUtils.deleteAuthService(root);
  }


  /**
   * Repeats the command sequence of serviceCommands through the per-role commands resource, naming
   * only the AUTHSERVER role alpha. The load-balancer role beta is created but given no command.
   */
  @Test
  public void roleCommands() {
    RootResourceV31 root = rootv31();

    ApiTestUtils.createAuthService(root);

    ApiRole alpha = ApiTestUtils.createAuthRole(root, hosts[0], "alpha",
        RoleNames.AUTHSERVER.name());
    ApiRole beta = ApiTestUtils.createAuthRole(root, hosts[1], "beta",
        RoleNames.AUTH_LOAD_BALANCER.name());

    AuthServiceRoleCommandsResource arcr =
        authSrv().getAuthRoleCommandsResource();

    ApiRoleNameList roles = new ApiRoleNameList();
    roles.add("alpha");

    // Role commands return a list with one entry per named role; with one name, exactly one
    // command is expected.
    ApiCommand restartCmd =
        Iterables.getOnlyElement(arcr.restartCommand(roles));
    restartCmd = root.getCommandsResource().readCommand(restartCmd.getId());
    assertTrue(restartCmd.isActive());

    ApiCommand startCmd =
        Iterables.getOnlyElement(arcr.startCommand(roles));
    startCmd = root.getCommandsResource().readCommand(startCmd.getId());
    assertFalse(startCmd.isActive() || startCmd.getSuccess());

    // Aborting restart command and trying to start should succeed
    root.getCommandsResource().abortCommand(restartCmd.getId());

    startCmd = Iterables.getOnlyElement(arcr.startCommand(roles));
    startCmd = root.getCommandsResource().readCommand(startCmd.getId());
    assertTrue(startCmd.isActive());

    ApiCommand stopCmd =
        Iterables.getOnlyElement(arcr.stopCommand(roles));
    stopCmd = root.getCommandsResource().readCommand(stopCmd.getId());
    assertFalse(stopCmd.isActive() || stopCmd.getSuccess());

    // The active-command listing is per role, and for alpha only the start command should remain
    // active.
    ApiCommandList cmdList = authSrv().getRolesResource().listActiveCommands("alpha", DataView.FULL);
    ApiCommand cmd = Iterables.getOnlyElement(cmdList.getCommands());
    assertEquals(startCmd.getId(), cmd.getId());

    root.getCommandsResource().abortCommand(startCmd.getId());

    ApiTestUtils.deleteAuthRole(root, alpha);
    ApiTestUtils.deleteAuthRole(root, beta);
    ApiTestUtils.deleteAuthService(root);
  }

  /**
   * With the cluster and HDFS service deleted and an auth service set up with no roles, the test
   * auto-assigns the management roles first and expects five. Auto-assigning the auth service must
   * then add exactly two roles.
   */
  @Test
  public void testAutoAssign() {
    ApiTestUtils.deleteService(rootv31(), hdfs);
    ApiTestUtils.deleteCluster(rootv31(), cluster);

    ApiService svc = new ApiService();
    svc.setType("AUTH");
    svc.setName("auth");
    authSrv().setup(svc);

    // There should be no auth roles yet
    assertEquals(0, authSrv().getRolesResource().readRoles().size());

    MgmtServiceResource m = rootv31().getClouderaManagerResource().getMgmtServiceResource();
    MgmtRolesResource rr = m.getRolesResource();

    // There should be no MGMT roles yet
    ApiRoleList roles = rr.readRoles();
    assertEquals(0, roles.size());

    // The management service has auto-assign run on it before the auth service does; the counts
    // checked below are five management roles and then two auth roles.
    rootv31().getClouderaManagerResource().getMgmtServiceResource().autoAssignRoles();

    // Now there should be mgmt roles
    m = rootv31().getClouderaManagerResource().getMgmtServiceResource();
    rr = m.getRolesResource();
    roles = rr.readRoles();
    assertEquals(5, roles.size());

    authSrv().autoAssignRoles();

    ApiRoleList outRoles = authSrv().getRolesResource().readRoles();
    assertEquals(2, outRoles.size());
  }

  /**
   * With every host deleted, auto-assignment must fail with "Deployment should contain hosts" and
   * leave the role count at zero.
   */
  @Test
  public void testAutoAssignNoHosts() {
    ApiTestUtils.deleteService(getRootProxy().getRootV31(), hdfs);
    ApiTestUtils.deleteCluster(getRootProxy().getRootV31(), cluster);
    for (ApiHost h : hosts) {
      // The service and cluster are removed before the hosts they use.
      ApiTestUtils.deleteHost(getRootProxy().getRootV31(), h);
    }

    RootResourceV31 root = rootv31();

    ApiTestUtils.createAuthService(root);

    assertEquals(0, authSrv().getRolesResource().readRoles().size());

    try {
      authSrv().autoAssignRoles();
      fail("Was able to autoassign with no hosts");
    } catch (BadRequestException bre) {
      assertTrue(getMessage(bre).contains("Deployment should contain hosts"));
    }
  }

  /**
   * Uses the HA layout, which gives two role config groups, one per role type. Each group must
   * have no cluster name, read back equal by name, and hold two server roles or one load-balancer
   * role. The test then updates a group config and checks the revision message, then updates the
   * server group's display name and config.
   */
  @Test
  public void testRoleConfigGroups() {
    ApiService svc = setupAuthWithRole(true);

    AuthServiceRoleConfigGroupsResource arcgr =
        authSrv().getRoleConfigGroupsResource();

    ApiRoleConfigGroupList arcgl = arcgr.readRoleConfigGroups();
    assertNotNull(arcgl);
    assertEquals(2, arcgl.size());
    for (ApiRoleConfigGroup r : arcgl) {
      // Check that types are correct
      assertTrue(expectedRoleTypes.contains(r.getRoleType()));
      assertEquals(svc.getName(), r.getServiceRef().getServiceName());
      // The service reference of each group carries no cluster name.
      assertNull(r.getServiceRef().getClusterName());

      // Check that the same group is returned by readRoleConfigGroup
      ApiRoleConfigGroup r2 = arcgr.readRoleConfigGroup(r.getName());
      // Reading a single group by name must give an object equal to the one from the full listing.
      assertEquals(r, r2);

      // check the roles
      ApiRoleList roles = arcgr.readRoles(r.getName());
      assertNotNull(roles);
      // 2 authservers and 1 LB
      if (r.getRoleType().equals(RoleNames.AUTHSERVER.name())) {
        // 2 roles of type AUTHSERVER
        assertEquals(r.getDisplayName(), 2, roles.size());
      } else if (r.getRoleType().equals(RoleNames.AUTH_LOAD_BALANCER.name())) {
        // 1 role of type LB
        assertEquals(r.getDisplayName(), 1, roles.size());
      }
    }

    // Read and update the config of the first group
    ApiRoleConfigGroup arcg = arcgl.get(0);
    // The first group in the listing may be of either type; the config read and update below do
    // not depend on which.
    ApiConfigList cfg = arcgr.readConfig(arcg.getName(), DataView.FULL);

    ApiConfigList newCfg = new ApiConfigList();
    populateConfig(cfg, newCfg);

    String message = "Updating Auth service config from API test";
    ApiConfigList updatedCfg = arcgr.updateConfig(arcg.getName(),
        message, newCfg);

    // Compares the config that was read with the config returned by the update.
    checkConfig(cfg, updatedCfg);

    // Check that the update message was recorded in the current revision.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The database lookup runs inside the transaction wrapper, and it checks that the update
        // message became the message of the service's current revision.
        DbService service = cmfEM.findServiceByName(AUTH_SVC_NAME);
        DbRevision rev = cmfEM.getRevisionDao().
        getCurrentRevision(service).getRev();
        assertEquals(message, rev.getMessage());
      }
    });


    // Check that the display name and config are updated properly
    // for role-based updates
    String msg2 = "Updating group from API test";
    String newDisplayName = "display-names-are-supported!";
    // The new group config is built from the defaults of role authrole1, which belongs to the
    // AUTHSERVER group updated below.
    ApiConfigList cfgs =
        authSrv().getRolesResource().readRoleConfig(AUTH_ROLE_NAMES[0], DataView.FULL);

    ApiConfigList newCfgs = new ApiConfigList();
    for (ApiConfig c : cfgs) {
      if (c.getDefaultValue() != null) {
        newCfgs.add(new ApiConfig(c.getName(), c.getDefaultValue()));
      }
    }

    ApiRoleConfigGroupList groupList =
        authSrv().getRoleConfigGroupsResource().readRoleConfigGroups();

    for (ApiRoleConfigGroup group : groupList) {
      // Only the AUTHSERVER group is updated; the load-balancer group is left unchanged.
      if (group.getRoleType().equals(RoleNames.AUTHSERVER.name())) {
        group.setDisplayName(newDisplayName);
        group.setConfig(newCfgs);

        ApiRoleConfigGroup updatedGroup =
            authSrv().getRoleConfigGroupsResource().updateRoleConfigGroup(
                group.getName(), group, msg2);

        assertEquals(newDisplayName, updatedGroup.getDisplayName());
        // The is matcher checks that the returned config equals the config that was sent.
        assertThat(newCfgs, is(updatedGroup.getConfig()));
      }
    }
  }

  /**
   * Caps every host at 1 MiB, which is 1,048,576 bytes and below the default server heap size.
   * After auto-assign and auto-configure, at least one role config whose name contains heapsize
   * must differ from its default.
   */
  @Test
  public void testAutoConfigure() {
    ApiService svc = new ApiService();
    svc.setType("AUTH");
    svc.setName("auth");
    authSrv().setup(svc);

    // Default heap size is pretty big, so with all hosts at 1MB, the auto
    // config should reduce the size.
    assertTrue(1L * 1024 * 1024 <
        AuthParams.AUTHSRV_JAVA_HEAPSIZE.getDefaultValue(CmReleases.MGMT));

    // Host memory is changed directly in the database, inside a transaction, before any roles are
    // assigned.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        for (int i = 0; i < hosts.length; i++) {
          // Hosts are looked up here by id, using the same host0 to host2 strings that
          // setupCluster used as host names.
          DbHost host = cmfEM.findHostByHostId("host" + i);
          host.setTotalPhysMemBytes(1L * 1024 * 1024);
        }
      }
    });

    // Roles must exist before auto-configure; without them the loop below finds no heapsize config
    // and the test fails.
    authSrv().autoAssignRoles();
    authSrv().autoConfigure();

    boolean found = false;
    for (ApiRole role : authSrv().getRolesResource().readRoles().getRoles()) {
      for (ApiConfig config :
              authSrv().getRolesResource().readRoleConfig(
                  role.getName(), DataView.FULL).getConfigs()) {
        if (config.getName().contains("heapsize")) {
          assertNotEquals(config.getDefaultValue(), config.getValue());
          found = true;
        }
      }
    }
    // The flag ensures the loop actually checked at least one heapsize config, instead of passing
    // vacuously.
    if (!found) {
      fail("No heapsize configs found");
    }
  }

  /**
   * Entering maintenance mode returns a command that has already finished successfully. The
   * service then reports maintenance on, with SERVICE as its only owner, and exiting clears both.
   */
  @Test
  public void testServiceMaintenanceMode() {
    ApiService res0 = setupAuthWithRole(false);
    assertFalse(res0.getMaintenanceMode());
    assertEquals(0, res0.getMaintenanceOwners().size());

    ApiCommand cmd = authSrv().enterMaintenanceMode();
    assertTrue(cmd.getSuccess());
    assertFalse(cmd.isActive());
    assertEquals(AUTH_SVC_NAME, cmd.getServiceRef().getServiceName());

    ApiService res1 = authSrv().readService(DataView.FULL);
    assertTrue(res1.getMaintenanceMode());
    assertEquals(1, res1.getMaintenanceOwners().size());
    assertEquals(ApiEntityType.SERVICE, res1.getMaintenanceOwners().get(0));

    assertTrue(authSrv().exitMaintenanceMode().getSuccess());
    ApiService res2 = authSrv().readService();
    assertFalse(res2.getMaintenanceMode());
    assertEquals(0, res2.getMaintenanceOwners().size());
  }

  /**
   * Same sequence as testServiceMaintenanceMode for a single role: enter, check that ROLE is the
   * only owner, exit, and check that the owner list is empty again.
   */
  @Test
  public void testRoleMaintenanceMode() {
    setupAuthWithRole(true);

    AuthServiceRolesResource arr =
        authSrv().getRolesResource();

    ApiRole a = arr.readRole(AUTH_ROLE_NAMES[0]);
    assertFalse(a.getMaintenanceMode());
    assertEquals(0, a.getMaintenanceOwners().size());

    ApiCommand cmd = arr.enterMaintenanceMode(AUTH_ROLE_NAMES[0]);
    assertTrue(cmd.getSuccess());
    assertFalse(cmd.isActive());
    assertEquals(AUTH_ROLE_NAMES[0], cmd.getRoleRef().getRoleName());

    ApiRole b = arr.readRole(AUTH_ROLE_NAMES[0]);
    assertTrue(b.getMaintenanceMode());
    assertEquals(1, b.getMaintenanceOwners().size());
    assertEquals(ApiEntityType.ROLE, b.getMaintenanceOwners().get(0));

    assertTrue(arr.exitMaintenanceMode(AUTH_ROLE_NAMES[0]).getSuccess());
    ApiRole c = arr.readRole(AUTH_ROLE_NAMES[0]);
    assertFalse(c.getMaintenanceMode());
    assertEquals(0, c.getMaintenanceOwners().size());
  }

  /**
   * The roles were set up without hosts or running processes. The full log, stdout, stderr and
   * stack endpoints must each fail with NotFoundException and "Could not find daemon process",
   * covering both server roles and the load balancer.
   */
  @Test
  public void testLogs() {
    setupAuthWithRole(true);

    try {
      authSrv().getRolesResource().getFullLog(AUTH_ROLE_NAMES[0]);
      fail("Acquired log from " + AUTH_ROLE_NAMES[0]);
    } catch (NotFoundException bre) {
      assertTrue(getMessage(bre).contains("Could not find daemon process"));
    }

    try {
      authSrv().getRolesResource().getStandardOutput(AUTH_ROLE_NAMES[1]);
      fail("Acquired stdout from " + AUTH_ROLE_NAMES[1]);
    } catch (NotFoundException bre) {
      assertTrue(getMessage(bre).contains("Could not find daemon process"));
    }

    try {
      authSrv().getRolesResource().getStandardError(AUTH_LB_NAME);
      fail("Acquired stderr from " + AUTH_LB_NAME);
    } catch (NotFoundException bre) {
      assertTrue(getMessage(bre).contains("Could not find daemon process"));
    }

    try {
      authSrv().getRolesResource().getStacksLog(AUTH_ROLE_NAMES[0]);
      fail("Acquired stacks from " + AUTH_ROLE_NAMES[0]);
    } catch (NotFoundException bre) {
      assertTrue(getMessage(bre).contains("Could not find daemon process"));
    }
  }
}
