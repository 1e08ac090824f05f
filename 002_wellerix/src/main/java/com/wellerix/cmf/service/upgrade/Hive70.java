/*
 * Upgrades a Hive service's configuration for registered version 7.0.0, across two phases that
 * share state through the upgrade session. In convertConfigs, Hive is first given an HDFS
 * dependency. Sentry and Navigator presence and the old warehouse path are then recorded in the
 * session. When one dependent Hive on Tez service exists, non-default service, HS2 and environment
 * settings are copied into it, and Hive's HS2 roles are then removed. Listed keys are also
 * stripped from safety valve XML, and Navigator settings are deleted. In convertPostVersionChange
 * the session flags are read back to wire Ranger and Atlas, and the upgrade fails if dependencies
 * are still unsatisfied.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezParams;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.service.yarn.FSSerializer;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.config.ConfigUtil;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Upgrade handler for the Hive service when upgrading to 7.0.0.
 */
@RegisteredVersion("7.0.0")
public class Hive70 extends AbstractUpgradeHandler {
  private static final Logger LOG = LoggerFactory.getLogger(Hive70.class);
  /**
   * Upgrade-session key under which convertConfigs stores Hive's warehouse directory as it stood
   * before any config was changed; it is public, so code outside this class can look the value up
   * by the same key.
   */
  public static final String OLD_WH_KEY = "hive70.old_wh_path";
  /**
   * Session keys holding the text "true" or "false", written by markSentryAndNavigatorDependencies
   * during convertConfigs and read with getBoolean by ensureSecurityAndAuditServicesSet during
   * convertPostVersionChange, so they carry state from one phase to the other.
   */
  @VisibleForTesting
  static final String HIVE_SENTRY_DEPENDENCY_PRESENT = "hive70.sentry_present";
  @VisibleForTesting
  static final String HIVE_NAV_DEPENDENCY_PRESENT = "hive70.navigator_present";

  /**
   * Message keys for the single confirmation that getConfirmations returns.
   */
  public enum I18nKeys implements I18nKey {
    HIVE_MAJOR_VERSION_3_CHANGES,
    HIVE_MAJOR_VERSION_3_CHANGES_CONFIRMATION;

    @Override
    public String getKey() {
      // The key is the fixed prefix plus the lowercased constant name, so
      // HIVE_MAJOR_VERSION_3_CHANGES becomes
      // "message.command.cluster.upgrade.hive.cdh70.hive_major_version_3_changes".
      return "message.command.cluster.upgrade.hive.cdh70." + this.name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      // Neither message takes format arguments.
      return 0;
    }

  }

  /**
   * List of param specs whose key-value should be copied from Hive to Hive on Tez.
   */
  @VisibleForTesting
  static final Set<ParamSpec<?>> TRANSFERRABLE_SERVICE_PARAMSPECS = ImmutableSet.of(
     HiveParams.HIVE_KERBEROS_PRINC,
     HiveParams.HIVE_PROCESS_USER_NAME,
     HiveParams.HIVE_PROCESS_GROUP_NAME,
     HiveParams.HIVE_AUX_JARS_PATH_DIR,
     HiveParams.HIVE_REDUCE_TASKS,
     HiveParams.HIVE_BYTES_PER_REDUCER,
     HiveParams.HIVE_EXEC_COPYFILE_MAXSIZE,
     HiveParams.HIVE_SET_UGI,
     HiveParams.HIVE_BYPASS_METASTORE_SERVER,
     HiveParams.HS2_ENABLE_SSL,
     HiveParams.HS2_KEYSTORE_PATH,
     HiveParams.HS2_KEYSTORE_PASSWORD,
     HiveParams.HS2_TRUSTSTORE_FILE,
     HiveParams.HS2_TRUSTSTORE_PASSWORD,
     HiveParams.HS2_ENABLE_LDAP_AUTH,
     HiveParams.HS2_LDAP_URI,
     HiveParams.HS2_LDAP_DOMAIN,
     HiveParams.HS2_LDAP_BASEDN,
     HiveParams.HIVE_AUDIT_LOG_DIR,
     HiveParams.HIVE_MAX_AUDIT_LOG_FILE_SIZE,
     HiveParams.HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP,
     HiveParams.HIVE_MAX_LINEAGE_LOG_SIZE,
     HiveParams.HIVE_LINEAGE_LOG_DIR,
     HiveParams.HIVE_MAX_REDUCERS,
     HiveParams.HIVE_REPLICATION_SAFETY_VALVE,
     HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE,
     HiveParams.HIVE_CORE_SITE_SAFETY_VALVE,
     HiveParams.HIVE_SAFETY_VALVE
  );

  /**
   * List of param specs whose key-value should be copied from HS2 to Hive on Tez HS2.
   */
  @VisibleForTesting
  static final Set<ParamSpec<?>> TRANSFERRABLE_HS2_PARAMSPECS = ImmutableSet.of(
      HiveParams.HS2_PARALLEL_COMPILATION_GLOBAL_LIMIT,
      HiveParams.HS2_MIN_THREADS,
      HiveParams.HS2_LOAD_BALANCER,
      HiveParams.HS2_PORT,
      HiveParams.HS2_LOG_DIR,
      HiveParams.HS2_OPERATIONS_LOG_ENABLE,
      HiveParams.HS2_OPERATIONS_LOG_DIR,
      HiveParams.HS2_JAVA_OPTS,
      HiveParams.HS2_ENABLE_EXPLAIN_OUPUT,
      HiveParams.HS2_ENABLE_MAP_JOIN,
      HiveParams.HS2_OPTIMIZE_INDEX_FILTER,
      HiveParams.HS2_OPTIMIZE_BUCKETMAPJOIN_SORTEDMERGE,
      HiveParams.HS2_SMBJOIN_CACHE_ROWS,
      HiveParams.HS2_VECTORIZED_GROUPBY_CHECKINTERVAL,
      HiveParams.HS2_VECTORIZED_GROUPBY_FLUSH_RATIO,
      HiveParams.HS2_VECTORIZED_ENABLED,
      HiveParams.HS2_VECTORIZED_REDUCE_ENABLED,
      HiveParams.HS2_VECTORIZED_INPUT_FORMAT_ENABLED,
      HiveParams.HS2_VECTORIZED_USE_CHECKED_EXPRESSIONS,
      HiveParams.HS2_VECTORIZED_ADAPTER_USAGE_MODE,
      HiveParams.HS2_VECTORIZED_USE_VECTOR_SERDE_DESERIALZE,
      HiveParams.HS2_MERGE_MAPFILES,
      HiveParams.HS2_MERGE_MAPREDFILES,
      HiveParams.HS2_MERGE_SMALLFILES_AVGSIZE,
      HiveParams.HS2_MERGE_SIZE_PER_TASK,
      HiveParams.HS2_OPTIMIZE_REDUCEDEDUPLICATION,
      HiveParams.HS2_OPTIMIZE_REDUCEDEDUPLICATION_MIN_REDUCER,
      HiveParams.HS2_MAP_AGGR,
      HiveParams.HS2_MAP_AGGR_HASH_MEMORY_RATIO,
      HiveParams.HS2_OPTIMIZE_SORT_DYNAMIC_PARTITION,
      HiveParams.HS2_STATS_FETCH_COLUMN_STATS,
      HiveParams.HS2_EXEC_SCRATCH_DIR,
      HiveParams.HS2_EXEC_LOCAL_SCRATCH_DIR,
      HiveParams.HS2_DOWNLOADED_RESOURCES_DIR,
      HiveParams.HS2_SESSION_CHECK_INTERVAL,
      HiveParams.HS2_IDLE_OPERATION_TIMEOUT,
      HiveParams.HS2_IDLE_SESSION_TIMEOUT,
      HiveParams.HS2_IDLE_SESSION_TIMEOUT_CHECK_OPERATION,
      HiveParams.HS2_WEBUI_BIND_WILDCARD,
      HiveParams.HS2_WEBUI_PORT,
      HiveParams.HS2_WEBUI_MAX_THREADS,
      HiveParams.HS2_WEBUI_ENABLE_SSL,
      HiveParams.HS2_WEBUI_KEYSTORE_PASSWORD,
      HiveParams.HS2_WEBUI_KEYSTORE_PATH,
      HiveParams.HS2_JOB_CREDSTORE_PASSWORD,
      HiveParams.HS2_JOB_CREDSTORE_LOCATION,
      HiveParams.HS2_MOVE_FILES_THREAD_COUNT,
      HiveParams.HS2_BLOBSTORE_USE_BLOBSTORE_AS_SCRATCHDIR,
      HiveParams.HS2_LOAD_DYNAMIC_PARTITIONS_THREAD_COUNT,
      HiveParams.HS2_INPUT_LISTING_MAX_THREADS,
      HiveParams.HS2_MSCK_REPAIR_BATCH_SIZE,
      HiveParams.HIVE_METRICS_SAMPLE_LOGGING_FREQUENCY,
      HiveParams.HS2_LOCK_QUERY_STRING_MAX_LENGTH,
      HiveParams.HS2_RESTRICT_ORDERBY_WITH_NO_LIMIT,
      HiveParams.HS2_RESTRICT_PARTITIONED_SCANS_NO_FILTER,
      HiveParams.HS2_RESTRICT_UNSAFE_COMPARISON,
      HiveParams.HS2_RESTRICT_CROSS_JOINS,
      HiveParams.HS2_RESTRICT_LOAD_BUCKETED_TABLE,
      HiveParams.HIVE_CLIENT_METASTORE_CONNECTION_RETRIES,

      HiveParams.HS2_AUTO_CONVERT_JOIN_NOCONDITIONALTASK_SIZE,
      HiveParams.HS_FETCH_TASK_CONVERSION,
      HiveParams.HS_FETCH_TASK_CONVERSION_THRESHOLD,
      HiveParams.HS2_LIMIT_PUSHDOWN_MEMORY_USAGE,
      HiveParams.HS2_IDLE_SESSION_TIMEOUT,

      HiveParams.HS2_MAX_THREADS,
      // Safety valves
      HiveParams.HS2_CORE_SITE_SAFETY_VALVE,
      HiveParams.HS2_SAFETY_VALVE
  );

  /**
   * Property names that removeInvalidSafetyValveOverrides drops from the Hive on Tez service, Hive
   * on Tez HS2 and Hive Metastore safety valves; a property is matched on the exact,
   * case-sensitive text of its name element.
   */
  private static final Set<String> INVALID_SAFETYVALVE_OVERRIDES =
      ImmutableSet.of("datanucleus.connectionPoolingType",
          "hive.async.log.enabled",
          "hive.cbo.enable",
          "hive.cbo.show.warnings",
          "hive.compactor.worker.threads",
          "hive.compute.query.using.stats",
          "hive.conf.hidden.list",
          "hive.conf.restricted.list",
          "hive.default.fileformat.managed",
          "hive.driver.parallel.compilation",
          "hive.exec.dynamic.partition.mode",
          "hive.exec.post.hooks",
          "hive.execution.engine",
          "hive.limit.optimize.enable",
          "hive.mapjoin.hybridgrace.hashtable",
          "hive.mapred.reduce.tasks.speculative.execution",
          "hive.metastore.aggregate.stats.cache.enabled",
          "hive.metastore.disallow.incompatible.col.type.changes",
          "hive.metastore.dml.events",
          "hive.metastore.event.message.factory",
          "hive.metastore.uri.selection",
          "hive.metastore.warehouse.dir",
          "hive.optimize.metadataonly",
          "hive.script.operator.env.blacklist",
          "hive.security.authorization.sqlstd.confwhitelist",
          "hive.security.command.whitelist",
          "hive.server2.enable.doAs",
          "hive.server2.support.dynamic.service.discovery",
          "hive.server2.tez.initialize.default.sessions",
          "hive.service.metrics.file.location",
          "hive.stats.column.autogather",
          "hive.stats.deserialization.factor",
          "hive.support.special.characters.tablename",
          "hive.tez.auto.reducer.parallelism",
          "hive.tez.bucket.pruning",
          "hive.tez.container.size",
          "hive.tez.exec.print.summary",
          "hive.txn.manager",
          "hive.vectorized.execution.mapjoin.minmax.enabled",
          "hive.vectorized.execution.mapjoin.native.fast.hashtable.enabled",
          "hive.vectorized.use.row.serde.deserialize");

  /**
   * Supplies the operations manager, the service handler registry and the upgrade handler registry
   * that the conversion and command-listing steps use.
   */
  private ServiceDataProvider sdp;

  public Hive70(ServiceDataProvider sdp) {
    super("HIVE");
    this.sdp = sdp;
  }

  /**
   * Transfers configs from Hive to a dependent Hive on Tez service, removes invalid safety
   * valve overrides, deletes the legacy HiveServer2 roles and configs from Hive, and removes
   * the Navigator configs of Hive.
   */
  @Override
  public void convertConfigs(CmfEntityManager em, DbService hive) {
    // Runs first so Hive has an HDFS dependency before anything is copied or deleted; it throws if
    // neither an HDFS setting nor a Yarn setting leading to HDFS can be found.
    ensureHDFSDependencySet(em, hive);

    // Hive on Tez services that depend on this Hive service; the check below allows zero or one of
    // them.
    List<DbService> hiveOnTezServices = DependencyUtils
        .getDependentServicesOfType(em, sdp.getServiceHandlerRegistry(), hive,
            "HIVE_ON_TEZ");
    DbService hiveOnTez = null;
    // Metastore roles stay with Hive and are collected here for the safety valve cleanup further
    // down.
    Set<DbRole> hiveHMSs = hive.getRolesWithType(HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
    // Both HS2 sets stay null when no Hive on Tez service exists, which is why every HS2-related
    // step below is guarded by hiveOnTez != null.
    Set<DbRole> hiveOnTezHS2s = null;
    Set<DbRole> hiveHS2s = null;

    if (hiveOnTezServices.size() > 1) {
      throw new IllegalStateException(
          "Expected either 1 or 0 HiveOnTez service dependencies. Got " +
              hiveOnTezServices.size());
    }
    if (hiveOnTezServices.size() == 1) {
      hiveOnTez = hiveOnTezServices.get(0);
      hiveOnTezHS2s = hiveOnTez.getRolesWithType(HiveOnTezServiceHandler.RoleNames.HIVESERVER2
          .name());
      hiveHS2s = hive.getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2.name());
    }

    // These checks stop the upgrade before anything is written. The count check also lets
    // mapHS2Instances pair every leftover role by position; for example, 2 Hive HS2 roles against
    // 2 Hive on Tez HS2 roles passes, while 2 against 1 throws.
    if (hiveOnTez != null && hiveHS2s == null) {
      throw new IllegalStateException("No legacy HS2 instances to copy configuration from.");
    }
    if (hiveOnTez != null && hiveOnTezHS2s == null) {
      throw new IllegalStateException("No Hive on Tez / HS2 instances to copy configuration to.");
    }
    if (hiveOnTez != null && hiveOnTezHS2s.size() != hiveHS2s.size()) {
      throw new IllegalStateException(
          "HS2 role count in Hive and Hive on Tez services should match.");
    }

    OperationsManager om = sdp.getOperationsManager();
    UpgradeStateManager usm = sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();
    // Must run before removeNavigatorParams at the end, because it reads the Navigator collection
    // settings that step deletes.
    markSentryAndNavigatorDependencies(em, usm, hive);

    if (hiveOnTez != null) {
      ServiceHandler hiveSvcHandler = sdp.getServiceHandlerRegistry().get(hive);
      ServiceHandler hiveOnTezSvcHandler = sdp.getServiceHandlerRegistry().get(hiveOnTez);
      HiveServer2RoleHandler hiveHS2RoleHandler = (HiveServer2RoleHandler) hiveSvcHandler
          .getRoleHandler(HiveServiceHandler.RoleNames.HIVESERVER2.name());
      HiveServer2RoleHandler hiveOnTezHS2RoleHandler = (HiveServer2RoleHandler)
          hiveOnTezSvcHandler.getRoleHandler(HiveOnTezServiceHandler.RoleNames.HIVESERVER2.name());

      // Transfer service-level configs to Tez first.
      for (ParamSpec<?> paramSpec : TRANSFERRABLE_SERVICE_PARAMSPECS) {
        // Only a non-null value that differs from the default for Hive's service version is
        // copied, so Hive on Tez keeps its own default wherever Hive had the default.
        transferServiceConfig(em, om, paramSpec, hive, hiveOnTez);
      }

      // A one-entry map lets the shared helper copy Hive's service environment safety valve into
      // Hive on Tez's own environment safety valve param at service level.
      transferEnvSafetyValves(em, om,
          ImmutableMap.of(hive, hiveOnTez),
          hiveSvcHandler.getEnvironmentSafetyValveForService(),
          hiveOnTezSvcHandler.getEnvironmentSafetyValveForService());

      // Transfer HS2 configs to Tez.
      // Map HS2 instance config from Hive and HoT in the same host.
      Map<DbRole, DbRole> hs2InstanceMap = mapHS2Instances(hiveHS2s, hiveOnTezHS2s);

      // Each HS2 param is read from a Hive HS2 role and written on its paired Hive on Tez HS2
      // role.
      for (ParamSpec<?> paramSpec : TRANSFERRABLE_HS2_PARAMSPECS) {
        transferRoleConfig(em, om, paramSpec, hiveOnTez, hs2InstanceMap);
      }

      // Transfer HS2 environment safety valves.
      transferEnvSafetyValves(em, om,
          hs2InstanceMap,
          hiveHS2RoleHandler.getEnvironmentSafetyValveForRole(),
          hiveOnTezHS2RoleHandler.getEnvironmentSafetyValveForRole());
    }
    // Explicitly save the original warehouse directory used by Hive.
    try {
      // Read before any HS2 config is deleted and stored in the upgrade session under OLD_WH_KEY;
      // a null value stops the upgrade with IllegalArgumentException, as does a parse failure.
      String oldWHPath = HiveParams.HIVE_WAREHOUSE_DIRECTORY.extract(hive);
      if (oldWHPath == null) {
        throw new IllegalArgumentException("Hive warehouse directory should be set.");
      }
      usm.getSession().putValue(OLD_WH_KEY, oldWHPath);
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(e);
    }

    if (hiveOnTez != null) {
      // Remove invalid safety valve overrides.
      removeInvalidSafetyValveOverrides(em, om, hiveOnTez, HiveParams.HIVE_SAFETY_VALVE);
      for (DbRole hotHS2 : hiveOnTezHS2s) {
        removeInvalidSafetyValveOverrides(em, om, hotHS2, HiveParams.HS2_SAFETY_VALVE);
      }
    }
    // Metastore safety valves are filtered whether or not a Hive on Tez service exists.
    for (DbRole hms : hiveHMSs) {
      removeInvalidSafetyValveOverrides(em, om, hms, HiveParams.HIVE_METASTORE_SAFETY_VALVE);
    }

    if (hiveOnTez != null) {
      // Remove role group configs from Hive HS2.
      for (DbRoleConfigGroup rcg :
          hive.getRoleConfigGroups(HiveServiceHandler.RoleNames.HIVESERVER2.name())) {
        // Clears every config in each Hive HS2 role config group; this happens only after all HS2
        // values were copied, since the copy reads from these roles.
        RoleConfigGroupUtils.deleteConfigsFromGroup(em, rcg);
      }

      // Remove HS2-related service configs from old Hive instance.
      for (ParamSpec<?> paramSpec : HiveParams.SERVICE_PARAMS) {
        // Only service params emitted solely for HS2 role types, gateway types aside, are deleted;
        // params also emitted for other role types remain on Hive.
        if (isHS2OnlyParamSpec(paramSpec)) {
          om.deleteConfigIfFound(em, paramSpec, hive, null, null, null, null);
        }
      }
      // Remove HS2 roles from Hive.
      for (DbRole hs2 : hiveHS2s) {
        // HS2 roles are deleted last in this block, after both their configs and the HS2-only
        // service params were read and cleared.
        om.deleteRole(em, hs2.getId());
      }
    }

    // Remove all Hive Navigator configs.
    removeNavigatorParams(em, hive, om);

    // The base-class conversion runs after every Hive-specific change, so it sees Hive without its
    // HS2 roles and Navigator settings.
    super.convertConfigs(em, hive);
  }

  /**
   * Copies environment safety valve maps from each key entity to its value entity. The key's type
   * picks the write: for a service the value is set at service level, and for a role it is set on
   * the target role under the target role's own service. Sources without a value are skipped, and
   * a parse failure is rethrown as IllegalArgumentException, ending the whole transfer.
   */
  private static void transferEnvSafetyValves(CmfEntityManager em, OperationsManager om,
      Map<? extends ConfigValueProvider, ? extends ConfigValueProvider> entityPairs,
      EnvironmentParamSpec sourceParam, EnvironmentParamSpec targetParam) {
    try {
      for (Map.Entry<? extends ConfigValueProvider, ? extends ConfigValueProvider> entry : entityPairs
          .entrySet()) {
        Map<String, String> value = sourceParam.extract(entry.getKey());
        if (value == null) {
          continue;
        }
        ConfigValueProvider target = entry.getValue();
        if (entry.getKey() instanceof DbService) {
          om.setConfig(em, targetParam, value, (DbService) target, null, null, null, null);
        } else if (entry.getKey() instanceof DbRole) {
          om.setConfig(em, targetParam, value, ((DbRole) target).getService(),
              (DbRole) target, null, null, null);
        }
      }
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Stores in the upgrade session whether Hive has a Sentry dependency and whether
   * Navigator is present with audit or lineage collection enabled.
   */
  private static void markSentryAndNavigatorDependencies(CmfEntityManager em, UpgradeStateManager usm, DbService hive) {
    try {
      DbService sentryService = HiveParams.SENTRY.extract(hive);
      Boolean auditEnabled = HiveParams.NAVIGATOR_COLLECTION_ENABLED.extract(hive);
      Boolean lineageEnabled = HiveParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED.extract(hive);
      // Sentry counts as present whenever Hive's Sentry dependency is set, with no further check.
      boolean isSentryEnabled = (sentryService != null);

      // Navigator counts only when some management service has a Navigator role and Hive has audit
      // or lineage collection on; for example, a Navigator role with both collections off stores
      // "false".
      boolean isNavigatorEnabled = isNavigatorPresent(em, hive) && (auditEnabled || lineageEnabled);
      // Values are stored as "true" or "false" text and read back with getBoolean in
      // ensureSecurityAndAuditServicesSet.
      usm.getSession().putValue(HIVE_NAV_DEPENDENCY_PRESENT, Boolean.toString(isNavigatorEnabled));
      usm.getSession().putValue(HIVE_SENTRY_DEPENDENCY_PRESENT, Boolean.toString(isSentryEnabled));
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Go through given config param for override configs and remove
   * the configs listed in INVALID_SAFETYVALVE_OVERRIDES.
   */
  private static void removeInvalidSafetyValveOverrides(CmfEntityManager em, OperationsManager om,
      ConfigValueProvider entity, ParamSpec<String> safetyValveParam) {
    try {
      String stringValue = safetyValveParam.extract(entity);
      // An unset or empty safety valve is left untouched, and nothing is written for it.
      if (StringUtils.isEmpty(stringValue)) {
        return;
      }

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs in the snippet.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder builder = dbf.newDocumentBuilder();
      // The stored snippet goes through ConfigUtil.getValidXmlDocForHadoopConfSnippet before
      // parsing, and the result is encoded as UTF-8 bytes for the parser.
      Document doc = builder.parse(
          new ByteArrayInputStream(
              ConfigUtil.getValidXmlDocForHadoopConfSnippet(stringValue).getBytes("UTF-8")));

      // Processing per-property.
      Element root = doc.getDocumentElement();
      // Only direct children of the root are examined; anything that is not a property element,
      // including the whitespace text between properties, is left out of the result.
      NodeList properties = root.getChildNodes();
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < properties.getLength(); i++) {
        Node property = properties.item(i);
        if ("property".equals(property.getNodeName())) {
          NodeList propertyChildren = property.getChildNodes();
          // The property is appended whole, with its value and any other children, as soon as a
          // name child with an allowed name is found; the break keeps each property from being
          // appended more than once. A property with no name child is dropped. For example, a
          // property named hive.cbo.enable is dropped, while hive.exec.parallel is kept.
          for (int j = 0; j < propertyChildren.getLength(); j++) {
            Node propertyChild = propertyChildren.item(j);
            // If the override config key is not in the list of invalid ones, then append to output.
            if ("name".equals(propertyChild.getNodeName())
                && !INVALID_SAFETYVALVE_OVERRIDES.contains(propertyChild.getFirstChild().getNodeValue())) {
              result.append(FSSerializer.xmlToString(property, false));
              break;
            }
          }
        }
      }
      // The filtered text replaces the whole safety valve even when nothing was removed; a snippet
      // whose properties are all invalid becomes an empty string.
      String resultStringValue = result.toString();
      if (entity instanceof DbService) {
        DbService service = (DbService) entity;
        om.setConfig(em, safetyValveParam, resultStringValue, service, null, null, null, null);
      } else if (entity instanceof DbRole) {
        DbRole role = (DbRole) entity;
        om.setConfig(em, safetyValveParam, resultStringValue, role.getService(), role, null, null, null);
      }
      // Logs the original and filtered character counts, for example 900 vs 640 when some
      // properties were dropped.
      LOG.info("Safety valve length after removing invalid overrides: " + stringValue.length() + " vs "
          + resultStringValue.length());
    } catch (ParamParseException | TransformerException | ParserConfigurationException | IOException | SAXException e) {
      // Any parse, transform or I/O failure is rethrown unchecked and stops the conversion.
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Copies a non-default service config value from the source service to the target service.
   */
  private <T> void transferServiceConfig(CmfEntityManager em, OperationsManager om,
       ParamSpec<T> param, DbService sourceService, DbService targetService) {
    try {
      T value = param.extract(sourceService);
      // The value is compared with equals against the default for the source service's version;
      // for example, a reducer count equal to that default is skipped, so the target keeps its own
      // default.
      if (value != null && !value.equals(param.getDefaultValue(sourceService.getServiceVersion()))) {
        om.setConfig(em, param, value, targetService, null, null, null, null);
      }
    } catch (ParamParseException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Copies a non-default role config value from each source role to its paired target role.
   */
  private <T> void transferRoleConfig(CmfEntityManager em, OperationsManager om,
       ParamSpec<T> param, DbService targetService, Map<DbRole, DbRole> rolePair) {
    // Pairs are processed in the map's iteration order; an exception thrown inside the lambda
    // escapes forEach and leaves the remaining pairs unprocessed.
    rolePair.entrySet().forEach(p -> {
      try {
        T value = param.extract(p.getKey());
        // The default comes from the source role's service version, because the source holds the
        // value being compared.
        if (value != null && !value.equals(param.getDefaultValue(p.getKey().getService().getServiceVersion()))) {
          // Written on the paired Hive on Tez role, under the target service passed in.
          om.setConfig(em, param, value, targetService, p.getValue(), null, null, null);
        }
      } catch (ParamParseException e) {
          throw new IllegalArgumentException(e);
      }
    });
  }

  /**
   * Pairs each Hive HS2 role with a Hive on Tez HS2 role, preferring roles on the same host. The
   * first pass matches equal hosts and removes each matched target so it cannot be reused; the
   * second pairs leftovers by list position. Example: Hive HS2 on hosts A and B and Hive on Tez
   * HS2 on A and C gives A to A, then B to C. Positional pairing needs as many leftover targets as
   * sources; convertConfigs checks that the two sets are the same size.
   */
  private static Map<DbRole, DbRole> mapHS2Instances(Set<DbRole> hiveHS2s, Set<DbRole> hiveOnTezHS2s) {
    // Copied into lists because the second pass needs positional access and the first pass removes
    // matched targets.
    LinkedList<DbRole> hiveSet = new LinkedList<>(hiveHS2s);
    LinkedList<DbRole> hotSet = new LinkedList<>(hiveOnTezHS2s);
    Map<DbRole, DbRole> hs2InstanceMap = new HashMap<>();
    for (DbRole hiveHS2 : hiveSet) {
      DbHost host = hiveHS2.getHost();
      for (Iterator<DbRole> it = hotSet.iterator(); it.hasNext(); ) {
        DbRole hotHS2 = it.next();
        if (hotHS2.getHost().equals(host)) {
          hs2InstanceMap.put(hiveHS2, hotHS2);
          it.remove();
        }
      }
    }
    // Drops matched sources so index i below walks only unmatched ones, alongside the targets
    // still left in hotSet.
    hiveSet.removeAll(hs2InstanceMap.keySet());
    // choose any one-to-one mapping between remaining hosts.
    for (int i = 0; i < hiveSet.size(); i++) {
      hs2InstanceMap.put(hiveSet.get(i), hotSet.get(i));
    }
    return hs2InstanceMap;
  }

  /**
   * Returns {@code true} if, ignoring gateway role types, the param is emitted
   * for at least one role type and only for HS2 role types.
   */
  private static boolean isHS2OnlyParamSpec(ParamSpec<?> paramSpec) {
    // Copied into a new HashSet so removeAll does not change the set returned by the param spec.
    Set<Enum<?>> roles = new HashSet<>(paramSpec.getRoleTypesToEmitFor());
    roles.removeAll(HiveParams.ALL_GATEWAY);
    // Sets.difference gives the non-gateway role types that are not HS2 types. Example: a spec
    // emitted for one HS2 type and one gateway type leaves only the HS2 type, the difference is
    // empty and differs from roles, so the result is true; a spec also emitted for the metastore
    // leaves that type in the difference, so the result is false.
    Set<Enum<?>> nonHS2types = Sets.difference(roles, HiveParams.ALL_HS2);
    // The second test only rules out an empty role set, since an empty difference equals roles
    // exactly when roles is empty.
    if (nonHS2types.isEmpty() && !roles.equals(nonHS2types)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * First we ensure that dependencies are set up.
   * Then we ensure that all runtime dependencies are satisfied.
   */
  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService hive) {
    OperationsManager om = sdp.getOperationsManager();
    UpgradeStateManager usm = sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();
    // Reads the session flags written during convertConfigs, so it depends on that phase having
    // run in the same upgrade session.
    ensureSecurityAndAuditServicesSet(em, om, usm, hive);
    // Any dependency still unsatisfied after Ranger and Atlas are wired aborts the upgrade, with
    // the service name in the message.
    if (DependencyUtils.getAllDependencies(hive, sdp.getServiceHandlerRegistry(), em, false)
        .getUnsatisfied().size() > 0) {
      throw new IllegalStateException(hive.getName()+" service has unsatisfied dependencies.");
    }
  }

  private static boolean isNavigatorPresent(CmfEntityManager em, DbService service) {
    // Looks across every service of type MGMT and returns true at the first one with at least one
    // Navigator role instance.
    for (DbService mgmt : em.findServicesByType("MGMT")) {
      if (mgmt.getRoleInstanceCountOfRoleType(MgmtServiceHandler.RoleNames.NAVIGATOR.name()) > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Set up Ranger and Atlas dependencies upon detection.
   */
  private static void ensureSecurityAndAuditServicesSet(CmfEntityManager em, OperationsManager om,
      UpgradeStateManager usm, DbService hive) {
    DbService hiveOnTez = null;
    List<DbService> hiveOnTezServices = em.findServicesInClusterByType(hive.getCluster(),
        "HIVE_ON_TEZ");
    if (CollectionUtils.isNotEmpty(hiveOnTezServices)) {
      // Guava's getOnlyElement throws if Hive's cluster holds more than one Hive on Tez service;
      // when there is none, hiveOnTez stays null and only Hive is configured.
      hiveOnTez = Iterators.getOnlyElement(hiveOnTezServices.iterator());
    }

    // Ranger is set up if Hive had a Sentry dependency or the upgrade session marks Sentry as present.
    boolean isSentryEnabled = usm.getSession().getBoolean(HIVE_SENTRY_DEPENDENCY_PRESENT);
    boolean isUsmSentryPresent = Boolean.valueOf(usm.getSession().getValue("SENTRY_PRESENT"));
    boolean enableRangerPlugin = isSentryEnabled ? true : isUsmSentryPresent;
    if (enableRangerPlugin) {
      // Ranger is wired only when Hive's cluster has exactly one; none skips the step without
      // error, while several make getOnlyElement throw.
      List<DbService> rangerServices = em.findServicesInClusterByType(hive.getCluster(), "RANGER");
      if (CollectionUtils.isNotEmpty(rangerServices)) {
        DbService ranger = Iterators.getOnlyElement(rangerServices.iterator());
        om.setConfig(em, HiveParams.RANGER, ranger, hive, null, null, null, null);
        if (hiveOnTez != null) {
          om.setConfig(em, HiveOnTezParams.RANGER, ranger, hiveOnTez, null, null, null, null);
        }
      }
    }
    // Atlas follows the same one-service rule, gated on the Navigator flag recorded before the
    // Navigator settings were deleted.
    boolean isNavigatorEnabled = usm.getSession().getBoolean(HIVE_NAV_DEPENDENCY_PRESENT);
    if (isNavigatorEnabled) {
      List<DbService> services = em.findServicesInClusterByType(hive.getCluster(), "ATLAS");
      if (CollectionUtils.isNotEmpty(services)) {
       DbService atlas = Iterators.getOnlyElement(services.iterator());
       om.setConfig(em, HiveParams.ATLAS, atlas, hive, null, null, null, null);
       if (hiveOnTez != null) {
         om.setConfig(em, HiveOnTezParams.ATLAS, atlas, hiveOnTez, null, null, null, null);
       }
      }
    }
  }

  /**
   * Sets Hive's HDFS dependency from its Yarn dependency when it is not set.
   */
  private void ensureHDFSDependencySet(CmfEntityManager em, DbService hive) {
    try {
      // Reads the dependency from Hive's raw service config map at Hive's version; when HDFS is
      // already set, the method returns without writing anything.
      DbService hdfs = HiveParams.DFS_CONNECTOR
          .extractFromStringMap(hive.getServiceConfigsMap(), hive.getServiceVersion());
      if (hdfs != null) {
        return;
      } else {
        // Try to find the HDFS service through Yarn.
        DbService yarn = HiveParams.MAPREDUCE_YARN
            .extractFromStringMap(hive.getServiceConfigsMap(), hive.getServiceVersion());
        if (yarn == null) {
          throw new IllegalStateException("Hive service must have had Yarn dependency set already!");
        }
        // Looks up an HDFS service along Yarn's dependency chain, and fails the upgrade when none
        // is found rather than leaving Hive without HDFS.
        hdfs = DependencyUtils
            .getDependencyTypeFromChain(yarn, sdp.getServiceHandlerRegistry(), em, "HDFS");
        if (hdfs == null) {
          throw new IllegalStateException("Could not determine HDFS service using Hive's Yarn " +
              "dependency.");
        }
        sdp.getOperationsManager()
            .setConfig(em, HiveParams.DFS_CONNECTOR, hdfs, hive, null, null, null, null);
      }
    } catch (ParamParseException e) {
      // Dependency configs could not be parsed; leave them as they are.
    }
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    // Reports to the base handler that this service has a single database to back up.
    return true;
  }

  @Override
  public List<String> getPreUpgradeCheckCommandNames(DbService service) {
      return ImmutableList.of(
          RoleCommandServiceWrapper.constructName("HiveValidateMetastore")
      );
  }

  /**
   * Post upgrade, upgrade the metastore schema, create the warehouse directories and the sys db.
   */
  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service, boolean isServiceUpgradeRolling) {
    // Returned in this fixed order; the metastore and sys db entries are role commands wrapped by
    // constructName, and the two directory entries are plain command names.
    return ImmutableList.of(
        RoleCommandServiceWrapper.constructName("HiveUpgradeMetastore"),
        "CreateHiveWarehouseDir",
        "CreateHiveWarehouseExternalDir",
        RoleCommandServiceWrapper.constructName("HiveCreateSysDb")
        );
  }

  @Override
  public List<String> getPostUpgradePostValidationCommandNames(DbService service) {
    // The validation command used as the pre-upgrade check is run again after the upgrade.
    return ImmutableList.of(
        RoleCommandServiceWrapper.constructName("HiveValidateMetastore")
    );
  }

  @Override
  public List<String> getPostUpgradePostStartCommandNames(CmfEntityManager em, DbService service) {
    // Reads Hive's Ranger dependency, which ensureSecurityAndAuditServicesSet may have set; when
    // it is absent, no post-start command is returned.
    DbService ranger = DependencyUtils.getDependencyService(service,
        sdp.getServiceHandlerRegistry().get(service), sdp.getServiceHandlerRegistry(), HiveParams.RANGER, em);
    if (ranger != null) {
      return ImmutableList.of("RangerPluginCreateAuditDir");
    }

    return ImmutableList.of();
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    final ImmutableList.Builder<ConfirmInfo> confirmations =
        new ImmutableList.Builder<>();
    // A single confirmation is built from the two I18nKeys messages, and neither takes arguments.
    confirmations.add(new ConfirmInfo(
        I18n.t(I18nKeys.HIVE_MAJOR_VERSION_3_CHANGES),
        I18n.t(I18nKeys.HIVE_MAJOR_VERSION_3_CHANGES_CONFIRMATION)));
    return confirmations.build();
  }

  /**
   * For HIVE removing all navigator parameters as part of upgrade to CDH70
   */
  private void removeNavigatorParams(CmfEntityManager em, DbService service,
      OperationsManager om) {
    // Runs at the end of convertConfigs, after markSentryAndNavigatorDependencies and after the
    // audit and lineage log params were copied to Hive on Tez, since both of those steps read
    // values deleted here.
    om.deleteConfigIfFound(em, HiveParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE, service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE, service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.NAVIGATOR_COLLECTION_ENABLED, service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.NAVIGATOR_EVENT_FILTER, service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.NAVIGATOR_EVENT_TRACKER,service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED, service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.NAVIGATOR_QUEUE_POLICY, service,
        null, null, null, null);
    // The audit and lineage log settings are deleted too; they are among the service params copied
    // to any Hive on Tez service earlier.
    om.deleteConfigIfFound(em, HiveParams.HIVE_AUDIT_LOG_DIR, service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.HIVE_MAX_AUDIT_LOG_FILE_SIZE, service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.HIVE_LINEAGE_LOG_DIR, service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.HIVE_MAX_LINEAGE_LOG_SIZE, service,
        null, null, null, null);
    om.deleteConfigIfFound(em, HiveParams.HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP, service,
        null, null, null, null);
  }
}
