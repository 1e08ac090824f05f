/*
 * Builds the application's single EntityManagerFactory. It first sets up Hibernate and JMX. When
 * the database handler asks for a schema version check, it verifies the MySQL table engines,
 * upgrades the schema, and records whether the product version changed. On HSQL it then creates
 * the config providers, and in every case it finishes by loading the license. Fatal database
 * problems during the MySQL and schema steps end the process with System.exit(1) instead of
 * throwing.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.io.InputStream;
import java.security.Security;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jadira.usertype.dateandtime.joda.columnmapper.LongColumnInstantMapper;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class to initialize jpa and set up an instance of EntityManagerFactory
 */
@Component
public class EntityManagerFactoryBean implements FactoryBean<EntityManagerFactory> {

  public static Logger LOG = LoggerFactory.getLogger(EntityManagerFactoryBean.class);
  /**
   * Provides the Hibernate and JMX setup used in getObject.
   */
  private final CommonMain commonMain = new CommonMain();

  /**
   * Supplies the optional license stream read in loadLicense.
   */
  private final CommandLineOptionsConfiguration commandLineOptions;

  // Schema ugprade settings
  private static final String SCHEMA_DIR = "cmf.schema.dir";
  /**
   * Read and updated directly by the native queries in checkSchemaDoUpgrade, and passed to
   * DbUtil.upgradeSchema together with the SCHEMA_DIR property name.
   */
  private static final String SCHEMA_VERSION_TABLE = "SCHEMA_VERSION";

  /**
   * Passed to CommonMain.setupHibernate as the prefix of the database
   * configuration properties.
   */
  public static final String DB_CONFIG_PREFIX = "com.wellerix.cmf";

  @Autowired
  public EntityManagerFactoryBean(CommandLineOptionsConfiguration commandLineOptions) {
    this.commandLineOptions = commandLineOptions;
  }

  @Override public Class<?> getObjectType() {
    return EntityManagerFactory.class;
  }

  /**
   * Returning true makes Spring cache the result of getObject, so the schema upgrade and license
   * load run once per context.
   */
  @Override public boolean isSingleton() {
    return true;
  }

  @Override
  public EntityManagerFactory getObject() throws Exception {
    // A monitoring name is passed to setupHibernate only when the flag is on; otherwise null is
    // passed.
    final String javaMelody =
        Main.ENABLE_DB_AND_HEARTBEAT_JAVAMELODY ? "cmf.server" : null;

    final EntityManagerFactory emf = commonMain.setupHibernate("cmf.server", DB_CONFIG_PREFIX,
        javaMelody, true);

    commonMain.setupHibernateJMX(emf);

    // Check and upgrade the schema if the database handler asks for it
    final DbType dbType = DbType.getDatabaseType(emf);
    DatabaseHandler dbHandler = dbType.getDbHandler();
    if (dbHandler.checkSchemaVersion()) {
      // The engine check runs before the upgrade, so schema changes are not applied to tables that
      // use an unsupported engine.
      if (dbType.isMySQL()) {
        checkMysqlTableEngineType(emf);
      }
      checkSchemaDoUpgrade(emf);
    }

    // Runs whether or not the schema check ran.
    if (dbType.isHSQL()) {
      initializeConfigProvidersForHSQL(emf);
    }

    // Runs last, since without a license file the license is read through the fully prepared
    // EntityManagerFactory.
    loadLicense(emf);

    return emf;
  }

  private void loadLicense(EntityManagerFactory emf) {
    final InputStream licenseFile = commandLineOptions.getLicenseFile();

    // Security.addProvider returns -1 and adds nothing if the provider is already installed, so
    // repeated calls do not register it twice.
    Security.addProvider(new BouncyCastleProvider());
    final LicenseLoader licenseLoader = new LicenseLoader();

    if (licenseFile == null) {
      licenseLoader.loadLicense(emf);
    } else {
      licenseLoader.loadLicense(licenseFile);
    }

    // Makes the loaded license available globally through LicenseData.
    LicenseData.setLicenseDataProvider(licenseLoader);
  }

  /**
   * Checks that the underlying MySQL tables are created with the innodb engine.
   */
  @VisibleForTesting
  void checkMysqlTableEngineType(EntityManagerFactory emf) {
    if (!DbUtil.isInnoDbEnabled(emf)) {
      LOG.error("InnoDb engine isn't present or enabled. SCM requires InnoDb MySQL db engine.");
      System.exit(1);
    }

    // The map's keys are engine names, so the filter keeps every engine other than "InnoDB"; for
    // example, keys {InnoDB, MyISAM} give [MyISAM], and the process exits.
    final Multimap<String, String> types = DbUtil.getMySQLTableEngineTypes(emf);
    final Collection<String> nonInnoDbTables = Collections2.filter(types.keySet(),
        new Predicate<String>() {
          @Override
          public boolean apply(String input) {
            return !"InnoDB".equals(input);
          }
        });
    if (!nonInnoDbTables.isEmpty()) {
      LOG.error("Tables have unsupported engine type {}. InnoDB is required. Table mapping: {}",
          nonInnoDbTables, types);
      System.exit(1);
    }
    LOG.info("MYSQL database engine and table mapping: {}", types);
  }

  /**
   * Checks current db schema version. Upgrades schema if necessary.
   */
  @VisibleForTesting
  void checkSchemaDoUpgrade(EntityManagerFactory emf) {
    try {
      // Any exception from the upgrade is fatal, so the process stops before the version
      // bookkeeping below.
      DbUtil.upgradeSchema(emf, SCHEMA_VERSION_TABLE, SCHEMA_DIR);
    } catch (Exception e) {
      LOG.error("Unable to upgrade schema to latest version.", e);
      System.exit(1);
    }

    // Reset the OLD_VERSION entry on a clean startup
    final CmfEntityManager em = new CmfEntityManager(emf);

    try {
      em.begin();
      // getSingleResult expects SCHEMA_VERSION to have exactly one row; otherwise it throws, which
      // leads to the rollback and exit below.
      Number version = (Number) em.createNativeQuery(
          "select VERSION from SCHEMA_VERSION").getSingleResult();
      Number oldVersion = (Number) em.createNativeQuery(
          "select OLD_VERSION from SCHEMA_VERSION").getSingleResult();
      // For example, VERSION 12 and OLD_VERSION 11 rewrite OLD_VERSION to 12, while the local
      // oldVersion still holds 11 for the install check below.
      if (oldVersion.intValue() != version.intValue()) {
        String sql = String.format("update SCHEMA_VERSION set OLD_VERSION=%d",
            version.intValue());
        em.createNativeQuery(sql).executeUpdate();
      }

      // An OLD_VERSION read as 0, before the reset above, is treated as a new install.
      boolean newCMVersion = productVersionChanged(em, oldVersion.intValue() == 0);
      ProductState.setFirstRunAfterUpgrade(newCMVersion);

      em.commit();
    } catch (RuntimeException e) {
      LOG.error("Unable to access schema version in database.", e);
      em.rollback();
      System.exit(1);
    } finally {
      em.close();
    }
  }

  @VisibleForTesting
  boolean productVersionChanged(CmfEntityManager em, boolean newInstall) {
    String currentCMVersion = VersionData.getVersion();
    List<String> results = em.createNativeQuery(
        "select VERSION from CM_VERSION").getResultList();

    int resultCount = results.size();
    // CM_VERSION may hold at most one row; with more, checkState throws IllegalStateException,
    // which checkSchemaDoUpgrade catches as a RuntimeException, then rolls back and exits.
    Preconditions.checkState(resultCount <= 1);

    // With no row, the current version is inserted with a random GUID and the current instant
    // stored as a long. This counts as a version change unless the database is a new install, so
    // an existing database without the row is treated as upgraded.
    if (resultCount == 0) {
      Query q = em.createNativeQuery("INSERT INTO CM_VERSION(VERSION, GUID, " +
          "LAST_UPDATE_INSTANT) VALUES(:version, :guid, :update)");
      q.setParameter("version", currentCMVersion);
      q.setParameter("guid", UUID.randomUUID().toString());
      q.setParameter("update",
          new LongColumnInstantMapper().toNonNullValue(Instant.now()));
      q.executeUpdate();
      return !newInstall;
    }

    String oldCMVersion = Iterables.getOnlyElement(results);

    // Versions are compared as exact strings, so any difference (for example "5.1" against "5.2")
    // updates the row and returns true, while equal strings return false and write nothing.
    if (!oldCMVersion.equals(currentCMVersion)) {
      Query q = em.createNativeQuery(
          "update CM_VERSION set VERSION=:version, LAST_UPDATE_INSTANT=:update");
      q.setParameter("version", currentCMVersion);
      q.setParameter("update",
          new LongColumnInstantMapper().toNonNullValue(Instant.now()));
      q.executeUpdate();
      return true;
    }

    return false;
  }

  private void initializeConfigProvidersForHSQL(EntityManagerFactory emf) {
    final CmfEntityManager cmfEntityManager = new CmfEntityManager(emf);
    try {
      // The provider getters run inside a transaction that is committed, so the provider records
      // they create are stored.
      cmfEntityManager.begin();

      // This method initializes the config providers in the db as necessary -- if they haven't
      // been already created, they will be at this time.
      cmfEntityManager.getHostsConfigProvider();
      cmfEntityManager.getScmConfigProvider();

      cmfEntityManager.commit();
    } catch (RuntimeException e) {
      cmfEntityManager.rollback();
      // Rethrown after the rollback, so a failure here makes getObject fail instead of returning a
      // factory without the providers.
      throw e;
    } finally {
      cmfEntityManager.close();
    }
  }
}
