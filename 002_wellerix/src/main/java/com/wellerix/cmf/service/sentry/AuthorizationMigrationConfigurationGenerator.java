/*
 * Builds the evaluators that produce authorization-migration-site.xml for an authorization
 * migration run. The static factories forExport and forImport check their arguments, fill a
 * Builder, and build() passes that Builder to the private constructor. The constructor hands the
 * XMLConfigFileGenerator superclass the evaluator list from makeEvaluators and a fixed file name.
 * There are three shapes of list: plain export, upgrade export with extra HDFS provider settings
 * read by getSentryAuthProviderUserGroup, and import. The generateMigrationObjects helpers turn
 * table selections into the comma-separated db=/tbl= object string that these runs take.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Generates the XML configuration used by the authorization migration CLI.
 */
public class AuthorizationMigrationConfigurationGenerator extends
    XMLConfigFileGenerator {

  /**
   * Object-pattern suffix that matches every table; export appends it when no tables are chosen,
   * and import object strings have it cut from their end.
   */
  private static final String ALL_TABLES = "/tbl=.*";
  public static final String AUTHORIZATION_SITE_XML =
      "authorization-migration-site.xml";

  /**
   * Holds the settings for one generator. Only export and role are fixed at construction; every
   * other field stays null or false unless its setter is called. forExport never sets
   * cloudPathPrefix, filter or skipUrlPermissions, and forImport never sets targetServices or
   * upgradeRun.
   */
  @VisibleForTesting
  static class Builder {

    private final DbRole role;
    private String targetServices;
    private String outputFileName;
    private String migrationObjects;
    private boolean dryRun;
    private String cloudPathPrefix;
    private final boolean export;
    private boolean skipUrlPermissions;
    private String filter;
    private boolean upgradeRun;

    /**
     * export selects which evaluator set makeEvaluators builds. role supplies the cluster display
     * name, and in upgrade runs it also supplies the service whose HDFS settings are read.
     */
    Builder(boolean export, DbRole role) {
      this.export = export;
      this.role = role;
    }

    Builder targetServices(String targetServices) {
      this.targetServices = targetServices;
      return this;
    }

    Builder outputFileName(String outputFileName) {
      this.outputFileName = outputFileName;
      return this;
    }

    Builder migrationObjects(String migrationObjects) {
      this.migrationObjects = migrationObjects;
      return this;
    }

    Builder dryRun(boolean dryRun) {
      this.dryRun = dryRun;
      return this;
    }

    Builder cloudPathPrefix(String cloudPathPrefix) {
      this.cloudPathPrefix = cloudPathPrefix;
      return this;
    }

    Builder skipUrlPermissions(boolean skipUrlPermissions) {
      this.skipUrlPermissions = skipUrlPermissions;
      return this;
    }

    Builder filter(String filter) {
      this.filter = filter;
      return this;
    }

    Builder upgradeRun(boolean upgradeRun) {
      this.upgradeRun = upgradeRun;
      return this;
    }

    /**
     * Each call makes a new generator, and makeEvaluators reads the builder's fields at that
     * moment, so later setter calls do not affect generators already built.
     */
    AuthorizationMigrationConfigurationGenerator build() {
      return new AuthorizationMigrationConfigurationGenerator(this);
    }
  }

  private AuthorizationMigrationConfigurationGenerator(Builder builder) {
    super(makeEvaluators(builder), makeFileName());
  }

  /**
   * Chooses one of three lists. With export and no upgrade run the list has 4 entries. With export
   * and an upgrade run it has those same 4 plus 5 upgrade keys. Without export it has 8 import
   * keys, whatever upgradeRun holds. Every branch reads the role's service and cluster for the
   * cluster name, so those must be non-null.
   */
  private static final List<GenericConfigEvaluator> makeEvaluators(
      Builder builder) {
    if (builder.export && !builder.upgradeRun) {
      return ImmutableList.of(
          new HardcodedConfigEvaluator(
              "authorization.migration.export.target_services",
              builder.targetServices),
          new HardcodedConfigEvaluator(
              "authorization.migration.export.migration_objects",
              builder.migrationObjects),
          new HardcodedConfigEvaluator(
              "authorization.migration.export.cluster_name",
              builder.role.getService().getCluster().getDisplayName()),
          // Export output is always written to HDFS.
          new HardcodedConfigEvaluator(
              "authorization.migration.export.output_file",
              "hdfs://" + builder.outputFileName)
      );
    } else if (builder.export && builder.upgradeRun) {
      // A single lookup feeds all three upgrade values, so user, group and sync flag come from the
      // same read; parse failures surface here as RuntimeException.
      Map<String, String> sentryAuthUserGroup = getSentryAuthProviderUserGroup(builder.role);
      return ImmutableList.of(
          new HardcodedConfigEvaluator(
              "authorization.migration.export.target_services",
              builder.targetServices),
          new HardcodedConfigEvaluator(
              "authorization.migration.export.migration_objects",
              builder.migrationObjects),
          new HardcodedConfigEvaluator(
              "authorization.migration.export.cluster_name",
              builder.role.getService().getCluster().getDisplayName()),
          // Export output is always written to HDFS.
          new HardcodedConfigEvaluator(
              "authorization.migration.export.output_file",
              "hdfs://" + builder.outputFileName),
          // Upgrade runs also migrate role permissions and the HDFS
          // authorization provider user/group.
          new HardcodedConfigEvaluator(
              "authorization.migration.role.permissions",
              "true"),
          new HardcodedConfigEvaluator(
              "authorization.migration.translate.url.privileges",
              "false"),
          new HardcodedConfigEvaluator(
              "authorization.migration.ingest.hive.service.user",
              sentryAuthUserGroup.get("user")),
          new HardcodedConfigEvaluator(
              "authorization.migration.ingest.hive.service.group",
              sentryAuthUserGroup.get("group")),
          new HardcodedConfigEvaluator(
              "authorization.migration.create.hdfs.policy",
                  sentryAuthUserGroup.get("sentry-sync"))
      );
    } else {
      return ImmutableList.of(
          new HardcodedConfigEvaluator(
              "authorization.migration.export.target_services", "HIVE"),
          new HardcodedConfigEvaluator(
              "authorization.migration.export.migration_objects",
              builder.migrationObjects),
          new HardcodedConfigEvaluator(
              "authorization.migration.export.cluster_name",
              builder.role.getService().getCluster().getDisplayName()),
          new HardcodedConfigEvaluator(
              "authorization.migration.export.output_file",
              builder.outputFileName),
          new HardcodedConfigEvaluator(
              "authorization.migration.ingest.is_dry_run",
              String.valueOf(builder.dryRun)),
          new HardcodedConfigEvaluator(
              "authorization.migration.destination.location.prefix",
              builder.cloudPathPrefix),
          new HardcodedConfigEvaluator(
              "authorization.migration.migrate.url.privileges",
              String.valueOf(!builder.skipUrlPermissions)),
          new HardcodedConfigEvaluator(
              "authorization.migration.object.filter", builder.filter)
      );
    }
  }

  /**
   * Every generator, whatever its builder, writes to the same file name.
   */
  private static final String makeFileName() {
    return AUTHORIZATION_SITE_XML;
  }

  public static String generateMigrationObjects(HiveReplicationCmdArgs args,
      boolean forExport) {
    if (args.tables.isEmpty()) {
      return forExport ? "db=" + ".*" + ALL_TABLES : "";
    }

    String objects = generateMigrationObjects(args.tables);
    // For import, drop a trailing all-tables pattern.
    if (!forExport && objects.endsWith(ALL_TABLES)) {
      // Cuts exactly ALL_TABLES.length() (6) characters, which removes the suffix that endsWith
      // just matched.
      objects = objects.substring(0, objects.length() - ALL_TABLES.length());
    }
    return objects;
  }

  /**
   * Flattens a database-to-table-list map into one comma-separated string, with one
   * "db=<db>/tbl=<table>" per table, in the map's iteration order. For example, {sales:[a,b]}
   * gives "db=sales/tbl=a,db=sales/tbl=b". An empty map throws IllegalArgumentException.
   */
  public static String generateMigrationObjects(
      Map<String, List<String>> exportedObjects) {
    Preconditions.checkArgument(!exportedObjects.isEmpty(),
        "Should have exported objects");
    return exportedObjects.entrySet().stream()
        .map(e -> e.getValue().stream()
            .map(l -> "db=" + e.getKey() + "/tbl=" + l)
            .collect(Collectors.joining(",")))
        .collect(Collectors.joining(","));
  }

  /**
   * A null role throws NullPointerException, and a null or empty output file name throws
   * IllegalArgumentException. targetService and migrationObjects pass through unchecked.
   * upgradeRun decides whether makeEvaluators adds the upgrade keys.
   */
  public static AuthorizationMigrationConfigurationGenerator forExport(
      String targetService,
      DbRole sentryServer,
      String outputFileName,
      String migrationObjects,
      boolean dryRun,
      boolean upgradeRun) {

    Preconditions.checkNotNull(sentryServer,
        "sentry server role cannot be null");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(outputFileName),
        "output filename cannot be empty/null");

    return new Builder(true, sentryServer) //
        .targetServices(targetService) //
        .outputFileName(outputFileName)
        .migrationObjects(migrationObjects) //
        .dryRun(dryRun)
        .upgradeRun(upgradeRun)
        .build();
  }

  /**
   * Requires a non-null role and non-empty outputFileName, migrationObjects and cloudPathPrefix;
   * filter must be non-null but may be empty. Because empty migrationObjects is rejected, the ""
   * that generateMigrationObjects returns for an import with no tables cannot be passed here.
   */
  public static AuthorizationMigrationConfigurationGenerator forImport(
      DbRole hms, String outputFileName, String migrationObjects,
      boolean dryRun, String cloudPathPrefix, boolean skipUrlPermissions,
      String filter) {

    Preconditions.checkNotNull(hms, "mive metastore role cannot be null");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(outputFileName),
        "output filename cannot be empty/null");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(migrationObjects),
        "migration objects cannot be empty/null");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(cloudPathPrefix),
        "cloud prefix cannot be empty/null");
    Preconditions.checkArgument(filter != null, "cloud prefix cannot be null");

    return new Builder(false, hms) //
        .outputFileName(outputFileName) //
        .migrationObjects(migrationObjects) //
        .dryRun(dryRun) //
        .cloudPathPrefix(cloudPathPrefix) //
        .skipUrlPermissions(skipUrlPermissions) //
        .filter(filter) //
        .build();
  }

  /**
   * Returns the Sentry HDFS authorization provider user and group, and whether
   * Sentry sync is enabled, taken from the service configuration. <br>
   * Keys of the returned map are:
   * <ul>
   *   <li>user
   *   <li>group
   *   <li>sentry-sync
   * </ul>
   */
  public static Map<String, String> getSentryAuthProviderUserGroup(DbRole role) {
    // The current entity manager is used only to find the Hive services in the role's cluster.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    Map<String,String> userGroupMap = new HashMap<>();
    String authUser = "";
    String authGroup = "";
    Boolean sentrySyncEnable = false;
    try{
      // The HDFS service is the one named by the Sentry service's DFS connector parameter; the
      // group and the sync flag both come from it.
      DbService hdfsService = SentryParams.DFS_CONNECTOR.extract(role.getService());
      sentrySyncEnable = HdfsParams.HDFS_SENTRY_SYNC_ENABLE.extract(hdfsService);
      authGroup = HdfsParams.SENTRY_AUTHORIZATION_PROVIDER_HDFS_GROUP.extract(hdfsService);

      // Default to this service's Hive principal; prefer the Hive service
      // that depends on this Sentry service.
      authUser = HiveParams.HIVE_KERBEROS_PRINC.extract(role.getService());
      // The loop stops at the first Hive service whose Sentry dependency equals this role's
      // service, and uses its principal. If none matches, the principal read from the role's own
      // service stays.
      List<DbService> hiveServices =
              em.findServicesInClusterByType(role.getService().getCluster(), "HIVE");
      for (DbService hiveService : hiveServices) {
        if (role.getService().equals(HiveParams.SENTRY.extract(hiveService))) {
          authUser = HiveParams.HIVE_KERBEROS_PRINC.extract(hiveService);
          break;
        }
      }

      // Override the user from the HDFS safety valve if defined
      final String extract = HdfsParams.HDFS_SERVICE_CONFIG_SAFETY_VALVE.extract(hdfsService);
      // The safety valve XML is parsed into name/value entries, and any entry named
      // sentry.authorization-provider.hdfs-user replaces the user. The loop does not break, so
      // with duplicates the last one wins.
      if (StringUtils.isNotEmpty(extract)) {
        final List<EvaluatedConfig> evaluatedConfigs =
                ConfigEvaluatorHelpers.xmlStringToSafetyValveEvaluatedConfigs(extract);
        for (EvaluatedConfig evaluatedConfig : evaluatedConfigs) {
          if (evaluatedConfig.getName().equals("sentry.authorization-provider.hdfs-user")) {
            authUser = evaluatedConfig.getValue();
          }
        }
      }
    } catch (ParamParseException | ConfigGenException e) {
      // Parse and config-generation errors are rethrown unchecked, wrapping the cause, so callers
      // such as makeEvaluators need no checked handling.
      throw new RuntimeException(e);
    }
    // These keys are the ones makeEvaluators' upgrade branch reads; the sync flag is stored as the
    // String.valueOf of the Boolean.
    userGroupMap.put("user",authUser);
    userGroupMap.put("group",authGroup);
    userGroupMap.put("sentry-sync",String.valueOf(sentrySyncEnable));
    return userGroupMap;
  }
}
