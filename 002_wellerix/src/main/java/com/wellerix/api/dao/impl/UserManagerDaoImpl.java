/*
 * Manages user accounts and their login sessions: creating, reading, listing, updating and
 * deleting users, checking new passwords against configured rules, and listing or expiring
 * sessions. Each version-one method converts its input to the version-two model with ApiUserUtils,
 * calls the matching ...2 method and converts the result back, so all rules live in the ...2
 * methods. Permission checks compare the caller's authorities from CurrentUserManager with the
 * modify authorities derived from the target user's roles. A role-less user falls back to
 * requiring AUTH_USERS_CONFIG. TxCommit and TxReadOnly on each public method mark the transaction
 * it should run in.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.UserManagerDao;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.api.model.ApiUserSession;
import com.wellerix.api.model.ApiUserSessionList;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.components.CmServerState;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;

public class UserManagerDaoImpl extends ManagerDaoBase implements UserManagerDao {

  /**
   * listUsers2 accepts null here and then shows every user its view allows; the other methods call
   * it without a null check.
   */
  private final CurrentUserManager currentUserMgr;
  /**
   * May be null; getSessions then returns an empty list after its authority check instead of
   * querying the registry.
   */
  private final SessionRegistry sessionRegistry;
  /**
   * Used only to look up the HTTP client address recorded for a session id.
   */
  private final CmServerState cmss;

  protected UserManagerDaoImpl(DAOFactory daoFactory, CurrentUserManager currentUserMgr, SessionRegistry sessionRegistry, CmServerState cmss) {
    super(daoFactory);
    this.currentUserMgr = currentUserMgr;
    this.sessionRegistry = sessionRegistry;
    this.cmss = cmss;
  }

  /**
   * Find the user and throw a NoSuchElementException if it does not exist.
   * @param userName the name of the user to find
   * @return the user if found, throws an exception otherwise
   */
  private DbUser findUser(String userName) {
    DbUser dbUser = cmfEM.findUserByName(userName);
    // Turns a missing user into NoSuchElementException, so callers never receive null from this
    // method.
    if (dbUser == null) {
      throw new NoSuchElementException(String.format("User '%s' does not exist.", userName));
    }
    return dbUser;
  }

  /**
   * Find the auth role and throw a NoSuchElementException if it does not exist.
   * @param uRole the role to find
   * @return the auth role if found, throws an exception otherwise
   */
  private DbAuthRole findAuthRole(UserRole uRole) {
    DbAuthRole aRole = cmfEM.findAuthRole(uRole);
    if (aRole == null) {
      throw new NoSuchElementException(String.format("Auth role '%s' does not exist.", uRole));
    }
    return aRole;
  }

  /**
   * Returns the set of modify authorities needed based on the roles of the given user.
   * @param targetUser the user for which to check roles
   * @return the set of string authorities required
   */
  private Set<String> getRequiredModifyAuths(DbUser targetUser) {
    Set<String> modifyAuths = Sets.newHashSet();
    // Each role contributes its modify authority; the set drops duplicates, so two roles sharing
    // one authority yield a one-element set.
    for (DbAuthRole aRole : targetUser.getImmutableAuthRole()){
      modifyAuths.add(getModifyAuth(aRole));
    }
    // Fall back to a forgiving interpretation for inconsistent DB.
    if (modifyAuths.isEmpty()) {
      modifyAuths.add("AUTH_USERS_CONFIG");
    }
    return modifyAuths;
  }

  /**
   * Returns the string name of a modify authority
   * @param aRole the auth role to convert to an authority
   * @return the modify authority as as string
   */
  private String getModifyAuth(DbAuthRole aRole) {
    // The effective role name must match a UserRole constant exactly, otherwise valueOf throws
    // IllegalArgumentException.
    return UserRole.valueOf(aRole.getEffectiveUserRoleName()).getModifyAuth();
  }

  /**
   * Rejects a null or empty list, null entries and null names. A user supplying a hash must also
   * supply salt and login flag; otherwise a plain password is required.
   */
  public void user2ListPreconditions(ApiUser2List users2) {
    Preconditions.checkArgument(users2 != null && !users2.getUsers2().isEmpty(),
        "User list must be provided.");
    for (ApiUser2 user2 : users2) {
      Preconditions.checkArgument(user2 != null,
          "User information not provided.");
      Preconditions.checkArgument(user2.getName() != null,
          "User name not provided.");
      if (user2.getPwHash() != null) {
        Preconditions.checkArgument(user2.getPwHash() != null, "Missing user password hash");
        Preconditions.checkArgument(user2.getPwSalt() != null, "Missing user password salt");
        // The login flag is unboxed with booleanValue() in createUsers2, so a null here would fail
        // there instead of with this message.
        Preconditions.checkArgument(user2.getPwLogin() != null, "Missing user login location information");
      } else {
        Preconditions.checkArgument(user2.getPassword() != null, "User is missing password information");
      }
    }
  }

  // Delegates to createUsers2.
  @Override
  @TxCommit
  public ApiUserList createUsers(ApiUserList users) {
    // Round trip: promote the version-one list, create through createUsers2, then demote the
    // created users back.
    return ApiUserUtils.demote(createUsers2(ApiUserUtils.promoteToV2(users, cmfEM)), cmfEM);
  }

  @Override
  @TxCommit
  public ApiUser deleteUser(String userName) {
    return deleteUser(userName, false);
  }

  @Override
  @TxCommit
  public ApiUser deleteUserForDeployment(String userName) {
    return deleteUser(userName, true);
  }

  /**
   * The flag is true only for the deployment variant, which lets a caller delete itself and keep
   * its own session alive.
   */
  private ApiUser deleteUser(String userName, boolean deleteSelfForDeployment) {
    return ApiUserUtils.demote(deleteUser2(userName, deleteSelfForDeployment), cmfEM);
  }

  @Override
  @TxReadOnly
  public ApiUser getUser(String userName) {
    return ApiUserUtils.demote(getUser2(userName), cmfEM);
  }

  @Override
  @TxReadOnly
  public ApiUserList listUsers(DataView dataView) {
    return ApiUserUtils.demote(listUsers2(dataView), cmfEM);
  }

  @Override
  @TxCommit
  public ApiUser updateUser(String userName, ApiUser info) {
    return ApiUserUtils.demote(updateUser2(userName,
            ApiUserUtils.promoteToV2(info, cmfEM)), cmfEM);
  }

  @Override
  @TxReadOnly
  public ApiUserSessionList getSessions() {
    // The authority check comes first, so a missing registry still requires AUTH_USERS_CONFIG.
    if (!currentUserMgr.hasAuthority("AUTH_USERS_CONFIG")) {
      throw new SecurityException("User not allowed to perform operation.");
    }
    ApiUserSessionList allSessions = new ApiUserSessionList();
    if (sessionRegistry == null) {
      return allSessions;
    }

    List<DbUser> list = cmfEM.findAllUsers();
    for (DbUser user : list) {
      String name = user.getName();
      // Internal users are recognized by their name prefix and skipped.
      if (name.startsWith("__cloudera_internal_user__")) {
        continue;
      }

      // Passing false to the Spring SessionRegistry excludes sessions already marked expired, so
      // only live sessions are reported.
      for (SessionInformation si : sessionRegistry.getAllSessions(name, false)) {
        // The address comes from server state keyed by session id, not from the session object.
        String remoteAddr = cmss.getHttpClient(si.getSessionId());
        ApiUserSession session = new ApiUserSession();
        session.setName(name);
        session.setRemoteAddr(remoteAddr);
        session.setLastRequest(si.getLastRequest());
        allSessions.add(session);
      }
    }
    return allSessions;
  }

  @Override
  @TxCommit
  public ApiUser2List createUsers2(ApiUser2List users) {
    // Validates the whole list before any user is added.
    user2ListPreconditions(users);
    // This method adds the users without modifying their names.
    ApiUser2List created = new ApiUser2List();
    for (ApiUser2 user : users) {

      // Internal users created without roles get the default user role.
      if (user.getName().startsWith("__cloudera_internal_user__") &&
          (user.getAuthRoles() == null || user.getAuthRoles().isEmpty())) {
        DbAuthRole aRole = findAuthRole(UserRole.ROLE_USER);
        Set<ApiAuthRoleRef> roles = Sets.newHashSet(
          new ApiAuthRoleRef(aRole.getUuid(), aRole.getName()));
        user.setAuthRoles(roles);
      }

      DbUser dbUser;
      // Hash path stores the given hash, salt and login flag as-is and skips password policy
      // checks.
      if (user.getPwHash() != null) {
        // The password hash has been provided.
        dbUser = operationsManager.addUser(cmfEM, user.getName(), user.getPwHash(),
                user.getPwSalt(), user.getPwLogin().booleanValue());
      } else {
        // Plain passwords must pass the configured length and character-class rules before the
        // user is added.
        validateUserPassword(user.getPassword());
        // The password itself has been provided.
        dbUser = operationsManager.addUser(cmfEM, user.getName(), user.getPassword());
      }
      // Set the roles for the user.
      Set<DbAuthRole> newRoles = Sets.newHashSet();
      // With null roles the set stays empty and the user is still assigned an empty role set.
      if (user.getAuthRoles() != null) {
        for (ApiAuthRoleRef aRole : user.getAuthRoles()) {
          newRoles.add(findAuthRole(aRole.getUuid(), aRole.getName()));
        }
      }

      operationsManager.assignUserAuthRoles(cmfEM, dbUser, newRoles);
      // The result lists the persisted users in input order.
      created.getUsers2().add(modelFactory.newUser2(dbUser));
    }
    return created;
  }

  public void validateUserPassword(String userPassword) {
    // Reads all four policy values from configuration on every call, then applies them with the
    // overload below.
    Long passwordMinLength =
            ScmHandler.getScmConfigValue(ScmParams.PASSWORD_MIN_LENGTH,
                    cmfEM.getScmConfigProvider());
    Long minNumOfLetters =
            ScmHandler.getScmConfigValue(ScmParams.PASSWORD_MIN_NO_OF_LETTERS,
                    cmfEM.getScmConfigProvider());
    Long minNumOfDigits =
            ScmHandler.getScmConfigValue(ScmParams.PASSWORD_MIN_NO_OF_DIGITS,
                    cmfEM.getScmConfigProvider());
    Long minNumOfSpecialChars =
            ScmHandler.getScmConfigValue(ScmParams.PASSWORD_MIN_NO_OF_SPECIAL_CHARS,
                    cmfEM.getScmConfigProvider());
    validateUserPassword(userPassword, passwordMinLength,
            minNumOfLetters, minNumOfDigits, minNumOfSpecialChars);
  }

  public void validateUserPassword(String userPassword, Long passwordMinLength,
                                   Long minNumOfLetters, Long minNumOfDigits,
                                   Long minNumOfSpecialChars) {
    // Null or too-short passwords fail first; with a minimum of 8, "abc12" (length 5) is rejected
    // here.
    if (userPassword == null || userPassword.length() < passwordMinLength.intValue()) {
      throw new IllegalArgumentException(
              String.format("Password must contain a minimum of %s characters",
                      passwordMinLength.intValue()));
    } else {
      long charCount = 0L;
      long numCount = 0L;
      long specialCharCount = 0L;
      // Every character falls into exactly one class; anything not a letter or digit, including
      // spaces, counts as special. "Ab1!x 9" gives 3 letters, 2 digits, 2 special.
      for (int i = 0; i < userPassword.length(); i++) {
        char c = userPassword.charAt(i);
        if (Character.isLetter(c)) {
          charCount++;
        } else if (Character.isDigit(c)) {
          numCount++;
        } else {
          specialCharCount++;
        }
      }
      // One failing class rejects the password, and the message lists all three minimums, not just
      // the one missed.
      if (minNumOfLetters > charCount || minNumOfDigits > numCount ||
              minNumOfSpecialChars > specialCharCount) {
        throw new IllegalArgumentException(
                String.format("Password must contain a minimum of %s letters, %s digits and %s special characters",
                        minNumOfLetters, minNumOfDigits, minNumOfSpecialChars));
      }
    }
  }

  @Override
  @TxCommit
  public ApiUser2List createUsers2TrimNames(ApiUser2List users) {
    // Trims names in place on the caller's objects; StringUtils.trim returns null for a null name,
    // so null names are rejected as empty too.
    for (ApiUser2 user : users) {
      String trimmedName = StringUtils.trim(user.getName());
      if (trimmedName == null || trimmedName.isEmpty()) {
        throw new IllegalArgumentException("Empty user name");
      }
      user.setName(trimmedName);
    }
    return createUsers2(users);
  }

  @Override
  @TxCommit
  public ApiUser2 deleteUser2(String userName) {
    return deleteUser2(userName, false);
  }

  /**
   * Unknown users throw NoSuchElementException from findUser before any permission check.
   */
  public ApiUser2 deleteUser2(String userName, boolean deleteSelfForDeployment) {
    // Retrieve and check that the user exists
    DbUser dbUser = findUser(userName);
    Preconditions.checkArgument(dbUser != null);
    // Ensure the current user has rights to delete
    // (exceptless: the logged-in user must exist
    // since she's making this API call).
    DbUser loggedIn = currentUserMgr.getLoggedInUser(cmfEM);
    Preconditions.checkArgument(loggedIn != null);
    // Authorities are derived from the target's current roles before branching, since only the
    // non-internal branches use them.
    Set<String> deleteAuths = getRequiredModifyAuths(dbUser);
    // Internal callers skip the authority check but may delete only their own account.
    if (loggedIn.isInternal()) {
      // Internal users are only allowed to delete themselves
      if (!userName.equals(loggedIn.getName())) {
        throw new SecurityException("Internal users can only delete self.");
      }
    } else if (!currentUserMgr.hasAllAuthorities(deleteAuths)) {
      // Only ADMIN users can delete other users
      throw new SecurityException("Only administrators can delete users.");
    } else if (userName.equals(loggedIn.getName())) {
      // An ADMIN user can still not delete herself unless the user is the last
      // complete admin user
      if(!deleteSelfForDeployment && !currentUserMgr.isDeletableLastFullAdmin(cmfEM.findAllUsers())) {
        throw new SecurityException("Cannot delete self.");
      }
    }

    // The model is built before deletion, so the returned object describes the user as it was.
    ApiUser2 info = modelFactory.newUser2(dbUser);

    try {
      // Sessions are kept only when the deployment variant deletes the caller itself; every other
      // deletion expires the target's sessions.
      boolean expireUserSession = !deleteSelfForDeployment || !dbUser.equals(loggedIn);
      operationsManager.deleteUser(cmfEM, dbUser, expireUserSession);
    } catch (NoSuchBeanDefinitionException nsbde) {
      // Without an operations manager bean the user is removed directly through the entity
      // manager, with no session-expiry argument.
      cmfEM.deleteUser(dbUser);
    }

    return info;
  }

  @Override
  @TxCommit
  public ApiUser2 deleteUser2ForDeployment(String userName) {
    return deleteUser2(userName, true);
  }

  @Override
  @TxCommit
  public void expireSessions(String userName) {
    // Internal callers are refused even with AUTH_USERS_CONFIG; the message names the target user,
    // not the caller.
    if (!currentUserMgr.hasAuthority("AUTH_USERS_CONFIG")
            || currentUserMgr.getLoggedInUser(cmfEM).isInternal()) {
      throw new SecurityException(String.format(
              "User %s not allowed to perform operation.", userName));
    }
    operationsManager.expireSessions(cmfEM, userName);
  }

  @Override
  @TxReadOnly
  public ApiUser2 getUser2(String userName) {
    // Throws NoSuchElementException for an unknown name instead of returning null.
    DbUser dbUser = findUser(userName);
    return modelFactory.newUser2(dbUser);
  }

  @Override
  @TxReadOnly
  public ApiUser2List listUsers2(DataView dataView) {
    List<DbUser> list = cmfEM.findAllUsers();
    ApiUser2List apiList = new ApiUser2List();
    for (DbUser user : list) {
      // Internal users appear only in the EXPORT and EXPORT_REDACTED views.
      if (dataView == DataView.EXPORT || dataView == DataView.EXPORT_REDACTED ||
              !user.isInternal()) {
        Set<String> modifyAuths = Sets.newHashSet();
        for (DbAuthRole userRole : user.getImmutableAuthRole()) {
          modifyAuths.add(getModifyAuth(userRole));
        }
        // Fall back to a forgiving interpretation for inconsistent DB.
        if (modifyAuths.isEmpty()) {
          modifyAuths.add("AUTH_USERS_CONFIG");
        }
        // A user is shown when there is no user manager, when the caller holds all its modify
        // authorities, or when it is the caller.
        if (currentUserMgr == null ||
                currentUserMgr.hasAllAuthorities(modifyAuths) ||
                user.getName().equals(currentUserMgr.getUsername())) {
          apiList.getUsers2().add(modelFactory.newUser2(user, dataView));
        }
      }
    }
    // Sorts by name so output order is stable; null entries compare as the empty string and sort
    // first.
    Collections.sort(apiList.getUsers2(), new Comparator<ApiUser2>() {
      @Override
      public int compare(ApiUser2 a, ApiUser2 b) {
        String aName = (a == null ? "" : a.getName());
        String bName = (b == null ? "" : b.getName());
        return aName.compareTo(bName);
      }
    });

    return apiList;
  }

  @Override
  @TxCommit
  public ApiUser2 updateUser2(String userName, ApiUser2 info) {
    // Retrieve and check that the user exists
    DbUser dbUser = findUser(userName);
    Preconditions.checkArgument(dbUser != null);

    // Ensure the current user has rights to edit
    // (exceptless: the logged-in user must exist
    // since she's making this API call).
    DbUser loggedInUser = currentUserMgr.getLoggedInUser(cmfEM);
    Preconditions.checkArgument(loggedInUser != null);

    // Authorities come from the target's roles before the update, so the caller must outrank the
    // user as it currently stands.
    Set<String> modifyAuths = getRequiredModifyAuths(dbUser);
    // External users cannot be modified when both authentication and
    // authorization are external only.
    if (dbUser.isExternalUser()) {
      ScmParams.AuthBackendOrder authOrder = ScmHandler.getScmConfigValue(ScmParams.AUTH_BACKEND_ORDER,
        cmfEM.getScmConfigProvider());
      ScmParams.AuthorizationBackendOrder authorOrder = ScmHandler.getScmConfigValue(ScmParams.AUTHOR_BACKEND,
        cmfEM.getScmConfigProvider());

      // Only the pairing of an external-only authentication order with external-only authorization
      // blocks edits; either setting alone allows them.
      if (EnumSet.of(
          ScmParams.AuthBackendOrder.EXTERNAL_ONLY_WITHOUT_DB_ADMINS,
          ScmParams.AuthBackendOrder.LDAP_ONLY).contains(authOrder)
        && authorOrder == ScmParams.AuthorizationBackendOrder.EXTERNAL_ONLY){
          throw new SecurityException("External users cannot be modified " +
            "when External Authentication and External Only Authorization " +
            "are in use.");
      }
    }

    // Callers may always edit themselves; editing others needs every modify authority of the
    // target's current roles.
    if (!userName.equals(currentUserMgr.getUsername()) &&
            !currentUserMgr.hasAllAuthorities(modifyAuths)) {
      throw new SecurityException("User not allowed to perform operation.");
    }
    // Update roles for the user.
    if (info.getAuthRoles() != null) {
      Set<DbAuthRole> newRoles = Sets.newHashSet();

      Set<String> newRolesModifyAuths = Sets.newHashSet();
      // Null roles leave roles unchanged, while an empty set removes all of them.
      for (ApiAuthRoleRef aRole : info.getAuthRoles()) {
        DbAuthRole userRole = findAuthRole(aRole.getUuid(), aRole.getName());
        newRoles.add(userRole);
        newRolesModifyAuths.add(getModifyAuth(userRole));
      }

      // The current user must also hold the modify authorities of the new roles.
      if (!userName.equals(currentUserMgr.getUsername()) &&
              !currentUserMgr.hasAllAuthorities(newRolesModifyAuths)) {
        throw new SecurityException("User not allowed to perform operation.");
      }
      // Ensure we're not trying to edit our own roles.
      if (userName.equals(loggedInUser.getName()) &&
              !dbUser.getImmutableAuthRole().equals(newRoles) &&
              !currentUserMgr.isDeletableLastFullAdmin(cmfEM.findAllUsers())) {
        throw new SecurityException("Cannot edit own roles.");
      }
      operationsManager.assignUserAuthRoles(cmfEM, dbUser, newRoles);
    }

    // change the password
    if (info.getPassword() != null) {
      validateUserPassword(info.getPassword());
      operationsManager.setUserPassword(cmfEM, dbUser, info.getPassword());
    }
    // Returns the user after role and password changes have been applied.
    return modelFactory.newUser2(dbUser);
  }
}
