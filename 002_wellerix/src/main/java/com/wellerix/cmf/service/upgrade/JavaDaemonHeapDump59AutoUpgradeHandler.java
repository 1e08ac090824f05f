/*
 * Keeps the "dump heap when out of memory" behaviour of JVM daemon roles by writing explicit
 * values. An unset or false group value becomes false, and a true group value is cleared; role
 * values stay only where they differ from their group. upgrade(em, sdp) builds an API root and
 * calls upgrade(api, em). That method first fills the roles field with the names of roles that
 * have a configured value, then processes each listed cluster service type and finally the
 * management service. Both paths run upgradeAllGroupsOwnedByService through a GroupResourceHelper
 * adapter, so the same rules apply. The roles field must be filled before any group is processed,
 * because shouldReadRoleConfigs reads it.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v3.impl.MgmtServiceResourceV3Impl;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.MgmtServiceResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * CDH 5.9 upgrade handler which preserves the existing defaults of "Dump Heap When Out Of Memory"
 * for "Cloudera Management Service" and CDH 5 JVM-based daemons.
 *
 * Overview:
 *
 * Set up the set of roles with group configuration and/or roles with role
 * configuration have a configured value set for "Dump Heap When Out Of Memory"
 * Then iterate over all Management daemons and CDH 5 daemons which run in a
 * JVM, and set this value explicitly if necessary.
 *
 * Implementation details:
 *
 * This is implemented as an AbstractAutoUpgradeHandler, rather than an
 * AbstractApiAutoUpgradeHandler; the entry point is
 * upgrade(UpgradeCmfEntityManager, ServiceDataProvider).
 */

@RegisteredVersion("5.9")
public class JavaDaemonHeapDump59AutoUpgradeHandler extends AbstractAutoUpgradeHandler {
  private static final Logger Log = Logger.getLogger(JavaDaemonHeapDump59AutoUpgradeHandler.class);

  /**
   * Revision message attached to every group and role config write.
   */
  @VisibleForTesting
  static final String REV_MSG = "Preserve default setting of " +
      "Dump Heap When Out Of Memory for JVM-based daemon roles";

  /**
   * Maps a service type to the role types treated as JVM daemons. A service whose type is not a
   * key is skipped, and a group whose role type is not in its set is skipped. FAILOVERCONTROLLER
   * is listed under both MAPREDUCE and HDFS because lookups are made per service type.
   */
  @VisibleForTesting
  static final Map<String, Set<String> > JAVA_DAEMON_ROLES = ImmutableMap.<String, Set<String> >builder()
        .put("MGMT",      ImmutableSet.of("EVENTSERVER",
                                          "HOSTMONITOR",
                                          "NAVIGATORMETASERVER",
                                          "ACTIVITYMONITOR",
                                          "REPORTSMANAGER",
                                          "NAVIGATOR",
                                          "ALERTPUBLISHER",
                                          "SERVICEMONITOR"))
        .put("YARN",      ImmutableSet.of("JOBHISTORY", "NODEMANAGER", "RESOURCEMANAGER"))
        .put("HIVE",      ImmutableSet.of("HIVEMETASTORE", "WEBHCAT", "HIVESERVER2"))
        .put("ZOOKEEPER", ImmutableSet.of("SERVER"))
        .put("HBASE",     ImmutableSet.of("REGIONSERVER", "MASTER", "HBASETHRIFTSERVER", "HBASERESTSERVER"))
        .put("SQOOP",     ImmutableSet.of("SQOOP_SERVER"))
        .put("MAPREDUCE", ImmutableSet.of("FAILOVERCONTROLLER", "JOBTRACKER", "TASKTRACKER"))
        .put("OOZIE",     ImmutableSet.of("OOZIE_SERVER"))
        .put("FLUME",     ImmutableSet.of("AGENT"))
        .put("SENTRY",    ImmutableSet.of("SENTRY_SERVER"))
        .put("SOLR",      ImmutableSet.of("SOLR_SERVER"))
        .put("HDFS",      ImmutableSet.of("FAILOVERCONTROLLER",
                                          "SECONDARYNAMENODE",
                                          "NFSGATEWAY",
                                          "HTTPFS",
                                          "NAMENODE",
                                          "DATANODE",
                                          "JOURNALNODE"))
                                          .put("IMPALA",    ImmutableSet.of("CATALOGSERVER", "LLAMA"))
                                          .put("KS_INDEXER",ImmutableSet.of("HBASE_INDEXER"))
      .build();

  /**
   * The single config key that is read, compared and rewritten for groups and roles.
   */
  public static final String OOM_HEAP_DUMP_ENABLED_TEMPLATE_NAME = "oom_heap_dump_enabled";

  /* This set contains all roles that have configured values.
   * Only the configurations of these roles are read individually.
   */
  private ImmutableSet<String> roles = null;

  @Override
  public final String getRevisionMessage(CmfEntityManager em) {
    return REV_MSG;
  }

  /**
   * Entry point. It builds a root resource on the ScmDAOFactory singleton and delegates, with the
   * open entity manager, to upgrade(api, em).
   */
  @Override
  public final void upgrade(UpgradeCmfEntityManager em, ServiceDataProvider sdp) {
    Preconditions.checkNotNull(em);
    // A closed manager throws IllegalArgumentException here, before any work, since the role-name
    // query below needs it open.
    Preconditions.checkArgument(em.isOpen(), "em must be open");

    ApiRootResourceImpl apiRootResource = new ApiRootResourceImpl(ScmDAOFactory.getSingleton());
    upgrade(apiRootResource, em);
  }

  /**
   * Replaces the roles field on each call; copyOf collapses duplicate names returned by the query.
   */
  private void setupRolesHavingConfiguredValues(UpgradeCmfEntityManager em) {
    Preconditions.checkNotNull(em);
    Preconditions.checkArgument(em.isOpen(), "em must be open");

    // Asks the entity manager which role names carry a configured value for the heap dump key.
    List<String> roleNames = em.findRoleNamesHavingConfiguredValues(OOM_HEAP_DUMP_ENABLED_TEMPLATE_NAME);
    roles = ImmutableSet.copyOf(roleNames);
  }

  /**
   * Reads the roles field, so it throws NullPointerException if setupRolesHavingConfiguredValues
   * has not run yet.
   */
  private boolean shouldReadRoleConfigs(String roleName) {
    return roles.contains(roleName);
  }

  /**
   * Does the whole pass and logs its elapsed time; tests can call it directly with their own API
   * root.
   */
  @VisibleForTesting
  void upgrade(ApiRootResourceImpl api, UpgradeCmfEntityManager em) {

    final Instant start = Instant.now();
    Instant finished = null;

    Log.info("Starting JavaDaemonHeapDump upgrade");

    // Must run before any group walk, since each role lookup depends on the roles field.
    setupRolesHavingConfiguredValues(em);

    final RootResourceV6Impl apiRoot = api.getRootV6();
    final ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    for (final ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      final ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      for (final ApiService service : servicesResource.readServices(DataView.SUMMARY)) {

        if (!JAVA_DAEMON_ROLES.containsKey(service.getType())) {
          // This service type does not host JVM daemon roles controlled by this feature
          continue;
        }
        // MGMT is a key of JAVA_DAEMON_ROLES, so it passes the check above; it is skipped here
        // because it is handled once through its own resource after the cluster loop.
        if ("MGMT".equals(service.getType())) {
          // handle MGMT built-in service elsewhere
          continue;
        }

        upgradeService(servicesResource, service);
      }
    }

    MgmtServiceResourceV6Impl mgmtServiceResource =
        apiRoot.getClouderaManagerResource().getMgmtServiceResource();

    // Management roles are only processed when a management service exists, since the helper needs
    // its resources.
    if (hasMgmtService(mgmtServiceResource)) {
      upgradeMgmt(mgmtServiceResource);
    }

    finished = Instant.now();
    // Elapsed time from start to finish, logged in milliseconds.
    Duration d = new Duration(start, finished);
    Log.info("Finished JavaDaemonHeapDump upgrade " + d.getMillis() + "ms");
  }

  private boolean hasMgmtService(MgmtServiceResourceV6Impl mgmtServiceResource) {
    // readService signals a missing management service with NoSuchElementException, which maps to
    // false instead of failing the upgrade.
    try {
      ApiService mgmtService = null;
      mgmtService = mgmtServiceResource.readService();
      return mgmtService != null;
    } catch (NoSuchElementException nsee) {
      // no management service exists
      return false;
    }
  }

  /**
   * Shared surface over group and role resources, so one loop can handle both regular services and
   * the management service, whose resource classes differ.
   */
  private interface GroupResourceHelper {
    ApiRoleConfigGroupList readRoleConfigGroups();

    ApiConfigList readGroupConfigs(String name);

    void updateGroupConfigs(String name, String msg, ApiConfigList cfg);

    ApiRoleList readRoles(String name);

    ApiConfigList readRoleConfigs(String name);

    void updateRoleConfigs(String name, String msg, ApiConfigList cfg);
  }

  /**
   * Adapter for cluster services. Roles are listed through the group resource, while role configs
   * are read and written through the roles resource.
   */
  private static class RegularGroupResourceHelper implements GroupResourceHelper {
    private final RoleConfigGroupsResourceV6Impl rcgResource;
    private final RolesResourceV6Impl rolesResource;

    RegularGroupResourceHelper(RoleConfigGroupsResourceV6Impl rcgResource, RolesResourceV6Impl rolesResource) {
      this.rcgResource = rcgResource;
      this.rolesResource = rolesResource;
    }

    @Override
    public ApiRoleConfigGroupList readRoleConfigGroups() {
      return rcgResource.readRoleConfigGroups();
    }

    @Override
    public ApiConfigList readGroupConfigs(String name) {
      return rcgResource.readConfigRaw(name);
    }

    @Override
    public void updateGroupConfigs(String name, String msg, ApiConfigList cfg) {
      rcgResource.updateConfigRaw(name, msg, cfg);
    }

    @Override
    public ApiRoleList readRoles(String name) {
      return rcgResource.readRoles(name);
    }

    @Override
    public ApiConfigList readRoleConfigs(String name) {
      return rolesResource.readRoleConfigRaw(name);
    }

    @Override
    public void updateRoleConfigs(String name, String msg, ApiConfigList cfg) {
      rolesResource.updateRoleConfigRaw(name, msg, cfg);
    }
  }

  /**
   * Adapter for the management service, built on its group wrapper and role wrapper in the same
   * way as the regular adapter.
   */
  private static class ManagementGroupResourceHelper implements GroupResourceHelper {
    private final MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper rcgResource;
    private final MgmtServiceResourceV6Impl.RolesResourceWrapperV6 rolesResource;

    ManagementGroupResourceHelper(MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper rcgResource,
                                  MgmtServiceResourceV6Impl.RolesResourceWrapperV6 rolesResource) {
      this.rcgResource = rcgResource;
      this.rolesResource = rolesResource;
    }

    @Override
    public ApiRoleConfigGroupList readRoleConfigGroups() {
      return rcgResource.readRoleConfigGroups();
    }

    @Override
    public ApiConfigList readGroupConfigs(String name) {
      return rcgResource.readConfigRaw(name);
    }

    @Override
    public void updateGroupConfigs(String name, String msg, ApiConfigList cfg) {
      rcgResource.updateConfigRaw(name, msg, cfg);
    }

    @Override
    public ApiRoleList readRoles(String name) {
      return rcgResource.readRoles(name);
    }

    @Override
    public ApiConfigList readRoleConfigs(String name) {
      return rolesResource.readRoleConfigRaw(name);
    }

    @Override
    public void updateRoleConfigs(String name, String msg, ApiConfigList cfg) {
      rolesResource.updateRoleConfigRaw(name, msg, cfg);
    }
  }

  /**
   * For each JVM-daemon group, rewrites the group value first and then each member role's value.
   * Role decisions use the group's old value, not the newly written one.
   */
  private void upgradeAllGroupsOwnedByService(GroupResourceHelper helper, String serviceType) {
    for (final ApiRoleConfigGroup rcg : helper.readRoleConfigGroups()) {
      // get never returns null here, because callers pass only "MGMT" or a type already confirmed
      // as a key.
      if (!JAVA_DAEMON_ROLES.get(serviceType).contains(rcg.getRoleType())) {
        // Skip group if it contains role of a daemon type that is not listed as a JVM daemon.
        continue;
      }

      final ApiConfigList groupConfigs = helper.readGroupConfigs(rcg.getName());
      // null means the key is absent from the group's raw configs.
      final Boolean groupOomHeapDumpEnabled = findCurrentSetting(groupConfigs);
      final Boolean newGroupSetting = getNewGroupSetting(groupOomHeapDumpEnabled);
      // Writes only on change. An unset group gets FALSE written; a TRUE group is written with a
      // null value; a FALSE group stays as it is with no write.
      if (!Objects.equal(groupOomHeapDumpEnabled, newGroupSetting)) {
        helper.updateGroupConfigs(rcg.getName(), REV_MSG,
                     getConfigUpdate(newGroupSetting));
      }

      for (final ApiRole role : helper.readRoles(rcg.getName())) {
        // A role not in the roles set is treated as unset without reading its configs, which saves
        // one read per such role.
        Boolean roleOomHeapDumpEnabled = null;
        if (shouldReadRoleConfigs(role.getName())) {
          final ApiConfigList roleConfigs = helper.readRoleConfigs(role.getName());
          roleOomHeapDumpEnabled = findCurrentSetting(roleConfigs);
        }

        // Example: a TRUE group with a FALSE role keeps FALSE and is not written. A FALSE group
        // with a FALSE role yields null, so the role value is written empty.
        final Boolean newRoleSetting = getNewRoleSetting(groupOomHeapDumpEnabled, roleOomHeapDumpEnabled);
        if (!Objects.equal(roleOomHeapDumpEnabled, newRoleSetting)) {
          helper.updateRoleConfigs(role.getName(), REV_MSG,
                       getConfigUpdate(newRoleSetting));
        }
      }
    }
  }

  /**
   * checkNotNull throws NullPointerException if either resource is missing for the named service.
   */
  private void upgradeService(ServicesResourceV6Impl servicesResource, ApiService service) {
    RoleConfigGroupsResourceV6Impl rcgResource = servicesResource.getRoleConfigGroupsResource(service.getName());
    Preconditions.checkNotNull(rcgResource);

    RolesResourceV6Impl rolesResource = servicesResource.getRolesResource(service.getName());
    Preconditions.checkNotNull(rolesResource);

    RegularGroupResourceHelper res = new RegularGroupResourceHelper(rcgResource, rolesResource);
    upgradeAllGroupsOwnedByService(res, service.getType());
  }

  /**
   * The management service uses the "MGMT" entry of JAVA_DAEMON_ROLES to pick its JVM roles.
   */
  private void upgradeMgmt(MgmtServiceResourceV6Impl mgmtServiceResource) {
    MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper rcgResource = null;
    rcgResource = mgmtServiceResource.getRoleConfigGroupsResource();
    Preconditions.checkNotNull(rcgResource);

    MgmtServiceResourceV6Impl.RolesResourceWrapperV6 rolesResource = mgmtServiceResource.getRolesResource();
    Preconditions.checkNotNull(rolesResource);

    ManagementGroupResourceHelper res = new ManagementGroupResourceHelper(rcgResource, rolesResource);
    upgradeAllGroupsOwnedByService(res, "MGMT");
  }

  private Boolean getNewGroupSetting(Boolean oldGroupSetting) {
    /*
     * An unset or false group value becomes an explicit Boolean.FALSE;
     * a true group value is cleared (None).
     */
    Boolean newSetting = null;

    if (oldGroupSetting == null) {
      newSetting = Boolean.FALSE;
    }
    else if (!Boolean.TRUE.equals(oldGroupSetting)) {
      newSetting = Boolean.FALSE;
    }

    return newSetting;
  }

  private Boolean getNewRoleSetting(Boolean oldGroupSetting, Boolean oldRoleSetting) {
    /*
     * There are four state transitions related to Role Configurations
     *
     *    Group Configured Value | Role Configured Value |  New Value
     * --------------------------+-----------------------+----------------------
     *    Boolean.TRUE           |  Boolean.TRUE         |  None (= Boolean.TRUE)
     *    Boolean.TRUE           |  Boolean.FALSE        |  Boolean.FALSE
     *    Boolean.FALSE          |  Boolean.TRUE         |  Boolean.TRUE
     *    Boolean.FALSE          |  Boolean.FALSE        |  None (= None)
     *
     * In every respect it should be a none value for role configs, unless needed
     * to explicitly introduce a role exception.
     */
    Boolean newSetting = null;

    // An unset group is treated like FALSE. Only a TRUE role keeps an explicit TRUE; a FALSE or
    // unset role gives null.
    if (oldGroupSetting == null) {
      if (oldRoleSetting != null && Boolean.TRUE.equals(oldRoleSetting)) {
        newSetting = Boolean.TRUE;
      }
    }
    else if (Boolean.TRUE.equals(oldGroupSetting)) {
      // Under a TRUE group, only a FALSE role keeps its value, since it is an exception to the
      // group.
      if (oldRoleSetting != null && Boolean.FALSE.equals(oldRoleSetting)) {
        newSetting = Boolean.FALSE;
      }
    }
    else if (oldRoleSetting != null && Boolean.TRUE.equals(oldRoleSetting)) {
      // A FALSE group leaves this branch; only a TRUE role keeps an explicit TRUE, and all other
      // role values become null.
      newSetting = Boolean.TRUE;
    }

    return newSetting;
  }

  /**
   * Builds a one-entry list for the key; a null setting is sent as an entry with a null value
   * rather than being left out.
   */
  private ApiConfigList getConfigUpdate(Boolean newSetting) {
    return new ApiConfigList(ImmutableList.of(new ApiConfig(
                                 OOM_HEAP_DUMP_ENABLED_TEMPLATE_NAME,
                                 (newSetting == null) ? null : newSetting.toString())));
  }

  /**
   * Returns null when the key is absent. Otherwise Boolean.valueOf gives TRUE only for "true" in
   * any letter case, and FALSE for any other text.
   */
  private Boolean findCurrentSetting(ApiConfigList configs) {
    final ApiConfig cfg = UpgradeUtils.getConfigFromList(configs, OOM_HEAP_DUMP_ENABLED_TEMPLATE_NAME);
    if (cfg == null) {
      return null;
    } else {
      // An entry that is present but has a null value throws NullPointerException instead of being
      // read as false.
      Preconditions.checkNotNull(cfg.getValue());
      return Boolean.valueOf(cfg.getValue());
    }
  }
}
