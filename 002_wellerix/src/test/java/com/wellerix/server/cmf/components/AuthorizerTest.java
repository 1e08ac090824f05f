/*
 * Checks, through JUnit and a Spring test context, that calls on an autowired
 * AuthorizationTestController are allowed or refused according to the authorities of the current
 * user. A static Mockito mock of CmfEntityManager is stubbed once with a small model: hosts, a
 * cluster, an HDFS service with one NAMENODE role, a management service with SERVICEMONITOR and
 * NAVIGATOR roles, a command, processes, users and auth roles. It is installed as the current
 * entity manager before each test. Each test builds a TestingAuthenticationToken and a matching
 * mocked user role through prepareCurrentUser, puts the token in the SecurityContextHolder, and
 * makes its calls. It then expects either success or an AccessDeniedException; when no token is
 * set, it expects an AuthenticationCredentialsNotFoundException. After each test the security
 * context, the current entity manager and the parameter-store mock are cleared, so no state
 * carries into the next test.
 */
package com.wellerix.server.cmf.components;

import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.CurrentUserManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatcher;
import org.python.google.common.collect.Sets;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.TestingAuthenticationProvider;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * With no locations or classes given, the Spring TestContext framework loads this class's default
 * context. That context must supply every bean autowired below, including a Mockito mock for the
 * parameter store and a CurrentUserManagerMock for the user manager, because clear and
 * resetUserManager depend on both.
 */
@ContextConfiguration
@RunWith(SpringJUnit4ClassRunner.class)
// Clear the ApplicationContext once we're done so that we don't pollute the world.
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
public class AuthorizerTest {

  /**
   * Each test calls this controller and judges the outcome only by whether the call returns or
   * throws; no return value is inspected anywhere.
   */
  @Autowired
  private AuthorizationTestController ac;

  /**
   * Must be a Mockito mock, because clear calls reset on it and the client config tests stub its
   * get method for ScmParams.CLIENT_CONFIG_AUTH.
   */
  @Autowired
  private ScmParamTrackerStore spts;

  /**
   * Registry of service handlers shared by every test in the class. addMockKms and removeMockKms
   * add a mocked handler and drop it again around a single call, so the registry ends each test as
   * it began.
   */
  @Autowired
  private ServiceHandlerRegistry shr;

  /**
   * The bean named authenticationManager. init appends the testing provider to its provider list
   * so that the manager can accept the TestingAuthenticationToken instances built by
   * prepareCurrentUser.
   */
  @Autowired
  @Qualifier("authenticationManager")
  private ProviderManager pm;

  /**
   * Declared as the plain type but cast to CurrentUserManagerMock in resetUserManager. Any test
   * that prepares a user fails with ClassCastException if the context wires anything else here.
   */
  @Autowired
  private CurrentUserManager currentUserManager;

  /**
   * Each stub below keys on a kind-specific lookup such as findRole, findService or findHost, so
   * ids may repeat across kinds; ROLE_ID, SVC_ID, CLUSTER_ID, HOST_ID, CMD_ID and PROC_ID all
   * equal 1.
   */
  private static final Long ROLE_ID = 1L;
  /**
   * SMON_ID is 1 + 1 = 2 and NAV_ID is 2 + 1 = 3, which gives the three roles distinct ids for
   * findRole.
   */
  private static final Long SMON_ID = ROLE_ID + 1L;
  private static final Long NAV_ID = SMON_ID + 1L;
  private static final Long SVC_ID = 1L;
  /**
   * MGMT_ID is 2, distinct from SVC_ID, so findService returns either the management service or
   * hdfs1 depending on the id.
   */
  private static final Long MGMT_ID = SVC_ID + 1L;
  private static final Long CLUSTER_ID = 1L;
  private static final Long HOST_ID = 1L;
  /**
   * MGMT_HOST_ID is 1 + 3 = 4 because setupMocks gives h1 and h2 the ids 2 and 3. h3, the host
   * that carries the management roles, takes 4.
   */
  private static final Long MGMT_HOST_ID = HOST_ID + 3L;
  private static final Long CMD_ID = 1L;
  private static final Long PROC_ID = 1L;
  /**
   * NAV_PROC_ID is 2 and names the process attached to the navigator role, as opposed to PROC_ID 1
   * on the namenode.
   */
  private static final Long NAV_PROC_ID = PROC_ID + 1L;

  /**
   * Static so that init checks the same instance with contains on every test. JUnit builds a fresh
   * test object per method, so an instance field would be a new object each time and would be
   * appended again.
   */
  private static final AuthenticationProvider ap = new TestingAuthenticationProvider();

  /**
   * Static because the static BeforeClass method stubs it. Its stubs are made once and kept for
   * the whole class, and clear never resets this mock. Any call that matches no stub gets
   * Mockito's default answer, such as null for an entity or an empty list.
   */
  private static final CmfEntityManager em = mock(CmfEntityManager.class);

  /**
   * Builds the model once: four hosts, cluster1 holding hdfs1, and a NAMENODE role on h1 with its
   * config group and process. It also builds a management service whose SERVICEMONITOR and
   * NAVIGATOR roles both sit on h3, one command, and two users placed in the admin and
   * cluster-admin auth roles. The stubs then map each lookup the tests trigger onto these objects.
   */
  @BeforeClass
  public static void setupMocks() {
    // h0 receives no roles; the findRolesOnHostsById stub for its id alone returns an empty list.
    final DbHost h0 =
        new DbHost("h0", "h0", "1.1.1.1", "/default/r1");
    h0.setId(HOST_ID);
    final DbHost h1 =
        new DbHost("h1", "h1", "1.1.1.1", "/default/r1");
    h1.setId(HOST_ID + 1L);
    final DbHost h2 =
        new DbHost("h2", "h2", "1.1.1.1", "/default/r1");
    h2.setId(HOST_ID + 2L);
    // h3 differs from the others in its rack path, and it is the only host given roles from the
    // management service.
    final DbHost h3 =
        new DbHost("h3", "h3", "1.1.1.1", "/default/r2");
    h3.setId(MGMT_HOST_ID);

    final DbCluster c1 =
        new DbCluster("cluster1", CdhReleases.CDH5_0_0);
    c1.setId(CLUSTER_ID);

    final DbService hdfs1 =
        new DbService(c1, "hdfs1", "HDFS");
    hdfs1.setId(SVC_ID);

    // nn1 is linked to h1 as its host and to hdfs1 as its service, and further down to rcg1 and to
    // the namenode process.
    final DbRole nn1 =
        new DbRole("nn1", "NAMENODE");
    nn1.setId(ROLE_ID);
    h1.addRole(nn1);
    hdfs1.addRole(nn1);

    final DbRoleConfigGroup rcg1 =
        new DbRoleConfigGroup("NAMENODE", "rcg1");
    rcg1.setService(hdfs1);
    rcg1.addRole(nn1);
    hdfs1.addRoleConfigGroup(rcg1);

    // Unlike hdfs1, this service is built without a cluster, through the two-argument constructor.
    final DbService mgmt =
        new DbService("mgmt", "MGMT");
    mgmt.setId(MGMT_ID);
    final DbRole smon =
        new DbRole("smon", MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());
    smon.setId(SMON_ID);
    h3.addRole(smon);
    mgmt.addRole(smon);

    // In the passing tests, each call that touches nav by id or name, its process, its NAVIGATOR
    // role type or h3 also grants AUTH_NAVIGATOR.
    final DbRole nav =
        new DbRole("nav", MgmtServiceHandler.RoleNames.NAVIGATOR.name());
    nav.setId(NAV_ID);
    h3.addRole(nav);
    mgmt.addRole(nav);

    // The existingCommand tests look this command up only by CMD_ID; AUTH_INSPECT_HOSTS lets it
    // through.
    final DbCommand cmd =
        CommandUtils.createCommand("Inspector");
    cmd.setId(CMD_ID);

    final DbProcess proc =
        new DbProcess("namenode");
    proc.setId(PROC_ID);
    nn1.addProcess(proc);

    final DbProcess navProc =
        new DbProcess("cloudera-mgmt-navigator");
    navProc.setId(NAV_PROC_ID);
    nav.addProcess(navProc);

    // Each auth role gets one user, u1 in the admin role and u2 in the cluster-admin role. The
    // user tests rely on this split: touching u1 or ROLE_ADMIN needs AUTH_FULL_ADMIN_CONFIG in
    // addition to AUTH_USERS_CONFIG.
    final DbAuthRole adminRole =
        new DbAuthRole(UserRole.ROLE_ADMIN);
    final DbAuthRole clusterAdminRole =
        new DbAuthRole(UserRole.ROLE_CLUSTER_ADMIN);
    final DbUser u1 =
        new DbUser("u1", "", 0L);
    adminRole.addUser(u1);
    final DbUser u2 =
        new DbUser("u2", "", 0L);
    clusterAdminRole.addUser(u2);

    // Host lookups by name are stubbed only for single-name lists of h0 and of h3; the hostname
    // command tests use h0.
    when(em.findHostsByHostNames(ImmutableList.of(h0.getName())))
        .thenReturn(ImmutableList.<DbHost>of(h0));
    when(em.findHostsByHostNames(ImmutableList.of(h3.getName())))
        .thenReturn(ImmutableList.<DbHost>of(h3));

    // The first argument is matched as a literal null. The stubs cover h0 alone (no roles), h3
    // alone (smon and nav), and h0 then h3 (nn1, smon and nav), the last matching the id list the
    // deleteHosts tests pass. Lists are compared by equals, so order matters: h3 then h0 would
    // match nothing and get an empty list.
    when(em.findRolesOnHostsById(null, ImmutableList.of(h0.getId())))
        .thenReturn(ImmutableList.<DbRole>of());
    when(em.findRolesOnHostsById(null, ImmutableList.of(h3.getId())))
        .thenReturn(ImmutableList.<DbRole>of(smon, nav));
    when(em.findRolesOnHostsById(null, ImmutableList.of(h0.getId(), h3.getId())))
        .thenReturn(ImmutableList.<DbRole>of(nn1, smon, nav));

    when(em.findCluster(c1.getId()))
        .thenReturn(c1);

    // eq here and the raw values used elsewhere both match by equals. Each stubbed call has one
    // argument, so mixing the two styles never breaks Mockito's all-or-none rule for matchers.
    when(em.findService(eq(hdfs1.getId())))
        .thenReturn(hdfs1);
    when(em.findServiceByName(hdfs1.getName()))
        .thenReturn(hdfs1);
    // Role-name lists must equal a stubbed list exactly and in order: nn1 alone, smon then nav, or
    // nav alone.
    when(em.findRolesByNames(ImmutableList.of(nn1.getName())))
        .thenReturn(ImmutableList.<DbRole>of(nn1));

    when(em.findRole(eq(nn1.getId())))
        .thenReturn(nn1);
    when(em.findRoleByName(nn1.getName()))
        .thenReturn(nn1);

    // The config group can be found only by name, which is how the rcg tests pass it.
    when(em.findRoleConfigGroupByName(rcg1.getName()))
        .thenReturn(rcg1);

    when(em.findService(eq(mgmt.getId())))
        .thenReturn(mgmt);
    when(em.findServiceByName(eq(mgmt.getName())))
        .thenReturn(mgmt);
    when(em.findRolesByNames(ImmutableList.of(smon.getName(), nav.getName())))
        .thenReturn(ImmutableList.<DbRole>of(smon, nav));
    when(em.findRolesByNames(ImmutableList.of(nav.getName())))
        .thenReturn(ImmutableList.<DbRole>of(nav));
    when(em.findRole(smon.getId()))
        .thenReturn(smon);
    when(em.findRole(nav.getId()))
        .thenReturn(nav);

    when(em.findCommand(cmd.getId()))
        .thenReturn(cmd);

    when(em.findProcess(proc.getId()))
        .thenReturn(proc);
    when(em.findProcess(navProc.getId()))
        .thenReturn(navProc);

    // Users are stubbed by name for the users and usersAndRoles tests.
    when(em.findUserByName("u1"))
        .thenReturn(u1);
    when(em.findUserByName("u2"))
        .thenReturn(u2);

    // Auth roles are stubbed both by UserRole value and by the UUID each DbAuthRole reports. The
    // ApiAuthRoleRef objects in the user-role tests carry only that UUID, so the lookup by UUID is
    // how they resolve back to a role.
    when(em.findAuthRole(UserRole.ROLE_ADMIN))
        .thenReturn(adminRole);
    when(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN))
        .thenReturn(clusterAdminRole);
    when(em.findAuthRole(adminRole.getUuid()))
        .thenReturn(adminRole);
    when(em.findAuthRole(clusterAdminRole.getUuid()))
        .thenReturn(clusterAdminRole);

    // Uses a custom matcher instead of a plain value. It matches any List argument that equals a
    // one-element list holding h0's id, whatever the List implementation, since List.equals
    // compares elements in order. The stubbed answer is h1, the host that carries nn1.
    when(em.findHosts(argThat(new ArgumentMatcher<List<Long>>() {
         @Override
         public boolean matches(Object argument) {
           return Collections.singletonList(h0.getId()).equals(argument);
         }
         })))
        .thenReturn(Collections.singletonList(h1));
  }

  /**
   * Runs before every test, after the Spring runner has injected the fields. It puts the testing
   * provider into the manager's list and installs the mocked entity manager as the current one, so
   * code that asks CmfEntityManager for the current manager gets the stubbed mock.
   */
  @Before
  public void init() {
    final List<AuthenticationProvider> providers = pm.getProviders();
    // The manager and its list live for the whole class while init runs per test, so without this
    // check the same provider would be appended once per test.
    if (!providers.contains(ap)) {
      providers.add(ap);
    }

    CmfEntityManager.setCurrentCmfEntityManager(em);
  }

  /**
   * Drops the spts stubs set by the client config tests, unsets the current entity manager, and
   * empties the security context, so each test starts with no Authentication. testNotAuthenticated
   * relies on this, since it sets none itself.
   */
  @After
  public void clear() {
    reset(spts);

    CmfEntityManager.setCurrentCmfEntityManager(null);
    SecurityContextHolder.clearContext();
  }

  /**
   * No Authentication is placed in the SecurityContextHolder, so the call fails before any
   * authority is weighed. It raises the exception Spring Security uses when credentials are
   * missing.
   */
  @Test(expected=AuthenticationCredentialsNotFoundException.class)
  public void testNotAuthenticated() {
    ac.roleCommand("Start", ROLE_ID);
  }

  /**
   * The two-argument prepareCurrentUser grants no authorities, so starting nn1 is refused; the
   * next test shows that AUTH_POWER_OPS alone is enough.
   */
  @Test(expected=AccessDeniedException.class)
  public void testRoleCommandNotAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.roleCommand("Start", ROLE_ID);
  }

  @Test
  public void testRoleCommandAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.roleCommand("Start", ROLE_ID);
  }

  /**
   * The service command tests repeat the same pair for each way of naming the target: by id with a
   * role id list, by name alone, and by name with a role name list. In each pair, AUTH_POWER_OPS
   * decides the outcome for hdfs1.
   */
  @Test(expected=AccessDeniedException.class)
  public void testServiceCommandNotAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", SVC_ID, ImmutableList.of(ROLE_ID));
  }

  @Test
  public void testServiceCommandAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", SVC_ID, ImmutableList.of(ROLE_ID));
  }

  @Test(expected=AccessDeniedException.class)
  public void testServiceCommandNoRolesByNameNotAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", "hdfs1");
  }

  @Test
  public void testServiceCommandNoRolesByNameAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", "hdfs1");
  }
  
  @Test(expected=AccessDeniedException.class)
  public void testServiceCommandByNameNotAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", "hdfs1", new ApiRoleNameList(ImmutableList.of("nn1")));
  }

  @Test
  public void testServiceCommandByNameAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", "hdfs1", new ApiRoleNameList(ImmutableList.of("nn1")));
  }

  /**
   * For the management service, AUTH_POWER_OPS no longer suffices. Starting smon is refused with
   * it alone and passes only once ROLE_ADMIN and AUTH_MGMT_POWER_OPS are granted as well.
   */
  @Test(expected=AccessDeniedException.class)
  public void testMgmtServiceCommandByNameNotAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", "mgmt", new ApiRoleNameList(ImmutableList.of("smon")));
  }

  @Test(expected=AccessDeniedException.class)
  public void testMgmtServiceCommandByNameNotSufficientlyAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", "mgmt", new ApiRoleNameList(ImmutableList.of("smon")));
  }

  @Test
  public void testMgmtServiceCommandByNameAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", 
        "AUTH_POWER_OPS",
        UserRole.ROLE_ADMIN.name(),
        "AUTH_MGMT_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", "mgmt", new ApiRoleNameList(ImmutableList.of("smon")));
  }

  /**
   * Adding nav to the role list is refused with AUTH_POWER_OPS and ROLE_ADMIN, which lack both
   * AUTH_MGMT_POWER_OPS and AUTH_NAVIGATOR. The next test, which grants both along with the
   * others, passes.
   */
  @Test(expected=AccessDeniedException.class)
  public void testNavServiceCommandByNameNotSufficientlyAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", 
        "AUTH_POWER_OPS",
        UserRole.ROLE_ADMIN.name());
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", "mgmt",
        new ApiRoleNameList(ImmutableList.of("smon", "nav")));
  }

  @Test
  public void testNavServiceCommandByNameAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", 
        "AUTH_POWER_OPS",
        UserRole.ROLE_ADMIN.name(),
        "AUTH_NAVIGATOR",
        "AUTH_MGMT_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.serviceCommand("Start", "mgmt",
        new ApiRoleNameList(ImmutableList.of("smon", "nav")));
  }

  /**
   * Cluster commands use CLUSTER_ID, the only id findCluster is stubbed for, and AUTH_POWER_OPS
   * again decides the outcome.
   */
  @Test(expected=AccessDeniedException.class)
  public void testClusterCommandNotAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.clusterCommand("Start", CLUSTER_ID);
  }

  @Test
  public void testClusterCommandAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.clusterCommand("Start", CLUSTER_ID);
  }

  /**
   * Host commands by id and by hostname both target h0, which has no roles under the stubs;
   * AUTH_POWER_OPS alone lets them pass.
   */
  @Test(expected=AccessDeniedException.class)
  public void testHostCommandNotAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.hostCommand("HostsBringUp", ImmutableList.of(HOST_ID));
  }

  @Test
  public void testHostCommandAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.hostCommand("HostsBringUp", ImmutableList.of(HOST_ID));
  }

  @Test(expected=AccessDeniedException.class)
  public void testHostCommandByHostnameNotAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiHostNameList list =
        new ApiHostNameList(ImmutableList.of("h0"));
    ac.hostCommand("HostsBringUp", list);
  }

  @Test
  public void testHostCommandByHostnameAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiHostNameList list =
        new ApiHostNameList(ImmutableList.of("h0"));
    ac.hostCommand("HostsBringUp", list);
  }

  /**
   * Under the stubs h3 carries smon and nav. A host command on it is refused with AUTH_POWER_OPS
   * alone and also with ROLE_ADMIN added. It passes only when AUTH_NAVIGATOR and
   * AUTH_MGMT_POWER_OPS are granted too.
   */
  @Test(expected=AccessDeniedException.class)
  public void testMgmtHostCommandUnauthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.hostCommand("HostsBringUp", ImmutableList.of(MGMT_HOST_ID));
  }

  @Test(expected=AccessDeniedException.class)
  public void testMgmtHostCommandStillNotAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.hostCommand("HostsBringUp", ImmutableList.of(MGMT_HOST_ID));
  }

  @Test
  public void testMgmtHostCommandAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_POWER_OPS",
        "ROLE_ADMIN",
        "AUTH_NAVIGATOR",
        "AUTH_MGMT_POWER_OPS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.hostCommand("HostsBringUp", ImmutableList.of(MGMT_HOST_ID));
  }

  /**
   * One authority, AUTH_MAINTENANCE_MODE, covers both the enter and the exit button values. The
   * two tests after this one check that each value is refused without it.
   */
  @Test
  public void testMaintenanceModeAuthorized() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_MAINTENANCE_MODE");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.buttonValue("maintenanceModeEnter");
    ac.buttonValue("maintenanceModeExit");
  }

  @Test(expected=AccessDeniedException.class)
  public void testEnterMaintenanceModeUnauthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.buttonValue("maintenanceModeEnter");
  }

  @Test(expected=AccessDeniedException.class)
  public void testExitMaintenanceModeUnauthorized() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.buttonValue("maintenanceModeExit");
  }

  /**
   * The command created in setupMocks is refused with no authority and passes with
   * AUTH_INSPECT_HOSTS.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedCommand() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.existingCommand(CMD_ID);
  }

  @Test
  public void testAuthorizedCommand() {
    final Authentication auth = prepareCurrentUser("user", "password", "AUTH_INSPECT_HOSTS");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.existingCommand(CMD_ID);
  }

  /**
   * Editing hdfs1, by id or by name, passes with AUTH_SERVICE_CONFIG. The role tests that follow
   * apply the same rule to nn1 by ROLE_ID and by name.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedEditService() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editService(SVC_ID);
  }

  @Test
  public void testAuthorizedEditService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_SERVICE_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editService(SVC_ID);
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedEditServiceByName() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editService("hdfs1");
  }

  @Test
  public void testAuthorizedEditServiceByName() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_SERVICE_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editService("hdfs1");
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedEditRole() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editRole(ROLE_ID);
  }

  @Test
  public void testAuthorizedEditRole() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_SERVICE_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editRole(ROLE_ID);
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedEditRoleByName() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editRole("nn1");
  }

  @Test
  public void testAuthorizedEditRoleByName() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_SERVICE_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editRole("nn1");
  }

  /**
   * Editing the NAVIGATOR role type of the management service is refused even with ROLE_ADMIN and
   * passes with AUTH_NAVIGATOR alone. The same holds when the type arrives as the role name nav or
   * as a role config group whose role type is NAVIGATOR.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedEditRoleType() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editRoleType(MGMT_ID, MgmtServiceHandler.RoleNames.NAVIGATOR.name());
  }

  @Test
  public void testAuthorizedEditRoleType() {
    final Authentication auth = prepareCurrentUser("user", "password", 
        "AUTH_NAVIGATOR");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editRoleType(MGMT_ID, MgmtServiceHandler.RoleNames.NAVIGATOR.name());
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedEditRoleTypeByRoleName() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editRoleType(new ApiRoleNameList(ImmutableList.of("nav")));
  }

  @Test
  public void testAuthorizedEditRoleTypeByRoleName() {
    final Authentication auth = prepareCurrentUser("user", "password", 
        "AUTH_NAVIGATOR");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editRoleType(new ApiRoleNameList(ImmutableList.of("nav")));
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedEditRoleTypeByRCG() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiRoleConfigGroup rcg =
        new ApiRoleConfigGroup();
    rcg.setRoleType(MgmtServiceHandler.RoleNames.NAVIGATOR.name());
    ac.editRoleType("mgmt", new ApiRoleConfigGroupList(ImmutableList.of(rcg)));
  }

  @Test
  public void testAuthorizedEditRoleTypeByRCG() {
    final Authentication auth = prepareCurrentUser("user", "password", 
        "AUTH_NAVIGATOR");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiRoleConfigGroup rcg =
        new ApiRoleConfigGroup();
    rcg.setRoleType(MgmtServiceHandler.RoleNames.NAVIGATOR.name());
    ac.editRoleType("mgmt", new ApiRoleConfigGroupList(ImmutableList.of(rcg)));
  }

  /**
   * rcg1 is found by name and belongs to hdfs1; AUTH_SERVICE_CONFIG lets it through.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedRoleConfigGroup() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.rcg("rcg1");
  }

  @Test
  public void testAuthorizedRoleConfigGroup() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_SERVICE_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.rcg("rcg1");
  }

  /**
   * PROC_ID belongs to nn1 and passes with AUTH_SERVICE_CONFIG. NAV_PROC_ID belongs to nav: the
   * same authority is refused there, and AUTH_NAVIGATOR alone passes.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedProcess() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.process(PROC_ID);
  }

  @Test
  public void testAuthorizedProcess() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_SERVICE_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.process(PROC_ID);
  }

  @Test(expected=AccessDeniedException.class)
  public void testNotSufficientlyAuthorizedProcess() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_SERVICE_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.process(NAV_PROC_ID);
  }

  @Test
  public void testSufficientlyAuthorizedProcess() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_NAVIGATOR");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.process(NAV_PROC_ID);
  }

  /**
   * Deleting hdfs1 by id or by name needs ROLE_ADMIN. Deleting the management service also needs
   * AUTH_NAVIGATOR, as the three tests after these show.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedDeleteService() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteService(SVC_ID);
  }

  @Test
  public void testAuthorizedDeleteService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteService(SVC_ID);
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedDeleteServiceByName() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteService("hdfs1");
  }

  @Test
  public void testAuthorizedDeleteServiceByName() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteService("hdfs1");
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedDeleteMgmtService() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteService(MGMT_ID);
  }

  @Test(expected=AccessDeniedException.class)
  public void testNotSufficientlyAuthorizedDeleteMgmtService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteService(MGMT_ID);
  }

  @Test
  public void testAuthorizedDeleteMgmtService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN", "AUTH_NAVIGATOR");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteService(MGMT_ID);
  }

  /**
   * Editing the management service passes with AUTH_MGMT_SERVICE_CONFIG alone, which is a
   * different authority from the AUTH_SERVICE_CONFIG used for hdfs1.
   */
  @Test
  public void testAuthorizedEditMgmtService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_MGMT_SERVICE_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editService(MGMT_ID);
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedEditMgmtService() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.editService(MGMT_ID);
  }

  /**
   * Deleting nav and smon together is refused with ROLE_ADMIN alone and passes once AUTH_NAVIGATOR
   * is added, the same rule as deleting the management service.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedDeleteMgmtRoles() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteRoles(ImmutableList.of(NAV_ID, SMON_ID));
  }

  @Test(expected=AccessDeniedException.class)
  public void testNotSufficientlyAuthorizedDeleteMgmtRoles() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteRoles(ImmutableList.of(NAV_ID, SMON_ID));
  }

  @Test
  public void testAuthorizedDeleteMgmtRoles() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN", "AUTH_NAVIGATOR");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteRoles(ImmutableList.of(NAV_ID, SMON_ID));
  }

  /**
   * Deleting nn1 by id, by name, or inside a list of names passes with ROLE_ADMIN alone.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedDeleteRole() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteRole(ROLE_ID);
  }

  @Test
  public void testAuthorizedDeleteRole() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteRole(ROLE_ID);
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedDeleteRoleByName() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteRole("nn1");
  }

  @Test
  public void testAuthorizedDeleteRoleByName() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteRole("nn1");
  }

  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedDeleteRolesByName() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteRolesByName(ImmutableList.of("nn1"));
  }

  @Test
  public void testAuthorizedDeleteRolesByName() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteRolesByName(ImmutableList.of("nn1"));
  }

  /**
   * The list holds h0 and then h3, matching the stub that returns nn1, smon and nav. ROLE_ADMIN
   * alone is refused, and ROLE_ADMIN with AUTH_NAVIGATOR passes.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedDeleteMgmtHost() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteHosts(ImmutableList.of(HOST_ID, MGMT_HOST_ID));
  }

  @Test(expected=AccessDeniedException.class)
  public void testNotSufficientlyAuthorizedDeleteMgmtHost() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteHosts(ImmutableList.of(HOST_ID, MGMT_HOST_ID));
  }

  @Test
  public void testAuthorizedDeleteMgmtHost() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN", "AUTH_NAVIGATOR");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.deleteHosts(ImmutableList.of(HOST_ID, MGMT_HOST_ID));
  }

  /**
   * With no registered handler tied to it, AUTH_KEY_ADMIN alone cannot add a service to cluster1.
   * The next test registers a mocked handler whose add/remove authority is AUTH_KEY_ADMIN, and the
   * same user then passes.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedAddAnyService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_KEY_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.addAnyService(CLUSTER_ID);
  }

  @Test
  public void testPartiallyAuthorizedAddAnyService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_KEY_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    // The finally block removes the mocked handler even if the call throws. The registry bean
    // outlives this test, and testPartiallyAuthorizedAddAnyService shows that a registered handler
    // lets testUnauthorizedAddAnyService's identical call through.
    try {
      addMockKms();
      ac.addAnyService(CLUSTER_ID);
    } finally {
      removeMockKms();
    }
  }

  /**
   * 0L matches no stubbed cluster, so findCluster answers null. AUTH_KEY_ADMIN is refused here,
   * and ROLE_ADMIN passes in the next test.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedAddAnyServiceMgmtCase() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_KEY_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.addAnyService(0L);
  }

  @Test
  public void testPartiallyAuthorizedAddAnyServiceMgmtCase() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.addAnyService(0L);
  }

  /**
   * Renaming hdfs1 is refused with AUTH_KEY_ADMIN and passes with ROLE_ADMIN.
   */
  @Test(expected=AccessDeniedException.class)
  public void testRenameService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_KEY_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.renameService(SVC_ID);
  }

  @Test
  public void testAuthorizedRenameService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.renameService(SVC_ID);
  }

  /**
   * Adding roles to hdfs1 by id is refused with no authority and passes with ROLE_ADMIN, both
   * alone and with AUTH_NAVIGATOR added.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedAddRolesToService() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.addRolesToService(SVC_ID);
  }

  @Test
  public void testPartiallyAuthorizedAddRolesToService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.addRolesToService(SVC_ID);
  }

  @Test
  public void testAuthorizedAddRolesToService() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN", "AUTH_NAVIGATOR");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.addRolesToService(SVC_ID);
  }

  /**
   * Each ApiRole has only its type set. Adding NAVIGATORMETASERVER and EVENTSERVER roles to the
   * management service by name is refused with ROLE_ADMIN alone and passes once AUTH_NAVIGATOR is
   * granted too.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedAddRolesToServiceByName() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiRole role1 =
        new ApiRole();
    role1.setType(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
    final ApiRole role2 =
        new ApiRole();
    role2.setType(MgmtServiceHandler.RoleNames.EVENTSERVER.name());
    ac.addRolesToService("mgmt", new ApiRoleList(ImmutableList.of(role1, role2)));
  }

  @Test(expected=AccessDeniedException.class)
  public void testNotSufficientlyAuthorizedAddRolesToServiceByName() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiRole role1 =
        new ApiRole();
    role1.setType(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
    final ApiRole role2 =
        new ApiRole();
    role2.setType(MgmtServiceHandler.RoleNames.EVENTSERVER.name());
    ac.addRolesToService("mgmt", new ApiRoleList(ImmutableList.of(role1, role2)));
  }

  @Test
  public void testAuthorizedAddRolesToServiceByName() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "ROLE_ADMIN", "AUTH_NAVIGATOR");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiRole role1 =
        new ApiRole();
    role1.setType(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
    final ApiRole role2 =
        new ApiRole();
    role2.setType(MgmtServiceHandler.RoleNames.EVENTSERVER.name());
    ac.addRolesToService("mgmt", new ApiRoleList(ImmutableList.of(role1, role2)));
  }

  /**
   * u1 sits in the admin auth role and u2 in the cluster-admin one, so naming both is refused with
   * no authority and also with AUTH_USERS_CONFIG alone.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedUsers() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.users(ImmutableList.of("u1", "u2"));
  }

  @Test(expected=AccessDeniedException.class)
  public void testNotSufficientlyAuthorizedUsers() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_USERS_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.users(ImmutableList.of("u1", "u2"));
  }

  /**
   * Grants both AUTH_USERS_CONFIG and AUTH_FULL_ADMIN_CONFIG for the same pair u1 and u2 that the
   * two tests above are refused for.
   */
  public void testAuthorizedUsers() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_USERS_CONFIG", "AUTH_FULL_ADMIN_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.users(ImmutableList.of("u1", "u2"));
  }

  /**
   * Naming ROLE_CLUSTER_ADMIN and ROLE_ADMIN is refused with no authority and with
   * AUTH_USERS_CONFIG alone. testAuthorizedUserRolesFromApiList below makes the same by-name call
   * and passes once AUTH_FULL_ADMIN_CONFIG is added.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedUserRoles() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.userRoles(ImmutableList.of(UserRole.ROLE_CLUSTER_ADMIN.name(), UserRole.ROLE_ADMIN.name()));
  }

  @Test(expected=AccessDeniedException.class)
  public void testNotSufficientlyAuthorizedUserRoles() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_USERS_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.userRoles(ImmutableList.of(UserRole.ROLE_CLUSTER_ADMIN.name(), UserRole.ROLE_ADMIN.name()));
  }

  /**
   * Each ApiUser2 carries one ApiAuthRoleRef holding only the UUID of a DbAuthRole, read from the
   * mock at run time. The by-UUID findAuthRole stubs turn these refs back into the admin and
   * cluster-admin roles.
   */
  @Test
  public void testAuthorizedUserRoles() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_FULL_ADMIN_CONFIG", "AUTH_USERS_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiUser2 user1 =
        new ApiUser2();
    final ApiAuthRoleRef aRef =
        new ApiAuthRoleRef();
    aRef.setUuid(em.findAuthRole(UserRole.ROLE_ADMIN).getUuid());
    user1.setAuthRoles(Sets.newHashSet(aRef));
    final ApiAuthRoleRef cRef =
        new ApiAuthRoleRef();
    cRef.setUuid(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN).getUuid());
    final ApiUser2 user2 =
        new ApiUser2();
    user2.setAuthRoles(Sets.newHashSet(cRef));

    ac.userRoles(new ApiUser2List(ImmutableList.of(user1, user2)));
  }

  /**
   * The same two kinds of ref as above, with the roles assigned to the users in the other order,
   * and with no authority granted: refused.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedUserRolesFromApiList() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiUser2 user1 =
        new ApiUser2();
    final ApiAuthRoleRef aRef =
        new ApiAuthRoleRef();
    aRef.setUuid(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN).getUuid());
    user1.setAuthRoles(Sets.newHashSet(aRef));
    final ApiAuthRoleRef cRef =
        new ApiAuthRoleRef();
    cRef.setUuid(em.findAuthRole(UserRole.ROLE_ADMIN).getUuid());
    final ApiUser2 user2 =
        new ApiUser2();
    user2.setAuthRoles(Sets.newHashSet(cRef));

    ac.userRoles(new ApiUser2List(ImmutableList.of(user1, user2)));
  }

  /**
   * Checks two refusals in one test. Assert.fail throws an AssertionError, which the
   * AccessDeniedException catch does not take. A call that returns normally therefore fails the
   * test instead of being swallowed.
   */
  @Test
  public void testNotSufficientlyAuthorizedUserRolesFromApiList() {
    Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_USERS_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiUser2 user1 =
        new ApiUser2();
    final ApiAuthRoleRef aRef =
        new ApiAuthRoleRef();
    aRef.setUuid(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN).getUuid());
    user1.setAuthRoles(Sets.newHashSet(aRef));
    final ApiAuthRoleRef cRef =
        new ApiAuthRoleRef();
    cRef.setUuid(em.findAuthRole(UserRole.ROLE_ADMIN).getUuid());
    final ApiUser2 user2 =
        new ApiUser2();
    user2.setAuthRoles(Sets.newHashSet(cRef));

    try {
      ac.userRoles(new ApiUser2List(ImmutableList.of(user1, user2)));
      Assert.fail();
    } catch (AccessDeniedException e) {
      // NOOP
    }

    // The second phase switches to a different user holding only ROLE_USER and passes a plain
    // ApiUser with no roles at all; that call must be refused as well.
    auth =
        prepareCurrentUser("read-only-user", "password", "ROLE_USER");
    SecurityContextHolder.getContext().setAuthentication(auth);

    final ApiUser userWithoutRole = new ApiUser();
    try {
      ac.userRoles(new ApiUserList(ImmutableList.of(userWithoutRole)));
      Assert.fail();
    } catch (AccessDeniedException e) {
      // NOOP
    }
  }

  @Test
  public void testAuthorizedUserRolesFromApiList() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_FULL_ADMIN_CONFIG", "AUTH_USERS_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);

    ac.userRoles(ImmutableList.of(UserRole.ROLE_CLUSTER_ADMIN.name(),
        UserRole.ROLE_ADMIN.name()));
  }

  /**
   * Pairs u2 with ROLE_CLUSTER_ADMIN. This is refused with no authority and passes with
   * AUTH_USERS_CONFIG alone; the two tests after it swap in u1 or ROLE_ADMIN and are refused with
   * that same authority.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedUsersAndRoles() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.usersAndRoles(
        ImmutableList.of("u2"), 
        ImmutableList.of(UserRole.ROLE_CLUSTER_ADMIN.name()));
  }

  @Test
  public void testMinimallyAuthorizedUsersAndRoles() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_USERS_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.usersAndRoles(
        ImmutableList.of("u2"), 
        ImmutableList.of(UserRole.ROLE_CLUSTER_ADMIN.name()));
  }

  @Test(expected=AccessDeniedException.class)
  public void testNotSufficientlyAuthorizedUserAndAuthorizedRole() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_USERS_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.usersAndRoles(
        ImmutableList.of("u1"), 
        ImmutableList.of(UserRole.ROLE_CLUSTER_ADMIN.name()));
  }

  @Test(expected=AccessDeniedException.class)
  public void testNotSufficientlyAuthorizedRoleAndAuthorizedUser() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_USERS_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.usersAndRoles(
        ImmutableList.of("u2"), 
        ImmutableList.of(UserRole.ROLE_ADMIN.name()));
  }

  /**
   * Grants AUTH_FULL_ADMIN_CONFIG as well, and names both users and both roles at once.
   */
  public void testAuthorizedUsersAndRoles() {
    final Authentication auth = prepareCurrentUser("user", "password",
        "AUTH_USERS_CONFIG", "AUTH_FULL_ADMIN_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.usersAndRoles(
        ImmutableList.of("u1", "u2"),
        ImmutableList.of(UserRole.ROLE_CLUSTER_ADMIN.name(), UserRole.ROLE_ADMIN.name()));
  }

  /**
   * Server settings are refused with no authority; ROLE_ADMIN alone passes, and so does ROLE_ADMIN
   * with AUTH_USERS_CONFIG.
   */
  @Test(expected=AccessDeniedException.class)
  public void testUnauthorizedServerSettings() {
    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.serverSettings();
  }

  @Test
  public void testPartiallyAuthorizedServerSettings() {
    final Authentication auth = prepareCurrentUser("user", "password",
        UserRole.ROLE_ADMIN.name());
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.serverSettings();
  }

  @Test
  public void testAuthorizedServerSettings() {
    final Authentication auth = prepareCurrentUser("user", "password",
        UserRole.ROLE_ADMIN.name(),
        "AUTH_USERS_CONFIG");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.serverSettings();
  }

  /**
   * The four client config tests stub the CLIENT_CONFIG_AUTH parameter before each call. When it
   * is false, even a user with no authority passes; when it is true, the call is refused without
   * ROLE_USER and passes with it. clear resets spts afterwards, so a stubbed value never carries
   * into the next test.
   */
  @Test
  public void testUnprotectedUnauthorizedClientConfig() {
    when(spts.get(ScmParams.CLIENT_CONFIG_AUTH)).
        thenReturn(false);

    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.clientConfig();
  }

  @Test(expected=AccessDeniedException.class)
  public void testProtectedUnauthorizedClientConfig() {
    when(spts.get(ScmParams.CLIENT_CONFIG_AUTH)).
        thenReturn(true);

    final Authentication auth = prepareCurrentUser("user", "password");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.clientConfig();
  }

  @Test
  public void testUnprotectedAuthorizedClientConfig() {
    when(spts.get(ScmParams.CLIENT_CONFIG_AUTH)).
        thenReturn(false);

    final Authentication auth = prepareCurrentUser("user", "password", "ROLE_USER");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.clientConfig();
  }

  @Test
  public void testProtectedAuthorizedClientConfig() {
    when(spts.get(ScmParams.CLIENT_CONFIG_AUTH)).
        thenReturn(true);

    final Authentication auth = prepareCurrentUser("user", "password", "ROLE_USER");
    SecurityContextHolder.getContext().setAuthentication(auth);
    ac.clientConfig();
  }

  /**
   * Registers a mocked ServiceHandler of type MOCK_KMS whose add/remove authority is
   * AUTH_KEY_ADMIN, giving it a release range, a version and an empty set of role handlers.
   * Callers must pair it with removeMockKms, because the registry is shared across the class.
   */
  private void addMockKms() {
    final ServiceHandler kms = mock(ServiceHandler.class);
    when(kms.getServiceType()).
        thenReturn("MOCK_KMS");
    when(kms.getSupportedReleaseRange()).
        thenReturn(Constants.SERVICE_VERSIONS_SINCE_CDH5);
    when(kms.getVersion()).
        thenReturn(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    when(kms.getRoleHandlers()).
        thenReturn(ImmutableSet.of());
    when(kms.getAuthorityForAddRemove()).
        thenReturn("AUTH_KEY_ADMIN");
    shr.add(kms);
  }

  /**
   * Removes the first handler whose service type is MOCK_KMS, and does nothing if none is
   * registered. Matching by type means no field has to remember the mock created in addMockKms.
   */
  private void removeMockKms() {
    ServiceHandler kms = null;
    for (ServiceHandler h : shr.getAll()) {
      if (h.getServiceType().equals("MOCK_KMS")) {
        kms = h;
        break;
      }
    }
    if (null != kms) {
      shr.remove(kms);
    }
  }

  /**
   * Java picks this overload over the varargs one when only a user and a password are given. The
   * token gets no authorities and the user manager an empty list, so both views agree that the
   * user holds nothing.
   */
  private Authentication prepareCurrentUser(String user, String password) {
    final Authentication auth = new TestingAuthenticationToken(user, password);
    resetUserManager(user, Collections.<String>emptyList());
    return auth;
  }

  /**
   * Hands the same authority strings to the token, as GrantedAuthority objects, and to the user
   * manager, so a check that reads either source sees the same set. Any duplicates collapse once
   * the strings reach the user manager's ImmutableSet.
   */
  private Authentication prepareCurrentUser(String user, String password,
      String... authorities) {
    final Authentication auth =
        new TestingAuthenticationToken(user,
            password,
            AuthorityUtils.createAuthorityList(authorities));
    resetUserManager(user, Arrays.asList(authorities));
    return auth;
  }

  /**
   * Makes the mocked current user manager report the given user as
   * authenticated with the given authorities.
   *
   * @param user The new user
   * @param auths The user's authorities
   */
  private void resetUserManager(String user, Collection<String> auths) {
    // Fails with ClassCastException unless the context wired a CurrentUserManagerMock.
    final CurrentUserManagerMock userManagerMock =
        (CurrentUserManagerMock)currentUserManager;

    userManagerMock.setUsername(user);
    userManagerMock.setAuthenticated(true);

    // A fresh UserRole mock is made on every call, so authorities from an earlier test never
    // linger. Only getAuthorities is stubbed on it.
    final UserRole userRole = mock(UserRole.class);
    when(userRole.getAuthorities()).
        thenReturn(ImmutableSet.copyOf(auths));
    userManagerMock.setUserRole(userRole);
  }
}
