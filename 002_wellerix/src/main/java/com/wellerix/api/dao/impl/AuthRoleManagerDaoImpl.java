/*
 * Manages auth roles, which are built-in roles and custom roles copied from a base role and bound
 * to a set of clusters, along with the users and external mappings assigned to them. Creation
 * first validates the whole request list. Each entry must have a base role, at least one cluster,
 * and a combination of effective role and cluster names that no existing role already has. Each
 * role is then copied from its base, given scopes and, if custom, a generated name, persisted
 * through operationsManager, and, unless for deployment, given users and mappings. Lookups by uuid
 * or name throw IllegalArgumentException when nothing is found, and reads are filtered by the
 * current user's authorities through currentUserMgr.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.AuthRoleManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleAuthority;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleMetadata;
import com.wellerix.api.model.ApiAuthRoleMetadataList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiExternalUserMappingRef;
import com.wellerix.api.model.ApiUser2Ref;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbAuthScope;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

public class AuthRoleManagerDaoImpl extends ManagerDaoBase implements AuthRoleManagerDao {

  private final CurrentUserManager currentUserMgr;

  protected AuthRoleManagerDaoImpl(DAOFactory daoFactory, CurrentUserManager currentUserMgr) {
    super(daoFactory);
    this.currentUserMgr = currentUserMgr;
  }

  /**
   * Turns a null lookup result into an IllegalArgumentException naming the uuid, so callers get a
   * role or an exception.
   */
  private DbAuthRole findAuthRoleByUuid(String uuid) {
    final DbAuthRole aRole = cmfEM.findAuthRole(uuid);
    if (aRole == null) {
      throw new IllegalArgumentException(String.format("Role with uuid '%s' does not exist.", uuid));
    }
    return aRole;
  }

  private DbAuthRole findAuthRoleByName(String name) {
    final DbAuthRole aRole = cmfEM.findAuthRoleByName(name);
    if (aRole == null) {
      throw new IllegalArgumentException(String.format("UserRole '%s' does not exist.", name));
    }
    return aRole;
  }

  private DbAuthRole findAuthRole(UserRole role) {
    final DbAuthRole aRole = cmfEM.findAuthRole(role);
    if (aRole == null) {
      throw new IllegalArgumentException(String.format("UserRole '%s' does not exist.", role.name()));
    }
    return aRole;
  }

  /**
   * Rejects the request if any stored role has both the same effective user role name as the
   * resolved base role and the same set of cluster names. For example, a stored ROLE_X role on
   * {c1, c2} blocks a request whose base resolves to ROLE_X with clusters c2, c1, because set
   * equality ignores order. The same request with clusters {c1} alone passes. Repeated cluster
   * names in the request collapse into one entry.
   */
  public void checkDuplicate(final ApiAuthRole role) {
    DbAuthRole base = findAuthRole(role.getBaseRole().getUuid(), role.getBaseRole().getName());
    if (base == null) {
      throw new IllegalArgumentException("Invalid ApiAuthRoleRef provided.");
    }
    final Set<String> scopes = Sets.newHashSet();
    for (ApiClusterRef c : role.getClusters()) {
      scopes.add(c.getClusterName());
    }

    for (DbAuthRole d : cmfEM.findAllAuthRoles()) {
      final Set<String> effScopes = Sets.newHashSet();
      for (DbAuthScope cluster : d.getScopes()) {
        effScopes.add(cluster.getCluster().getName());
      }
      if (d.getEffectiveUserRoleName().equals(base.getEffectiveUserRoleName())
          && effScopes.equals(scopes)) {
        throw new IllegalArgumentException(
            String.format("Auth role with name %s on scopes %s already exists.",
                base.getEffectiveUserRoleName(), effScopes.toString()));
      }
    }
  }

  /**
   * Builds the base role's name, a comma, then the display names of the role's scope clusters
   * joined by commas, in the order getScopes yields them. For example, base "B" with clusters
   * shown as "A" and "C" gives "B,A,C", and a role with no scopes gives "B,".
   */
  private String generateName(DbAuthRole dbRole) {
    String baseName = dbRole.getBaseRoleId().getName();
    final StringJoiner joiner = new StringJoiner(",");
    for (DbAuthScope s : dbRole.getScopes()) {
      joiner.add(s.getCluster().getDisplayName());
    }
    return baseName + "," + joiner.toString();
  }

  /**
   * Checks every entry before anything is created, so one bad or duplicate role fails the whole
   * list. The null test comes before getAuthRoles because the && operator short-circuits.
   */
  public void authRoleListPreconditions(ApiAuthRoleList authRolesList) {
    Preconditions.checkArgument(authRolesList != null && !authRolesList.getAuthRoles().isEmpty(),
        "Auth roles list must be provided.");
    for (ApiAuthRole role : authRolesList) {
      authRolePreconditions(role);
      checkDuplicate(role);
    }
  }

  /**
   * Called for each role by authRoleListPreconditions before checkDuplicate, which dereferences
   * the base role and the cluster list that are checked here.
   */
  public void authRolePreconditions(ApiAuthRole role) {
    Preconditions.checkArgument(role != null, "Auth Role information not provided.");
    Preconditions.checkArgument(role.getBaseRole() != null, "Base role not provided.");
    Preconditions.checkArgument(!role.getClusters().isEmpty(), "Clusters not provided.");
  }

  @Override
  @TxCommit
  public void createBuiltInAuthRoles() {
    cmfEM.createBuiltInAuthRoles();
  }

  @Override
  @TxCommit
  public ApiAuthRoleList createAuthRoles(ApiAuthRoleList authRoles, boolean forDeployment) {
    authRoleListPreconditions(authRoles);
    ApiAuthRoleList created = new ApiAuthRoleList();
    for (ApiAuthRole role : authRoles) {
      DbAuthRole baseRole = null;
      DbAuthRole newAuthRole = null;
      baseRole = findAuthRole(role.getBaseRole().getUuid(), role.getBaseRole().getName());
      if (baseRole == null) {
        throw new IllegalArgumentException("Invalid base role provided.");
      }
      // Scopes must be assigned before generateName, which reads them to build the custom role's
      // name.
      newAuthRole = new DbAuthRole(baseRole);
      assignAuthScopes(newAuthRole, role);
      if (newAuthRole.isCustom()) {
        newAuthRole.setName(generateName(newAuthRole));
      }
      // The instance returned by addAuthRole replaces the local one, so users, mappings and the
      // API model are built from the persisted role.
      newAuthRole = operationsManager.addAuthRole(cmfEM, newAuthRole);
      // When forDeployment is true, the role is created with scopes only, and no users or external
      // mappings are attached.
      if (!forDeployment) {
        assignUsersAndExternalMappings(newAuthRole, role);
      }
      created.getAuthRoles().add(modelFactory.newAuthRole(newAuthRole));
    }
    return created;
  }

  @Override
  @TxReadOnly
  public void checkForAdmins() {
    // Internal users are refused even if they hold an admin role. Everyone else needs either
    // ROLE_USER_ADMIN or ROLE_ADMIN.
    final DbUser loggedIn = currentUserMgr.getLoggedInUser(cmfEM);
    Preconditions.checkArgument(loggedIn != null);
    if (loggedIn.isInternal()) {
      throw new SecurityException("Internal users cannot administer auth roles.");
    } else if (!currentUserMgr.getRoles().contains(UserRole.ROLE_USER_ADMIN)
        && !currentUserMgr.getRoles().contains(UserRole.ROLE_ADMIN)) {
      throw new SecurityException("Only administrators can administer auth roles.");
    }
  }

  @Override
  @TxCommit
  public ApiAuthRole deleteAuthRole(String uuid) {
    checkForAdmins();
    final DbAuthRole dbAuthRole = findAuthRoleByUuid(uuid);
    Preconditions.checkArgument(dbAuthRole != null);
    Preconditions.checkArgument(dbAuthRole.isCustom());
    // Only custom roles with no users and no external mappings left can be deleted.
    if (!dbAuthRole.getImmutableUsers().isEmpty() || !dbAuthRole.getImmutableExts().isEmpty()) {
      throw new SecurityException(
          "Cannot delete this auth role because it has users or external mappings that have to be deleted first.");
    }
    // The API view is taken before deletion, so the returned value describes the role as it was.
    final ApiAuthRole info = modelFactory.newAuthRole(dbAuthRole);
    operationsManager.deleteAuthRole(cmfEM, dbAuthRole);
    cmfEM.deleteAuthRole(dbAuthRole);
    return info;
  }

  @Override
  @TxCommit
  public ApiAuthRole deleteAuthRoleByName(String name) {
    // Follows the same steps as deleteAuthRole, but the role is looked up by name instead of uuid.
    checkForAdmins();
    final DbAuthRole dbAuthRole = findAuthRoleByName(name);
    Preconditions.checkArgument(dbAuthRole != null);
    Preconditions.checkArgument(dbAuthRole.isCustom());
    if (!dbAuthRole.getImmutableUsers().isEmpty() || !dbAuthRole.getImmutableExts().isEmpty()) {
      throw new SecurityException(
          "Cannot delete this auth role because it has users or external mappings that have to be deleted first.");
    }
    final ApiAuthRole info = modelFactory.newAuthRole(dbAuthRole);
    operationsManager.deleteAuthRole(cmfEM, dbAuthRole);
    cmfEM.deleteAuthRole(dbAuthRole);
    return info;
  }

  @Override
  @TxReadOnly
  public ApiAuthRoleList listAuthRoles(DataView dataView) {
    ApiAuthRoleList apiList = new ApiAuthRoleList();
    final List<DbAuthRole> allowedRoles = operationsManager.getAllowedAuthRoles(cmfEM);
    for (DbAuthRole role : allowedRoles) {
      apiList.getAuthRoles().add(modelFactory.newAuthRole(role, dataView));
    }
    // Orders roles by display name, and a null entry counts as the empty string, so it sorts
    // first.
    Collections.sort(apiList.getAuthRoles(), new Comparator<ApiAuthRole>() {
      @Override
      public int compare(ApiAuthRole a, ApiAuthRole b) {
        String aName = (a == null) ? "" : a.getDisplayName();
        String bName = (b == null) ? "" : b.getDisplayName();
        return aName.compareTo(bName);
      }
    });
    return apiList;
  }

  @TxCommit
  public void assignAuthScopes(DbAuthRole aRole, ApiAuthRole info) {
    Set<DbAuthScope> scopes = Sets.newHashSet();
    if (!info.getClusters().isEmpty()) {
      for (ApiClusterRef cRef : info.getClusters()) {
        if (!UserRole.valueOf(aRole.getEffectiveUserRoleName()).getAllowedScopes()
            .contains("CLUSTER")) {
          throw new IllegalArgumentException("Cluster Scope is not supported by this auth role.");
        }

        final DbCluster cluster = cmfEM.findClusterByName(cRef.getClusterName());
        if (cluster == null) {
          throw new IllegalArgumentException(
              String.format("Invalid cluster information provided. Bad Cluster Name : %s", cRef
                  .getClusterName() != null ? cRef.getClusterName() : "empty"));
        }
        scopes.add(new DbAuthScope(aRole, cluster));
      }
    }
    operationsManager.assignAuthScopes(cmfEM, aRole, scopes);
  }

  @TxCommit
  public void assignUsersAndExternalMappings(DbAuthRole aRole, ApiAuthRole info) {
    Set<DbUser> users = Sets.newHashSet();
    Set<DbExternalMapping> exts = Sets.newHashSet();
    // Every user and mapping is resolved before anything is assigned, so one unknown name throws
    // and leaves the role's assignments unchanged.
    for (ApiUser2Ref ref : info.getUsers()) {
      final DbUser user = cmfEM.findUserByName(ref.getName());
      if (user == null) {
        throw new IllegalArgumentException(String.format("User %s does not exist.", ref.getName()));
      }
      users.add(user);
    }
    for (ApiExternalUserMappingRef ref : info.getExternalUserMappings()) {
      final DbExternalMapping ext =
          findExternalUser(ref.getUuid(), ref.getName(), ExternalMappingType.valueOf(ref.getType()
              .toString()));
      if (ext == null) {
        throw new IllegalArgumentException(String.format("External Mapping %s does not exist.",
            ref.getName()));
      }
      exts.add(ext);
    }
    // Keeps the ROLE_ADMIN role from ending up with no users. An empty user list for that role is
    // rejected before assignUsers runs.
    if (aRole.getEffectiveUserRoleName().equals(UserRole.ROLE_ADMIN.name()) && users != null
        && users.isEmpty()) {
      throw new IllegalArgumentException("Cannot delete the last admin account.");
    }
    // Users are assigned first, then external mappings, each through operationsManager with the
    // full replacement set.
    operationsManager.assignUsers(cmfEM, aRole, users);
    operationsManager.assignExternalMappings(cmfEM, aRole, exts);
  }

  @Override
  @TxCommit
  public ApiAuthRole updateAuthRole(String uuid, ApiAuthRole info) {
    final DbAuthRole aRole = findAuthRoleByUuid(uuid);
    Preconditions.checkArgument(aRole != null);
    if (aRole.isCustom()) {
      if (!Objects.equals(info.getBaseRole().getUuid(), aRole.getBaseRoleId().getUuid())) {
        final DbAuthRole base = findAuthRoleByUuid(info.getBaseRole().getUuid());
        operationsManager.updateBaseAuthRole(cmfEM, aRole, base);
      }
    } else {
      // pre-conditions
      if (info.getBaseRole() != null) {
        throw new IllegalArgumentException("Built-in auth roles cannot be modified.");
      }
    }

    assignUsersAndExternalMappings(aRole, info);
    assignAuthScopes(aRole, info);
    return modelFactory.newAuthRole(aRole);
  }

  @Override
  @TxCommit
  public ApiAuthRole getAuthRole(String uuid) {
    final DbAuthRole aRole = findAuthRoleByUuid(uuid);
    // Reading a role requires the modify authority of its effective user role, not just a read
    // authority.
    if (!currentUserMgr.hasAuthority(UserRole.valueOf(aRole.getEffectiveUserRoleName())
        .getModifyAuth())) {
      throw new SecurityException("Not authorized to see this auth role.");
    }
    return modelFactory.newAuthRole(aRole);
  }

  @Override
  @TxReadOnly
  public ApiAuthRoleMetadataList listAuthRoleMetadata(DataView view) {
    final ApiAuthRoleMetadataList list = new ApiAuthRoleMetadataList();
    // Lists only the allowed user roles whose modify authority the caller holds. Each one gets its
    // translated label, the uuid of its stored role, translated authority descriptions and allowed
    // scopes.
    final List<UserRole> uRoles = operationsManager.getAllowedUserRoles();
    for (UserRole u : uRoles) {
      if (currentUserMgr.hasAuthority(u.getModifyAuth())) {
        final ApiAuthRoleMetadata aMeta = new ApiAuthRoleMetadata();
        aMeta.setDisplayName(I18n.t(u.getLabel()));
        // findAuthRole throws if no stored role exists for this user role, so the whole listing
        // fails in that case.
        aMeta.setUuid(findAuthRole(u).getUuid());
        aMeta.setRole(u.name());

        final Set<ApiAuthRoleAuthority> translatedAuths = Sets.newHashSet();
        final Map<String, String> auths = Maps.newHashMap(u.getAuthorityDescriptions());
        for (Map.Entry<String, String> entry : auths.entrySet()) {
          translatedAuths.add(new ApiAuthRoleAuthority(entry.getKey(), I18n.t(entry.getValue())));
        }

        aMeta.setAuthorities(translatedAuths);
        aMeta.setAllowedScopes(u.getAllowedScopes());
        list.getAuthRolesMetadata().add(aMeta);
      }
    }
    return list;
  }
}
