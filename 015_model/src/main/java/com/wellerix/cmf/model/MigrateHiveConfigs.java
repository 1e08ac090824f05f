package com.wellerix.cmf.model;

import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The approach we take is to do a simple greedy algorithm to collate a small
 * number of Hive configs that will satisfy all dependent Hue and Impala
 * services. We then create a new service of type HIVE for each, and point the
 * dependent services at it by inserting rows into the tables directly.
 */
public class MigrateHiveConfigs implements DbUpgrade {
  private static final Logger LOG =
      LoggerFactory.getLogger(MigrateHiveConfigs.class);

  /* Service types handled by this upgrade. */
  private static final String MAPREDUCE = "MAPREDUCE";
  private static final String YARN = "YARN";
  private static final String OOZIE = "OOZIE";
  private static final String HIVE = "HIVE";
  private static final String HUE = "HUE";
  private static final String IMPALA = "IMPALA";

  /**
   * Nulls print as <NULL> instead of making the join throw.
   */
  private static final Joiner COMMA_JOINER = Joiner.on(", ").useForNull("<NULL>");
  private static int hiveCount = 0;
  private static Long highestServiceId = null;
  private static Long highestRevisionId = null;
  private static Long highestConfigId = null;

  private QueryRunner qr;
  private Connection con;

  public void upgradeMySQL(Connection con) {
    runUpgrade(con);
  }

  public void upgradeOracle(Connection con) {
    runUpgrade(con);
  }

  public void upgradePostgreSQL(Connection con) {
    runUpgrade(con);
  }

  private void runUpgrade(Connection con) {
    try {
      initialize(con);
      LOG.debug("Beginning migration of Hive Configs...");

      /*
       * Iterate through every cluster, creating a composite Hive config for all
       * dependents based on a simple greedy algorithm; also find
       * the correct MR service for it (MR1 or YARN).
       */
      List<ClusterSummary> clusters = findAll(
          ClusterSummary.class, "select CLUSTER_ID, NAME, VERSION from CLUSTERS");
      for (ClusterSummary cluster : clusters) {
        // Create new composite HiveService configurations for all dependent services
        Map<ServiceSummary, HiveConfig> candidates = collectHiveConfigs(cluster);
        // The keys become the Hive services to create. The values are the Hue and Impala services
        // each one satisfies.
        Multimap<HiveConfig, ServiceSummary> toCreate = mergeHiveConfigs(candidates);

        // Persist the service and fix the dependent services to now reference it
        Multimap<HiveService, ServiceSummary> toUpdate = createHiveServices(toCreate);
        // This runs after createHiveServices, because it writes the new service names and needs
        // their rows to exist.
        updateServiceDependencies(toUpdate);
      }

      // Update the schema version
      qr.update(con, "update SCHEMA_VERSION set VERSION=04524");
    } catch (Exception e) {
      // Checked exceptions are rethrown unchecked, so a failure aborts the upgrade before the
      // schema version update.
      Throwables.propagate(e);
    }
  }

  // ******************************************
  // General helpers
  // ******************************************
  private void initialize(Connection con) throws SQLException {
    this.con = con;
    qr = new QueryRunner();

    // All three maxima are read once, before any inserts. Every id this upgrade creates is taken
    // from them.
    highestServiceId = queryHighestServiceId();
    highestRevisionId = queryHighestRevisionId();
    highestConfigId = queryHighestConfigId();
  }

  /**
   * A user-friendly, recognizable name based on an incrementing number.
   */
  private static String generateNewHiveServiceName() {
    // This is a static counter, so names run HIVE-1, HIVE-2 and so on across all clusters in one
    // run, and also across later runs in the same JVM.
    hiveCount++;
    return "HIVE-" + hiveCount;
  }

  /**
   * Generate next id for new object -- similar result to highest id, but DB agnostic.
   */
  private static long generateNewServiceId() {
    // These counters start at the max id read in initialize and hand out max+1, max+2, and so on.
    // For example, max SERVICE_ID 41 gives 42 and then 43. Nothing else may insert into these
    // tables during the upgrade.
    highestServiceId++;
    return highestServiceId;
  }

  private static long generateNewRevisionId() {
    highestRevisionId++;
    return highestRevisionId;
  }

  private static long generateNewConfigId() {
    highestConfigId++;
    return highestConfigId;
  }

  private Long queryHighestServiceId() throws SQLException {
    return queryLong("select max(SERVICE_ID) from SERVICES");
  }

  private Long queryHighestRevisionId() throws SQLException {
    return queryLong("select max(REVISION_ID) from CONFIG_REVISIONS");
  }

  private Long queryHighestConfigId() throws SQLException {
    return queryLong("select max(CONFIG_ID) from CONFIGS");
  }

  private Long queryLong(String sql) throws SQLException {
    Number result = (Number) qr.query(con, sql, new ScalarHandler());
    // max() on an empty table returns SQL NULL, which comes back here as null.
    return null == result ? null : Long.valueOf(result.longValue());
  }

  // ******************************************
  // Finding Hue and Impala configs
  // ******************************************
  private Map<ServiceSummary, HiveConfig> collectHiveConfigs(ClusterSummary cluster) {
    Map<ServiceSummary, HiveConfig> candidates = Maps.newHashMap();
    LOG.debug(String.format("Services in Cluster [id=%s] %s (version=%s):",
        cluster.id, cluster.name, cluster.version));

    List<ServiceSummary> services = findAll(ServiceSummary.class,
        "select SERVICE_ID, NAME, SERVICE_TYPE, CLUSTER_ID, CONFIG_REVISION_ID "
        + "from SERVICES where CLUSTER_ID=? "
        + String.format("and SERVICE_TYPE in ('%s', '%s', '%s', '%s') ",
            MAPREDUCE, YARN, HUE, IMPALA)
        + "ORDER BY NAME", cluster.id);
    ServiceSummary mrService = null;
    for (ServiceSummary service : services) {
      LOG.debug(String.format("  %s [%d] %s", service.type, service.id, service.name));
      if (HUE.equals(service.type) || IMPALA.equals(service.type)) {
        candidates.put(service, collectHiveConfig(service, cluster.version));
      }
      if ((MAPREDUCE.equals(service.type) || YARN.equals(service.type))
          && (mrService == null || MAPREDUCE.equals(service.type))) {
          /*
           * Picks the default MR service: any MAPREDUCE service replaces the
           * current choice, while a YARN service is only taken if nothing has
           * been chosen yet.
           */
        mrService = service;
      }
    }

    List<ServiceSummary> oozieServices = findAll(ServiceSummary.class,
        "select SERVICE_ID, NAME, SERVICE_TYPE, CLUSTER_ID, CONFIG_REVISION_ID "
            + "from SERVICES where CLUSTER_ID=? "
            + String.format("and SERVICE_TYPE ='%s'", OOZIE)
            + "ORDER BY NAME", cluster.id);

    // Get the MR service for each candidate config, now that it has been discovered
    for (HiveConfig hiveConfig : candidates.values()) {
      boolean foundMr = false;
      for (ServiceSummary oozie : oozieServices) {
        // Only the Oozie service that this Hue config names is considered. Impala configs have no
        // oozieName, so nothing matches here.
        if (!oozie.name.equals(hiveConfig.oozieName)) {
          continue;
        }
        List<Config> oozieConfigs = findAll(Config.class,
            "select CONFIG_ID, ROLE_ID, ATTR, VALUE, SERVICE_ID, REVISION_ID, "
                + "HOST_ID, CONFIG_CONTAINER_ID, "
                + "OPTIMISTIC_LOCK_VERSION, ROLE_CONFIG_GROUP_ID "
                + "from CONFIGS where REVISION_ID = ? "
                + String.format("and ATTR = '%s'",
                    HiveConfig.OOZIE_MAPREDUCE_YARN),
            oozie.config_revision_id);
        if (oozieConfigs.isEmpty()) {
          continue;
        }
        // getOnlyElement throws if one revision holds more than one mapreduce_yarn_service row. A
        // null value falls through to the next Oozie service.
        Config mrConfig = Iterables.getOnlyElement(oozieConfigs);
        if (null != mrConfig.value) {
          hiveConfig.setMapRed(oozie, mrConfig);
          foundMr = true; // Only stop if we manage to do something meaningful
          break;
        }
      }
      // This falls back to the cluster's chosen MR service only when no matching Oozie service
      // gave a non-null value. A Hue service without oozie_service always takes this path.
      if (!foundMr) {
        hiveConfig.setMapRed(mrService); // Ok with null, just won't set anything
      }
    }

    return candidates;
  }

  private HiveConfig collectHiveConfig(ServiceSummary service, long version) {
    List<Config> serviceConfigs = findAll(Config.class,
        "select CONFIG_ID, ROLE_ID, ATTR, VALUE, SERVICE_ID, REVISION_ID, HOST_ID, "
            + "CONFIG_CONTAINER_ID, OPTIMISTIC_LOCK_VERSION, ROLE_CONFIG_GROUP_ID "
            + "from CONFIGS where REVISION_ID = ?", service.config_revision_id);
    return HiveConfig.generateFromSourceConfigs(serviceConfigs, service.type, version);
  }

  // ******************************************
  // Merging Hive configs
  // ******************************************
  /**
   * Take a list of proposed Hive configs and greedily merge each one into the
   * first already collected config it is compatible with.
   */
  private Multimap<HiveConfig, ServiceSummary> mergeHiveConfigs(
      Map<ServiceSummary, HiveConfig> candidates) {
    Multimap<HiveConfig, ServiceSummary> toCreate = HashMultimap.create();
    // Each Hue or Impala service starts with its own candidate. It joins the first compatible
    // group or starts a new one, so there is one Hive service per group.
    for (Map.Entry<ServiceSummary, HiveConfig> entry : candidates.entrySet()) {
      ServiceSummary serviceToSatisfy = entry.getKey();
      HiveConfig configToAdd = entry.getValue();
      HiveConfig mergedConfig = null;
      HiveConfig oldConfig = null;
      // This could be cleverer to find the "best" one to merge, but EH
      for (HiveConfig configToMerge : toCreate.keySet()) {
        mergedConfig = configToAdd.merge(configToMerge);
        if (null != mergedConfig) {
          oldConfig = configToMerge;
          break;
        }
      }
      if (mergedConfig != null) { // A success!
        Collection<ServiceSummary> satisfied
            = toCreate.removeAll(oldConfig);
        toCreate.putAll(mergedConfig, satisfied);
        toCreate.put(mergedConfig, serviceToSatisfy);
      } else { // Failure, have to just add another
        toCreate.put(configToAdd, serviceToSatisfy);
      }
    }
    return toCreate;
  }

  private Multimap<HiveService, ServiceSummary> createHiveServices(
      Multimap<HiveConfig, ServiceSummary> toCreate) throws SQLException {
    Multimap<HiveService, ServiceSummary> createdServices = HashMultimap.create();
    List<HiveService> servicesToCreate = Lists.newArrayList();
    List<ConfigRevision> revisionsToCreate = Lists.newArrayList();
    List<Config> configsToCreate = Lists.newArrayList();
    for (HiveConfig hiveConfig : toCreate.keySet()) {
      Collection<ServiceSummary> satisfiedServices = toCreate.get(hiveConfig);
      // Create service
      HiveService newService = new HiveService();
      newService.id = generateNewServiceId();
      newService.optimistic_lock_version = 0;
      newService.name = generateNewHiveServiceName();
      newService.service_type = "HIVE";
      // The revision id is reserved now so the revision row and the later SERVICES update agree.
      newService.config_revision_id = generateNewRevisionId();
      // Every service grouped here comes from the same cluster query, so the first one's cluster
      // id holds for all of them.
      newService.cluster_id =
          Iterables.getFirst(satisfiedServices, null).cluster_id;
      newService.maintenance_count = 0;
      newService.display_name = newService.name;
      servicesToCreate.add(newService);

      // Create initial revision
      ConfigRevision revision = new ConfigRevision();
      revision.id = newService.config_revision_id;
      revision.service_id = newService.id;
      revision.user_id = null;
      revision.created_instant = (new Instant()).getMillis();
      // ServiceSummary.toString gives the service name, so this lists the names of the dependent
      // services.
      revision.message = "Created during upgrade due to dependencies from ["
          + COMMA_JOINER.join(satisfiedServices) + "]";
      revision.visible = 1;
      revision.config_container_id = null;
      revision.optimistic_lock_version = 0;
      revisionsToCreate.add(revision);

      // Create configs
      configsToCreate.addAll(
          hiveConfig.getConfigsForPersistence(newService.id, revision.id));

      createdServices.putAll(newService, satisfiedServices);
    }
    // All services, revisions and configs for the cluster are inserted together, in an order that
    // respects their references.
    insertHiveServices(servicesToCreate, revisionsToCreate, configsToCreate);
    return createdServices;
  }

  private void insertHiveServices(List<HiveService> servicesToCreate,
      List<ConfigRevision> revisionsToCreate, List<Config> configsToCreate)
      throws SQLException {
    // Services are inserted with a null CONFIG_REVISION_ID because the revision row refers back to
    // SERVICE_ID. The link is filled in by the update below, after the revisions exist.
    String sql = "insert into SERVICES (SERVICE_ID, OPTIMISTIC_LOCK_VERSION, "
        + "NAME, SERVICE_TYPE, CONFIG_REVISION_ID, CLUSTER_ID, MAINTENANCE_COUNT, "
        + "DISPLAY_NAME) values (?, ?, ?, ?, ?, ?, ?, ?)";
    LOG.debug(sql);
    Object[][] params = new Object[servicesToCreate.size()][];
    for (int i = 0; i < servicesToCreate.size(); i++) {
      HiveService service = servicesToCreate.get(i);
      params[i] = new Object[]{service.id, service.optimistic_lock_version,
        service.name, service.service_type, null, service.cluster_id,
        service.maintenance_count, service.display_name};
      LOG.debug(COMMA_JOINER.join(params[i]));
    }
    qr.batch(con, sql, params);

    // Create the new rev (linking it back to the service)
    sql = "insert into CONFIG_REVISIONS (REVISION_ID, SERVICE_ID, USER_ID, "
        + "CREATED_INSTANT, MESSAGE, VISIBLE, CONFIG_CONTAINER_ID, "
        + "OPTIMISTIC_LOCK_VERSION) values (?, ?, ?, ?, ?, ?, ?, ?)";
    LOG.debug(sql);
    params = new Object[revisionsToCreate.size()][];
    for (int i = 0; i < revisionsToCreate.size(); i++) {
      ConfigRevision revision = revisionsToCreate.get(i);
      params[i] = new Object[]{revision.id, revision.service_id,
        revision.user_id, revision.created_instant,revision.message,
        revision.visible, revision.config_container_id,
        revision.optimistic_lock_version};
      LOG.debug(COMMA_JOINER.join(params[i]));
    }
    qr.batch(con, sql, params);

    // Record that revision id in the service
    sql = "update SERVICES set CONFIG_REVISION_ID=? where SERVICE_ID=?";
    LOG.debug(sql);
    params = new Object[servicesToCreate.size()][];
    for (int i = 0; i < servicesToCreate.size(); i++) {
      HiveService service = servicesToCreate.get(i);
      params[i] = new Object[]{service.config_revision_id, service.id};
      LOG.debug(COMMA_JOINER.join(params[i]));
    }
    qr.batch(con, sql, params);

    // Finally, insert the configs
    sql = "insert into CONFIGS (CONFIG_ID, ROLE_ID, ATTR, VALUE, SERVICE_ID, "
        + "REVISION_ID, HOST_ID, CONFIG_CONTAINER_ID, OPTIMISTIC_LOCK_VERSION, "
        + "ROLE_CONFIG_GROUP_ID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    LOG.debug(sql);
    params = new Object[configsToCreate.size()][];
    for (int i = 0; i < configsToCreate.size(); i++) {
      Config config = configsToCreate.get(i);
      params[i] = new Object[]{config.id, config.role_id, config.attr,
        config.value, config.service_id, config.revision_id, config.host_id,
        config.config_container_id, config.optimistic_lock_version,
        config.role_config_group_id};
      // Keep passwords out of the log
      Object[] logParams = params[i].clone();
      // Index 3 is VALUE in the parameter row. Only the logged copy is masked, and the inserted
      // row keeps the real value.
      if (config.attr != null && config.attr.endsWith("_password")) {
        logParams[3] = "***";
      }
      LOG.debug(COMMA_JOINER.join(logParams));
    }
    qr.batch(con, sql, params);
  }

  private void updateServiceDependencies(
      Multimap<HiveService, ServiceSummary> toUpdate) throws SQLException {
    String sql = "insert into CONFIGS (CONFIG_ID, ROLE_ID, ATTR, VALUE, "
        + "SERVICE_ID, REVISION_ID, HOST_ID, CONFIG_CONTAINER_ID, "
        + "OPTIMISTIC_LOCK_VERSION, ROLE_CONFIG_GROUP_ID) "
        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    LOG.debug(sql);
    List<Object[]> params = Lists.newArrayList();
    for (Map.Entry<HiveService, ServiceSummary> entry : toUpdate.entries()) {
      HiveService hiveService = entry.getKey();
      ServiceSummary dependentService = entry.getValue();
      // This adds a hive_service config, holding the new service's name, straight into the
      // dependent's current revision, with no new revision created. Ids continue the same counter
      // used for the Hive service configs.
      Object[] rowParams = new Object[]{generateNewConfigId(), null, "hive_service",
          hiveService.name, dependentService.id, dependentService.config_revision_id,
          null, null, 0, null};
      params.add(rowParams);
      LOG.debug(COMMA_JOINER.join(rowParams));
    }
    qr.batch(con, sql, params.toArray(new Object[params.size()][]));
  }

  // Convenience

  /**
   * Executes the given sql and converts all rows into instances of class {@code klass}.
   */
  private <T> List<T> findAll(Class<T> klass, String sql, Object... params) {
    try {
      // Bean setters are matched to column names, which is why the model classes expose setters
      // such as setConfig_id.
      return (List<T>) qr.query(con, sql, new BeanListHandler(klass), params);
    } catch (SQLException e) {
      // This wraps SQLException so findAll can be used where checked exceptions are not declared.
      throw new RuntimeException(e);
    }
  }

  // ******************************************
  // Actual helper classes/models
  // ******************************************
  /**
   * Class to encapsulate all Hive configs, as well as provide utility methods for
   * parsing Hue and Impala and merging them together.
   */
  private static class HiveConfig {

    private static final String BYPASS_METASTORE_CONFIG_ATTR =
            "hive_bypass_metastore_server";

    // HUE specific
    private static final String HUE_MAPREDUCE_ATTR_CDH3 = "mapreduce_service";
    private static final String HUE_OOZIE_ATTR = "oozie_service";

    // MR specific
    public static final String OOZIE_MAPREDUCE_YARN = "mapreduce_yarn_service";

    // Hive specific
    private static final String HIVE_MAPREDUCE_ATTR_CDH3 = "mapreduce_service";
    private static final String HIVE_MAPREDUCE_ATTR_CDH4 = "mapreduce_yarn_service";

    /* Maps Hue and Impala config attrs to their Hive equivalents. */
    private static final Map<String, String> ATTR_MAPPING =
        ImmutableMap.<String, String>builder()
        .put("beeswax_hive_warehouse_directory", "hive_warehouse_directory")
        .put("beeswax_hive_metastore_database_type", "hive_metastore_database_type")
        .put("beeswax_hive_metastore_database_name", "hive_metastore_database_name")
        .put("beeswax_hive_metastore_database_host", "hive_metastore_database_host")
        .put("beeswax_hive_metastore_database_port", "hive_metastore_database_port")
        .put("beeswax_hive_metastore_database_user", "hive_metastore_database_user")
        .put("beeswax_hive_metastore_database_password", "hive_metastore_database_password")
        .put("beeswax_hive_metastore_derby_path", "hive_metastore_derby_path")
        .put("hive_warehouse_directory", "hive_warehouse_directory")
        .put("impala_hive_metastore_database_type", "hive_metastore_database_type")
        .put("impala_hive_metastore_database_name", "hive_metastore_database_name")
        .put("impala_hive_metastore_database_host", "hive_metastore_database_host")
        .put("impala_hive_metastore_database_port", "hive_metastore_database_port")
        .put("impala_hive_metastore_database_user", "hive_metastore_database_user")
        .put("impala_hive_metastore_database_password", "hive_metastore_database_password")
        .build();

    private static final Map<String, String> HUE_DEFAULTS =
        ImmutableMap.<String, String>builder()
        .put("hive_warehouse_directory", "/user/beeswax/warehouse")
        .put("hive_metastore_database_type", "derby")
        .put("hive_metastore_database_name", "metastore_db")
        .put("hive_metastore_database_host", "localhost")
        .put("hive_metastore_database_port", "3306")
        .put("hive_metastore_database_user", "hue")
        .put("hive_metastore_database_password", "")
        .put("hive_metastore_derby_path", "/var/lib/hive/hue_beeswax_metastore/metastore_db")
        .build();

    private static final Map<String, String> IMPALA_DEFAULTS =
        ImmutableMap.<String, String>builder()
        .put("hive_warehouse_directory", "/user/hive/warehouse")
        .put("hive_metastore_database_type", "mysql")
        .put("hive_metastore_database_name", "metastore")
        .put("hive_metastore_database_host", "localhost")
        .put("hive_metastore_database_port", "3306")
        .put("hive_metastore_database_user", "hive")
        .put("hive_metastore_database_password", "")
        .build();

    private static final Map<String, String> HIVE_DEFAULTS =
        ImmutableMap.<String, String>builder()
        .put("hive_warehouse_directory", "/user/hive/warehouse")
        .put("hive_metastore_database_type", "mysql")
        .put("hive_metastore_database_name", "metastore")
        .put("hive_metastore_database_host", "localhost")
        .put("hive_metastore_database_port", "3306")
        .put("hive_metastore_database_user", "hive")
        .put("hive_metastore_database_password", "")
        .put("hive_metastore_derby_path", "/var/lib/hive/metastore_db")
        .put(BYPASS_METASTORE_CONFIG_ATTR, "false")
        .build();

    private final long cdhVersion;
    private Map<String, Config> configsByAttr = Maps.newHashMap();
    // Name of the Oozie service referenced by Hue, if any
    private String oozieName = null;

    /**
     * This is true when the MR service came from an Oozie config rather than the cluster default.
     * merge uses it to pick precedence.
     */
    private boolean isMapRedFromHue = false;

    private HiveConfig(long cdhVersion) {
      this.cdhVersion = cdhVersion;
    }

    /**
     * Returns the VALUE of the given ATTR key, if any. Null otherwise.
     */
    private String getValue(String attr) {
      Config config = configsByAttr.get(attr);
      if (null == config) {
        return null;
      }
      return config.value;
    }

    private String getMrAttr() {
      // Only versions 3, -3 and 4 are accepted. Any other cluster version throws once an MR attr
      // is needed, during setMapRed or merge.
      if (3 == cdhVersion || -3 == cdhVersion) {
        return HIVE_MAPREDUCE_ATTR_CDH3;
      } else if (4 == cdhVersion) {
        return HIVE_MAPREDUCE_ATTR_CDH4;
      }
      throw new IllegalStateException("Unsupported CDH version: " + cdhVersion);
    }

    private void setMapRed(ServiceSummary mrService) {
      if (null == mrService) {
        return;
      }
      // Null is accepted and ignored above. Any non-null service must be MAPREDUCE or YARN.
      Preconditions.checkArgument(MAPREDUCE.equals(mrService.type)
          || YARN.equals(mrService.type));
      setMapRedInternal(mrService.name);
    }

    private void setMapRed(ServiceSummary oozieService, Config mrConfig) {
      Preconditions.checkNotNull(oozieService);
      Preconditions.checkArgument(OOZIE.equals(oozieService.type));
      Preconditions.checkArgument(OOZIE_MAPREDUCE_YARN.equals(mrConfig.attr));
      Preconditions.checkNotNull(mrConfig.value);
      // The value is an MR service name read from the Oozie config.
      setMapRedInternal(mrConfig.value);
      isMapRedFromHue = true;
    }

    /**
     * Sets the given MR service as this config's Hive MR service.
     */
    private void setMapRedInternal(String mrName) {
      // Figure out the right attr name based on the CDH version
      String attr = getMrAttr();

      // Then create the config (all placeholders for untouched fields)
      Config newConfig = new Config();
      // An id of -1 and a revision of -1 are placeholders until getConfigsForPersistence assigns
      // real ones. hashCode and equals throw on a negative id, so these objects must not be used
      // as hash keys before then.
      newConfig.id = -1;
      newConfig.role_id = null;
      newConfig.attr = attr;
      newConfig.value = mrName;
      newConfig.service_id = null;
      newConfig.revision_id = -1;
      newConfig.host_id = null;
      newConfig.config_container_id = null;
      newConfig.optimistic_lock_version = 0;
      newConfig.role_config_group_id = null;

      // And finally add it to our configsByAttr map
      configsByAttr.put(attr, newConfig);
    }

    /**
     * Generates a new Hive config from scratch based on Hue or Impala fields.
     */
    private static HiveConfig generateFromSourceConfigs(List<Config> sourceConfigs,
        String serviceType, long version) {
      Preconditions.checkArgument(HUE.equals(serviceType) || IMPALA.equals(serviceType));
      HiveConfig ret = new HiveConfig(version);
      // Generate the attrs that are common between Hue and Impala (using iteration)
      for (Config sourceConfig : sourceConfigs) {
        // First common ones; a null value counts as not set, so the default below fills it in
        String newAttr = ATTR_MAPPING.get(sourceConfig.attr);
        if (null != newAttr && null != sourceConfig.value) {
          Config newConfig = HiveConfig.makeConfig(newAttr, sourceConfig.value);
          ret.configsByAttr.put(newAttr, newConfig);
        }

        // Then Hue-specific
        if (HUE.equals(serviceType) && null != sourceConfig.value
            && !sourceConfig.value.isEmpty()) {
          if (HUE_MAPREDUCE_ATTR_CDH3.equals(sourceConfig.attr)) {
            Config newConfig = HiveConfig.makeConfig(
                HIVE_MAPREDUCE_ATTR_CDH3, sourceConfig.value);
            ret.configsByAttr.put(HIVE_MAPREDUCE_ATTR_CDH3, newConfig);
          } else if (HUE_OOZIE_ATTR.equals(sourceConfig.attr)) {
            ret.oozieName = sourceConfig.value;
          }
        }
      }

      // Fill in defaults for the fields that were not set
      Set<Map.Entry<String, String>> defaults = HUE.equals(serviceType)
          ? HUE_DEFAULTS.entrySet()
          : IMPALA_DEFAULTS.entrySet();
      for (Map.Entry<String, String> entry : defaults) {
        String attr = entry.getKey();
        if (!ret.configsByAttr.containsKey(attr)) {
          Config newConfig = HiveConfig.makeConfig(attr, entry.getValue());
          ret.configsByAttr.put(attr, newConfig);
        }
      }

      // Now set the one weird config that's default for Hive configs, but not for Hue/Impala
      ret.configsByAttr.put(BYPASS_METASTORE_CONFIG_ATTR,
          HiveConfig.makeConfig(BYPASS_METASTORE_CONFIG_ATTR, "true"));

      return ret;
    }

    /**
     * Returns a Collection of {@link Config} objects for persistence. The initial
     * {@link Config} instances this {@link HiveConfig} was created from do not
     * have the appropriate ids, services, or revisions yet, so these must be
     * provided here. If the config's value is equal to its respective Hive
     * default, then it is omitted.
     */
    private Collection<Config> getConfigsForPersistence(long service_id,
        long revision_id) {
      List<Config> results = Lists.newArrayList();
      for (Config config : configsByAttr.values()) {
        String defaultValue = HIVE_DEFAULTS.get(config.attr);
        // Values equal to the Hive default are not written, so the new service keeps using its
        // default. hive_bypass_metastore_server is always "true" in generated configs and the
        // default here is "false", so that attr is always persisted.
        if (config.value.equals(defaultValue)) {
          continue;
        }
        // This assigns the real id, service and revision in place on the held Config objects.
        // Config objects shared between merged configs get these values from whichever call runs
        // last.
        config.id = generateNewConfigId();
        config.service_id = service_id;
        config.revision_id = revision_id;
        results.add(config);
      }
      return results;
    }

    /**
     * Tries to merge this {@link HiveConfig} with {@code other}.
     * Success is determined by whether all common fields have equal values among
     * both configs (null and not set are treated the same). If any are not equal,
     * the result is null.
     */
    private HiveConfig merge(HiveConfig other) {
      // Only this config's CDH version picks the MR attr name. Both sides come from one cluster,
      // so they share that version.
      String mapRedAttr = getMrAttr();
      HiveConfig mergedConfig = new HiveConfig(cdhVersion);
      mergedConfig.isMapRedFromHue = isMapRedFromHue || other.isMapRedFromHue;
      for (Map.Entry<String, Config> entry : configsByAttr.entrySet()) {
        String attr = entry.getKey();

        Config configToUse = entry.getValue();
        String value = configToUse.value;
        String otherValue = other.getValue(attr);

        final boolean isMRAttr = mapRedAttr.equals(attr);

        /* Merging is only possible if each config has either an equal value,
         * or does not set a value (i.e. take the one that's set). However,
         * for the MR attr, a value taken from Oozie wins over one that was
         * only picked as the cluster default, so such configs still merge.
         */
        if (isMRAttr) {
          // An Oozie-derived MR service outranks one picked only as the cluster default, so the
          // other side's value is dropped here and the merged config keeps the Oozie origin flag.
          // Two Oozie-derived or two default-derived values must still be equal to merge.
          if (isMapRedFromHue && !other.isMapRedFromHue) {
            otherValue = null;
            mergedConfig.isMapRedFromHue = true;
          } else if (!isMapRedFromHue && other.isMapRedFromHue) {
            configToUse = other.configsByAttr.get(attr);
            value = configToUse.value;
            otherValue = null;
            mergedConfig.isMapRedFromHue = true;
          }
        }

        // A null or missing value on the other side never blocks the merge. Any real difference
        // aborts the whole merge, so a partly built mergedConfig is discarded.
        if (otherValue == null || otherValue.equals(value)) {
          mergedConfig.configsByAttr.put(attr, configToUse);
        } else { // Can't merge
          return null;
        }
      }
      // Now add fields set in other that weren't set previously
      for (Map.Entry<String, Config> entry : other.configsByAttr.entrySet()) {
        String otherAttr = entry.getKey();
        if (!configsByAttr.containsKey(otherAttr)) {
          mergedConfig.configsByAttr.put(otherAttr, entry.getValue());
        }
      }
      return mergedConfig;
    }

    /**
     * Minimally populate a {@link Config} object.
     */
    private static Config makeConfig(String attr, String value) {
      Config newConfig = new Config();
      newConfig.id = -1;
      newConfig.role_id = null;
      newConfig.attr = attr;
      newConfig.value = value;
      newConfig.service_id = null;
      newConfig.revision_id = -1;
      newConfig.host_id = null;
      newConfig.config_container_id = null;
      newConfig.optimistic_lock_version = 0;
      newConfig.role_config_group_id = null;
      return newConfig;
    }
  }

  // ******************************************
  // Commons classes to represent each entity type
  // ******************************************
  /** Abstract class to provide common id, equals, and hashCode() */
  public static abstract class AbstractModelWithId {
    public long id;

    @Override
    public int hashCode() {
      // Ids must be non-negative. Equality is by class and id only, so two models with the same id
      // are the same map key.
      Preconditions.checkState(id >= 0, "id must be positive to get hashCode");
      return (int) (31 * id);
    }

    @Override
    public boolean equals(Object obj) {
      Preconditions.checkState(id >= 0, "id must be positive to get hashCode");
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      AbstractModelWithId other = (AbstractModelWithId) obj;
      if (id != other.id) {
        return false;
      }
      return true;
    }
  }

  /** Minimal model for a Service instance of type Hive */
  public static class HiveService extends AbstractModelWithId {
    long optimistic_lock_version;
    String name;
    String service_type;
    Long config_revision_id;
    Long cluster_id;
    int maintenance_count;
    String display_name;
  }

  /** Minimal model for revision for a Service */
  public static class ConfigRevision extends AbstractModelWithId {
    Long service_id;
    Long user_id;
    long created_instant;
    String message;
    int visible;
    Long config_container_id;
    long optimistic_lock_version;

    // Necessary for BeanListHandler
    public void setRevision_id(long revision_id) {
      this.id = revision_id;
    }

    public void setService_id(Long service_id) {
      this.service_id = service_id;
    }

    public void setUser_id(Long user_id) {
      this.user_id = user_id;
    }

    public void setCreated_instant(long created_instant) {
      this.created_instant = created_instant;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public void setVisible(int visible) {
      this.visible = visible;
    }

    public void setConfig_container_id(Long config_container_id) {
      this.config_container_id = config_container_id;
    }

    public void setOptimistic_lock_version(long optimistic_lock_version) {
      this.optimistic_lock_version = optimistic_lock_version;
    }
  }

  /** Model for a Configuration for a service or role (used to hold new configs) */
  public static class Config extends AbstractModelWithId {
    Long role_id;
    String attr;
    String value;
    Long service_id;
    long revision_id;
    Long host_id;
    Long config_container_id;
    long optimistic_lock_version;
    Long role_config_group_id;

    // Necessary for BeanListHandler
    public void setConfig_id(long config_id) {
      this.id = config_id;
    }

    public void setRole_id(Long role_id) {
      this.role_id = role_id;
    }

    public void setAttr(String attr) {
      this.attr = attr;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public void setService_id(Long service_id) {
      this.service_id = service_id;
    }

    public void setRevision_id(long revision_id) {
      this.revision_id = revision_id;
    }

    public void setHost_id(Long host_id) {
      this.host_id = host_id;
    }

    public void setConfig_container_id(Long config_container_id) {
      this.config_container_id = config_container_id;
    }

    public void setOptimistic_lock_version(long optimistic_lock_version) {
      this.optimistic_lock_version = optimistic_lock_version;
    }

    public void setRole_config_group_id(Long role_config_group_id) {
      this.role_config_group_id = role_config_group_id;
    }
  }

  /** Minimal model for a clusters, used only for collating dependent services */
  public static class ClusterSummary extends AbstractModelWithId {
    public String name;
    public long version;

    // Necessary for BeanListHandler
    public void setCluster_Id(long cluster_id) {
      this.id = cluster_id;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setVersion(long version) {
      this.version = version;
    }
  }

  /** Minimal model for a Service, used only for collating dependent services */
  public static class ServiceSummary extends AbstractModelWithId {
    public String name;
    public String type;
    public Long cluster_id;
    public Long config_revision_id;

    // Necessary for BeanListHandler
    public void setService_id(long service_id) {
      this.id = service_id;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setService_type(String service_type) {
      this.type = service_type;
    }

    public void setCluster_id(long cluster_id) {
      this.cluster_id = cluster_id;
    }

    public void setConfig_revision_id(Long config_revision_id) {
      this.config_revision_id = config_revision_id;
    }

    @Override
    public String toString() {
      return name;
    }

  }
}
