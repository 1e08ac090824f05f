/*
 * Database upgrade that finds each HUE service whose current database_dir config is absent or lies
 * under /usr/share/hue/desktop/. It gives each such service a new config revision holding an
 * old_database_dir config with that path, plus copies of the revision's other configs. runUpgrade
 * seeds id counters from the current maximum revision and config ids. It then reads the services,
 * builds the new configs, and maps each service to the role config groups linked to its current
 * revision. Finally it writes revisions, configs, service pointers and group links in batches
 * before setting SCHEMA_VERSION. initialize must run first, because every query uses the
 * connection and runner it stores.
 */
package com.wellerix.cmf.model.migration;

import com.wellerix.cmf.model.migration.models.Config;
import com.wellerix.cmf.model.migration.models.ConfigRevision;
import com.wellerix.cmf.model.migration.models.RcgSummary;
import com.wellerix.cmf.model.migration.models.ServiceSummary;
import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database upgrade that keeps the old Hue database location for existing deployments.
 */
public class MigrateHueConfigs implements DbUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(MigrateHueConfigs.class);

  // constants for querying the database
  private static final String HUE = "HUE";

  @VisibleForTesting
  static final String DB_DIR_TEMPLATE_NAME = "database_dir";
  /**
   * Attribute under which the unsafe path is kept in the new revision, leaving the original
   * database_dir config out of the copy.
   */
  private static final String OLD_DB_DIR_TEMPLATE_NAME = "old_" + DB_DIR_TEMPLATE_NAME;
  @VisibleForTesting
  static final String UNSAFE_DB_DIR = "/usr/share/hue/desktop/";
  /**
   * Path assumed when a service's current revision has no database_dir config at all.
   */
  @VisibleForTesting
  static final String OLD_DEFAULT_DB_PATH = UNSAFE_DB_DIR + "desktop.db";

  /**
   * Used only to log batch parameters at debug level, printing null parameters as <NULL>.
   */
  private static final Joiner COMMA_JOINER = Joiner.on(", ").useForNull("<NULL>");

  // for utility methods which create models (should start above all existing model ids)
  // safely initialized in initialize(Connection)
  private Long highestRevisionId = 0L;
  /**
   * Holds the last config id handed out; initialize seeds it from max(CONFIG_ID), so every
   * generated id lies above the existing rows.
   */
  private Long highestConfigId = 0L;

  // for queries
  // safely initialized in initialize(Connection)
  private QueryRunner qr;
  /**
   * Set by initialize and reused by every query and batch.
   */
  private Connection con;

  public MigrateHueConfigs() {
  }

  @Override
  public void upgradeMySQL(Connection con) {
    runUpgrade(con);
  }

  @Override
  public void upgradeOracle(Connection con) {
    runUpgrade(con);
  }

  @Override
  public void upgradePostgreSQL(Connection con) {
    runUpgrade(con);
  }

  private void runUpgrade(Connection con) {
    try {
      // Must come first: it stores the connection and runner and seeds the id counters that
      // makeConfig and createConfigs draw from.
      initialize(con);
      LOG.debug("Beginning migration of Hue Configs...");

      List<ServiceSummary> hueServices = getHueServices();

      Multimap<ServiceSummary, Config> hueConfigs = getHueNewConfigs(hueServices);
      // Groups are gathered for every Hue service, but createConfigs looks them up only for
      // services that received new configs.
      Multimap<Long, RcgSummary> rcgIds = getHueRcgIds(hueServices);
      createConfigs(hueConfigs, rcgIds);

      qr.update(con, "update SCHEMA_VERSION set VERSION=04541");

    } catch (Exception ex) {
      // propagate always throws, wrapping checked exceptions in RuntimeException, so any failure
      // aborts the upgrade before or after the version update.
      Throwables.propagate(ex);
    }
  }

  /**
   * @return a list of all hue services
   */
  private List<ServiceSummary> getHueServices() {
    return findAll(ServiceSummary.class, "select SERVICE_ID, NAME, SERVICE_TYPE, "
        + "CLUSTER_ID, CONFIG_REVISION_ID from SERVICES where SERVICE_TYPE=?", HUE);
  }

  /**
   * @return the configs for creating in the database
   */
  @VisibleForTesting
  Multimap<ServiceSummary, Config> getHueNewConfigs(List<ServiceSummary> hueServices) {
    Multimap<ServiceSummary, Config> configs = HashMultimap.create();
    for (ServiceSummary hueService : hueServices) {
      Config hueDbDirConfig = getHueDbDirConfig(hueService);
      // A null config yields the old default path, so services without a database_dir config are
      // migrated too; a non-null result selects the service.
      String oldDbPath = getUnsafeHueDbDirPath(hueDbDirConfig);
      if (oldDbPath != null) {
        configs.put(hueService, makeConfig(hueService.id, OLD_DB_DIR_TEMPLATE_NAME, oldDbPath));

        // plus all the existing configs
        List<Config> existingHueConfigs = getHueConfigsExceptDbDirConfig(hueService);
        // The copied configs get fresh ids so they can be inserted as new rows beside the
        // originals; createConfigs sets their revision id later.
        for (Config existingHueConfig : existingHueConfigs) {
          existingHueConfig.id = generateNewConfigId();
        }
        configs.putAll(hueService, existingHueConfigs);
      }
    }

    return configs;
  }

  private Multimap<Long, RcgSummary> getHueRcgIds(List<ServiceSummary> hueServices) {
    Multimap<Long, RcgSummary> rcgs = HashMultimap.create();
    for (ServiceSummary hueService : hueServices) {
      // This is the revision the service points to before migration; createConfigs later
      // overwrites config_revision_id on these same objects.
      Long revisionId = hueService.config_revision_id;
      rcgs.putAll(hueService.id, getHueRcgs(revisionId));
    }
    return rcgs;
  }

  /**
   * Gather ids of Role Config Groups used by the given revision of Hue
   */
  private List<RcgSummary> getHueRcgs(Long revisionId) {
    List<RcgSummary> hueRcgIds = findAll(RcgSummary.class,
        "select ROLE_CONFIG_GROUP_ID from CONF_REV_TO_ROLE_CONF_GRP"
        + " where REVISION_ID=?", revisionId);
    return hueRcgIds;
  }

  /**
   * @param hueDbDirConfig the old config (possibly null)
   * @return the old default path if `hueDbDirConfig` is null, its value if it lies
   * under the unsafe directory, or null otherwise.
   */
  @VisibleForTesting
  static String getUnsafeHueDbDirPath(Config hueDbDirConfig) {
    // For example, a value of /usr/share/hue/desktop/desktop.db is returned unchanged,
    // /var/lib/hue yields null, a config with a null value yields null, and a missing config
    // yields the old default path.
    String unsafePath = hueDbDirConfig == null
        ? OLD_DEFAULT_DB_PATH
        : StringUtils.startsWith(hueDbDirConfig.value, UNSAFE_DB_DIR)
        ? hueDbDirConfig.value
        : null;
    return unsafePath;
  }

  /**
   * @return all the configs of the service's current revision, except for database_dir.
   */
  private List<Config> getHueConfigsExceptDbDirConfig(ServiceSummary hueService) {
    return findAll(Config.class, "select CONFIG_ID, ROLE_ID, ATTR, VALUE, SERVICE_ID, "
        + "REVISION_ID, HOST_ID, CONFIG_CONTAINER_ID, OPTIMISTIC_LOCK_VERSION, "
        + "ROLE_CONFIG_GROUP_ID from CONFIGS where SERVICE_ID=? and REVISION_ID=? and not "
        + "ATTR=?", hueService.id, hueService.config_revision_id, DB_DIR_TEMPLATE_NAME);
  }

  /**
   * @return the database_dir config of the service's current revision, or null.
   * @pre at most one such config exist
   */
  private Config getHueDbDirConfig(ServiceSummary hueService) {
    List<Config> hueDbDirConfigs = findAll(Config.class, "select "
        + "CONFIG_ID, ROLE_ID, ATTR, VALUE, SERVICE_ID, REVISION_ID, HOST_ID, "
        + "CONFIG_CONTAINER_ID, OPTIMISTIC_LOCK_VERSION, ROLE_CONFIG_GROUP_ID from CONFIGS "
        + "where SERVICE_ID=? and REVISION_ID=? and ATTR=?",
        hueService.id, hueService.config_revision_id, DB_DIR_TEMPLATE_NAME);
    // Throws IllegalArgumentException when the revision holds more than one database_dir row.
    Preconditions.checkArgument(hueDbDirConfigs.isEmpty() || hueDbDirConfigs.size() == 1);

    return Iterables.getFirst(hueDbDirConfigs, null);
  }

  /**
   * Creates a new Config Revision and new Configs and applies it to the indicated Hue Services.
   */
  private void createConfigs(Multimap<ServiceSummary, Config> configs, Multimap<Long, RcgSummary> rcgIds) throws SQLException {
    // create ConfigRevision entries
    List<ConfigRevision> revisionsToCreate = Lists.newArrayList();
    List<ServiceSummary> servicesToUpdate = Lists.newArrayList();
    List<Config> configsToCreate = Lists.newArrayList();
    Multimap<Long, Long> rcgsToUpdate = HashMultimap.create();
    // Each service key produces one new revision, so services without an unsafe path get no
    // revision, configs or group links.
    for (Map.Entry<ServiceSummary, Collection<Config>> e : configs.asMap().entrySet()) {
      ServiceSummary hueService = e.getKey();

      ConfigRevision revision = new ConfigRevision();
      revision.id = generateNewRevisionId();

      revision.service_id = hueService.id;
      revision.user_id = null;
      revision.created_instant = new Instant().getMillis();
      revision.message = "Created during Hue upgrade";
      revision.visible = 1;  // made true
      revision.config_container_id = null;
      revision.optimistic_lock_version = 0;

      revisionsToCreate.add(revision);
      for (Config config : e.getValue()) {
        // Configs from makeConfig carry revision id -1 and copied ones the old revision id; both
        // are repointed to the new revision here.
        config.revision_id = revision.id;
        configsToCreate.add(config);
      }
      // Links the new revision to the same role config groups as the service's previous revision.
      for (RcgSummary rcg: rcgIds.get(hueService.id)) {
        rcgsToUpdate.put(revision.id, rcg.id);
      }

      // This mutation is what the SERVICES update in insertConfigs writes back.
      hueService.config_revision_id = revision.id;
      servicesToUpdate.add(hueService);
    }

    insertConfigs(revisionsToCreate, servicesToUpdate, rcgsToUpdate, configsToCreate);
  }

  /**
   * Writes four batches in order: each revision row is inserted before the configs, service
   * pointers and group links that refer to its id.
   */
  private void insertConfigs(
      List<ConfigRevision> revisionsToCreate,
      List<ServiceSummary> servicesToUpdate,
      Multimap<Long, Long> rcgsToUpdate,
      List<Config> configsToCreate) throws SQLException {
    // batch create them in db
    String sql = "insert into CONFIG_REVISIONS (REVISION_ID, SERVICE_ID, USER_ID, CREATED_INSTANT, MESSAGE, VISIBLE, CONFIG_CONTAINER_ID, OPTIMISTIC_LOCK_VERSION) values (?, ?, ?, ?, ?, ?, ?, ?)";

    LOG.debug(sql);
    // Builds one parameter array per revision; the order of toParams must match the column list in
    // the insert.
    Object[][] params = new Object[revisionsToCreate.size()][];
    for (int i = 0; i < revisionsToCreate.size(); i++) {
      ConfigRevision revision = revisionsToCreate.get(i);
      params[i] = revision.toParams();
      LOG.debug(COMMA_JOINER.join(params[i]));
    }
    qr.batch(con, sql, params);

    // create configs in db
    sql = "insert into CONFIGS (CONFIG_ID, ROLE_ID, ATTR, VALUE, SERVICE_ID, REVISION_ID, "
        + "HOST_ID, CONFIG_CONTAINER_ID, OPTIMISTIC_LOCK_VERSION, ROLE_CONFIG_GROUP_ID) "
        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    LOG.debug(sql);
    params = new Object[configsToCreate.size()][];
    for (int i = 0; i < configsToCreate.size(); i++) {
      Config config = configsToCreate.get(i);
      params[i] = config.toParams();
      LOG.debug(COMMA_JOINER.join(params[i]));
    }
    qr.batch(con, sql, params);

    // update the service's revision id
    sql = "update SERVICES set CONFIG_REVISION_ID=? where SERVICE_ID=?";
    LOG.debug(sql);
    params = new Object[servicesToUpdate.size()][];
    for (int i = 0; i < servicesToUpdate.size(); i++) {
      ServiceSummary service = servicesToUpdate.get(i);
      params[i] = new Object[] {service.config_revision_id, service.id};
      LOG.debug(COMMA_JOINER.join(params[i]));
    }
    qr.batch(con, sql, params);

    // update the role config groups
    sql = "insert into CONF_REV_TO_ROLE_CONF_GRP (REVISION_ID, ROLE_CONFIG_GROUP_ID) values (?, ?)";
    LOG.debug(sql);
    params = new Object[rcgsToUpdate.size()][];
    // A Multimap has no index, so a separate counter fills the array; size() counts every revision
    // and group pair.
    int i = 0;
    for (Map.Entry<Long, Long> e : rcgsToUpdate.entries()) {
      params[i] = new Object[] { e.getKey(), e.getValue() };
      LOG.debug(COMMA_JOINER.join(params[i]));
      i++;
    }
    qr.batch(con, sql, params);
  }

  private void initialize(Connection con) throws SQLException {
    this.con = con;
    qr = new QueryRunner();

    // With a maximum revision id of 57, for example, the first generated revision id is 58.
    highestRevisionId = queryHighestRevisionId();
    highestConfigId = queryHighestConfigId();
  }

  /**
   * @return a new config belonging to serviceId with the new value.
   */
  @VisibleForTesting
  Config makeConfig(Long service_id, String attr, String value) {
    Config newConfig = new Config();
    newConfig.id = generateNewConfigId();
    newConfig.role_id = null;
    newConfig.attr = attr;
    newConfig.value = value;
    newConfig.service_id = service_id;
    // Marks the revision as unset until createConfigs assigns the new revision id.
    newConfig.revision_id = -1;

    // revisionId is now being set by caller
    newConfig.host_id = null;
    newConfig.config_container_id = null;
    newConfig.optimistic_lock_version = 0;
    newConfig.role_config_group_id = null;
    return newConfig;
  }

  /**
   * @return a unique id for a new config revision
   */
  private long generateNewRevisionId() {
    // Pre-increment, so repeated calls return consecutive ids above the seeded maximum: 58, then
    // 59.
    highestRevisionId++;
    return highestRevisionId;
  }

  /**
   * @return a unique id for a new config
   */
  private long generateNewConfigId() {
    highestConfigId++;
    return highestConfigId;
  }

  private Long queryHighestRevisionId() throws SQLException{
    return queryLong("select max(REVISION_ID) from CONFIG_REVISIONS");
  }

  private Long queryHighestConfigId() throws SQLException {
    return queryLong("select max(CONFIG_ID) from CONFIGS");
  }

  private Long queryLong(String sql) throws SQLException {
    Number result = qr.query(con, sql, new ScalarHandler<Number>());
    // Returns null when the scalar is null, as max over an empty table is in SQL.
    return null == result ? null : result.longValue();
  }

  /**
   * Maps each result row to a new instance of klass with the DbUtils BeanListHandler, matching
   * columns to properties by name, and wraps SQLException unchecked.
   */
  private <T> List<T> findAll(Class<T> klass, String sql, Object... params) {
    try {
      return qr.query(
          con, sql, new BeanListHandler<T>(klass), params);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }
}
