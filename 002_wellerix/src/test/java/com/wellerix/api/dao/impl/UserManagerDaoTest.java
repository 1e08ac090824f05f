/*
 * Tests the user-management DAO against one shared fixture built by the @BeforeClass method:
 * built-in auth roles are created, the embedded server config is switched to external-only
 * authorization and authentication, and a fixed set of users is stored. Each test first sets the
 * acting identity and role through currentUserMgr, then calls the DAO proxies, whose permission
 * checks follow that identity. Expected refusals are caught as SecurityException or
 * IllegalArgumentException. The database and server config are shared across tests, so a test that
 * changes roles, password rules or the user set changes what the others see.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.AuthRoleManagerDao;
import com.wellerix.api.dao.ClouderaMasterServerDao;
import com.wellerix.api.dao.UserManagerDao;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserManagerDaoTest extends BaseTest {
  /**
   * Turns role names back into enum constants for addUser's external-user path; UserRole.valueOf
   * throws IllegalArgumentException on a name it does not know.
   */
  private static final Function<String, UserRole> STRING_TO_USERROLE = new Function<String, UserRole>() {
    @Override
    public UserRole apply(String input) {
      return UserRole.valueOf(input);
    }
  };
  private static UserManagerDao userManagerDao;
  private static AuthRoleManagerDao authRoleManagerDao;
  /**
   * The exact set an admin listing must return: the seven non-internal users from setup; the two
   * names built by internalName are left out on purpose.
   */
  private static Set<String> USERNAMES = ImmutableSet.of("moe", "nonadmin", "curly", "readonly", "emptyrole", "larry", "externalHarry");
  /**
   * Values for addUser's pwLogin flag; false sends the user straight to the database instead of
   * through the DAO.
   */
  private static boolean PW_USER = true;
  private static boolean EXTERNAL_USER = false;

  /**
   * Prefixes a suffix with the internal-user marker; testDefaultInternalUser builds the same
   * prefix by hand.
   */
  private static String internalName(String suffix) {
    return "__cloudera_internal_user__" + suffix;
  }

  @BeforeClass
  public static void userManagerDaoSetup() {
    // The factory must be initialized with sdp before any DAO below is built from it.
    ScmDAOFactory.getSingleton().initialize(sdp);
    userManagerDao = (UserManagerDao) new UserManagerDaoImpl(ScmDAOFactory.getSingleton(), currentUserMgr, null, null).createProxy(sdp);
    authRoleManagerDao = (AuthRoleManagerDao) new AuthRoleManagerDaoImpl(ScmDAOFactory.getSingleton(), currentUserMgr).createProxy(sdp);
    // Creates the builtin roles
    authRoleManagerDao.createBuiltInAuthRoles();

    // Update embedded cm config to use the external backends.
    ClouderaMasterServerDao cmsManager = ScmDAOFactory.getSingleton()
        .newCmsManager();
    // The two settings are sent together in one config update.
    ApiConfigList cmConfigs = new ApiConfigList(
        Arrays.asList(
            // External-only authorization
            new ApiConfig(ScmParams.AUTHOR_BACKEND.getTemplateName(), ScmParams.AuthorizationBackendOrder.EXTERNAL_ONLY.name()),
            // External-only authentication without database admins
            new ApiConfig(ScmParams.AUTH_BACKEND_ORDER.getTemplateName(), ScmParams.AuthBackendOrder.EXTERNAL_ONLY_WITHOUT_DB_ADMINS.name())
        ));
    cmsManager.updateConfig(cmConfigs, true, "unit-test");

    // moe, larry, curly and the two internal users all get ROLE_ADMIN in the loop below.
    List<String> userNames = Lists.newArrayList("moe", "larry", "curly");
    // Add internal users.
    userNames.add(internalName("laurel"));
    userNames.add(internalName("hardy"));

    List<ApiUser> users = Lists.newArrayList();
    for (String name : userNames) {
      addUser(users, name, ImmutableSet.of(UserRole.ROLE_ADMIN.name()), PW_USER);
    }
    addUser(users, "nonadmin", ImmutableSet.of(UserRole.ROLE_USER.name()), PW_USER);
    addUser(users, "readonly", ImmutableSet.of(UserRole.ROLE_USER.name()), PW_USER);
    addUser(users, "emptyrole", ImmutableSet.<String>of(), PW_USER);
    // externalHarry is written to the database inside addUser and never joins the users list, so
    // createUsers below does not see it.
    addUser(users, "externalHarry", ImmutableSet.of(UserRole.ROLE_USER.name()), EXTERNAL_USER);

    ApiUserList userList = new ApiUserList(users);
    // All password users from setup go through one createUsers call.
    userManagerDao.createUsers(userList);
  }

  /**
   * For pwLogin false the user and its roles are written in their own transaction and the method
   * returns without touching the list; the finally block closes the entity manager even when
   * commit throws. Otherwise an ApiUser with the fixed password "secret" is appended for a later
   * batch call.
   */
  private static void addUser(List<ApiUser> users, String userName,
      Set<String> roles, boolean pwLogin) {
    if (!pwLogin) {
      CmfEntityManager cmf = new CmfEntityManager(emf);
      try {
        cmf.begin();
        DbUser user = om.addUser(cmf, userName, "-", false);
        om.assignUserRoles(cmf, user, Sets.newHashSet(Collections2.transform(roles, STRING_TO_USERROLE)));
        cmf.commit();
      } finally {
        cmf.close();
      }
      return;
    }
    ApiUser user = new ApiUser();
    user.setName(userName);
    user.setPassword("secret");
    user.setRoles(roles);
    user.setPwLogin(pwLogin);
    users.add(user);
  }

  /**
   * Only builds and appends an ApiUser2; nothing is sent until the caller submits the list.
   */
  private static void addUser2(List<ApiUser2> users, String userName,
    Set<ApiAuthRoleRef> authRoles, String password, boolean pwLogin) {
    ApiUser2 user = new ApiUser2();
    user.setName(userName);
    user.setAuthRoles(authRoles);
    user.setPassword(password);
    user.setPwLogin(pwLogin);
    users.add(user);
  }

  /**
   * Appends to the caller's list and then submits the whole list, so every user added to that list
   * before, including ones already created, is sent again on each call.
   */
  private void addUser2ExpectFailure(List<ApiUser2> users, String userName,
    Set<ApiAuthRoleRef> roles, String password, boolean pwLogin) {
    addUser2(users, userName, roles, password, pwLogin);
    ApiUser2List userList = new ApiUser2List(users);
    try {
      userManagerDao.createUsers2(userList);
      assert(false);
    } catch (IllegalArgumentException | SecurityException e) {
      // ok
    }
  }

  /**
   * Collecting into a set makes the comparison ignore order.
   */
  private Set<String> extractNames(ApiUserList userList) {
    Set<String> names = Sets.newHashSet();
    for (ApiUser user : userList.getUsers()) {
      names.add(user.getName());
    }
    return names;
  }

  /**
   * The role set here is the one the checks use, whatever roles are stored for that name;
   * testUpdateUser runs moe, a stored admin, as ROLE_USER_ADMIN.
   */
  private void setCurrentUser(String userName, UserRole role) {
    currentUserMgr.setUsername(userName);
    currentUserMgr.setUserRole(role);
  }

  /**
   * Reads the stored user first so that a null password or null roles keeps what getUser returned,
   * e.g. updateUser("nonadmin", "newpassword", null) changes only the password.
   */
  private void updateUser(String userName, String password, Set<String> roles) {
    ApiUser currentUser = userManagerDao.getUser(userName);
    ApiUser user = new ApiUser();
    user.setName(userName);
    user.setPassword(password != null ? password : currentUser.getPassword());
    user.setRoles(roles != null ? roles : currentUser.getRoles());
    userManagerDao.updateUser(userName, user);
  }

  private void updateUserExpectFailure(String userName, String password, Set<String> roles) {
    try {
      updateUser(userName, password, roles);
      assert(false);
    } catch (SecurityException | IllegalArgumentException e) {
      // ok
    }
  }

  @Test
  public void testListUsers() throws IOException {
    // Do a read-only user.
    setCurrentUser("readonly", UserRole.ROLE_USER);

    Set<String> readonly = ImmutableSet.of("readonly");
    // A ROLE_USER caller is expected to see only its own entry.
    ApiUserList userList = userManagerDao.listUsers(null);
    Assert.assertEquals("Read unexpected users", readonly, extractNames(userList));

    // Do a full-permissions user.
    setCurrentUser("moe", UserRole.ROLE_ADMIN);

    userList = userManagerDao.listUsers(null);
    // Exact equality, so a user left behind by another test would make this fail.
    Assert.assertEquals("Failed to read created users", USERNAMES,
        extractNames(userList));
    // Every listed user, emptyrole included, is expected to carry at least one role.
    for (ApiUser user : userList.getUsers()) {
      Assert.assertNotNull(user.getName());
      Assert.assertNotNull(user.getRoles());
      Assert.assertFalse(user.getRoles().isEmpty());
    }
  }

  @Test
  public void testUpdateUser() {
    // A regular user can change their own password.
    setCurrentUser("nonadmin", UserRole.ROLE_USER);
    // Roles are null here, so the stored roles are sent back unchanged.
    updateUser("nonadmin", "newpassword", null);
    // A regular user doesn't have permissions to change their own roles.
    updateUserExpectFailure("nonadmin", null, ImmutableSet.of(UserRole.ROLE_OPERATOR.name()));
    // A regular user doesn't have permissions to change the admin's roles.
    updateUserExpectFailure("moe", null, ImmutableSet.of(UserRole.ROLE_OPERATOR.name()));
    // A regular user doesn't have permissions to change another user's roles.
    updateUserExpectFailure("emptyrole", null, ImmutableSet.of(UserRole.ROLE_OPERATOR.name()));

    // User administrators can change the roles.
    setCurrentUser("moe", UserRole.ROLE_USER_ADMIN);
    // The role given to setCurrentUser decides the outcome, not moe's stored admin role.
    updateUser("nonadmin", null, ImmutableSet.of(UserRole.ROLE_OPERATOR.name()));
    // User administrator cannot change an administrator
    updateUserExpectFailure("larry", null, ImmutableSet.of(UserRole.ROLE_USER.name()));
    // User administrator cannot promote a normal user to be an administrator.
    updateUserExpectFailure("nonadmin", null, ImmutableSet.of(UserRole.ROLE_ADMIN.name()));
    // User administrator cannot promote a external user to be an administrator.
    updateUserExpectFailure("externalHarry", null, ImmutableSet.of(UserRole.ROLE_ADMIN.name()));

    // Admins can change admins to non-admins.
    setCurrentUser("moe", UserRole.ROLE_ADMIN);
    // larry stays non-admin for the rest of the run, since the fixture is shared.
    updateUser("larry", null, ImmutableSet.of(UserRole.ROLE_OPERATOR.name()));
    // Admins can give a role to a user with no roles.
    updateUser("emptyrole", null, ImmutableSet.of(UserRole.ROLE_OPERATOR.name()));
    // Admin privileges cannot be transfered to an external user
    updateUserExpectFailure("externalHarry", null, ImmutableSet.of(UserRole.ROLE_ADMIN.name()));
  }

  /**
   * Rules are tightened step by step and each candidate password is checked against the rules then
   * in force; at the end all four limits are set to 0.
   */
  @Test
  public void testValidateUserPassword() {

    ClouderaMasterServerDao cmsManager = ScmDAOFactory.getSingleton()
        .newCmsManager();

    List<ApiUser2> users1 = Lists.newArrayList();
    List<ApiUser2> users2 = Lists.newArrayList();
    List<ApiUser2> users3 = Lists.newArrayList();

    // One letter.
    addUser2(users1, "adam", ImmutableSet.<ApiAuthRoleRef>of(), "a", true);
    ApiUser2List userListForAdam = new ApiUser2List(users1);
    userManagerDao.createUsers2(userListForAdam);
    // No password rules are set yet, so one-character passwords pass.
    updateUser("adam", "u", null);

    // Minimum length of 6.
    ApiConfigList cmConfigs1 = new ApiConfigList(
        Arrays.asList(
            new ApiConfig(ScmParams.PASSWORD_MIN_LENGTH
                .getTemplateName(), "6")
        ));
    cmsManager.updateConfig(cmConfigs1, true, "unit-test");
    // "superman" has 8 characters, which meets the new minimum of 6.
    addUser2(users2, "clarkkent", ImmutableSet.<ApiAuthRoleRef>of(), "superman", true);
    ApiUser2List userListForClarkkent = new ApiUser2List(users2);
    userManagerDao.createUsers2(userListForClarkkent);
    // "password" length >= 6
    updateUser("clarkkent", "password", null);
    // now the validation rules are changed and the current password
    // doesn't satisfy the condition.
    // New passwords need at least 2 letters, 2 digits and 2 special chars.
    ApiConfigList cmConfigs2 = new ApiConfigList(
        Arrays.asList(
            new ApiConfig(
                ScmParams.PASSWORD_MIN_NO_OF_LETTERS.getTemplateName()
                    , "2"),
            new ApiConfig(
                ScmParams.PASSWORD_MIN_NO_OF_DIGITS.getTemplateName()
                    , "2"),
            new ApiConfig(
                ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS.getTemplateName()
                    , "2")
        ));
    cmsManager.updateConfig(cmConfigs2, true, "unit-test");
    // The length rule of 6 still applies alongside the new counts. Traces: "spide" has 5
    // characters and no digits; "batman1!!" has one digit; "f123!!" one letter; "stark12!" one
    // special character; "v12!!" one letter and only 5 characters.
    addUser2ExpectFailure(users1, "peter", ImmutableSet.<ApiAuthRoleRef>of(), "spide", true);
    updateUserExpectFailure("adam", "venom", null);
    addUser2ExpectFailure(users1, "bruce", ImmutableSet.<ApiAuthRoleRef>of(), "batman1!!", true);
    updateUserExpectFailure("adam", "pass1!!", null);
    addUser2ExpectFailure(users1, "diana", ImmutableSet.<ApiAuthRoleRef>of(), "f123!!", true);
    updateUserExpectFailure("adam", "p123!!", null);
    addUser2ExpectFailure(users1, "tony", ImmutableSet.<ApiAuthRoleRef>of(), "stark12!", true);
    updateUserExpectFailure("adam", "pass12!", null);
    addUser2ExpectFailure(users1, "tom", ImmutableSet.<ApiAuthRoleRef>of(), "v12!!", true);
    updateUserExpectFailure("adam", "p12!!", null);

    // Passwords that satisfy all the rules.
    addUser2(users3, "cmuser", ImmutableSet.<ApiAuthRoleRef>of(), "PA12!@", true);
    ApiUser2List userListForCmuser = new ApiUser2List(users3);
    userManagerDao.createUsers2(userListForCmuser);
    updateUser("cmuser", "pa12!@", null);


    // Set validation min requirements to 0
    ApiConfigList cmConfigs3 = new ApiConfigList(
        Arrays.asList(
            new ApiConfig(ScmParams.PASSWORD_MIN_LENGTH.getTemplateName(), "0")
            , new ApiConfig(ScmParams.PASSWORD_MIN_NO_OF_LETTERS.getTemplateName(), "0")
            , new ApiConfig(ScmParams.PASSWORD_MIN_NO_OF_DIGITS.getTemplateName(), "0")
            , new ApiConfig(ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS.getTemplateName(), "0")
        ));
    // Sets all four limits to 0 so later tests that share this config are not bound by them.
    cmsManager.updateConfig(cmConfigs3, true, "unit-test");

  }

  @Test
  public void testDeleteUser() {
    // Creation below runs under this ROLE_USER identity and is not expected to fail; only the
    // delete is.
    setCurrentUser("nonadmin", UserRole.ROLE_USER);

    String deleteUser = "deleteme";
    List<ApiUser> users = Lists.newArrayList();
    addUser(users, "deleteme", ImmutableSet.of(UserRole.ROLE_USER.name()), PW_USER);
    ApiUserList userList = new ApiUserList(users);
    userManagerDao.createUsers(userList);
    try {
      userManagerDao.deleteUser("deleteme");
      assert(false);
    } catch (SecurityException e) {
      // ok
    }

    setCurrentUser("moe", UserRole.ROLE_ADMIN);
    // Deleting as admin also removes the user so the exact listing in testListUsers still matches.
    userManagerDao.deleteUser("deleteme");
  }

  @Test
  public void testDefaultUser() {

    setCurrentUser("admin", UserRole.ROLE_ADMIN);

    String dUser = "default";
    List<ApiUser> users = Lists.newArrayList();
    // A plain user created with an empty role set should keep it empty, unlike an internal user.
    addUser(users, "default", ImmutableSet.of(), PW_USER);

    ApiUserList userList = new ApiUserList(users);
    userManagerDao.createUsers(userList);
    ApiUser created = userManagerDao.getUser("default");
    junit.framework.Assert.assertTrue(created.getName().equals("default"));
    junit.framework.Assert.assertTrue(created.getRoles().isEmpty());
    // Removed so the exact listing in testListUsers still matches.
    userManagerDao.deleteUser("default");
  }

  @Test
  public void testDefaultInternalUser() {

    setCurrentUser("admin", UserRole.ROLE_ADMIN);

    // Builds "__cloudera_internal_user___12345", which carries the same prefix internalName adds.
    String dUser = "__cloudera_internal_user__".concat("_12345");
    List<ApiUser> users = Lists.newArrayList();
    addUser(users, dUser, ImmutableSet.of(), PW_USER);

    ApiUserList userList = new ApiUserList(users);
    userManagerDao.createUsers(userList);
    ApiUser created = userManagerDao.getUser(dUser);
    junit.framework.Assert.assertTrue(created.getName().equals(dUser));
    junit.framework.Assert.assertTrue(created.getRoles().size() == 1);
    // An internal user created without roles ends up with the user role.
    junit.framework.Assert.assertTrue(created.getRoles().contains(UserRole.ROLE_USER.name()));
    userManagerDao.deleteUser(dUser);
  }

  @Test
  public void testListSessions() {
    // None of the names used in this test is created in setup; only the role set here decides the
    // outcome.
    setCurrentUser("admin", UserRole.ROLE_ADMIN);
    userManagerDao.getSessions();

    // user administrator imply can list sessions
    setCurrentUser("useradmin", UserRole.ROLE_USER_ADMIN);
    userManagerDao.getSessions();

    // can't get sessions if have user role
    setCurrentUser("guest", UserRole.ROLE_USER);
    try {
      userManagerDao.getSessions();
      junit.framework.Assert.assertTrue(false);
    } catch(SecurityException e) {
      // ok
    }

    // can't get sessions if have BDRAdmin role
    setCurrentUser("bdradmin", UserRole.ROLE_BDR_ADMIN);
    try {
      userManagerDao.getSessions();
      junit.framework.Assert.assertTrue(false);
    } catch(SecurityException e) {
      // ok
    }
  }

  @Test
  public void testKillSessions() {
    setCurrentUser("admin", UserRole.ROLE_ADMIN);
    // Admins and user admins may expire another user's sessions.
    userManagerDao.expireSessions("moe");

    // user administrator imply can kill sessions
    setCurrentUser("useradmin", UserRole.ROLE_USER_ADMIN);
    userManagerDao.expireSessions("larry");

    // can't kill sessions if have user role
    setCurrentUser("guest", UserRole.ROLE_USER);
    try {
      // A ROLE_USER caller is refused even when naming itself.
      userManagerDao.expireSessions("guest");
      junit.framework.Assert.assertTrue(false);
    } catch(SecurityException e) {
      // ok
    }

    // can't kill sessions if have BDRAdmin role
    setCurrentUser("bdradmin", UserRole.ROLE_BDR_ADMIN);
    try {
      userManagerDao.expireSessions("bdrAdmin");
      junit.framework.Assert.assertTrue(false);
    } catch(SecurityException e) {
      // ok
    }
  }
}
