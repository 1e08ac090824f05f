package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCmServer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbGlobalSetting;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbMetric;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbReplicationMetric;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTag;
import com.wellerix.cmf.model.DbUpgradeStateEntry;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserRole;
import com.wellerix.cmf.model.DbUserSetting;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.user.UserRole;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.FlushModeType;

import org.hibernate.stat.SessionStatistics;
import org.joda.time.Instant;

/**
 * An interface for the entity manager with Cloudera-specific application
 * level methods.
 *
 */
public interface AppEntityManager {
  public void addPostCommitHandler(CmfEntityManager.CmfEMEventHandler r);

  public void addPreCommitHandler(CmfEntityManager.CmfEMEventHandler r);

  public void addCloseHandler(CmfEntityManager.CmfEMEventHandler r);

  public void begin();

  public void setFlushMode(FlushModeType flushMode);

  public FlushModeType getFlushMode();

  public void beginForRollbackAndReadonly();

  public void close();

  public void commit();

  public DbService findService(long serviceId);

  public List<DbService> findAllServices();

  public void persistService(DbService service);

  public List<DbService> findAllServicesMatchingFilter(Predicate<DbService> p);

  public DbService findAnyServiceMatchingFilter(Predicate<DbService> p);

  public DbService findServiceByName(String serviceName);

  public DbService findServiceByDisplayName(DbCluster cluster, String displayName);

  public List<DbService> findServicesByType(String type);

  public List<DbService> findServicesByRoleNames(List<String> roleNames);

  public List<DbService> findServicesByRoleNamesInCluster(DbCluster cluster,
      List<String> roleNames);

  public Map<String, String> getDisplayNamesForServices();

  public void deleteService(DbService service);

  public void deleteRole(DbRole role);

  public DbHost findHost(long id);

  public List<DbHost> findHosts(List<Long> ids);

  public List<DbHost> findHostsByHostNames(List<String> hostNames);

  public List<DbHost> findHostsByHostIds(List<String> hostIds);

  public List<DbHost> findHostsByAddresses(List<String> hostnames);

  public void persistHost(DbHost host);

  public DbHost findHostByHostId(String hostId);

  /**
   * Returns the host with matching hostname. Hostnames may not be unique, the
   * method throws an exception if there is more than one host that matches.
   *
   * @param hostname
   * @return the host matching the hostname if there is no more than one. Null
   * if there is no host that match.
   * @throws IllegalStateException if there is more than one host that matches
   * the hostname.
   */
  public DbHost findHostByHostName(String hostname);

  public long countHosts();

  public Collection<String> findDistinctRackIds();

  public DbCredential findCredentialByPrincipal(String principal);

  /**
   * Find all the credentials for the list of principles. This will return as
   * many credentials are their are matching principals. The order of the
   * principals and credentials are arbitrary.
   */
  public List<DbCredential> findCredentialsByPrincipals(List<String> principals);

  public void persistCredential(DbCredential cred);

  public void deleteCredential(DbCredential cred);

  public int deleteCredentialsList(List<String> principals);

  public int deleteAllCredentials();

  public int deleteAllSpringSessions();

  public int clearRoleKeytabs();

  public int clearRoleKeytabsByCluster(DbCluster cluster);

  public List<DbRole> findRoles(DbService service, DbHost host, String group);

  public List<DbRole> findRolesByService(DbService service);

  public DbRole findSingletonRole(DbService service, DbHost host, String group)
      throws IllegalArgumentException;

  /**
   * Finds a role with the provided names, if it is the only one of its type
   * in the cluster. Returns null if such a role is not found.
   */
  public DbRole findSingletonRole(String clusterName, String hostname, String svctype);

  public DbRole findRoleByName(String roleName);

  public DbConfig findConfig(long id);

  public void deleteConfig(DbConfig config);

  public DbCommand findCommand(Long id);

  public List<DbCommand> findCommandsByIds(List<Long> ids);

  public List<DbCommand> findCommandsByName(String commandName);

  public List<DbCommand> findCommandsByName(String commandName, Enums.CommandState state);

  public List<DbCommand> findCommandsBySchedule(DbCommandSchedule schedule);

  public List<DbCommand> findCommandsBySchedule(DbCommandSchedule schedule, int offset, int limit);

  public List<DbCommand> findActiveCommandsBySchedule(DbCommandSchedule schedule, boolean active,
      int offset, int limit);

  public List<DbCommand> findCommandsByScheduleBySuccess(DbCommandSchedule schedule, boolean active,
      int offset, int limit);

  public List<DbHost> findAllHosts();

  public List<DbRole> findAllRoles();

  public List<DbClientConfig> findAllClientConfigs();

  public DbCommandDao2 getCommandDao();

  public DbAuditDao getAuditDao();

  public DbDiagnosticsEventDao getDiagnosticsEventDao();

  public DbRevisionDao getRevisionDao();

  public DbProcessDAO2 getProcessDao();

  public DbMetricDao getMetricDao();

  public DbConfigContainer findConfigContainer(Long id);

  /**
   * Find a process that only includes the information that is needed. This is
   * useful for read-only operations on the process as much of the information
   * is not stored.
   */
  public DbProcess findProcess(Long id);

  public DbProcess findProcessByName(String name);

  public Collection<Long> findAllServiceIds();

  public Collection<Long> findAllHostIds();

  public Collection<Long> findAllProcessIds();

  public Collection<Long> findAllClientConfigIds();

  public DbRole findRole(long roleId);

  public DbRoleConfigGroup findRoleConfigGroup(long roleConfigGroupId);

  public List<DbRole> findRoles(List<Long> roleIds);

  public List<DbRole> findRolesByNames(List<String> roleNames);

  /**
   * Find all roles on a list of hosts, of the provided type.
   *
   * @param roleType A role type to filter on, or null for all roles.
   * @param hostIds A list of host ids.
   */
  public List<DbRole> findRolesOnHosts(String roleType, List<String> hostIds);

  public List<DbRole> findRolesOnHostsById(String roleType, List<Long> hostIds);

  public void persistAudit(DbAudit a);

  public List<DbAudit> findAllAudits();

  public List<DbAudit> findAudit(String auditType, Object value);

  public List<DbCredential> findAllCredentials();

  public List<DbConfigContainer> findAllConfigContainers();

  public void persistConfigContainer(DbConfigContainer container);

  public DbConfigContainer findConfigContainerByType(Enums.ConfigContainerType type);

  public void deleteConfigContainer(DbConfigContainer container);

  public DbConfigContainerConfigProvider getHostsConfigProvider();

  public DbConfigContainerConfigProvider getScmConfigProvider();

  public void flush();

  public void detach(DbBase entity);

  public void clear();

  public void deleteHost(DbHost host);

  public List<DbHost> searchHosts(String s);

  /**
   * Same as searchHosts except that it searches by the hostid instead of the
   * hostname.
   */
  public List<DbHost> searchHostIDs(String s);

  public List<DbCluster> searchClusters(String s);

  public List<String> searchRackIDs(String s);

  public List<DbUser> searchUsers(String s);

  public List<DbRole> searchRoles(String s);

  public List<DbService> searchServices(String s);

  public List<DbHost> prefixSearchHosts(String s, int maxResults);

  public List<DbRole> prefixSearchRoles(String s, int maxResults);

  public List<DbService> prefixSearchServices(String s, int maxResults);

  public CmfEntityManager.SearchResults search(String s);

  public boolean isUsersEmpty();

  public DbUser findUserByName(String name);

  public List<DbUser> findAllUsers();

  public DbUser findUser(long id);

  public void persistUser(DbUser user);

  public void deleteUser(DbUser user);

  public void deleteUserRole(DbUserRole userRole);

  public List<DbUserRole> findUserRole(DbUser user);

  public DbAuthRole findAuthRole(UserRole userRole);

  public List<DbAuthRole> findAllAuthRoles();

  public DbAuthRole findAuthRole(String authRole);

  public DbAuthRole findAuthRoleByName(String authRoleName);

  public DbExternalMapping findExternalMappingByUuid(String uuid);

  public DbExternalMapping findExternalMappingByName(String externalGroup, ExternalMappingType type);

  public List<DbExternalMapping> findAllExternalMappings();

  public void persistAuthRole(DbAuthRole ar);

  public void deleteAuthRole(DbAuthRole ar);

  public void persistExternalMapping(DbExternalMapping em);

  public void deleteExternalMapping(DbExternalMapping em);

  public void createBuiltInAuthRoles();

  public void upgradeUsersInDatabase();

  public void upgradeLdapGroups(Map<UserRole, List<String>> groupsByRole);

  public void upgradeExternalProgram();

  public void upgradeSAML();

  public void downgradeUsers();

  public void persistCluster(DbCluster cluster);

  public void deleteCluster(DbCluster cluster);

  public List<DbCluster> findAllClusters();

  public DbCluster findCluster(long clusterId);

  public DbCluster findClusterByName(String clusterName);

  public DbCluster findClusterByDisplayName(String clusterName);

  public List<DbService> findServicesInCluster(DbCluster cluster);

  public List<DbService> findServicesInClusterByType(DbCluster cluster, String type);

  public List<DbRole> findRolesInClusterByType(DbCluster cluster, String type);

  public List<DbCluster> findAllProxyClusters();

  /**
   * Find all roles in a cluster.
   *
   * @param cluster The cluster to return roles from.
   * @return All roles in the cluster.
   */
  public List<DbRole> findRolesInCluster(DbCluster cluster);

  public DbRoleConfigGroup findRoleConfigGroupByName(String roleConfigGroupName);

  public List<DbHost> findHostsInCluster(DbCluster cluster);

  /**
   * Finds hosts that have not already been assigned to a
   * cluster and are not of an incompatible version
   */
  public Collection<DbHost> findEligibleHostsForCluster(DbCluster cluster);

  /**
   * Finds hosts that have not already been assigned to a
   * cluster and are not of an incompatible version. The version
   * used is the latest of all cms pkg versions of active agents
   * in CM.
   */
  public List<DbHost> findEligibleHostsForNewCluster();

  public List<DbProcess> findProcessesPossiblyUsingParcel(DbCluster cluster, DbRelease release);

  public List<DbProcess> findProcessesPossiblyUsingParcels(DbCluster cluster,
      Collection<DbRelease> release);

  public List<DbCluster> findClustersUsingRelease(DbRelease release);

  public void persistCommand(DbCommand command);

  public List<DbCommand> findAllCommands();

  public List<DbCommand> findCommandsInIdRange(long id, int maxRows);

  public List<DbCommand> findCommandsWithParents(List<Long> commandIds);

  public DbClientConfig findClientConfig(long clientConfigId);

  public List<DbClientConfig> findClientConfigs(List<Long> clientConfigIds);

  public void persistRole(DbRole role);

  public void persistRoleConfigGroup(DbRoleConfigGroup roleConfigGroup);

  public void persistEntity(DbBase entity);

  public void deleteEntity(DbBase entity);

  /**
   * Return all the roles of a service and type.
   *
   * @param svcType The service type to match or null for any service.
   * @param roleType The role type to match or null for any role.
   */
  public List<DbRole> findRolesByType(String svcType, String roleType);

  public List<DbRole> findRolesByStatus(Collection<RoleState> roleState);

  public DbUserSetting findUserSettingByKey(DbUser user, String key);

  public DbGlobalSetting findGlobalSettingByKey(String key);

  public List<DbGlobalSetting> findAllGlobalSettings();

  public List<DbUserSetting> findUserSettingsByPrefix(DbUser user, String prefix);

  public List<DbGlobalSetting> findGlobalSettingsByPrefix(String prefix);

  public void persistRelease(DbRelease release);

  public void deleteRelease(DbRelease release);

  public List<DbRelease> findAllReleases();

  /**
   * Find release by product and version.
   *
   * @param product product name.
   * @param version product version.
   * @return DbRelease matching the product and version.
   */
  public DbRelease findReleaseByProductVersion(String product, String version);

  public void persistParcel(DbParcel parcel);

  public List<DbParcel> findAllParcels();

  /**
   * Find available parcels in the repository.
   *
   * @param release Release to match against parcels
   * @return Parcels that match the release
   */
  public List<DbParcel> findParcelsByRelease(DbRelease release);

  public DbParcel findParcelByReleaseAndDistro(DbRelease release, String distro);

  public DbParcel findParcelByFileName(String fileName);

  /**
   * Find parcel objects that match the given product, version, and one of the
   * distros. The distros parameter is an ordered list where the first distro
   * found in the parcels is returned.
   */
  public List<DbParcel> findParcelsByProductVersionDistro(String product, String version,
      Collection<String> distros);

  public List<DbParcel> findParcelsByProductVersion(String product, String version);

  public List<DbParcel> findParcelsByDistros(Collection<String> distros);

  public List<DbParcel> findParcelsByStatus(ParcelStatus status);

  public void deleteParcel(DbParcel parcel);

  public List<DbCmPeer> findAllCmPeers();

  public DbCmPeer findCmPeerByNameAndType(String name, CmPeerType type);

  public List<DbCmPeer> findCmPeersByType(CmPeerType type);

  public void persistCmPeer(DbCmPeer peer);

  public void deleteCmPeer(DbCmPeer peer);

  public List<DbCommandSchedule> findAllCommandSchedules();

  public <T> T findEntityById(Class<T> clazz, long id);

  public DbCommandSchedule findCommandSchedule(long scheduleId);

  /**
   * Find all command schedules applied to a cluster.
   *
   * @param cluster The cluster to match.
   * @return A list of command schedules matching the cluster.
   */
  public List<DbCommandSchedule> findCommandSchedulesByCluster(DbCluster cluster);

  /**
   * Find all command schedules applied to a service.
   *
   * @param service The service to match.
   * @return A list of command schedules matching the service.
   */
  public List<DbCommandSchedule> findCommandSchedulesByService(DbService service);

  /**
   * Find all command schedules applied to a role.
   *
   * @param role The role to match.
   * @return A list of command schedules matching the role.
   */
  public List<DbCommandSchedule> findCommandSchedulesByRole(DbRole role);

  /**
   * Find all command schedules applied to a host.
   *
   * @param host The host to match.
   * @return A list of command schedules matching the host.
   */
  public List<DbCommandSchedule> findCommandSchedulesByHost(DbHost host);

  public List<DbCommandSchedule> findCommandSchedulesByName(String scheduleName);

  public void persistCommandSchedule(DbCommandSchedule schedule);

  public void deleteCommandSchedule(DbCommandSchedule schedule);

  public DbUserSettingDao getUserSettingDao(DbUser user);

  public DbSnapshotPolicyDao getSnapshotPolicyDao();

  public DbVersionDao getVersionDao();

  public DbHostTemplate findHostTemplate(String name);

  public List<DbHostTemplate> findAllHostTemplates();

  public List<DbHostTemplate> findAllHostTemplatesWithGroup(DbRoleConfigGroup rCfgGrp);

  public void persistGlobalSetting(DbGlobalSetting gs);

  public void deleteGlobalSetting(DbGlobalSetting gs);

  public List<DbMetric> findAllMetrics();

  public void persistMetric(DbMetric metric);

  public SessionStatistics getStatistics();

  public List<DbExternalAccount> findExternalAccountsByType(DbExternalAccountType type);

  public DbExternalAccount findExternalAccountByName(String name);

  public DbExternalAccount findExternalAccountByDisplayName(String name);

  /**
   * Finds all the hosts with overridden configuration.
   *
   */
  public Set<DbHost> getHostsWithOverriddenConfigs();

  /**
   * Load a map of role to any role instance that is in the 'runnable' state.
   */
  public Map<DbRole, DbProcess> getAnyMappingDaemonProcess(Collection<DbRole> roles);

  /**
   * Compute the effective client configuration for a service. If a host is
   * passed in, it only compute the configuration for the host.
   */
  public Map<DbHost, DbClientConfig> getEffectiveServiceClientConfig(DbService service,
      Set<DbHost> hosts);

  public DbCmServer findCmServerWithCmServerId(String cmServerId);

  public List<DbCmServer> findAllCmServer();

  public List<DbCmServer> deleteExpiredCmServers(long cutoffTime);

  public void persistTag(DbTag tag);

  public void deleteTag(DbTag tag);

  public List<DbTag> findAllTagsByNameValue(String name, String value);

  public List<DbTag> findAllTags(int offset, int size);

  public Map<Long, Long> countTagsPerEntity(EntityType entityType);

  public DbCertificate findCertificate(String name);

  public void persistCertificate(DbCertificate certificate);

  public DbControlPlane findControlPlane(long id);

  public DbControlPlane findControlPlaneByUuid(String id);

  public DbControlPlane findControlPlaneByNamespaceDomain(String namespace, String domain);

  public List<DbControlPlane> findAllControlPlanes();

  public void persistControlPlane(DbControlPlane controlPlane);

  public void deleteControlPlane(DbControlPlane controlPlane);

  public DbUpgradeStateEntry findUpgradeStateEntry(long clusterId, String id);

  public List<DbUpgradeStateEntry> findAllUpgradeStateEntries();

  public void persistUpgradeStateEntry(DbUpgradeStateEntry entry);

  public void deleteUpgradeStateEntry(DbUpgradeStateEntry entry);

  public DbReplicationMetric findReplicationMetric(long metricId);

  public DbReplicationMetric findReplicationMetricByScheduleAndStartInstant(
      DbCommandSchedule schedule, Instant start);

  public DbReplicationMetric findLastFinishedReplicationMetricByService(DbService service);

  public DbReplicationMetric findOldestRunningReplicationMetricByService(DbService service);

  public List<DbReplicationMetric> findAllReplicationMetricsBySchedule(DbCommandSchedule schedule);

  public List<DbReplicationMetric> findRecentReplicationMetricsBySchedule(DbCommandSchedule schedule,
      int numResults, int days);

  public void persistReplicationMetric(DbReplicationMetric replicationMetric);

  public void deleteReplicationMetric(DbReplicationMetric replicationMetric);
}
