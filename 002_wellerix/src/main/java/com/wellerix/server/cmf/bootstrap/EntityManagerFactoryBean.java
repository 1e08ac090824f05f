/*
 * Builds the JPA EntityManagerFactory for the server and, before returning it, runs a chain of
 * startup checks and maintenance against the database. getObject creates the factory through
 * CommonMain. For databases whose handler supports schema versions, it then checks table engines
 * on MySQL, active commands, upgrade paths, license and cluster CDH versions. Next it clears stale
 * HTTP sessions, upgrades the schema and marks this instance active. Every step opens its own
 * CmfEntityManager on the shared factory and closes it in a finally block. A failed check ends
 * startup either by throwing a RuntimeException or by calling System.exit(1).
 */
package com.wellerix.server.cmf.bootstrap;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.Environment;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.crypto.LicenseLoaderHelper;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.ModelConfiguration;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbVersionDao;
import com.wellerix.cmf.persist.PersistConfiguration;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.wellerix.server.cmf.CdhSupportedHelper;
import com.wellerix.server.cmf.CommandLineOptionsConfiguration;
import com.wellerix.server.cmf.Main;
import com.wellerix.server.cmf.components.ScmActive;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.exception.SQLGrammarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;

/**
 * Spring calls getObject, and because isSingleton returns true the container keeps the single
 * factory it gets back, so all the bootstrap work below runs once per container.
 */
public class EntityManagerFactoryBean
    implements FactoryBean<EntityManagerFactory> {

  /**
   * Messages of the RuntimeExceptions thrown by CM515Fail, CM7Fail and UnlicensedFail; they are
   * package-visible so tests in this package can match them.
   */
  static final String UPGRADE_NOT_ALLOWED_FROM_CM_5_15_0_AND_LATER = "Upgrade not allowed from CM 5.15.0 and later";
  static final String UPGRADE_NOT_ALLOWED_FROM_CM_LESS_THAN_7 = "Upgrade not allowed from CM earlier than 7.0.0";
  static final String UPGRADE_NOT_ALLOWED_EXPRESS_OR_TRIAL = "Upgrade not allowed in Express or Trial mode";

  public static final String BEAN_NAME = "entityManagerFactoryBean";
  public static final Logger LOG =
      LoggerFactory.getLogger(EntityManagerFactoryBean.class);

  /**
   * Comma-separated service types that mark a cluster as a CDH cluster in checkMinCDHDoFail; the
   * system property replaces the whole default list rather than adding to it.
   */
  @VisibleForTesting
  static final String CDH_SERVICES_WHITE_LIST =
      System.getProperty("com.wellerix.server.cmf.bootstrap.CDH_SERVICES_WHITE_LIST",
          "ACCUMULO16,FLUME,HBASE,HDFS,HIVE,HUE,IMPALA,KUDU,MAPREDUCE,OOZIE,SENTRY,"
              + "SOLR,SPARK2_ON_YARN,SPARK_ON_YARN,SQOOP,SQOOP_CLIENT,YARN,"
              + "ZOOKEEPER");
  private static final Set<String> CDH_SERVICES_WHITE_SET;
  static {
    // Normalizes the list once at class load by trimming, dropping empty entries and lower-casing,
    // so " HDFS ,,hive" becomes {"hdfs", "hive"} and lookups must lower-case their input too.
    ImmutableSet.Builder<String> builder =
        ImmutableSet.builder();
    for (String str: CDH_SERVICES_WHITE_LIST.split(",")) {
      str = Strings.nullToEmpty(str).trim();
      if (!str.isEmpty()) {
        builder.add(str.toLowerCase());
      }
    }
    CDH_SERVICES_WHITE_SET = builder.build();
  }

  /**
   * Helper that builds the Hibernate-backed factory and registers its JMX beans; each bean
   * instance has its own.
   */
  private final CommonMain commonMain = new CommonMain();
  private final CommandLineOptionsConfiguration options;
  /**
   * Read once at class load and true unless the property is exactly "true" ignoring case's
   * opposite, i.e. any value other than "true" (case-insensitive) turns it off; it decides whether
   * a failed ScmActive check aborts startup.
   */
  private static final boolean SCM_ACTIVE_KILL_ON_ERROR =
      Boolean.parseBoolean(System.getProperty("com.wellerix.server.cmf.components.scmActive.killOnError", "true"));
  /**
   * Passed to DbUtil.upgradeSchema as the name of the schema directory setting;
   * SCHEMA_VERSION_TABLE names the table that holds VERSION and OLD_VERSION.
   */
  private static final String SCHEMA_DIR = "cmf.schema.dir";
  private static final String SCHEMA_VERSION_TABLE = "SCHEMA_VERSION";
  /**
   * Prefix handed to setupHibernate for the database settings read from db.properties in the conf
   * directory.
   */
  public static final String DB_CONFIG_PREFIX = "com.wellerix.cmf";


  /**
   * Creates a new factory bean.
   */
  public EntityManagerFactoryBean(CommandLineOptionsConfiguration options) {
    this.options = options;
  }

  @Override
  public Class<?> getObjectType() {
    return EntityManagerFactory.class;
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

  @Override
  public EntityManagerFactory getObject() throws Exception {
    // With JavaMelody disabled, null is passed and the factory is built without that monitoring
    // name.
    String javaMelody = Main.ENABLE_DB_AND_HEARTBEAT_JAVAMELODY ?
        "cmf.server" : null;

    // PersistConfiguration properties are added after the model ones, so on a duplicate key the
    // persistence value wins.
    Map<String,String> moreConfigs = Maps.newHashMap();
    moreConfigs.putAll(ModelConfiguration.getJPAProperties());
    moreConfigs.putAll(PersistConfiguration.getJPAProperties());

    EntityManagerFactory emf = commonMain.setupHibernate(
        "cmf.server",
        DB_CONFIG_PREFIX,
        javaMelody,
        Environment.getConfDir(),
        "db.properties",
        moreConfigs);
    commonMain.setupHibernateJMX(emf);

    // The database type is taken from the live factory, so the branches below follow whatever
    // db.properties actually connected to.
    DbType dbType = DbType.getDatabaseType(emf);
    DatabaseHandler dbHandler = dbType.getDbHandler();
    // Schema bookkeeping and upgrade checks are only done for databases
    // that support schema versions.
    if (dbHandler.supportsSchemaVersions()) {
      // Ensure that MySQL uses the InnoDB storage engine.
      if (dbType.isMySQL()) {
        checkMysqlTableEngineType(emf);
      }

      // Runs before the schema version is read, because it compares the version row still stored
      // by the previous release against the running code.
      ensureNoActiveCommandsDuringUpgrade(emf);

      Release persistedCmRelease = null;
      Release currentCmRelease = VersionData.getRelease();

      // A schema version of 0 means nothing has been persisted yet; persistedCmRelease then stays
      // null, and every check below that uses it returns early on 0 first.
      int schemaVersion = DbUtil.getSchemaVersion(emf, SCHEMA_VERSION_TABLE);
      if (schemaVersion != 0) {
        persistedCmRelease = getPersistedCmRelease(emf);
      }

      // The version, peer and CDH checks run before checkSchemaDoUpgrade, so a refused upgrade
      // stops startup while the database still has the old schema and can be reused after a
      // downgrade.
      checkVersionDoFail(emf, persistedCmRelease, currentCmRelease, schemaVersion);
      checkAggregateSummaryPeerDoFail(emf);
      cleanupStaleHttpSessions(emf, persistedCmRelease, currentCmRelease, schemaVersion);
      checkSchemaDoUpgrade(emf);
      runScmActiveAtBootup(emf);
    }
    // HSQL gets its config providers created here whether or not its handler supports schema
    // versions.
    if (dbType.isHSQL()) {
      initializeConfigProvidersForHSQL(emf);
    }

    // Runs last, after any schema upgrade, because the built-in roles are written into the
    // upgraded tables.
    initAuthRoles(emf);
    return emf;
  }

  /**
   * Verify that all tables that have an engine should be the InnoDB type.
   */
  @VisibleForTesting
  void checkMysqlTableEngineType(EntityManagerFactory emf) {
    // Without InnoDB the process exits right away; the per-table check below is never reached.
    if (!DbUtil.isInnoDbEnabled(emf)) {
      LOG.error("InnoDb engine isn't present or enabled. SCM requires InnoDb MySQL db engine.");
      System.exit(1);
    }

    Multimap<String, String> types = DbUtil.getMySQLTableEngineTypes(emf);
    // The multimap is keyed by engine name, so {InnoDB:[A,B], MyISAM:[C]} leaves [MyISAM] here and
    // the process exits; only a map whose keys are all "InnoDB" passes.
    Collection<String> nonInnoDbTables = Collections2.filter(types.keySet(),
        new Predicate<String>() {
          @Override public boolean apply(String input) {
            return !"InnoDB".equals(input);
          }
        });
    if (!nonInnoDbTables.isEmpty()) {
      LOG.error("Tables have unsupported engine type {}. InnoDB is required. " +
              "Table mapping: {}",
          nonInnoDbTables, types);
      System.exit(1);
    }
    LOG.info("MYSQL database engine and table mapping: {}", types);
  }

  /**
   * Refuses an upgrade while commands are still active: the stored product version is compared
   * with the code version, and only a strictly newer code version goes on to the command checks.
   */
  void ensureNoActiveCommandsDuringUpgrade(EntityManagerFactory emf) {
    CmfEntityManager em = new CmfEntityManager(emf);
    VersionString dbVersion = null;
    try {
      em.beginForRollbackAndReadonly();
      // Any failure here, such as a missing version table on a first start, is treated as "no
      // upgrade", and the method returns without checking commands.
      dbVersion = VersionString.of(em.getVersionDao().getVersion());
    } catch (Exception e) {
      LOG.warn(
          "Failed to determine prior version. This is expected if you are starting " +
          "Cloudera Manager for the first time. Please also ignore any error messages " +
          "about missing tables. Moving ahead assuming no upgrade: " + e.getMessage());
      return;
    } finally {
      em.close();
    }

    VersionString codeVersion = VersionString.of(VersionData.getVersion());
    // Code 7.1.0 against database 7.1.0 (a restart) or 7.2.0 (a downgrade) returns here; code
    // 7.2.0 against database 7.1.0 continues.
    if (codeVersion.compareTo(dbVersion) <= 0) {
      return;
    }

    // With the hard-stop option, active commands are stopped first, so the following check
    // normally finds none left.
    if (options.isHardStopCommands()) {
      long stoppedCount = hardStopActiveCommands(emf);
      LOG.info("Hard stopped {} commands", stoppedCount);
    }

    failIfActiveCommandsExist(emf, dbVersion);

  }

  /**
   * Fail the bootstrap if active commands exist.
   */
  private void failIfActiveCommandsExist(EntityManagerFactory emf, VersionString dbVersion) {
    // Read-only check that lists active commands by name and throws after the entity manager is
    // closed, so the exception never leaves a transaction open.
    CmfEntityManager em = new CmfEntityManager(emf);
    boolean fail = false;
    try {
      em.beginForRollbackAndReadonly();
      // Command names excluded from the count; active commands with these names never block an
      // upgrade.
      Set<String> excludes = ImmutableSet.of(
          "ProcessStalenessCheckCommand",
          "global-collect-host-statistics",
          "GlobalPoolsRefresh");
      List<?> rs = em.getCommandDao().findActiveCountGroupedByName(excludes);
      if (!rs.isEmpty()) {
        BoxPrinter bp = new BoxPrinter('*', 80);
        bp.addLine("Cloudera Manager cannot be safely upgraded while there are pending");
        bp.addLine("active commands. Please downgrade to the prior version {}", dbVersion.toString());
        bp.addLine("and either let the commands run to completion or abort them.");
        for (Object r : rs) {
          // Each row is an Object[] with the command name at index 0 and its active count at index
          // 1.
          Object[] ra = (Object[])r;
          bp.addLine("There are {} active commands of type {}", ra[1].toString(), ra[0].toString());
        }
        bp.addLine("");
        bp.addLine("If you must proceed without downgrade, active commands can be hard");
        bp.addLine("stopped if you start cloudera-scm-server with 'force_start' argument,");
        bp.addLine("e.g. 'service cloudera-scm-server force_start'");
        bp.log(LOG);
        fail = true;
      }

    } catch (Exception e) {
      // A failed query is only logged; fail stays false and startup continues.
      LOG.warn("Failed to select active commands", e);

    } finally {
      em.close();
    }

    if (fail) {
      throw new RuntimeException("Cloudera Manager cannot be upgraded with active commands");
    }
  }

  /**
   * Hard stop all active commands in the database.
   */
  private long hardStopActiveCommands(EntityManagerFactory emf) {
    // Stops all active commands in one committed transaction and returns how many were stopped; on
    // any error it rolls back, logs and returns 0 instead of failing.
    CmfEntityManager em = new CmfEntityManager(emf);

    try {
      em.begin();
      long stoppedCount = em.getCommandDao().hardStopActiveCommands();
      em.commit();
      return stoppedCount;
    } catch (Exception e) {
      em.rollback();
      LOG.warn("Failed to hard stop active commands", e);
      return 0;
    } finally {
      em.close();
    }
  }

  /**
   * Reads the version stored by the last CM that ran and parses it as a "CM" release; any failure
   * becomes a RuntimeException, so the caller never gets null from here.
   */
  private Release getPersistedCmRelease(EntityManagerFactory emf) {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      VersionString lastPersistedVersionString = VersionString.of(em.getVersionDao().getVersion());
      return Release.parse("CM", lastPersistedVersionString.toString());
    } catch (Exception e) {
      LOG.debug(e.toString());
      throw new RuntimeException("Unable to obtain CM release version.", e);
    } finally {
      em.close();
    }
  }

  /**
   * Fail the bootstrap if upgrading from the persisted CM release to the
   * running one is not allowed, or if managed clusters run an unsupported CDH.
   */
  void checkVersionDoFail(EntityManagerFactory emf,
      Release persistedCmRelease, Release currentCmRelease, int schemaVersion) throws Exception {
    // Schemas older than 5700 go only through CMMinFail; newer ones get the license, 5.15 and CM 7
    // checks, and both then go through checkMinCDHDoFail.
    if (schemaVersion == 0) {
      // No persisted schema, nothing to check.
    } else {
      // 5700 is the schema version of CM 5.7.0
      if (schemaVersion < 5700) {
        // Upgrade allowed only from CM 5.7.0 and later
        CMMinFail(persistedCmRelease, currentCmRelease);
      } else {
        // All environments: need a license if you're upgrading
        License license = readLicenseFromDiskOrDb(emf);
        checkUpgradeLicenseDoFail(persistedCmRelease, currentCmRelease, license);
        checkUpgradeFromCM515DoFail(persistedCmRelease, currentCmRelease);
        checkUpgradeToCM7DoFail(persistedCmRelease, currentCmRelease);
      }

      // Below 5700 only an unchanged release gets past CMMinFail, and this checkState then throws
      // IllegalStateException, so such a schema never reaches checkMinCDHDoFail.
      Preconditions.checkState(schemaVersion >= 5700);
      checkMinCDHDoFail(emf, persistedCmRelease, currentCmRelease);
    }
  }

  /**
   * Read a license from either the license file or (if absent) the database
   *
   * Does it's own cleanup and exception handling of the File input stream
   */
  @VisibleForTesting
  License readLicenseFromDiskOrDb(EntityManagerFactory emf) throws Exception {
    // A configured license file that exists takes precedence; the database is read only when no
    // file is set or the file is missing.
    File licenseFile = options.getLicenseFile();
    License license = null;
    InputStream is = null;
    if (licenseFile == null || !licenseFile.exists()) {
      // No license file given, fall back to the database
      license = LicenseLoaderHelper.readLicenseFromDB(emf);
      return license;
    }

    try {
      is = new BufferedInputStream(new FileInputStream(licenseFile));
      license = LicenseLoaderHelper.readLicense(is);
    } catch (IOException e) {
      LOG.error("Could not read license file " + licenseFile.getAbsolutePath());
      return license;
    } finally {
      IOUtils.closeQuietly(is);
    }
    return license;
  }

  /**
   * Fail if the "Multi Cloudera Manager Dashboard" feature is used in this
   * installation (i.e., is enabled and registered with a peer).
   */
  void checkAggregateSummaryPeerDoFail(EntityManagerFactory emf) throws SQLException {
    // Not checked for HSQL.
    if (DbType.getDatabaseType(emf).isHSQL()) {
      return;
    }

    // Reads the schema version itself rather than taking it from getObject, so it can also be
    // called directly.
    int schemaVersion = DbUtil.getSchemaVersion(emf, SCHEMA_VERSION_TABLE);
    if (schemaVersion == 0) {
      // No persisted schema, nothing to check.
      return;
    }

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();

      // count(*) can come back as different numeric classes depending on the driver, so rows are
      // read as Number and converted with intValue.
      List<Number> aggregationPeers = runNativeQuery(em,
              String.format("SELECT count(*) FROM CM_PEERS WHERE PEER_TYPE='%s'",
                  CmPeerType.STATUS_AGGREGATION), Number.class);
      // A count query returns exactly one row; any other size is an IllegalStateException, which
      // the catch below passes on.
      Preconditions.checkState(aggregationPeers.size() == 1);
      int peers = aggregationPeers.get(0).intValue();
      if (peers != 0) {
        LOG.error(
            "\n****************************************************************************" +
                "\n* This version of Cloudera Manager does not support Multi Cloudera Manager  *" +
                "\n* Dashboard.                                                                *" +
                "\n****************************************************************************");
        throw new RuntimeException("Cloudera Manager no longer supports the \"Multi Cloudera Manager Dashboard\" feature. " +
            String.format("There are %s peer(s) registered for \"Multi Cloudera Manager Dashboard\". ", peers) +
            "To fix this issue, revert the upgrade, remove such peers and try again.");
      }
    } catch (Exception e) {
      // Unchecked exceptions, including the peer failure thrown above, leave unchanged; checked
      // ones are wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    } finally {
      em.close();
    }
  }

  /**
   * If installs below CDH 7 are blocked and the last version of CM that ran
   * is earlier than 7.0.0, then we fail the command.
   */
  void checkUpgradeToCM7DoFail(
          Release persistedCmRelease,
          Release currentCmRelease) throws Exception {

    // Called only with a non-zero schema version, so persistedCmRelease is non-null here and its
    // toString below is fine.
    if (currentCmRelease.equals(persistedCmRelease)) {
      // Always allow restarts
      return;
    }

    // With the block setting off, any upgrade path passes this check.
    if (!Environment.getBlockInstallsBelowCdh7()) {
      return;
    }

    LOG.info("Persisted CM release: " + persistedCmRelease.toString());
    // Example: with blocking on, a persisted 6.3.1 is less than 7.0.0 after roundOff, so CM7Fail
    // throws; a persisted 7.1.4 passes.
    if (persistedCmRelease.roundOff().lessThan(Release.of("CM", 7L, 0L, 0L))) {
      throw CM7Fail();
    }
  }

  @VisibleForTesting
  void checkUpgradeLicenseDoFail(
          Release persistedCmRelease,
          Release currentCmRelease,
          License persistedLicense) throws Exception {

    // ------------------------------------------
    // Allow restarts
    // ------------------------------------------
    if (currentCmRelease.equals(persistedCmRelease)) {
      // An unchanged release is a restart and needs no license check, even if the license has
      // expired.
      return;
    }

    // ------------------------------------------
    // Check if a user-given or database license exists
    // ------------------------------------------
    if (persistedLicense == null) {
      throw UnlicensedFail();
    }

    // ------------------------------------------
    // If we have a license (user or db), is it in a valid state for an upgrade (TRIAL or LICENSED)
    // ------------------------------------------
    LicenseData.State validity = LicenseLoaderHelper.checkValidity(persistedLicense);
    // Only LICENSED and TRIAL states let an upgrade continue; any other state from checkValidity
    // fails just like a missing license.
    if (validity != LicenseData.State.LICENSED && validity != LicenseData.State.TRIAL) {
      throw UnlicensedFail();
    }

  }

  /**
   * If both the last version of CM that ran was 5.15.X and this is
   * version 6.0.x, then we fail the command.
   */
  @VisibleForTesting
  void checkUpgradeFromCM515DoFail(
          Release persistedCmRelease,
          Release currentCmRelease) throws Exception {

    if (currentCmRelease.equals(persistedCmRelease)) {
      // Always allow restarts
      return;
    }

    // Only a running release in the same minor line as 6.0.0 is checked; for example, 6.1.0 or 7.x
    // returns here.
    if (!currentCmRelease.sameMinor(Release.of("CM", 6L, 0L, 0L))) {
      return;
    }

    // Example: persisted 5.15.2 and current 6.0.1 fall inside [5.15.0, 6.0.0) and fail; persisted
    // 5.14.3 or 6.0.0 pass.
    LOG.info("Persisted CM release: " + persistedCmRelease.toString());
    // persistedCmRelease 6.X and up is OK
    // persistedCmRelease less than 5.15 is also OK.
    // It only "5.15.*" that is not OK
    if (persistedCmRelease.roundOff().atLeast(Release.of("CM", 5L, 15L, 0L)) &&
        persistedCmRelease.roundOff().lessThan(Release.of("CM", 6L, 0L, 0L))) {
      throw CM515Fail();
    }
  }

  /**
   * Clean up the session related tables.
   */
  private void cleanupStaleHttpSessions(EntityManagerFactory emf,
      Release persistedCmRelease, Release currentCmRelease, int schemaVersion) {

    // There are no session tables to clear on a first start, and a restart of the same release
    // keeps the existing sessions.
    if (schemaVersion == 0) {
      return;
    }

    // Always allow restarts
    if(currentCmRelease.compareTo(persistedCmRelease) == 0) {
      return;
    }

    try (CmfEntityManager em = new CmfEntityManager(emf)) {
      em.begin();
      if (em.deleteAllSpringSessions() > 0) {
        LOG.info("Cleaned up the existing Http sessions in Database");
      }
    } catch (Exception e) {
      // Walks the whole cause chain, so a SQLGrammarException wrapped at any depth, as from
      // missing session tables, only logs a warning; any other failure stops startup.
      List<Throwable> causes = ExceptionUtils.getThrowableList(e);
      for (Throwable cause : causes) {
        // The session tables may not exist yet; this must not block startup.
        if (cause instanceof SQLGrammarException) {
          LOG.warn("There might be no session tables. Please see the following message: " + cause.getMessage());
          return;
        }
      }

      throw new RuntimeException("Unable to delete HTTP session from Database.", e);
    }
  }

  /**
   * Fail if there are CDH clusters using a CDH lower than the minimum
   * supported CDH, or, when upgrading to CM 6.0.x, a CDH that is not
   * supported by CM 6.0.x.
   */

  @VisibleForTesting
  void checkMinCDHDoFail(EntityManagerFactory emf,
          Release persistedCmRelease,
          Release currentCmRelease) throws Exception {

    // Collects offending clusters in two lists while the transaction is open and throws only after
    // the entity manager is closed.
    CmfEntityManager em = new CmfEntityManager(emf);
    List<String> offendingClusters = Lists.newArrayList();
    List<String> offending515Clusters = Lists.newArrayList();
    try {
      em.beginForRollbackAndReadonly();

      // Each row holds the display name, CDH version string and cluster id, in the order of the
      // SELECT.
      List<Object[]> clusterNameVersions = runNativeQuery(
              em, "SELECT DISPLAY_NAME, CDH_VERSION, CLUSTER_ID FROM CLUSTERS", Object[].class);

      String cdhVersion;
      for (Object[] nameAndVersion : clusterNameVersions) {
        cdhVersion = (String) nameAndVersion[1];
        Release cdhRelease = Release.parse(cdhVersion);

        // A cluster counts as CDH only if at least one service type matches the white set after
        // trimming and lower-casing; clusters with no listed service are skipped entirely.
        boolean isCdhCluster = false;
        List<String> servicesList = runNativeQuery(
                em,
                String.format("select SERVICE_TYPE FROM SERVICES WHERE CLUSTER_ID = %s AND SERVICE_TYPE IS NOT NULL", nameAndVersion[2]),
                String.class);
        for (String service : servicesList) {
          if (CDH_SERVICES_WHITE_SET.contains(service.trim().toLowerCase())) {
            isCdhCluster = true;
            break;
          }
        }

        if (isCdhCluster) {
          // The minimum-version check applies on every start; the 6.0.x support check applies only
          // to a real upgrade whose running release is in the 6.0 minor line.
          if (CdhSupportedHelper.checkBelowMinimumCdhSupported(cdhRelease)) {
            String clusterName = (String) nameAndVersion[0];
            offendingClusters.add(String.format("%s(%s)", clusterName, cdhVersion));
          } else if (!currentCmRelease.equals(persistedCmRelease) &&
              currentCmRelease.sameMinor(Release.of("CM", 6L, 0L, 0L))) {
            if (!CdhSupportedHelper.checkCM60xCdhIsSupported(cdhRelease)) {
              String clusterName = (String) nameAndVersion[0];
              offending515Clusters.add(String.format("%s(%s, args)", clusterName, cdhVersion));
            }
          }
        }

      } // end for
    } catch (Exception e) {
      // Any error in the loop, including a version that Release.parse rejects, is reported as a
      // failure to read cluster information.
      throw new RuntimeException("Unable to access information about clusters.", e);
    } finally {
      em.close();
    }

    // Below-minimum clusters are reported first; when both lists are non-empty only CDHMinFail's
    // message is thrown.
    if (!offendingClusters.isEmpty()) {
      throw CDHMinFail(offendingClusters);
    }
    if (!offending515Clusters.isEmpty()) {
      throw CDH515Fail(offending515Clusters);
    }
  }

    /**
     * The cast is unchecked and the Class argument only fixes T, so rows of another type fail with
     * a ClassCastException later, where an element is used.
     */
    private <T> List<T> runNativeQuery(CmfEntityManager em, String sqlString, Class<T> listOf)
    {
      Query clusterVersionQuery =  em.createNativeQuery(sqlString);
      List<?> clusterNameVersions = clusterVersionQuery.getResultList();
      return  (List<T>)(clusterNameVersions);
    }


  /**
   * Fails an upgrade from a version of CM earlier than 5.7.0. Restarts
   * are always allowed.
   */
  private void CMMinFail(Release persistedCmRelease,
          Release currentCmRelease) {

    // Repeats the restart exemption; otherwise it logs the banner and always throws.
    if (currentCmRelease.equals(persistedCmRelease)) {
      // Always allow restarts
      return;
    }

    String downgradeUrl = CmfPath.Help.generateTinyUrlWithMajor("downgrade-cm6");
    String upgradePathsUrl = CmfPath.Help.generateTinyUrlWithMajor("upgrade-paths");
    String upgradeGuideUrl = CmfPath.Help.generateTinyUrlWithMajor("cm-upgrade-guide");
    LOG.error(
        "\n***************************************************************************"+
        "\n* You are trying to upgrade Cloudera Manager to version 6.x from a        *"+
        "\n* version of Cloudera Manager that does not support that upgrade path.    *"+
        "\n* You will need to downgrade to at least CM 5.7.0.                        *"+
        "\n*     (See " + downgradeUrl+ " for instructions)       *"+
        "\n* You may also need to upgrade CDH to at least CDH 5.7.0 if it is         *"+
        "\n* less than CDH 5.7.0                                                     *" +
        "\n* See " + upgradePathsUrl + " and                          *" +
        "\n*     " + upgradeGuideUrl + " for more discussion.      *" +
        "\n***************************************************************************");
    throw new RuntimeException("Upgrade not allowed from pre CM 5.7.0");
  }


  /**
   * Logs and throws the failure for an upgrade from a version of CM
   * earlier than 7.0.0.
   */
  private Exception CM7Fail()  {
    // Never returns normally; the RuntimeException is thrown here, so the caller's throw of its
    // result is never reached. The other *Fail helpers below do the same.
    String upgradePathsUrl = CmfPath.Help.generateTinyUrlWithMajor("upgrade-paths");
    LOG.error(
            "\n***************************************************************************"+
            "\n* You are trying to upgrade Cloudera Manager to version 7.x from a        *"+
            "\n* version of Cloudera Manager that does not support that upgrade path.    *"+
            "\n* See "+ upgradePathsUrl +" for more information.       *"+
            "\n***************************************************************************");
    throw new RuntimeException(UPGRADE_NOT_ALLOWED_FROM_CM_LESS_THAN_7);
  }

  /**
   * Writes the banner to stdout, stderr and the log so it is seen however the server was started,
   * then throws with the Express or Trial message.
   */
  private Exception UnlicensedFail() {
    String manageLicenseUrl = CmfPath.Help.generateTinyUrl("licenses");
    String downgradeUrl = CmfPath.Help.generateTinyUrlWithMajor("downgrade-cm6");
    String unlicensedUpgradeError =
        "\n********************************************************************************"+
            "\n* Upgrading to this version of Cloudera Manager requires a paid license.       *"+
            "\n* Please downgrade Cloudera Manager, configure your license, and then upgrade. *"+
            "\n* See " + manageLicenseUrl + " for more information on managing       *"+
            "\n* your license, and " + downgradeUrl+ " for more          *"+
            "\n* information on downgrading Cloudera Manager.                                 *"+
            "\n********************************************************************************";
    System.out.println(unlicensedUpgradeError);
    System.err.println(unlicensedUpgradeError);
    LOG.error(unlicensedUpgradeError);
    throw new RuntimeException(UPGRADE_NOT_ALLOWED_EXPRESS_OR_TRIAL);
  }


  /**
   * Builds the help link at call time and throws with UPGRADE_NOT_ALLOWED_FROM_CM_5_15_0_AND_LATER
   * after logging the banner.
   */
  private Exception CM515Fail() {
    String upgradePathsUrl = CmfPath.Help.generateTinyUrlWithMajor("upgrade-paths");
    LOG.error(
            "\n***************************************************************************"+
                    "\n* You are trying to upgrade Cloudera Manager to version 6.0.x from a      *"+
                    "\n* version of Cloudera Manager that does not support that upgrade path.    *"+
                    "\n* See "+ upgradePathsUrl +" for more information.       *"+
                    "\n***************************************************************************");
    throw new RuntimeException(UPGRADE_NOT_ALLOWED_FROM_CM_5_15_0_AND_LATER);
  }

  /**
   * The thrown message lists every offending cluster as name(version), joined by commas.
   */
  private Exception CDHMinFail(List<String> offendingClusters) {
    String downgradeUrl = CmfPath.Help.generateTinyUrlWithMajor("downgrade-cm6");
    LOG.error(
        "\n**************************************************************************" +
        "\n* You are upgrading a Cloudera Manager that is managing a version of CDH *" +
        "\n* that is no longer supported.                                           *" +
        "\n* You need to downgrade Cloudera Manager and upgrade CDH to at least     *" +
        "\n* CDH 5.7.0, then upgrade CM to 6.x.                                     *" +
        "\n* See " + downgradeUrl + " for more information.      *" +
        "\n**************************************************************************");

    // We just need to write a message to logs. The below must be visible from the logs
    // so we don't need the '*'s
    throw new RuntimeException("The following clusters have CDH version that is below the minimum " +
      "supported version 5.7 " + Joiner.on(',').join(offendingClusters));
  }

  /**
   * Thrown only when no cluster is below the minimum; the message lists the clusters collected for
   * the 6.0.x check.
   */
  private Exception CDH515Fail(List<String> offendingClusters) {
    String upgradePathsUrl = CmfPath.Help.generateTinyUrlWithMajor("upgrade-paths");
    LOG.error(
        "\n**************************************************************************" +
            "\n* You are upgrading a Cloudera Manager that is managing a version of CDH *" +
            "\n* that is not supported by CM 6.0.x.                                     *" +
            "\n* You will not be able to upgrade to CM 6.0.x.                           *" +
            "\n* See " + upgradePathsUrl + " for more information.      *" +
            "\n**************************************************************************");

    // We just need to write a message to logs. The below must be visible from the logs
    // so we don't need the '*'s
    throw new RuntimeException("The following clusters have CDH version >= 5.15 and < 6.0.0. " +
            "Upgrade to CM 6.0 is not possible" + Joiner.on(',').join(offendingClusters));
  }

  @VisibleForTesting
  void checkSchemaDoUpgrade(EntityManagerFactory emf) throws Exception {
    try {
      // Any failure while upgrading the schema exits the process, so the bookkeeping below always
      // sees a fully upgraded schema.
      DbUtil.upgradeSchema(emf,
          SchemaVersionInfo.builder().add(SCHEMA_VERSION_TABLE).build(),
          SCHEMA_DIR);
    } catch (Exception e) {
      LOG.error("Unable to upgrade schema to latest version.", e);
      System.exit(1);
    }

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      // Record the current schema version as OLD_VERSION if they differ.
      Number version = (Number) em.createNativeQuery("select VERSION from SCHEMA_VERSION").getSingleResult();
      Number oldVersion = (Number) em.createNativeQuery("select OLD_VERSION from SCHEMA_VERSION").getSingleResult();

      // Example: VERSION 7000 and OLD_VERSION 6000 sets OLD_VERSION to 7000, while the local
      // oldVersion still holds 6000 for the call below.
      if (oldVersion.intValue() != version.intValue()) {
        String sql = String.format("update SCHEMA_VERSION set OLD_VERSION=%d", version.intValue());
        em.createNativeQuery(sql).executeUpdate();
      }

      DbVersionDao versionDao = em.getVersionDao();
      // The argument is true only when the OLD_VERSION read before the update was 0; the result is
      // published through ProductState before the commit.
      boolean newCMVersion = versionDao.productVersionChanged(oldVersion.intValue() == 0);
      // Update CM's UUID in the database from the UUID file, if required.
      Optional<String> uuidUpdated = versionDao.updateUuidFromFileIfRequired();
      ProductState.setFirstRunAfterUpgrade(newCMVersion);

      em.commit();

      // The UUID file is deleted only after the commit succeeds, so if the commit fails the file
      // is still there for the next start.
      if (uuidUpdated.isPresent()) {
        FileUtils.forceDelete(versionDao.getUuidFile());
        LOG.info("CM's UUID in the database is updated to {}", uuidUpdated.get());
      }
    } catch (RuntimeException e) {
      // Only RuntimeExceptions roll back and exit; an IOException from forceDelete, which comes
      // after the commit, propagates to getObject instead.
      LOG.error("Unable to access schema version in database.", e);
      em.rollback();
      System.exit(1);
    } finally {
      em.close();
    }
  }

  /**
   * Initialize the set of built-in authentication roles.
   * Must be called only after any necessary schema upgrades have been done.
   */
  void initAuthRoles(EntityManagerFactory emf) {
    // Runs in its own transaction; on a RuntimeException it rolls back and rethrows, so startup
    // fails.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      cmfEM.createBuiltInAuthRoles();
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  void runScmActiveAtBootup(EntityManagerFactory emf) throws UnknownHostException {
    // In HA mode more than one instance may use the database, so this check is skipped.
    if (Constants.SCM_HA_MODE) {
      LOG.info("Active SCM check at boot time is skipped. HA mode is enabled");
      return;
    }

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // markScmActive receives the entity manager unopened and handles its own transaction there; a
    // false result means another instance holds the database.
    boolean scmActive = ScmActive.markScmActive(cmfEM, true);

    if (!scmActive) {
      LOG.error("ScmActive at bootup: The configured database is being used by another instance of Cloudera Manager.");
      // With the kill-on-error property off, startup continues after only a warning even though
      // another instance was detected.
      if (SCM_ACTIVE_KILL_ON_ERROR) {
        throw new RuntimeException("ScmActive at bootup: Failed to validate the identity of Cloudera Manager.");
      } else {
        LOG.warn("com.wellerix.server.cmf.components.scmActive.killOnError is set to false. Hence not killing spurious"
            + "instance of Cloudera Manager");
      }
    } else {
      LOG.info("ScmActive at bootup: Completed successfully.");
    }
  }

  /**
   * Creates config providers for HSQL databases.
   */
  public static void initializeConfigProvidersForHSQL(
      EntityManagerFactory emf) {
    // The returned providers are discarded; only the committed transaction matters, and a
    // RuntimeException rolls back and rethrows.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.getHostsConfigProvider();
      em.getScmConfigProvider();
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }
}
