package com.wellerix.server.cmf;

import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiRemoteDataContext;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.externalAccounts.ExternalAccountCategoryHandler;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbAuthScope;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Decommissionable;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.EntityUpdateListener;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.ServiceChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.Release;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * The operations interface is how interactions with the CM server model is
 * performed.
 */
public interface OperationsManager {

  /*
   * Listener methods - The following methods add or remove listeners that
   * detect changes in the database.
   */

  /**
   * Add a listener to detect changes in configurations.
   * @param listener
   *    The listener to add.
   * @param persistence - Whether the listener should persist and only be cleared
   *                      when clearConfigUpdateListeners is called.
   */
  public void addConfigUpdateListener(ConfigUpdateListener listener, boolean persistence);

  /**
   * Add a non-persistent listener to detect changes in configurations.
   * @param listener
   *    The listener to add.
   */
  public void addConfigUpdateListener(ConfigUpdateListener listener);

  /**
   * Remove a specific ConfigUpdateListener.
   * @param listener The listener to remove.
   *
   * @return True if we removed the listener.
   */
  public boolean removeConfigUpdateListener(ConfigUpdateListener listener);

  /**
   * Remove all ConfigUpdateListeners.
   */
  public void clearConfigUpdateListeners();

  /**
   * Remove all RoleUpdateListeners.
   */
  public void clearRoleUpdateListeners();

  /**
   * Add a role update listener.
   * @param listener
   *    The listener to add.
   */
  public void addRoleUpdateListener(EntityUpdateListener<RoleChange> listener);

  /**
   * Remove all ServiceUpdateListeners.
   */
  public void clearServiceUpdateListeners();

  /**
   * Add a service update listener.
   * @param listener
   *    The listener to add.
   */
  public void addServiceUpdateListener(EntityUpdateListener<ServiceChange> listener);

  /**
   * Add a command schedule deletion listener.
   * @param listener
   *    The listener to add.
   */
  public void addCmdScheduleDelListener(CmdScheduleDelListener listener);

  /**
   * Remove all CmdScheduleDelListeners.
   */
  public void clearCmdScheduleDelListeners();

  /**
   * Notified with the schedule being deleted.
   */
  interface CmdScheduleDelListener {
    public void onCmdScheduleDeletion(DbCommandSchedule schedule);
  }

  /**
   * Creates a named cluster for the given release.
   */
  public DbCluster createNamedCluster(CmfEntityManager em, Release release)
      throws VersionChangeException;

  /**
   * Creates a cluster with a given clusterID.
   */
  public DbCluster createNamedCluster(CmfEntityManager em, Long clusterId)
      throws VersionChangeException;

  /**
   * Create a new user in the CM database. Implicitly assigns UserRole.ROLE_USER role to user.
   *
   * Does not commit the entityManager transaction. It is expected that other
   * work will come with this user and be transactionally committed together.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    Name of new user.
   * @param password
   *    Password of new user.
   * @return
   *    New user that has been created.
   */
  public DbUser addUser(CmfEntityManager em, String name, String password);

  /**
   * Create a new user in the CM database.
   *
   * Does not commit the entityManager transaction. It is expected that other
   * work will come with this user and be transactionally committed together.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    Name of new user.
   * @param password
   *    Password of new user.
   * @param isAdmin
   *    If true, then assign the user UserRole.ROLE_ADMIN, else UserRole.ROLE_USER.
   * @return
   *    New user that has been created.
   */
  public DbUser addUser(CmfEntityManager em, String name, String password, boolean isAdmin);

  /**
   * Create a new user in the CM database. Also creates a mapping from the authentication
   * framework's default user to the CM user if authRoleAssign is true.
   *
   * Does not commit the entityManager transaction. It is expected that other
   * work will come with this user and be transactionally committed together.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    Name of new user.
   * @param password
   *    Password of new user.
   * @param defaultAuthRoleId
   *    Id of the default auth role to be used.
   * @param authRoleAssign
   *    If true, then map the authentication framework's default user to the CM user.
   * @return
   *    New user that has been created.
   */
  public DbUser addUser(CmfEntityManager em, String name, String password, Long defaultAuthRoleId, boolean authRoleAssign);

  /**
   * Sets the password for a given user.
   *
   * @param em
   *    Entity manager to use.
   * @param user
   *    User to set password for.
   * @param password
   *    New password for the user.
   */
  public void setUserPassword(CmfEntityManager em, DbUser user, String password);

  /**
   * Checks if a password is valid for the given user.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param user
   *    The user whose password we're checking.
   * @param password
   *    The (unhashed) password being checked.
   *
   * @return true if the password matches, false otherwise.
   */
  public boolean isPasswordValid(CmfEntityManager em, DbUser user, String password);

  /**
   * Returns the logged in user.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @return
   *    The logged-in user.
   */
  public DbUser getLoggedInUser(CmfEntityManager em);

  /**
   * Returns the IP of the currently logged-in user.
   */
  public String getLoggedInUserIP();

  /**
   * Assigns user roles to a user. This will overwrite any previously assigned user
   * roles.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param user
   *    User to assign roles to.
   * @param userRoles
   *    Roles to assign to the user.
   */
  public void assignUserRoles(CmfEntityManager em, DbUser user, Set<UserRole> userRoles);

  /**
   * Deletes a user in the CM database. This automatically un-assigns any roles that
   * has been assigned to the user, and also deletes all auth role user mappings.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param user
   *    User to delete.
   * @param disallowIfLastAdmin
   *    Only delete the user if it is not the last admin user in the system.
   */
  public void deleteUser(CmfEntityManager em, DbUser user, boolean disallowIfLastAdmin);

  /**
   * Deletes a user in the CM database. This automatically un-assigns any roles that
   * has been assigned to the user, and also deletes all auth role user mappings.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param user
   *    User to delete.
   */
  public void deleteUser(CmfEntityManager em, DbUser user);

  /**
   * Create a new auth role in the CM database. Does not perform any validation of scopes.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param role
   *    UserRole enum value for the auth role.
   * @return
   *    New auth role that has been created.
   */
  public DbAuthRole addAuthRole(CmfEntityManager em, UserRole role);

  /**
   * Create a new auth role in the CM database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param authRole
   *    Auth role to add.
   * @return
   *    New auth role that has been created.
   */
  public DbAuthRole addAuthRole(CmfEntityManager em, DbAuthRole authRole);

  /**
   * Delete an auth role from the CM database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param authRole
   *    The auth role to delete.
   */
  public void deleteAuthRole(CmfEntityManager em, DbAuthRole authRole);

  /**
   * Assign user auth roles to a user. This will overwrite any previously assigned user
   * auth roles.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param user
   *    The user to assign the auth roles to.
   * @param authRoles
   *    Auth roles to assign.
   */
  public void assignUserAuthRoles(CmfEntityManager em, DbUser user, Set<DbAuthRole> authRoles);

  /**
   * Remove all assigned user auth roles of an auth role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param authRole
   *    Auth role to remove.
   */
  public void deleteUserAuthRoles(CmfEntityManager em, DbAuthRole authRole);

  /**
   * Remove all assigned user auth roles of a user.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param user
   *    User whose auth roles to remove.
   */
  public void deleteUserAuthRoles(CmfEntityManager em, DbUser user);

  /**
   * Update the base auth role of an auth role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbAuthRole
   *    The auth role that is being modified.
   * @param newBaseDbAuthRole
   *    The new base auth role.
   */
  public void updateBaseAuthRole(CmfEntityManager em, DbAuthRole dbAuthRole, DbAuthRole newBaseDbAuthRole);

  /**
   * Assign auth scopes to an auth role. This will overwrite any previously assigned auth
   * scopes.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param authRole
   *    The auth role to assign the auth scopes to.
   * @param authScopes
   *    The auth scopes to assign.
   */
  public void assignAuthScopes(CmfEntityManager em, DbAuthRole authRole, Set<DbAuthScope> authScopes);

  /**
   * Assign users to an auth role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param authRole
   *    The auth role to assign the users to.
   * @param users
   *    The users to assign.
   */
  public void assignUsers(CmfEntityManager em, DbAuthRole authRole, Set<DbUser> users);

  /**
   * Assign external mappings to an auth role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param authRole
   *    The auth role to assign the external mappings to.
   * @param mappings
   *    The external mappings to assign.
   */
  public void assignExternalMappings(CmfEntityManager em, DbAuthRole authRole, Set<DbExternalMapping> mappings);

  /**
   * Create a cluster with the given information.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The name of the cluster to create.
   * @param dbDataCtxId
   *    Id of the data context for the cluster.
   * @return
   *    The new cluster created.
   */
  public DbCluster createCluster(CmfEntityManager em, String name, long dbDataCtxId)
      throws VersionChangeException;

  /**
   * Create a cluster with the given information.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The name of the cluster to create.
   * @param release
   *    CDH release of the cluster.
   * @return
   *    The new cluster created.
   */
  public DbCluster createCluster(CmfEntityManager em, String name, Release release) throws VersionChangeException;


  /**
   * Renames a cluster in the database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param cluster
   *    The cluster to rename.
   * @param newName
   *    The new name for the cluster.
   * @return
   *    True if the rename was successful.
   */
  public boolean renameCluster(CmfEntityManager em, DbCluster cluster, String newName);

  /**
   * Deletes a cluster in the CM database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param clusterId
   *    The id of the cluster to delete.
   * @return
   *    The id of the deleted cluster.
   */
  public long deleteCluster(CmfEntityManager em, long clusterId);

  /**
   * Deletes a cluster in the CM database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param clusterName
   *    The name of the cluster to delete.
   * @return
   *    The id of the deleted cluster.
   */
  public long deleteCluster(CmfEntityManager em, String clusterName);

  /**
   * Create a compute cluster with the given information.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The name of the compute cluster to create.
   * @param release
   *    CDH release of the compute cluster.
   * @param dataContextRef
   *    The data context reference specified by user for the compute cluster.
   * @return
   *    The new compute cluster created.
   */
  public DbCluster createComputeCluster(CmfEntityManager em, String name,
      Release release, ApiDataContextRef dataContextRef) throws VersionChangeException;

  /**
   * Changes the release version of a cluster. Throws a VCE if the change
   * is unsupported or invalid.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param cluster
   *    The cluster to change versions.
   * @param toRelease
   *    The release to switch to.
   * @param fullVersion
   *    The full version string of the release.
   */
  public void updateRelease(CmfEntityManager em, DbCluster cluster, Release toRelease, String fullVersion) throws VersionChangeException;

  /**
   * Create a host with the given information.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param hostId
   *    The main host id of the host to create.
   * @param hostname
   *    The host's hostname.
   * @param ipAddr
   *    The host's IP address.
   * @param rackId
   *    The host's rack ID.
   * @param resolveNames
   *    If true, the ip address and hostname will be resolved automatically.
   * @return
   *    The new host created.
   */
  public DbHost createHost(CmfEntityManager em, String hostId,
      String hostname, String ipAddr, String rackId,
      boolean resolveNames);

  /**
   * Create a host with the given information.
   *
   * @param em
   *    Entity manager to use.
   * @param hostId
   *    The main host id of the host to create.
   * @param hostname
   *    The host's hostname.
   * @param ipAddr
   *    The host's IP address.
   * @param rackId
   *    The host's rack ID.
   * @return
   *    The new host created.
   */
  public DbHost createHost(CmfEntityManager em, String hostId,
      String hostname, String ipAddr, String rackId);

  /**
   * Set the rack ID of a host.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param hostId
   *    The host id of the host to update.
   * @param rackId
   *    The host's rack ID.
   * @return
   *    Updated DbHost if the update was successful, null if no such host exists.
   */
  public DbHost setHostRackId(CmfEntityManager em, String hostId, String rackId);

  /**
   * Set the rack ID of a host.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param host
   *    The host to update.
   * @param rackId
   *    The host's rack ID.
   * @return
   *    Updated DbHost.
   */
  public DbHost setHostRackId(CmfEntityManager em, DbHost host, String rackId);

  /**
   * Adds an already created host to the cluster.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param host
   *    The host to add to the cluster.
   * @param cluster
   *    The cluster to add the host to.
   * @return
   *    True if the host was successfully added to the cluster.
   */
  public boolean addHostToCluster(CmfEntityManager em, DbHost host,
                                  DbCluster cluster);

  /**
   * Removes an already created host from the cluster.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param host
   *    The host to remove from the cluster.
   * @param cluster
   *    The cluster to remove the host from.
   * @return
   *    True if the host was removed and false if the host could not be removed.
   */
  public boolean removeHostFromCluster(CmfEntityManager em, DbHost host,
      DbCluster cluster);

  /**
   * Deletes a host from the database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param host
   *    The host to delete.
   */
  public void deleteHost(CmfEntityManager em, DbHost host);

  /**
   * Get a host given the main hostId.
   *
   * @param em
   *    Entity manager to use.
   * @param hostId
   *    The hostId to use in lookup.
   * @return
   *    DbHost if found, null if no such host exists.
   */
  public DbHost getHost(CmfEntityManager em, String hostId);

  /**
   * Get a host given its ID.
   *
   * @param em
   *    Entity manager to use.
   * @param id
   *    The ID of the host to get.
   * @return
   *    DbHost if found, null if no such host exists.
   */
  public DbHost getHost(CmfEntityManager em, long id);

  /**
   * Creates a new service according to the template service "dbSvc".
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbSvc
   *    The template for the service.
   *
   * @return A new service of the given type, that hasn't been
   *         persisted or committed yet.
   */
  public DbService createService(CmfEntityManager em, DbService dbSvc);

  /**
   * Create a new service of the given type.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbCluster
   *    The existing cluster to create the service into.
   * @param name
   *    The name for the new service.
   * @param serviceTypeName
   *    The identifier for the serviceType, as given in the protocol definition constants.
   * @return A new service of the given type, that hasn't been
   *         persisted or committed yet.
   */
  public DbService createService(CmfEntityManager em, DbCluster dbCluster, String name, String serviceTypeName);

  /**
   * Create a new service of the given type.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbCluster
   *    The cluster that will contain the service.
   * @param name
   *    The name for the new service.
   * @param serviceTypeName
   *    The identifier for the serviceType, as given in the protocol definition constants.
   * @param displayName
   *    The UI-friendly name for the new service.
   * @return A new service of the given type, that hasn't been
   *         persisted or committed yet.
   */
  public DbService createService(CmfEntityManager em, DbCluster dbCluster, String name, String serviceTypeName, String displayName);

  /**
   * Removes a service with the given name in the database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param serviceName
   *    The name of the service to delete.
   * @return
   *    The ID of the deleted service.
   */
  public long deleteService(CmfEntityManager em, String serviceName);

  /**
   * Removes a service with the given id in the database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param id
   *    The id of the service to delete.
   */
  public void deleteService(CmfEntityManager em, long id);

  /**
   * Lookup a service by name.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The (unique) browse name of the service to look for.
   * @return The service with the given name, or null if it doesn't exist.
   */
  public DbService getService(CmfEntityManager em, String name);

  /**
   * Lookup a service by ID.
   *
   * @param em
   *    Entity manager to use.
   * @param id
   *    The (unique) ID of the service to look for.
   * @return The service with the given ID, or null if it doesn't exist.
   */
  public DbService getService(CmfEntityManager em, long id);

  /**
   * Renames a service in the database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param service
   *    The service to rename.
   * @param newName
   *    The new name for the service.
   * @return
   *    True if the rename was successful.
   */
  public boolean renameService(CmfEntityManager em, DbService service, String newName);

  public void beginConfigWork(CmfEntityManager em, String tag);

  /**
   * Same as the two-argument form, with an explicit requireConfigWorkLevel flag.
   */
  public void beginConfigWork(CmfEntityManager em, String tag, boolean requireConfigWorkLevel);

  /**
   * Create a new role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbRole
   *    The template for the role.
   * @return A new role.
   */
  public DbRole createRole(CmfEntityManager em, DbRole dbRole);

  /**
   * Create a new role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * This method does not check that roleType is appropriate
   * (e.g. that the new role comes from the listed roleTypes of dbService). This method
   * presumes the caller is bright enough to do the checking first.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The name for the new role.
   * @param roleTypeName
   *    The identifier for the roleType, as given in the protocol definition constants.
   * @param serviceName
   *    The name of the service from which to create the role.
   * @param supportsClusterBindings
   *    Whether this role supports cluster bindings.
   * @return A new role.
   */
  public DbRole createRole(CmfEntityManager em, String name,
                           String roleTypeName, String serviceName, boolean supportsClusterBindings);

  /**
   * Create a new role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * This method does not check that roleType is appropriate
   * (e.g. that the new role comes from the listed roleTypes of dbService). This method
   * presumes the caller is bright enough to do the checking first.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The name for the new role.
   * @param roleTypeName
   *    The identifier for the roleType, as given in the protocol definition constants.
   * @param serviceName
   *    The name of the service from which to create the role.
   * @param configHashCode
   *    The hash code for the config used on the host assigned for the role.
   * @param supportsClusterBindings
   *    Whether this role supports cluster bindings.
   * @return A new role.
   */
  public DbRole createRole(CmfEntityManager em, String name,
                           String roleTypeName, String serviceName, String configHashCode, boolean supportsClusterBindings);

  /**
   * Create a new role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbGroup
   *    The role config group to create the role under.
   * @param name
   *    The name for the new role.
   * @return A new role.
   */
  public DbRole createRole(CmfEntityManager em, DbRoleConfigGroup dbGroup, String name);

  /**
   * Create a named role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * This method does not check that roleType is appropriate
   * (e.g. that the new role comes from the listed roleTypes of dbService). This method
   * presumes the caller is bright enough to do the checking first.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The name for the new role.
   * @param roleTypeName
   *    The identifier for the roleType, as given in the protocol definition constants.
   * @param serviceName
   *    The name of the service from which to create the role.
   * @param hostId
   *    The main hostId of the host on which to place the role.
   * @param roleGroupName
   *    The name of the role group into which to create the role, if applicable (otherwise null)
   * @param configHashCode
   *    The hash code for the config used on the host assigned for the role.
   * @param supportsClusterBindings
   *    Whether this role supports cluster bindings.
   * @return A new role.
   */
  public DbRole createNamedRole(CmfEntityManager em, String name,
                                String roleTypeName, String serviceName, String hostId, String roleGroupName,
                                String configHashCode, boolean supportsClusterBindings);

  /**
   * Create a named role.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * This method does not check that roleType is appropriate
   * (e.g. that the new role comes from the listed roleTypes of dbService). This method
   * presumes the caller is bright enough to do the checking first.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The name for the new role.
   * @param roleTypeName
   *    The identifier for the roleType, as given in the protocol definition constants.
   * @param serviceName
   *    The name of the service from which to create the role.
   * @param hostId
   *    The main hostId of the host on which to place the role.
   * @param roleGroupName
   *    The name of the role group into which to create the role, if applicable (otherwise null)
   * @param supportsClusterBindings
   *    Whether this role supports cluster bindings.
   * @return A new role.
   */
  public DbRole createNamedRole(CmfEntityManager em, String name,
                                String roleTypeName, String serviceName, String hostId, String roleGroupName,
                                boolean supportsClusterBindings);

  /**
   * Removes a role with the given name in the database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param roleName
   *    The name of the role to delete.
   * @return
   *    The ID of the deleted role.
   */
  public long deleteRole(CmfEntityManager em, String roleName);

  /**
   * Removes a role with the given id in the database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param id
   *    The id of the role to delete.
   * @return
   *    The ID of the deleted role.
   */
  public long deleteRole(CmfEntityManager em, long id);

  /**
   * Lookup a role by name.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The (unique) browse name of the role to look for.
   * @return The role with the given name, or null if it doesn't exist.
   */
  public DbRole getRole(CmfEntityManager em, String name);

  /**
   * Lookup a role by ID.
   *
   * @param em
   *    Entity manager to use.
   * @param id
   *    The (unique) ID of the role to look for.
   * @return The role with the given ID, or null if it doesn't exist.
   */
  public DbRole getRole(CmfEntityManager em, long id);

  /**
   * Creates a role configuration group with a particular group ID.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbRoleConfigGroup
   *    The DbRoleConfigGroup with the given service, role type, and display name.
   * @param id
   *    The ID of the group.
   * @return The newly created role configuration group.
   */
  public DbRoleConfigGroup createRoleConfigGroup(CmfEntityManager em, DbRoleConfigGroup dbRoleConfigGroup, String id);

  /**
   * Creates a role configuration group with particular properties.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param serviceName
   *    The name of the service to create the group in.
   * @param roleTypeName
   *    The identifier for the roleType, as given in the protocol definition constants.
   * @param displayName
   *    The display name of the new group.
   * @return The newly created role configuration group.
   */
  public DbRoleConfigGroup createRoleConfigGroup(CmfEntityManager em, String serviceName,
                                                 String roleTypeName, String displayName);

  /**
   * Creates a new role configuration group in a specific service for a specific role type.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param roleTypeName
   *    The identifier for the roleType, as given in the protocol definition constants.
   * @param serviceName
   *    The name of the service to create the group in.
   * @param dbRoleConfigGroupName
   *    The name of the new group.
   * @param displayName
   *    The display name of the new group.
   * @return The newly created role configuration group.
   */
  public DbRoleConfigGroup createRoleConfigGroup(CmfEntityManager em, String roleTypeName, String serviceName, String dbRoleConfigGroupName, String displayName);

  /**
   * Deletes a role configuration group.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbRoleConfigGroup
   *    The role configuration group to delete.
   * @return
   *    The ID of the deleted role configuration group.
   */
  public long deleteRoleConfigGroup(CmfEntityManager em, DbRoleConfigGroup dbRoleConfigGroup);

  /**
   * Deletes the role configuration group with the given name.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The name of the role configuration group to delete.
   * @return
   *    The ID of the deleted role configuration group.
   */
  public long deleteRoleConfigGroup(CmfEntityManager em, String name);

  /**
   * Moves roles to a particular role configuration group.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbRoles
   *    The roles to move to the given role configuration group.
   * @param dbRoleConfigGroup
   *    The role configuration group to move the specified roles to.
   * @return
   *    The roles that have been moved to the given role configuration group.
   */
  public Iterable<DbRole> changeRoleConfigGroup(CmfEntityManager em, Iterable<DbRole> dbRoles,
      DbRoleConfigGroup dbRoleConfigGroup);

  /**
   * Moves roles to the role configuration group specified by the given name.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbRoles
   *    The roles to move to the given role configuration group.
   * @param roleConfigGroup
   *    Name of the role configuration group.
   * @return
   *    The roles that have been moved to the given role configuration group.
   */
  public Iterable<DbRole> changeRoleConfigGroup(CmfEntityManager em, Iterable<DbRole> dbRoles,
      String roleConfigGroup);

  /**
   * Renames a role configuration group in the database.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param group
   *    The role configuration group to rename.
   * @param newName
   *    The new name for the role configuration group.
   * @return
   *    True if the rename was successful.
   */
  public boolean renameRoleConfigGroup(CmfEntityManager em, DbRoleConfigGroup group, String newName);

  /**
   * Sets a configuration for the given ParamSpec.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param paramSpec
   *    The ParamSpec of the configuration to set.
   * @param config
   *    The configuration to set.
   * @return
   *    The DbConfig created (or updated).
   */
  public DbConfig setConfig(CmfEntityManager em, ParamSpec<?> paramSpec, DbConfig config);

  /**
   * Sets a configuration for the given ParamSpec and DbRole.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param paramSpec
   *    The ParamSpec of the configuration to set.
   * @param value
   *    The value of the configuration to set as a string.  Can be null, which unsets the value.
   * @param dbService
   *    The Service for the DbRole for requesting a DbConfigContainer. Can be null
   * @param dbRole
   *    The DbRole for requesting a DbConfigContainer or DbHost.
   * @param dbRoleConfigGroup
   *    The DbRoleConfigGroup for requesting a DbConfigContainer or DbHost.
   * @param dbContainer
   *    The DbConfigContainer for requesting a DbHost. Can be null
   * @param dbHost
   *    The DbHost for requesting a DbConfigContainer.  Can be null
   * @param context
   *    The update context for this call.
   * @return
   *    The DbConfig created (or updated).
   */
  public DbConfig setConfigUnsafe(CmfEntityManager em, ParamSpec<?> paramSpec,
                                  String value, DbService dbService, DbRole dbRole,
                                  DbRoleConfigGroup dbRoleConfigGroup, DbConfigContainer dbContainer,
                                  DbHost dbHost, Enums.ConfigUpdateContext context);

  /**
   * Sets a configuration for the given ParamSpec and DbRole.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param paramSpec
   *    The ParamSpec of the configuration to set.
   * @param value
   *    The value of the configuration to set as a string.  Can be null, which unsets the value.
   * @param dbService
   *    The Service for the DbRole for requesting a DbConfigContainer. Can be null
   * @param dbRole
   *    The DbRole for requesting a DbConfigContainer or DbHost.
   * @param dbRoleConfigGroup
   *    The DbRoleConfigGroup for requesting a DbConfigContainer or DbHost.
   * @param dbContainer
   *    The DbConfigContainer for requesting a DbHost. Can be null
   * @param dbHost
   *    The DbHost for requesting a DbConfigContainer.  Can be null
   * @return
   *    The DbConfig created (or updated).
   */
  public DbConfig setConfigUnsafe(CmfEntityManager em, ParamSpec<?> paramSpec,
                                  String value, DbService dbService, DbRole dbRole,
                                  DbRoleConfigGroup dbRoleConfigGroup, DbConfigContainer dbContainer,
                                  DbHost dbHost);

  /**
   * Sets a configuration described by the given details.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param details
   *    The needed information to perform this operation.
   * @param context
   *    The update context for this call.
   * @return
   *    The DbConfig created (or updated).
   */
  public DbConfig setConfigUnsafe(CmfEntityManager em, ConfigDetails details,
      Enums.ConfigUpdateContext context);

  /**
   * Sets a typed configuration value; a checked counterpart of setConfigUnsafe.
   */
  public <T> DbConfig setConfig(CmfEntityManager em, ParamSpec<T> paramSpec,
      T value, DbService dbService, DbRole dbRole,
      DbRoleConfigGroup dbRoleConfigGroup,
      DbConfigContainer container, DbHost dbHost,
      Enums.ConfigUpdateContext context);

  /**
   * Same as the typed setConfig above, without an update context.
   */
  public <T> DbConfig setConfig(CmfEntityManager em, ParamSpec<T> paramSpec,
      T value, DbService dbService, DbRole dbRole,
      DbRoleConfigGroup dbRoleConfigGroup,
      DbConfigContainer container, DbHost dbHost);

  /**
   * Gets a configuration for the given ParamSpec and DbRole.
   *
   * @param em
   *    Entity manager to use.
   * @param paramSpec
   *    The ParamSpec of the configuration to get.
   * @param dbService
   *    The Service for the DbRole for requesting a DbConfigContainer. Can be null
   * @param dbRole
   *    The DbRole for requesting a DbConfigContainer or DbHost.
   * @param dbRoleConfigGroup
   *    The DbRoleConfigGroup for requesting a DbConfigContainer or DbHost.
   * @param container
   *    The DbConfigContainer for requesting a DbHost. Can be null
   * @param dbHost
   *    The DbHost for requesting a DbConfigContainer.  Can be null
   * @return
   *    The DbConfig retrieved.
   */
  public DbConfig getConfig(CmfEntityManager em, ParamSpec<?> paramSpec,
                            DbService dbService, DbRole dbRole,
                            DbRoleConfigGroup dbRoleConfigGroup, DbConfigContainer container,
                            DbHost dbHost);

  /**
   * Deletes a configuration for a given DbRole.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param paramSpec
   *    The ParamSpec of the configuration to delete.
   * @param dbService
   *    The Service for the DbRole for requesting a DbConfigContainer. Can be null
   * @param dbRole
   *    The DbRole for requesting a DbConfigContainer or DbHost.
   * @param dbRoleConfigGroup
   *    The DbRoleConfigGroup for requesting a DbConfigContainer or DbHost.
   * @param dbContainer
   *    The DbConfigContainer for requesting a DbHost. Can be null
   * @param dbHost
   *    The DbHost for requesting a DbConfigContainer.  Can be null
   * @return
   *    The ID of the DbConfig deleted.
   */
  public long deleteConfig(CmfEntityManager em, ParamSpec<?> paramSpec,
                           DbService dbService, DbRole dbRole,
                           DbRoleConfigGroup dbRoleConfigGroup, DbConfigContainer dbContainer,
                           DbHost dbHost);

  /**
   * Deletes a configuration for a given DbRole.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param details
   *    The ParamSpec, entity to delete the configuration from and the lenient search flag.
   * @return
   *    The ID of the DbConfig deleted.
   */
  public long deleteConfig(CmfEntityManager em, ConfigDetails details);

  /**
   * Deletes a configuration for a given DbRole if it exists.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param paramSpec
   *    The ParamSpec of the configuration to delete.
   * @param dbService
   *    The Service for the DbRole for requesting a DbConfigContainer. Can be null
   * @param dbRole
   *    The DbRole for requesting a DbConfigContainer or DbHost.
   * @param dbRoleConfigGroup
   *    The DbRoleConfigGroup for requesting a DbConfigContainer or DbHost.
   * @param dbContainer
   *    The DbConfigContainer for requesting a DbHost. Can be null
   * @param dbHost
   *    The DbHost for requesting a DbConfigContainer.  Can be null
   */
  public void deleteConfigIfFound(CmfEntityManager em, ParamSpec<?> paramSpec,
                                  DbService dbService, DbRole dbRole,
                                  DbRoleConfigGroup dbRoleConfigGroup, DbConfigContainer dbContainer,
                                  DbHost dbHost);

  /**
   * Deletes a service-level configuration, if it exists.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbService
   *    The Service for the DbRole for requesting a DbConfigContainer.
   * @param paramSpec
   *    The ParamSpec of the configuration to delete.
   * @param enumVal
   *    The specific parameterization of that ParamSpec to delete.
   */
  public void deleteConfigIfFound(CmfEntityManager em,
                                  DbService dbService, ParamSpec<?> paramSpec, Enum<?> enumVal);

  /**
   * Same as the Enum<?> overload, with the parameterization given by name.
   */
  public void deleteConfigIfFound(CmfEntityManager em,
                                         DbService dbService, ParamSpec<?> paramSpec, String enumVal);

  /**
   * Executes a global command.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param name
   *    The globally unique name.
   * @param args
   *    The args to pass to the command.
   * @return
   *    The command executed.
   */
  public DbCommand executeGlobalCmd(CmfEntityManager em, String name, CmdArgs args);

  /**
   * Executes a cluster level command.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbCluster
   *    The cluster on which the command should be invoked.
   * @param name
   *    The cluster command unique name.
   * @param args
   *    The args to pass to the command.
   * @return
   *    The command executed.
   */
  public DbCommand executeClusterCmd(CmfEntityManager em, DbCluster dbCluster, String name, CmdArgs args);

  /**
   * Executes a service level command.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbService
   *    The service on which the command should be invoked.
   * @param name
   *    The service command unique name.
   * @param args
   *    The args to pass to the command.
   * @return
   *    The command run.
   */
  public DbCommand executeServiceCmd(CmfEntityManager em, DbService dbService, String name, SvcCmdArgs args);

  /**
   * Executes a role level command.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbRole
   *    The role on which the command should be invoked.
   * @param name
   *    The role command unique name.
   * @param args
   *    The args to pass to the command.
   * @return
   *    The command executed.
   */
  public DbCommand executeRoleCommand(CmfEntityManager em, DbRole dbRole, String name, CmdArgs args);

  /**
   * Executes a host command.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbHost
   *    The host on which the command should be invoked.
   * @param name
   *    The host command unique name.
   * @param args
   *    The args to pass to the command.
   * @return
   *    The command executed.
   */
  public DbCommand executeHostCommand(CmfEntityManager em, DbHost dbHost, String name, CmdArgs args);

  /**
   * Abort a command and return the updated command.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param cmdId
   *    The id of the command to abort.
   * @return
   *    The updated command, or null if the commandId doesn't exist or isn't eligible.
   */
  public DbCommand abortCmd(CmfEntityManager em, long cmdId);

  /**
   * Deletes host credentials.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbCredentials
   *    The host credentials to be deleted.
   * @return
   *    The set of affected roles.
   */
  public Set<DbRole> deleteCredentials(CmfEntityManager em, List<DbCredential> dbCredentials);

  /**
   * Starts decommissioning of the given entity.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param host
   *    Entity to change state for.
   */
  public void startDecommissioning(CmfEntityManager em, Decommissionable host);

  /**
   * Finishes decommissioning of the given entity.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param host
   *    Entity to change state for.
   */
  public void finishDecommissioning(CmfEntityManager em, Decommissionable host);

  /**
   * Recommissions the given entity.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param host
   *    Entity to change state for.
   */
  public void recommission(CmfEntityManager em, Decommissionable host);

  /**
   * Starts offlining of the given entity.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param host
   *    Entity to change state for.
   */
  public void startOfflining(CmfEntityManager em, Decommissionable host);

  /**
   * Finishes offlining of the given entity.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param host
   *    Entity to change state for.
   */
  public void finishOfflining(CmfEntityManager em, Decommissionable host);

  /**
   * Set something into maintenance mode.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param entity
   *    The entity to operate on.
   */
  public void enterMaintenanceMode(CmfEntityManager em, Maintainable entity);

  /**
   * Exit maintenance mode for something.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param entity
   *    The entity to operate on.
   */
  public void exitMaintenanceMode(CmfEntityManager em, Maintainable entity);

  /**
   * Create a ClientConfig for a service.
   */
  public DbClientConfig buildServiceClientConfig(CmfEntityManager em, DbService dbService) throws IllegalAccessException;

  /**
   * Creates a new CM peer.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbCmPeer
   *    Template for a new CM peer to be created.
   * @return
   *    Newly created CM peer.
   */
  public DbCmPeer createCmPeer(CmfEntityManager em, DbCmPeer dbCmPeer);

  /**
   * Updates a CM peer.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbCmPeer
   *    Template for CM peer to be updated.
   * @param newName The peer's new name. Or null.
   * @param url The peer's new URL. Or null.
   * @param username peer's new user name. Or null.
   * @param password peer's new password. Or null.
   * @param type The peer type. Or null.
   * @return Updated peer.
   */
  public DbCmPeer updateCmPeer(CmfEntityManager em, DbCmPeer dbCmPeer,
      String newName, String url, String username, String password,
      CmPeerType type);

  /**
   * Deletes a CM peer.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbCmPeer
   *    Template for the CM peer to be deleted.
   */
  public void deleteCmPeer(CmfEntityManager em, DbCmPeer dbCmPeer);

  /**
   * Return the special CM user object.
   *
   * @return cm user
   */
  public DbUser getCmUser();

  /**
   * Get a list of {@link ExternalAccountCategoryHandler}s.
   */
  public List<ExternalAccountCategoryHandler> getExternalAccountCategories();

  /**
   * Create a new external account with a given name.
   *
   * @param em
   *    Entity manager to use.
   * @param accountName
   *    Name of the account to create.
   * @param displayName
   *    Display name of the account.
   * @param accountType
   *    Type of the account.
   * @param options
   *    Config values for the account.
   *
   * @return
   *    A newly created external account.
   */
  public DbExternalAccount createExternalAccount(
      CmfEntityManager em,
      String accountName,
      String displayName,
      DbExternalAccountType accountType,
      Map<ParamSpec<?>, String> options);

  /**
   * Update the config of an external account with a given name.
   *
   * @param em
   *    Entity manager to use.
   * @param accountCategoryName
   *    Name of the account category.
   * @param accountName
   *    Name of the account to update.
   * @param values
   *    Updated values for an account config.
   *
   * @return
   *    The updated external account.
   */
  public DbExternalAccount updateExternalAccount(
      CmfEntityManager em,
      String accountCategoryName,
      String accountName,
      Map<ParamSpec<?>, String> values);

  /**
   * Deletes an external account.
   *
   * @param em
   *    Entity manager to use.
   * @param accountName
   *    Name of the account to delete.
   *
   * @return
   *    The deleted external account.
   */
  public DbExternalAccount deleteExternalAccount(
      CmfEntityManager em,
      String accountName);

  /**
   * Retries a failed command.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param command
   *    The DbCommand that is being retried.
   * @return
   *    Newly started or pending command, null if no retry job was scheduled.
   */
  public DbCommand retryCmd(CmfEntityManager em, DbCommand command);

  /**
   * Checks if a command can be retried.
   *
   * @param command
   *      command to be evaluated.
   *
   * @return
   *    true if a command can be retried, false otherwise.
   */
  public boolean canRetry(DbCommand command);

  /**
   * Add an external user mapping.
   *
   * @param em
   *    Entity manager to use.
   * @param dbExternalMapping
   *    The external mapping to add.
   */
  public void addExternalMapping(CmfEntityManager em, DbExternalMapping dbExternalMapping);

  /**
   * Remove an auth role from an external user mapping.
   *
   * @param em
   *    Entity manager to use.
   * @param authRole
   *    The the auth role.
   * @param mapping
   *    The external mapping to remove auth role from.
   */
  public void removeExternalMappingAuthRole(CmfEntityManager em, DbAuthRole authRole, DbExternalMapping mapping);

  /**
   * Delete an external user mapping.
   *
   * @param em
   *    Entity manager to use.
   * @param externalMapping
   *    External user mapping to delete.
   */
  public void deleteExternalMapping(CmfEntityManager em, DbExternalMapping externalMapping);

  /**
   * Deletes all the authRoles currently associated with this mapping.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param externalMapping
   *    The external Mapping whose auth roles are to be deleted.
   */
  public void deleteExternalMappingAuthRole(CmfEntityManager em, DbExternalMapping externalMapping);

  /**
   * Renames an external mapping.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param dbMapping
   *    DbExternalMapping to rename.
   * @param newName
   *    The new name of the given DbExternalMapping.
   */
  public void renameExternalMapping(CmfEntityManager em, DbExternalMapping dbMapping,
      String newName);

  /**
   * Creates a new external mapping with the given name and pattern.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    Entity manager to use.
   * @param externalMappingName
   *    The name of the new external mapping.
   * @param externalMappingPattern
   *    The pattern of the new external mapping.
   */
  public DbExternalMapping addExternalMapping(CmfEntityManager em, String externalMappingName,
      String externalMappingPattern);

  /**
   * Assigns a set of auth roles to an external mapping.
   *
   * @param em
   *    Entity manager to use.
   * @param externalMapping
   *    External Mapping to add auth roles to.
   * @param dbAuthRoles
   *    Set of auth roles you want assigned to this mapping.
   */
  public void assignExternalMappingAuthRoles(CmfEntityManager em, DbExternalMapping externalMapping, Set<DbAuthRole> dbAuthRoles);

  /**
   * Returns a list of {@link UserRole}s that are allowed to be used when creating a user.
   */
  public List<UserRole> getAllowedUserRoles();

  /**
   * Returns a list of {@link DbAuthRole}s that are allowed to be used when creating a user.
   */
  public List<DbAuthRole> getAllowedAuthRoles(final CmfEntityManager em);

  /**
   * Create a data context.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    CmfEntityManager to use.
   * @param category
   *    Category of the data context.
   * @param name
   *    Name of the data context.
   * @param type
   *    Type of the data context.
   * @param cluster
   *    Cluster of the data context.
   * @param services
   *    List of service refs to add to the data context.
   *
   * @return
   *    The newly created data context.
   */
  public DbDataContext createDataContext(
      CmfEntityManager em,
      String category,
      String name,
      String type,
      DbCluster cluster,
      List<ApiServiceRef> services);

  /**
   * Delete a data context with given name.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    CmfEntityManager to use.
   * @param name
   *    Name of the data context to be deleted.
   *
   * @return the deleted data context.
   */
  DbDataContext deleteDataContext(CmfEntityManager em, String name);

  /**
   * Populate data context specific fields of a proxy cluster based on a remote
   * data context.
   *
   * @param dbCluster  cluster to populate
   * @param remoteDC the remote data context used for population
   */
  public void populateProxyCluster(
      CmfEntityManager em, DbCluster dbCluster, ApiRemoteDataContext remoteDC);

  /**
   * Expire all sessions of the user with a given username.
   *
   * @param username
   *    Name of the user.
   */
  public void expireSessions(CmfEntityManager em, String username);

  /**
   * Promote the user that created the provided cluster, if applicable.
   *
   * @param em CmfEntityManager to use.
   * @param dbCluster DbCluster for which to promote user
   */
  public void promoteClusterCreatorUserIfApplicable(CmfEntityManager em, DbCluster dbCluster);

  /**
   * Populate tags of a cluster with all provided entity tags.
   * @param dbCluster DbCluster to populate.
   * @param tags list of ApiEntityTags to populate with.
   */
  public void populateClusterTags(CmfEntityManager em, DbCluster dbCluster,
                                       List<ApiEntityTag> tags);

  /**
   * Populate tags of a service with all provided entity tags.
   * @param dbService DbService to populate.
   * @param tags list of ApiEntityTags to populate with.
   */
  public void populateServiceTags(CmfEntityManager em, DbService dbService,
                                  List<ApiEntityTag> tags);

  /**
   * Populate tags of a role with all provided entity tags.
   * @param dbRole DbRole to populate.
   * @param tags list of ApiEntityTags to populate with.
   */
  public void populateRoleTags(CmfEntityManager em, DbRole dbRole, List<ApiEntityTag> tags);

  /**
   * Populate tags of a host with all provided entity tags.
   * @param dbHost DbHost to populate.
   * @param tags list of ApiEntityTags to populate with.
   */
  public void populateHostTags(CmfEntityManager em, DbHost dbHost, List<ApiEntityTag> tags);

  /**
   * Delete a list of ApiEntityTags.
   * @param entityId ID of the entity.
   * @param entityType Type of entity.
   * @param tags list of ApiEntityTags to delete.
   */
  public List<ApiEntityTag> deleteTags(CmfEntityManager em,
      long entityId, ApiEntityType entityType, List<ApiEntityTag> tags);

  /**
   * Delete all ApiEntityTags of an entity.
   * @param entityId ID of the entity.
   * @param entityType Type of entity.
   */
  public List<ApiEntityTag> deleteAllTags(CmfEntityManager em,
      long entityId, ApiEntityType entityType);

  /**
   * Add a list of ApiEntityTags.
   * @param id ID of the entity.
   * @param entityType Type of entity.
   * @param tags list of ApiEntityTags to add.
   */
  public List<ApiEntityTag> addTags(CmfEntityManager em,
      long id, ApiEntityType entityType, List<ApiEntityTag> tags);

  /**
   * Creates a new control plane.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    CmfEntityManager to use.
   * @param name
   *    Name of the Control Plane.
   * @param description
   *    Description of the Control Plane.
   * @param controlUrl
   *    Control Url of the Control Plane.
   * @param username
   *    Username to be used when authenticating to the Control Plane.
   * @param password
   *    Password to be used when authenticating to the Control Plane.
   * @param token
   *    Token to be used when authenticating to the Control Plane.
   * @param region
   *    Region of the Control Plane.
   *
   * @return
   *    The newly created control plane.
   */
  public DbControlPlane createControlPlane(CmfEntityManager em, String name,
    String description, String controlUrl, String username, String password,
    String token, String region);

  /**
   * Deletes a control plane.
   *
   * Does not commit the entityManager transaction. Callers are responsible for committing.
   *
   * @param em
   *    CmfEntityManager to use.
   * @param controlPlaneId
   *   The ID of the control plane.
   * @return The ID of the deleted ControlPlane.
   */
  public long deleteControlPlane(CmfEntityManager em, long controlPlaneId);

  /**
   * This struct class groups all the information needed to add a new configuration.
   */
  @NotThreadSafe
  public static class ConfigDetails {
    public ParamSpec<?> param;
    public DbService service;
    public DbRole role;
    public DbRoleConfigGroup group;
    public DbConfigContainer container;
    public DbHost host;
    public DbExternalAccount externalAccount;
    /**
     * Null is taken as an unset, in the same way as the value parameter of setConfigUnsafe.
     */
    public String value;
    /**
     * Used by deleteConfig as its lenient search flag. It defaults to false.
     */
    public boolean lenient;

    public ConfigDetails setParam(ParamSpec<?> param) {
      this.param = param;
      return this;
    }

    public ConfigDetails setService(DbService service) {
      this.service = service;
      return this;
    }

    public ConfigDetails setRole(DbRole role) {
      this.role = role;
      return this;
    }

    public ConfigDetails setGroup(DbRoleConfigGroup group) {
      this.group = group;
      return this;
    }

    public ConfigDetails setContainer(DbConfigContainer container) {
      this.container = container;
      return this;
    }

    public ConfigDetails setHost(DbHost host) {
      this.host = host;
      return this;
    }

    public ConfigDetails setExternalAccount(DbExternalAccount account) {
      this.externalAccount = account;
      return this;
    }

    public ConfigDetails setValue(String value) {
      this.value = value;
      return this;
    }

    public ConfigDetails setLenient(boolean lenient) {
      this.lenient = lenient;
      return this;
    }
  }
}
