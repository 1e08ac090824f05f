/*
 * Unit tests for ApiAuthFilter's authorization check, run against fixed API methods and small
 * local sample classes that carry HTTP-method and security annotations. A Spring test context is
 * built once per class, with a mock user manager and a Mockito Authorizer bean. Each test sets the
 * user's role, name or login state, stubs Authorizer answers per role, and then calls checkMethod
 * or checkUnauthorized. Both build a FilterContext from a reflected Method and run doAuthCheck,
 * where a SecurityException means access was denied. The After hook resets the user and the mock
 * so that no test sees another test's role or stubs.
 */
package com.wellerix.api.filter;

import com.beust.jcommander.internal.Lists;
import com.wellerix.api.internal.Internal;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDashboardList;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v1.impl.MgmtServiceResourceImpl;
import com.wellerix.api.v1.impl.RolesResourceImpl;
import com.wellerix.api.v1.impl.ServicesResourceImpl;
import com.wellerix.api.v16.impl.ExternalAccountsResourceV16Impl;
import com.wellerix.api.v2.impl.ClouderaManagerResourceV2Impl;
import com.wellerix.api.v2.impl.ClustersResourceV2Impl;
import com.wellerix.api.v2.impl.HostsResourceV2Impl;
import com.wellerix.api.v2.impl.RolesResourceV2Impl;
import com.wellerix.api.v2.impl.ServicesResourceV2Impl;
import com.wellerix.api.v3.impl.MgmtServiceResourceV3Impl;
import com.wellerix.api.v3.impl.RoleConfigGroupsResourceImpl;
import com.wellerix.api.v6.impl.DashboardsResourceImpl;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentMatcher;
import org.mockito.Mockito;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

public class ApiAuthFilterTest {
  /**
   * Shared by all tests; created once in beforeClass and torn down in afterClass.
   */
  private static AppContextTestUtil appCtxUtil;
  /**
   * Mutable user state that the filter reads; tests change its role, name and login flag, and
   * afterTest calls reset() to undo each change.
   */
  private static CurrentUserManagerMock userManager;
  private static Authorizer authorizer;

  @BeforeClass
  public static void beforeClass() {
    // The util's before() must run before beans are added to it, so it runs ahead of both addBean
    // calls.
    appCtxUtil = new AppContextTestUtil();
    userManager = new CurrentUserManagerMock();
    appCtxUtil.before();
    appCtxUtil.addBean(CurrentUserManager.class, userManager);
    authorizer =
      appCtxUtil.addMockedBean("authorizer", Authorizer.class);
  }

  @AfterClass
  public static void afterClass() {
    appCtxUtil.after();
  }

  @After
  public void afterTest() {
    // Resets both the user and the Authorizer stubs; without this a stub or role from one test
    // could decide the outcome of the next.
    userManager.reset();
    Mockito.reset(authorizer);
  }

  private void checkMethod(Class<?> klass, String methodName,
                           Class<?>... parameterTypes) {
    // Runs the check with no call arguments, for methods that take none or whose check does not
    // read them.
    checkMethod(klass, methodName, ImmutableList.of(), parameterTypes);
  }

  /**
   * Looks up a public method by name and exact parameter types, then runs the filter's check on
   * it; a normal return means allowed, and a SecurityException from doAuthCheck means denied.
   */
  private void checkMethod(Class<?> klass, String methodName,
                           List<?> parameters, Class<?>... parameterTypes) {
    Method method = null;
    try {
      // getMethod finds public methods declared on the class or inherited, so an annotation-free
      // override in a subclass is still found; a wrong name or type list fails here instead of
      // inside the filter.
      method = klass.getMethod(methodName, parameterTypes);
    } catch (Exception e) {
      // Rethrows the lookup exception unchecked, so method is never left null when the
      // FilterContext is built.
      Throwables.propagate(e);
    }

    // The call arguments go in as given, with an empty query map, a false flag and an empty map;
    // tests pass strings where the method declares Long, so the context gets them as they are.
    FilterContext ctx = new FilterContext(methodName, klass, method,
      parameters, new MultivaluedHashMap<String, String>(), false,
      ImmutableMap.<String, Object>of());
    // A new filter is built on every call from the mock user manager and the current Spring
    // context, so it sees the role and stubs set just before.
    new ApiAuthFilter(userManager, AppContext.getApplicationContext()).doAuthCheck(ctx);
  }

  private void checkUnauthorized(Class<?> klass, String methodName,
                                 Class<?>... parameterTypes) {
    checkUnauthorized(klass, methodName, ImmutableList.of(), parameterTypes);
  }

  /**
   * Passes only if the check throws SecurityException. Assert.fail throws AssertionError, which
   * this catch does not swallow, so an allowed call fails the test; any other exception also
   * reaches the test.
   */
  private void checkUnauthorized(Class<?> klass, String methodName,
                                 List<?> parameters, Class<?>... parameterTypes) {
    try {
      checkMethod(klass, methodName, parameters, parameterTypes);
      Assert.fail(String.format("%s.%s() should have failed auth check.",
            klass.getName(), methodName));
    } catch (SecurityException e) {
      // Expected.
    }
  }

  /**
   * Runs checkMethod or checkUnauthorized, depending on whether authorization
   * is expected.
   */
  private void checkAuthorization(boolean isAuthorizationExpected, Class<?> klass, String methodName,
                           List<?> parameters, Class<?>... parameterTypes) {
    // Lets a table-driven helper pick the expected outcome from a boolean instead of branching at
    // each call site.
    if (isAuthorizationExpected) {
      checkMethod(klass, methodName, parameters, parameterTypes);
    } else {
      checkUnauthorized(klass, methodName, parameters, parameterTypes);
    }
  }

  /**
   * Does a checkMethod() call on the provided methodName for each of the
   * classes specified in 'classes'. 'parameterTypes' is required because
   * the methods with the same name may have different parameters for different
   * classes.
   */
  private void checkClasses(Set<Class<?>> classes, String methodName,
                                   Class<?>... parameterTypes) {
    // Each class is looked up with the same parameter types, so every class in the set must
    // declare the method with that signature.
    for (Class<?> k : classes) {
      checkMethod(k, methodName, parameterTypes);
    }
  }

  /**
   * Does a checkUnauthorized() call on the provided methodName for each of the
   * classes specified in 'classes'. 'parameterTypes' is required because
   * the methods with the same name may have different parameters for different
   * classes.
   */
  private void checkUnauthorizedClasses(Set<Class<?>> classes,
      String methodName, Class<?>... parameterTypes) {
    // Stops at the first class that is allowed, because checkUnauthorized fails the test right
    // away.
    for (Class<?> k : classes) {
      checkUnauthorized(k, methodName, parameterTypes);
    }
  }

  /**
   * Checks how method and security annotations on interfaces, superclasses
   * and implementations are applied for a regular user.
   */
  @Test
  public void testSecurityPolicy() {
    // A regular user: only what the annotations permit, without special roles, should pass.
    userManager.setUserRole(UserRole.ROLE_USER);
    // getMethod carries no annotation in AnImplementation but has @GET on the interface, and the
    // test expects that inherited read marking to be enough.
    checkMethod(AnImplementation.class, "getMethod");
    // @POST sits only on the superclass method; the annotation-free override is still expected to
    // be treated as a write and denied.
    checkUnauthorized(AnImplementation.class, "postMethod");
    // @PermitAll on the abstract superclass declaration is expected to allow the call, even though
    // the implementation marks it @PUT.
    checkMethod(AnImplementation.class, "putMethod");
    // The child's @RolesAllowed("child") replaces the parent's "parent" role for this method, and
    // a regular user holds neither, so it is denied.
    checkUnauthorized(AnImplementation.class, "protectedGetMethod");

    // The class-level @PermitAll on AnotherImplementation allows its POST method for a regular
    // user.
    checkMethod(AnotherImplementation.class, "postMethod");
    // An @Internal method is denied to a regular user whose name does not mark them as internal.
    checkUnauthorized(AnImplementation.class, "internalMethod");
  }

  /**
   * Test that an admin may access internal methods.
   */
  @Test
  public void testAdminUser() {
    // No role or name is set, so this runs as the user the mock holds after reset(); the test
    // expects that user to reach writes and internal methods.
    checkMethod(AnImplementation.class, "postMethod");
    checkMethod(AnImplementation.class, "internalMethod");
    checkMethod(AnImplementation.class, "internalPostMethod");
  }

  /**
   * An internal user with a regular role may access internal methods,
   * but not other write methods.
   */
  @Test
  public void testInternalUser() {
    userManager.setUserRole(UserRole.ROLE_USER);
    // The name begins with a fixed prefix the test expects the filter to treat as internal, while
    // the role stays ROLE_USER.
    userManager.setUsername("__cloudera_internal_user__-foo");
    // Being internal does not lift the write check: a non-internal POST is still denied.
    checkUnauthorized(AnImplementation.class, "postMethod");
    checkMethod(AnImplementation.class, "internalMethod");
    checkMethod(AnImplementation.class, "internalPostMethod");
  }

  @Test
  public void testLimitedOperator() {
    // The same hosts object is passed to the stubs and as the call argument, so Mockito.eq matches
    // it in each check below.
    ApiHostNameList hosts = new ApiHostNameList(Lists.newArrayList("h1"));
    // One stub per role, each told apart by AuthenticationMatcher; only ROLE_USER is refused, so
    // the checks below expect user denied and limited, operator and admin allowed.
    Mockito.doReturn(false).when(authorizer).hasAuthorityOnHosts(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_USER)),
        Mockito.eq("AUTH_DECOMMISSION_HOST"),
        Mockito.eq(hosts));

    Mockito.doReturn(true).when(authorizer).hasAuthorityOnHosts(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_LIMITED)),
        Mockito.eq("AUTH_DECOMMISSION_HOST"),
        Mockito.eq(hosts));

    Mockito.doReturn(true).when(authorizer).hasAuthorityOnHosts(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_OPERATOR)),
        Mockito.eq("AUTH_DECOMMISSION_HOST"),
        Mockito.eq(hosts));

    Mockito.doReturn(true).when(authorizer).hasAuthorityOnHosts(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_ADMIN)),
        Mockito.eq("AUTH_DECOMMISSION_HOST"),
        Mockito.eq(hosts));

    userManager.setUserRole(UserRole.ROLE_USER);
    // Denied because the stub for ROLE_USER returns false for this host list.
    checkUnauthorized(ClouderaManagerResourceV2Impl.class, "hostsDecommissionCommand",
        Lists.newArrayList(hosts), ApiHostNameList.class);

    userManager.setUserRole(UserRole.ROLE_LIMITED);
    checkMethod(ClouderaManagerResourceV2Impl.class, "hostsDecommissionCommand",
        Lists.newArrayList(hosts), ApiHostNameList.class);

    userManager.setUserRole(UserRole.ROLE_OPERATOR);
    checkMethod(ClouderaManagerResourceV2Impl.class, "hostsDecommissionCommand",
        Lists.newArrayList(hosts), ApiHostNameList.class);

    userManager.setUserRole(UserRole.ROLE_ADMIN);
    checkMethod(ClouderaManagerResourceV2Impl.class, "hostsDecommissionCommand",
        Lists.newArrayList(hosts), ApiHostNameList.class);
  }

  @Test
  public void testOperator() {
    // Host bring-up: user and limited get false, operator and admin get true, which the four
    // checks below follow in order.
    ApiHostNameList names = new ApiHostNameList(ImmutableList.of("hostname"));
    Mockito.doReturn(false).when(authorizer).hostCmd(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_USER)),
        Mockito.eq("HostsBringUp"),
        Mockito.eq(names));

    Mockito.doReturn(false).when(authorizer).hostCmd(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_LIMITED)),
        Mockito.eq("HostsBringUp"),
        Mockito.eq(names));

    Mockito.doReturn(true).when(authorizer).hostCmd(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_OPERATOR)),
        Mockito.eq("HostsBringUp"),
        Mockito.eq(names));

    Mockito.doReturn(true).when(authorizer).hostCmd(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_ADMIN)),
        Mockito.eq("HostsBringUp"),
        Mockito.eq(names));

    userManager.setUserRole(UserRole.ROLE_USER);
    checkUnauthorized(ClouderaManagerResourceV2Impl.class, "hostsStartRolesCommand",
        ImmutableList.of(names), ApiHostNameList.class);

    userManager.setUserRole(UserRole.ROLE_LIMITED);
    checkUnauthorized(ClouderaManagerResourceV2Impl.class, "hostsStartRolesCommand",
        ImmutableList.of(names), ApiHostNameList.class);

    userManager.setUserRole(UserRole.ROLE_OPERATOR);
    checkMethod(ClouderaManagerResourceV2Impl.class, "hostsStartRolesCommand",
        ImmutableList.of(names), ApiHostNameList.class);

    userManager.setUserRole(UserRole.ROLE_ADMIN);
    checkMethod(ClouderaManagerResourceV2Impl.class, "hostsStartRolesCommand",
        ImmutableList.of(names), ApiHostNameList.class);
  }

  @Test
  public void testConfigurator() {
    // These classes share enterMaintenanceMode and exitMaintenanceMode with one String parameter,
    // so they can be checked as a set.
    final Set<Class<?>> maintenanceClasses = ImmutableSet.of(
        ClustersResourceV2Impl.class,
        ServicesResourceV2Impl.class,
        RolesResourceV2Impl.class,
        HostsResourceV2Impl.class);

    // Operators may not edit configuration; configurators may.
    Mockito.doReturn(false).when(authorizer).serviceTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_OPERATOR)),
        Mockito.anyString());
    // Mockito answers with the most recent stub whose matchers fit, so the later mgmt stubs narrow
    // this one: a configurator with "service" gets true, while with "" the later eq("") stub
    // returns false.
    Mockito.doReturn(true).when(authorizer).serviceTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_CONFIGURATOR)),
        Mockito.anyString());
    Mockito.doReturn(false).when(authorizer).roleTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_OPERATOR)),
        Mockito.any(ApiRoleNameList.class));
    Mockito.doReturn(true).when(authorizer).roleTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_CONFIGURATOR)),
        Mockito.any(ApiRoleNameList.class));
    // roleTypeForConfigEdits has several overloads; each one is stubbed for both roles so the
    // answer depends on the role, whichever overload the filter calls.
    Mockito.doReturn(false).when(authorizer).roleTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_OPERATOR)),
        Mockito.anyLong(),
        Mockito.anyString());
    Mockito.doReturn(true).when(authorizer).roleTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_CONFIGURATOR)),
        Mockito.anyLong(),
        Mockito.anyString());
    Mockito.doReturn(false).when(authorizer).roleTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_OPERATOR)),
        Mockito.anyString());
    Mockito.doReturn(true).when(authorizer).roleTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_CONFIGURATOR)),
        Mockito.anyString());
    Mockito.doReturn(false).when(authorizer).roleTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_OPERATOR)),
        Mockito.anyString(),
        Mockito.any(ApiRoleConfigGroupList.class));
    Mockito.doReturn(true).when(authorizer).roleTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_CONFIGURATOR)),
        Mockito.anyString(),
        Mockito.any(ApiRoleConfigGroupList.class));
    Mockito.doReturn(false).when(authorizer).configGroup(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_OPERATOR)),
        Mockito.anyString());
    Mockito.doReturn(true).when(authorizer).configGroup(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_CONFIGURATOR)),
        Mockito.anyString());

    // Configurators may not edit the mgmt service, its roles or its groups.
    Mockito.doReturn(false).when(authorizer).serviceTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_CONFIGURATOR)),
        Mockito.eq(""));
    // Overrides the anyString stub above only for the name "mgmtrole"; any other role name still
    // returns true for a configurator.
    Mockito.doReturn(false).when(authorizer).roleTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_CONFIGURATOR)),
        Mockito.eq("mgmtrole"));
    Mockito.doReturn(false).when(authorizer).configGroup(
        Mockito.argThat(new AuthenticationMatcher(UserRole.ROLE_CONFIGURATOR)),
        Mockito.eq("mgmtgroup"));

    // Operators are denied every configuration and maintenance call below, because each stub for
    // ROLE_OPERATOR returns false.
    userManager.setUserRole(UserRole.ROLE_OPERATOR);
    checkUnauthorizedClasses(maintenanceClasses, "enterMaintenanceMode", String.class);
    checkUnauthorizedClasses(maintenanceClasses, "exitMaintenanceMode", String.class);
    // Dashboard create and delete use no stub here and are denied for both operator and
    // configurator.
    checkUnauthorized(DashboardsResourceImpl.class, "createDashboards", ApiDashboardList.class);
    checkUnauthorized(DashboardsResourceImpl.class, "deleteDashboard", String.class);
    checkUnauthorized(RolesResourceImpl.class, "updateRoleConfig",
        ImmutableList.of("role", "", new ApiConfigList()), String.class, String.class, ApiConfigList.class);
    checkUnauthorized(ServicesResourceImpl.class, "updateServiceConfig",
        ImmutableList.of("service", "", new ApiServiceConfig()), String.class, String.class, ApiServiceConfig.class);
    checkUnauthorized(RoleConfigGroupsResourceImpl.class, "createRoleConfigGroups",
        ImmutableList.of(new ApiRoleConfigGroupList()), ApiRoleConfigGroupList.class);
    checkUnauthorized(RoleConfigGroupsResourceImpl.class, "updateRoleConfigGroup",
        ImmutableList.of("", new ApiRoleConfigGroup(), ""), String.class, ApiRoleConfigGroup.class, String.class);
    checkUnauthorized(RoleConfigGroupsResourceImpl.class, "deleteRoleConfigGroup",
        ImmutableList.of(""), String.class);
    checkUnauthorized(RoleConfigGroupsResourceImpl.class, "moveRoles",
        ImmutableList.of("", new ApiRoleNameList()), String.class, ApiRoleNameList.class);
    checkUnauthorized(RoleConfigGroupsResourceImpl.class, "moveRolesToBaseGroup",
        ImmutableList.of(new ApiRoleNameList()), ApiRoleNameList.class);
    checkUnauthorized(RoleConfigGroupsResourceImpl.class, "updateConfig",
        ImmutableList.of("", "", new ApiConfigList()), String.class, String.class, ApiConfigList.class);
    checkUnauthorized(MgmtServiceResourceImpl.RolesResourceWrapper.class, "updateRoleConfig",
        ImmutableList.of("role", "", new ApiConfigList()), String.class, String.class, ApiConfigList.class);
    checkUnauthorized(MgmtServiceResourceImpl.class, "updateServiceConfig",
        ImmutableList.of("", "", new ApiServiceConfig()), String.class, ApiServiceConfig.class);
    checkUnauthorized(MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper.class, "updateRoleConfigGroup",
        ImmutableList.of("", new ApiRoleConfigGroup(), ""), String.class, ApiRoleConfigGroup.class, String.class);
    checkUnauthorized(MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper.class, "updateConfig",
        ImmutableList.of("", "", new ApiConfigList()), String.class, String.class, ApiConfigList.class);

    // Configurators can edit everything except mgmt.
    userManager.setUserRole(UserRole.ROLE_CONFIGURATOR);

    // With ROLE_CONFIGURATOR, maintenance mode is expected to be allowed on every class in the
    // set.
    checkClasses(maintenanceClasses, "enterMaintenanceMode", String.class);
    checkClasses(maintenanceClasses, "exitMaintenanceMode", String.class);
    checkUnauthorized(DashboardsResourceImpl.class, "createDashboards", ApiDashboardList.class);
    checkUnauthorized(DashboardsResourceImpl.class, "deleteDashboard", String.class);
    checkMethod(RolesResourceImpl.class, "updateRoleConfig",
        ImmutableList.of("role", "", new ApiConfigList()), String.class, String.class, ApiConfigList.class);
    checkMethod(ServicesResourceImpl.class, "updateServiceConfig",
        ImmutableList.of("service", "", new ApiServiceConfig()), String.class, String.class, ApiServiceConfig.class);
    checkMethod(RoleConfigGroupsResourceImpl.class, "createRoleConfigGroups",
        ImmutableList.of(new ApiRoleConfigGroupList()), ApiRoleConfigGroupList.class);
    checkMethod(RoleConfigGroupsResourceImpl.class, "updateRoleConfigGroup",
        ImmutableList.of("", new ApiRoleConfigGroup(), ""), String.class, ApiRoleConfigGroup.class, String.class);
    checkMethod(RoleConfigGroupsResourceImpl.class, "deleteRoleConfigGroup",
        ImmutableList.of(""), String.class);
    checkMethod(RoleConfigGroupsResourceImpl.class, "moveRoles",
        ImmutableList.of("", new ApiRoleNameList()), String.class, ApiRoleNameList.class);
    checkMethod(RoleConfigGroupsResourceImpl.class, "moveRolesToBaseGroup",
        ImmutableList.of(new ApiRoleNameList()), ApiRoleNameList.class);
    checkMethod(RoleConfigGroupsResourceImpl.class, "updateConfig",
        ImmutableList.of("", "", new ApiConfigList()), String.class, String.class, ApiConfigList.class);
    // The call names "mgmtrole", so the later false stub for that name applies instead of the
    // anyString true.
    checkUnauthorized(MgmtServiceResourceImpl.RolesResourceWrapper.class, "updateRoleConfig",
        ImmutableList.of("mgmtrole", "", new ApiConfigList()), String.class, String.class, ApiConfigList.class);
    checkUnauthorized(MgmtServiceResourceImpl.class, "updateServiceConfig",
        ImmutableList.of("", new ApiServiceConfig()), String.class, ApiServiceConfig.class);
    // "mgmtgroup" hits the configGroup stub that returns false for configurators; the same group
    // name is used again in updateConfig below.
    checkUnauthorized(MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper.class, "updateRoleConfigGroup",
        ImmutableList.of("mgmtgroup", new ApiRoleConfigGroup(), ""), String.class, ApiRoleConfigGroup.class, String.class);
    checkUnauthorized(MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper.class, "updateConfig",
        ImmutableList.of("mgmtgroup", "", new ApiConfigList()), String.class, String.class, ApiConfigList.class);
  }

  /**
   * Anonymous users can't access any methods except those marked as @PermitAll.
   *
   * Methods:
   * no @PermitAll + no annotation override + no valid role => deny
   * (AnImplementation.postMethod)
   * @PermitAll + no valid role => allow
   * (AnotherImplementation.postMethod)
   */
  @Test
  public void testAnonymous() {
    // Not authenticated and with an empty name, so no role can grant access.
    userManager.setAuthenticated(false);
    userManager.setUsername("");
    checkUnauthorized(AnImplementation.class, "postMethod");
    // Class-level @PermitAll is the only way through for an anonymous caller.
    checkMethod(AnotherImplementation.class, "postMethod");
  }

  @Test
  public void testPreAuthorize() {
    // Check authorization calls the authorizer.
    Mockito.doReturn(false).when(authorizer).cmd(Mockito.any(Authentication.class), Mockito.eq(1L));
    // Stubs for 1L and 2L give opposite answers, so the outcome shows which id value reached the
    // authorizer even though the call arguments are the strings "1" and "2".
    Mockito.doReturn(true).when(authorizer).cmd(Mockito.any(Authentication.class), Mockito.eq(2L));
    checkUnauthorized(AnImplementation.class, "authorizedMethod", ImmutableList.of("1"), Long.class);
    checkMethod(AnImplementation.class, "authorizedMethod", ImmutableList.of("2"), Long.class);

    // Exactly two calls prove that each check consulted the authorizer once for the @PreAuthorize
    // expression.
    Mockito.verify(authorizer, Mockito.times(2)).cmd(Mockito.any(Authentication.class), Mockito.anyLong());
  }

  /**
   * Matches an Authentication by its granted authorities, so one stub can answer for one role
   * while another stub answers differently for another role.
   */
  private static class AuthenticationMatcher extends ArgumentMatcher<Authentication> {
    private final Collection<? extends GrantedAuthority> authorities;

    AuthenticationMatcher(UserRole role) {
      // Builds the expected authorities from the role's auth strings, in the same order they
      // appear in role.auth.
      this.authorities = AuthorityUtils.createAuthorityList(
          role.auth.toArray(new String[0]));
    }

    @Override
    public boolean matches(Object argument) {
      // True only when the argument's authority collection equals the one built from the role, so
      // a user with a different set of authorities will not match this stub.
      return authorities.equals(((Authentication)argument).getAuthorities());
    }
  }

  private void testExternalAccountUserPermissionsHelper(UserRole role,
      boolean isUpdateConfigAuthorized, boolean isCommandAuthorized) {
    // Only the config-edit answer is stubbed, for this role alone; the command check has no stub
    // and depends on the role itself.
    Mockito.doReturn(isUpdateConfigAuthorized).when(authorizer)
    .externalAccountTypeForConfigEdits(
        Mockito.argThat(new AuthenticationMatcher(role)),
        Mockito.anyString());
    userManager.setUserRole(role);
    // The call arguments are a name, an empty string and an ApiConfigList, while the declared
    // types are String, ApiConfigList, String.
    checkAuthorization(isUpdateConfigAuthorized, ExternalAccountsResourceV16Impl.class, "updateConfig",
        ImmutableList.of("externalAccount", "", new ApiConfigList()), String.class, ApiConfigList.class, String.class);
    // The command method is looked up with two String parameters but called with no arguments.
    checkAuthorization(isCommandAuthorized, ExternalAccountsResourceV16Impl.class, "externalAccountCommandByName",
        ImmutableList.of(), String.class, String.class);
  }

  @Test
  public void testExternalAccountUserPermissions() {
    // check result corresponds to the following matrix
    // role             /  updateConfig   /  externalAccountCommandByName
    // admin (all)              Y                        Y
    // user admin               Y                        N
    // cluster admin            N                        Y

    testExternalAccountUserPermissionsHelper(UserRole.ROLE_ADMIN, true, true);
    // Each helper call adds a stub for a different role and none of them is reset in between, so
    // the three rows do not interfere with each other.
    testExternalAccountUserPermissionsHelper(UserRole.ROLE_USER_ADMIN, true, false);
    testExternalAccountUserPermissionsHelper(UserRole.ROLE_CLUSTER_ADMIN, false, true);
  }

  /**
   * Implements AnInterface so that annotations can be placed on the interface, on this class and
   * on AnImplementation, and testSecurityPolicy can check which level the filter follows.
   */
  private static abstract class ASuperClass implements AnInterface {
    @Override
    @POST
    public void postMethod() {}

    @Override
    @PermitAll
    public abstract void putMethod();

    /**
     * Not part of AnInterface; it exists to pair a parent role with the child's different role.
     */
    @GET
    @RolesAllowed({"parent"})
    public void protectedGetMethod() {}

  }

  /**
   * Overrides methods without repeating their annotations, so each check shows whether the filter
   * reads annotations from the superclass or the interface.
   */
  private static class AnImplementation extends ASuperClass {
    @Override
    public void getMethod() {}

    @Override
    public void postMethod() {}

    @Override
    @PUT
    public void putMethod() {}

    @RolesAllowed({"child"})
    @Override
    public void protectedGetMethod() {}

    @GET
    @Internal
    public void internalMethod() {}

    @POST
    @Internal
    public void internalPostMethod() {}

    // The parameter name is referenced as "#id" by the @PreAuthorize expression.
    @Override
    public void authorizedMethod(Long id) {}
  }

  @PermitAll
  private static class AnotherImplementation {
    @POST
    public void postMethod() {}
  }

  private static interface AnInterface {
    @GET
    void getMethod();

    void postMethod();

    void putMethod();

    /**
     * The expression calls the mock's cmd method with the current Authentication and the id
     * argument, which testPreAuthorize stubs and counts.
     */
    @PreAuthorize("@authorizer.cmd(authentication, #id)")
    void authorizedMethod(Long id);
  }
}
