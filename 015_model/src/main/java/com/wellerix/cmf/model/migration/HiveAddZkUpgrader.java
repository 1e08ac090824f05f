/*
 * Database upgrade step that adds a zookeeper_service config to each Hive service that reaches no
 * ZooKeeper through its MapReduce/YARN and HDFS dependencies, provided its cluster has a
 * ZooKeeper. runUpgrade first calls initialize, which stores the connection and query runner and
 * seeds in-memory id counters from the current maximum revision and config ids; every query helper
 * and id generator relies on that state. It then loads the Hive and ZooKeeper services, picks one
 * ZooKeeper per cluster by running-role count, and walks each Hive's dependency chain. For each
 * Hive left without a ZooKeeper, it writes a new config revision that copies the current configs
 * and adds the new entry. The schema version is updated last.
 */
package com.wellerix.cmf.model.migration;

import com.wellerix.cmf.model.migration.models.AbstractModelWithId;
import com.wellerix.cmf.model.migration.models.Config;
import com.wellerix.cmf.model.migration.models.ConfigRevision;
import com.wellerix.cmf.model.migration.models.Enums.ServiceType;
import com.wellerix.cmf.model.migration.models.RcgSummary;
import com.wellerix.cmf.model.migration.models.RoleSummary;
import com.wellerix.cmf.model.migration.models.ServiceSummary;
import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the connection, the query runner and the id counters in fields set by initialize, so an
 * instance carries state for one upgrade run at a time.
 */
public class HiveAddZkUpgrader implements DbUpgrade {
  private static final Logger LOG =
      LoggerFactory.getLogger(HiveAddZkUpgrader.class);

  /**
   * Placeholder id that makeConfig puts into new configs until createConfigs assigns real ids.
   */
  public static Long UNSET_ID = AbstractModelWithId.UNSET_ID;

  // Constants. Repeated various places
  private static final String RUNNING = "RUNNING";
  /**
   * Dependency value meaning the link was cleared; isValidDependencyConfig treats it the same as a
   * missing or empty value.
   */
  private static final String NONE = "none";
  // Config keys
  private static final String HDFS_SERVICE = "hdfs_service";
  private static final String MAPREDUCE_SERVICE = "mapreduce_service";
  private static final String MAPREDUCE_YARN_SERVICE = "mapreduce_yarn_service";
  private static final String ZOOKEEPER_SERVICE = "zookeeper_service";

  // Used for debug logging
  private static final Joiner COMMA_JOINER =
    Joiner.on(", ").useForNull("<NULL>");

  /**
   * The MySQL, Oracle and PostgreSQL entry points all run the same statements through runUpgrade.
   */
  public void upgradeMySQL(Connection con) {
    runUpgrade(con);
  }

  public void upgradeOracle(Connection con) {
    runUpgrade(con);
  }

  public void upgradePostgreSQL(Connection con) {
    runUpgrade(con);
  }

  /**
   * Any failure, including the RuntimeException that findAll wraps around SQLException, is caught
   * here, so the schema version update is skipped when an earlier step throws.
   */
  private void runUpgrade(Connection con) {
    try {
      // Must run first: it sets con and qr and seeds the id counters that every later query and id
      // generator uses.
      initialize(con);
      LOG.debug("Beginning upgrade of Hive to add ZooKeeper dependency...");

      // Find all Hive services
      List<ServiceSummary> hiveServices = getServices(ServiceType.HIVE);

      // Find all ZooKeeper service and their roles
      Multimap<ServiceSummary, RoleSummary> zkServiceToRoles =
        getZkServiceToRoles();

      // Pick the best ZooKeeper for each cluster
      Map<Long, ServiceSummary> clusterIdToZk =
        pickBestZkPerCluster(zkServiceToRoles);

      // For each Hive service, if it does not have an indirect ZooKeeper
      // dependency and there is a ZK in the same cluster, then create a
      // dependency on this ZK
      Map<ServiceSummary, ServiceSummary> hiveToNewZkDependency =
        Maps.newHashMap();
      for (ServiceSummary hive : hiveServices) {
        // A Hive whose chain already ends at any ZooKeeper is left alone, even if that ZooKeeper
        // is not the one picked for its cluster.
        ServiceSummary existingDependency = findIndirectZkDependency(hive);
        if (null == existingDependency
            // If there is no ZK in the same cluster, skip adding the dep
            && clusterIdToZk.containsKey(hive.cluster_id)
            ) {
          // For example, a Hive in cluster 4 with a broken chain is mapped to the ZooKeeper picked
          // for cluster 4. A Hive in a cluster with no picked ZooKeeper gets no entry.
          hiveToNewZkDependency.put(hive, clusterIdToZk.get(hive.cluster_id));
        }
      }

      // Create a new revision for each HIVE service by copying the current
      // revision and adding the new config
      updateHiveZkDependencies(hiveToNewZkDependency);

      // Update schema version to mark this upgrade as complete
      qr.update(con, "update SCHEMA_VERSION set VERSION=04542");
    } catch (Exception e) {
      // Throwables.propagate always throws, rethrowing the exception as an unchecked one if it is
      // checked.
      Throwables.propagate(e);
    }
  }

  /** Return all ZooKeeper services and their roles */
  private Multimap<ServiceSummary, RoleSummary> getZkServiceToRoles() {
    // Find all ZooKeeper service and their roles
    List<ServiceSummary> zks = getServices(ServiceType.ZOOKEEPER);
    // A ZooKeeper with no roles adds nothing through putAll, so it has no key here and
    // pickBestZkPerCluster never sees it.
    Multimap<ServiceSummary, RoleSummary> zkServiceToRoles = ArrayListMultimap.create();
    for (ServiceSummary zk : zks) {
      zkServiceToRoles.putAll(zk, getRoles(zk));
    }
    return zkServiceToRoles;
  }

  /** Pick the best ZooKeeper for each cluster */
  @VisibleForTesting
  Map<Long, ServiceSummary> pickBestZkPerCluster(
      Multimap<ServiceSummary, RoleSummary> zkServiceToRoles) {
    // For each ZK, find the number of running roles. The best ZK is the
    // ZK with the most number of running roles.
    Map<Long, ServiceSummary> clusterToBestZk = Maps.newHashMap();
    // Kept in step with clusterToBestZk, keyed by the same cluster id, and holding the running
    // count of the ZooKeeper stored there.
    Map<Long, Integer> clusterToBestZkRunningCount = Maps.newHashMap();
    for (Entry<ServiceSummary, Collection<RoleSummary>> entry :
            zkServiceToRoles.asMap().entrySet()) {
      ServiceSummary zk = entry.getKey();
      int count = 0;
      for (RoleSummary role : entry.getValue()) {
        // Only a configured status of exactly RUNNING counts. Calling equals on the constant also
        // covers a null status.
        if (RUNNING.equals(role.configured_status)) {
          count++;
        }
      }

      LOG.debug("ZooKeeper {} [id={}] has {} running roles",
          zk.name, zk.id, count);

      ServiceSummary previousBestZk = clusterToBestZk.get(zk.cluster_id);
      Integer previousBestCount = clusterToBestZkRunningCount.get(zk.cluster_id);

      // The id tie-break makes the choice independent of map iteration order. Example: in one
      // cluster, ZooKeepers with ids 5 and 3 that each have 2 running roles resolve to id 3. A
      // ZooKeeper with id 9 and 3 running roles beats both.
      if (null == previousBestZk
          || count > previousBestCount
          // On a tie, pick the ZK with the lowest id
          || (count == previousBestCount && zk.id < previousBestZk.id)
            ) {
        clusterToBestZk.put(zk.cluster_id, zk);
        clusterToBestZkRunningCount.put(zk.cluster_id, count);
      }
    }
    return clusterToBestZk;
  }

  // trace Hive's MapReduce/YARN dependency, then MapReduce/YARN's HDFS
  // dependency, then HDFS's ZooKeeper dependency
  private ServiceSummary findIndirectZkDependency(ServiceSummary hive) {
    // Each pass reads one dependency config from the current service and moves s to the service it
    // names. The loop ends on reaching a ZooKeeper, on a cleared link, or when no service with
    // that name is found.
    ServiceSummary s = hive;
    Collection<ServiceType> expectedTypes = ImmutableList.of(ServiceType.HIVE);
    while (null != s) {
      Config dependencyConfig = null;
      // valueOf throws IllegalArgumentException if the stored type string is not a ServiceType
      // name.
      ServiceType serviceType = ServiceType.valueOf(s.type);
      // Checks that each hop lands on a type the previous config allows. For example, an HDFS
      // service named by a Hive's mapreduce_service config fails here with IllegalStateException.
      Preconditions.checkState(expectedTypes.contains(serviceType),
          "Error when scanning dependencies for ZooKeeper. "
          + "Expected service type in (" + COMMA_JOINER.join(expectedTypes)
          + ") but found " + s.type);
      switch (serviceType) {
      case HIVE:
        // mapreduce_yarn_service is preferred. Only when it is missing, empty or "none" does the
        // older mapreduce_service apply, and then the target must be MAPREDUCE.
        dependencyConfig = getLatestSvcConfig(s, MAPREDUCE_YARN_SERVICE);
        if (isValidDependencyConfig(dependencyConfig)) {
          expectedTypes = ImmutableList.of(
              ServiceType.MAPREDUCE, ServiceType.YARN);
        } else {
          dependencyConfig = getLatestSvcConfig(s, MAPREDUCE_SERVICE);
          expectedTypes = ImmutableList.of(ServiceType.MAPREDUCE);
        }
        break;
      case MAPREDUCE:
      case YARN:
        dependencyConfig = getLatestSvcConfig(s, HDFS_SERVICE);
        expectedTypes = ImmutableList.of(ServiceType.HDFS);
        break;
      case HDFS:
        dependencyConfig = getLatestSvcConfig(s, ZOOKEEPER_SERVICE);
        expectedTypes = ImmutableList.of(ServiceType.ZOOKEEPER);
        break;
      case ZOOKEEPER:
        // Reaching a ZooKeeper ends the walk successfully. This is the only path that returns a
        // non-null service.
        return s;
      }
      // If null or "none", then dependency has been severed, so break
      if (!isValidDependencyConfig(dependencyConfig)) {
        break;
      }
      // The config value is a service name resolved within the same cluster. A null result ends
      // the loop and the method returns null.
      s = findSvcInClusterByName(s.cluster_id, dependencyConfig.value);
    }
    return null;
  }

  /**
   * True only for a present config whose value is non-empty and not "none".
   */
  private static boolean isValidDependencyConfig(Config config) {
    return null != config
        && !Strings.isNullOrEmpty(config.value)
        && !NONE.equals(config.value);
  }

  /**
   * Builds, for each Hive that needs one, the full config set of its new revision, then hands it
   * to createConfigs for id assignment and insertion.
   */
  private void updateHiveZkDependencies(
      Map<ServiceSummary, ServiceSummary> hiveToNewZkDependency)
      throws SQLException {
    // Find all current configs
    ArrayListMultimap<ServiceSummary, Config> configs = ArrayListMultimap.create();
    for (Entry<ServiceSummary, ServiceSummary> entry : hiveToNewZkDependency.entrySet()) {
      ServiceSummary hive = entry.getKey();
      ServiceSummary zk = entry.getValue();
      // The rows of the current revision are loaded as objects. createConfigs overwrites their id
      // and revision_id, so they are inserted as new rows, and the old revision's rows stay as
      // they were.
      configs.putAll(hive, getAllSvcConfig(hive));
      // Add ZooKeeper dependency
      configs.put(hive, makeConfig(hive.id, ZOOKEEPER_SERVICE, zk.name));
    }
    // Find the RCG IDs associated with each service
    Multimap<ServiceSummary, RcgSummary> rcgIds = getRcgsByService(hiveToNewZkDependency.keySet());
    // The role config groups were read using each service's current config_revision_id. That read
    // has to come before this call, because createConfigs replaces that id in memory.
    createConfigs(configs, rcgIds);
  }

  private Multimap<ServiceSummary, RcgSummary> getRcgsByService(
      Collection<ServiceSummary> services) {
    Multimap<ServiceSummary, RcgSummary> rcgIds = ArrayListMultimap.create();
    for (ServiceSummary service : services) {
      // These are the group links of the revision being replaced, which get copied onto the new
      // one.
      rcgIds.putAll(service, getRcgsByRevisionId(service.config_revision_id));
    }
    return rcgIds;
  }

  private void createConfigs(Multimap<ServiceSummary, Config> configs,
      Multimap<ServiceSummary, RcgSummary> rcgIds) throws SQLException {
    // These four collections are only filled in memory here. insertConfigs writes them afterward
    // in a fixed order.
    List<ConfigRevision> revisionsToCreate = Lists.newArrayList();
    List<ServiceSummary> servicesToUpdate = Lists.newArrayList();
    List<Config> configsToCreate = Lists.newArrayList();
    Multimap<Long, Long> rcgsToUpdate = ArrayListMultimap.create();
    // Create Configs in memory and keep track of ID ranges
    for (Entry<ServiceSummary, Collection<Config>> e : configs.asMap().entrySet()) {
      ServiceSummary service = e.getKey();

      // Build revisions
      ConfigRevision revision = new ConfigRevision();
      // Ids come from the counter seeded with the table maximum. For example, a maximum of 40
      // gives 41 to the first service and 42 to the second.
      revision.id = generateNewRevisionId();
      revision.service_id = service.id;
      revision.user_id = null;
      revision.created_instant = new Instant().getMillis();
      revision.message = "Created during Hive ZooKeeper Dependency upgrade";
      // The new revision is visible and created without a user or config container.
      revision.visible = 1;
      revision.config_container_id = null;
      revision.optimistic_lock_version = 0;
      revisionsToCreate.add(revision);

      // Build configs
      for (Config config : e.getValue()) {
        // Each config, copied or new, gets a fresh id and points at the new revision.
        config.id = generateNewConfigId();
        config.revision_id = revision.id;
        configsToCreate.add(config);
      }

      // Build CONF_REV_TO_ROLE_CONF_GRP
      for (RcgSummary rcg : rcgIds.get(service)) {
        // The new revision is linked to the same role config groups as the revision it replaces.
        rcgsToUpdate.put(revision.id, rcg.id);
      }

      // Update the service to use the new revision
      service.config_revision_id = revision.id;
      // config_revision_id now holds the new revision id, and the SERVICES update writes that
      // value.
      servicesToUpdate.add(service);
    }

    // Insert all records to db
    insertConfigs(revisionsToCreate,
        servicesToUpdate, rcgsToUpdate, configsToCreate);
  }

  private void insertConfigs(List<ConfigRevision> revisionsToCreate,
      List<ServiceSummary> servicesToUpdate,
      Multimap<Long, Long> rcgsToUpdate, List<Config> configsToCreate)
      throws SQLException {
    // Revisions are inserted first, because the configs and group links inserted next refer to
    // their REVISION_ID.
    String sql = "insert into CONFIG_REVISIONS (REVISION_ID, SERVICE_ID,"
        + " USER_ID, CREATED_INSTANT, MESSAGE, VISIBLE, CONFIG_CONTAINER_ID,"
        + " OPTIMISTIC_LOCK_VERSION) values (?, ?, ?, ?, ?, ?, ?, ?)";
    LOG.debug(sql);
    Object[][] params = new Object[revisionsToCreate.size()][];
    for (int i = 0; i < revisionsToCreate.size(); i++) {
      ConfigRevision revision = revisionsToCreate.get(i);
      // The column list above must match the order of the values returned by toParams.
      params[i] = revision.toParams();
      LOG.debug(COMMA_JOINER.join(params[i]));
    }
    qr.batch(con, sql, params);

    sql = "insert into CONFIGS (CONFIG_ID, ROLE_ID, ATTR, VALUE, SERVICE_ID,"
        + " REVISION_ID, HOST_ID, CONFIG_CONTAINER_ID, OPTIMISTIC_LOCK_VERSION,"
        + " ROLE_CONFIG_GROUP_ID)"
        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    LOG.debug(sql);
    params = new Object[configsToCreate.size()][];
    for (int i = 0; i < configsToCreate.size(); i++) {
      Config config = configsToCreate.get(i);
      params[i] = config.toParams();
      LOG.debug(COMMA_JOINER.join(params[i]));
    }
    qr.batch(con, sql, params);

    // Services are switched to the new revisions only after those revisions and their configs are
    // inserted.
    sql = "update SERVICES set CONFIG_REVISION_ID=? where SERVICE_ID=?";
    LOG.debug(sql);
    params = new Object[servicesToUpdate.size()][];
    for (int i = 0; i < servicesToUpdate.size(); i++) {
      ServiceSummary service = servicesToUpdate.get(i);
      // config_revision_id=?, service_id=?
      params[i] = new Object[] { service.config_revision_id, service.id };
      LOG.debug(COMMA_JOINER.join(params[i]));
    }
    qr.batch(con, sql, params);

    sql = "insert into CONF_REV_TO_ROLE_CONF_GRP"
        + " (REVISION_ID, ROLE_CONFIG_GROUP_ID)"
        + " values (?, ?)";
    LOG.debug(sql);
    // Sized by total entries, not distinct keys, since one revision can map to several groups.
    params = new Object[rcgsToUpdate.size()][];
    // New record for each entry in rcgsToUpdate
    int i = 0;
    for (Entry<Long, Long> e : rcgsToUpdate.entries()) {
      params[i] = new Object[] { e.getKey(), e.getValue() };
      LOG.debug(COMMA_JOINER.join(params[i]));
      i++;
    }
    qr.batch(con, sql, params);
  }

  private QueryRunner qr;
  private Connection con;

  /**
   * Counters are bumped in memory only, so the ids they hand out are unique within this run.
   */
  private Long highestRevisionId = 0L;
  private Long highestConfigId = 0L;

  /**
   * Both maxima are read once per run, before any ids are generated.
   */
  private void initialize(Connection con) throws SQLException {
    this.con = con;
    qr = new QueryRunner();
    highestRevisionId = queryHighestRevisionId();
    highestConfigId = queryHighestConfigId();
  }

  /**
   * Builds a service-level config with no role, host, container or group. id and revision_id stay
   * UNSET_ID until createConfigs fills them.
   */
  Config makeConfig(Long service_id, String attr, String value) {
    Config newConfig = new Config();
    newConfig.id = UNSET_ID;
    newConfig.role_id = null;
    newConfig.attr = attr;
    newConfig.value = value;
    newConfig.service_id = service_id;
    newConfig.revision_id = UNSET_ID;
    newConfig.host_id = null;
    newConfig.config_container_id = null;
    newConfig.optimistic_lock_version = 0;
    newConfig.role_config_group_id = null;
    return newConfig;
  }

  /**
   * Pre-increment semantics: it returns the counter after adding one, so the first id is one above
   * the table maximum.
   */
  private long generateNewRevisionId() {
    highestRevisionId++;
    return highestRevisionId;
  }

  private long generateNewConfigId() {
    highestConfigId++;
    return highestConfigId;
  }

  private Long queryHighestRevisionId() throws SQLException {
    return queryLong("select max(REVISION_ID) from CONFIG_REVISIONS");
  }

  private Long queryHighestConfigId() throws SQLException {
    return queryLong("select max(CONFIG_ID) from CONFIGS");
  }

  /**
   * Returns null when the query yields no value, as max does on an empty table. Otherwise it
   * converts whatever Number type the driver returns to long.
   */
  private Long queryLong(String sql) throws SQLException {
    Number result =
        (Number) qr.query(con, sql, new ScalarHandler());
    return null == result ? null : result.longValue();
  }

  //
  //
  // Query helpers
  //
  //

  private <T> List<T> findAll(Class<T> klass, String sql, Object... params) {
    // BeanListHandler maps result columns onto properties of klass, and the cast to List<T> is
    // unchecked. SQLException is wrapped so that callers without a throws clause can use this
    // method.
    try {
      return (List<T>) qr.query(con, sql, new BeanListHandler(klass), params);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns every config row of the service's current revision, not of older revisions.
   */
  private List<Config> getAllSvcConfig(ServiceSummary svc) {
    return findAll(Config.class,
        "select " + Config.FIELDS + " from CONFIGS"
        + " where SERVICE_ID=? " + "  and REVISION_ID=?",
        // Params
        svc.id, svc.config_revision_id);
  }

  /**
   * Returns the first row for attr in the service's current revision, or null if none exists.
   */
  private Config getLatestSvcConfig(ServiceSummary svc, String attr) {
    return Iterables.getFirst(findAll(Config.class,
        "select " + Config.FIELDS + " from CONFIGS"
            + " where SERVICE_ID=? " + "  and REVISION_ID=? "
            + "  and ATTR=?",
            // Params
            svc.id, svc.config_revision_id, attr), null);
  }

  /**
   * Matches SERVICE_TYPE against the enum name, for example HIVE.
   */
  private List<ServiceSummary> getServices(ServiceType serviceType) {
    return findAll(ServiceSummary.class,
        "select SERVICE_ID, NAME, SERVICE_TYPE, CLUSTER_ID, "
            + "CONFIG_REVISION_ID from SERVICES where SERVICE_TYPE=?",
        // params
        serviceType.name());
  }

  /**
   * The name match is limited to one cluster, so same-named services in other clusters are
   * ignored. If there is no match, the result is null.
   */
  private ServiceSummary findSvcInClusterByName(Long clusterId, String name) {
    return Iterables.getFirst(findAll(ServiceSummary.class,
            "select SERVICE_ID, NAME, SERVICE_TYPE, CLUSTER_ID, "
                + "CONFIG_REVISION_ID from SERVICES where CLUSTER_ID=? and NAME=?",
                // params
                clusterId, name), null);
  }

  /**
   * Loads the status of each role of a service for the running-role count.
   */
  private List<RoleSummary> getRoles(ServiceSummary svc) {
    return findAll(RoleSummary.class,
        "select ROLE_ID, NAME, SERVICE_ID, CONFIGURED_STATUS from ROLES "
            + "where SERVICE_ID=?",
            // params
            svc.id);
  }

  /**
   * Reads the role config group ids linked to one revision. A revision with no links gives an
   * empty list.
   */
  private List<RcgSummary> getRcgsByRevisionId(Long revisionId) {
    List<RcgSummary> rcgIds = findAll(RcgSummary.class,
        "select ROLE_CONFIG_GROUP_ID from CONF_REV_TO_ROLE_CONF_GRP "
            + "where REVISION_ID=?",
            // params
            revisionId);
    return rcgIds;
  }

}
