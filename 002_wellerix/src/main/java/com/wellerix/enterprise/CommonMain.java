package com.wellerix.enterprise;

import com.wellerix.cmf.Environment;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;
import org.jamon.TemplateManager;
import org.jamon.TemplateManagerSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start-up steps that the server programs share: reading the database
 * settings (db.properties), setting up Hibernate, JMX and logging.
 */
public class CommonMain {
  private static final Logger LOG = LoggerFactory.getLogger(CommonMain.class);

  /** The file of the server's database settings in the configuration directory. */
  public static final String DB_PROPERTIES_FILENAME = "db.properties";

  /** How often the JVM's state is written to the log. */
  private static final long JMX_LOG_PERIOD_MINUTES = 5;

  private ScheduledExecutorService jmxLogger;

  /**
   * The database settings of the server, from db.properties in the
   * configuration directory.
   *
   * @throws RuntimeException if they cannot be read.
   */
  public static ORMProperties getScmDbProperties(String dbConfigPrefix) {
    return getDbProperties(dbConfigPrefix, DB_PROPERTIES_FILENAME, true);
  }

  /**
   * Database settings from a file of the configuration directory: the keys
   * {prefix}.db.type, .host, .name, .user and .password.
   *
   * @param required whether a missing file or type is an error; if not, null
   *        is returned for it.
   */
  public static ORMProperties getDbProperties(String dbConfigPrefix, String filename,
      boolean required) {
    return getDbProperties(dbConfigPrefix, Environment.getConfDir(), filename, required);
  }

  private static ORMProperties getDbProperties(String prefix, String confDir,
      String filename, boolean required) {
    File file = new File(confDir, filename);
    Properties props = new Properties();
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (IOException e) {
        throw new RuntimeException("Cannot read database settings from " + file, e);
      }
    }
    String type = props.getProperty(prefix + ".db.type");
    if (Strings.isNullOrEmpty(type)) {
      if (required) {
        throw new RuntimeException("No database type (" + prefix + ".db.type) in " + file);
      }
      return null;
    }
    return new ORMProperties(DbType.getDbTypeFromPropertyValue(type),
        props.getProperty(prefix + ".db.host"),
        props.getProperty(prefix + ".db.name"),
        props.getProperty(prefix + ".db.user"),
        props.getProperty(prefix + ".db.password"),
        false, false);
  }

  /** Turns on Hibernate's second-level cache, kept in EhCache. */
  public static void setupEntityCacheDefaults(Map<String, String> properties) {
    properties.put("hibernate.cache.use_second_level_cache", "true");
    properties.put("hibernate.cache.region.factory_class",
        "org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory");
    properties.put("javax.persistence.sharedCache.mode", "ENABLE_SELECTIVE");
  }

  /**
   * Creates the entity manager factory of the persistence unit for the
   * database of the settings file.
   *
   * @param javaMelodyName the name to monitor the connections under, or null.
   * @param moreConfigs further JPA properties; they win over the settings.
   */
  public EntityManagerFactory setupHibernate(String persistenceUnit, String dbConfigPrefix,
      String javaMelodyName, String confDir, String dbPropertiesFile,
      Map<String, String> moreConfigs) {
    ORMProperties db = getDbProperties(dbConfigPrefix, confDir, dbPropertiesFile, true);
    DbType type = db.getType();
    Map<String, String> props = Maps.newHashMap();
    props.put("javax.persistence.jdbc.driver", type.getJdbcDriver());
    props.put("javax.persistence.jdbc.url",
        type.getDbHandler().getJdbcUrl(db.getHost(), db.getName()));
    if (db.getUser() != null) {
      props.put("javax.persistence.jdbc.user", db.getUser());
    }
    if (db.getPassword() != null) {
      props.put("javax.persistence.jdbc.password", db.getPassword());
    }
    props.put("hibernate.dialect", type.getDialect());
    if (type.isHSQL()) {
      // The in-memory database starts empty and has no versioned schema: it is made from the
      // entities.
      props.put("hibernate.hbm2ddl.auto", "create");
    }
    if (moreConfigs != null) {
      props.putAll(moreConfigs);
    }
    if (javaMelodyName != null) {
      LOG.warn("Connection monitoring ({}) is not available in this build", javaMelodyName);
    }
    LOG.info("Connecting to {}", db);
    return Persistence.createEntityManagerFactory(persistenceUnit, props);
  }

  /** Publishes Hibernate's statistics of the factory over JMX. */
  public void setupHibernateJMX(EntityManagerFactory emf) {
    Statistics stats = emf.unwrap(SessionFactory.class).getStatistics();
    stats.setStatisticsEnabled(true);
    try {
      JmxUtil.register(new StandardMBean(stats, Statistics.class),
          "org.hibernate:type=Statistics");
    } catch (NotCompliantMBeanException e) {
      LOG.warn("Cannot publish Hibernate statistics", e);
    }
  }

  /** EhCache is not to look for updates of itself on the internet. */
  public void disableEhCacheAutoupdate() {
    System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
  }

  /** Writes the memory and thread figures of the JVM to the log every few minutes. */
  public synchronized void setupJmxPeriodicLogging() {
    if (jmxLogger != null) {
      return;
    }
    final MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
    final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    jmxLogger = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("JmxLogger").build());
    jmxLogger.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        LOG.info("JVM: heap {}, non-heap {}, threads {} (peak {})", new Object[] {
            memory.getHeapMemoryUsage(), memory.getNonHeapMemoryUsage(),
            threads.getThreadCount(), threads.getPeakThreadCount()});
      }
    }, JMX_LOG_PERIOD_MINUTES, JMX_LOG_PERIOD_MINUTES, TimeUnit.MINUTES);
  }

  /**
   * For development: Jamon templates are compiled again from the source
   * directory when they change. Needs the Jamon compiler (org.jamon:jamon)
   * on the class path.
   */
  public void setupDevelopmentJamonTemplateRecompilation(String templateSourceDir) {
    try {
      Class<?> dataClass = Class.forName("org.jamon.RecompilingTemplateManager$Data");
      Object data = dataClass.getConstructor().newInstance();
      dataClass.getMethod("setSourceDir", String.class).invoke(data, templateSourceDir);
      File workDir = new File(System.getProperty("java.io.tmpdir"), "jamon-work");
      dataClass.getMethod("setWorkDir", String.class).invoke(data, workDir.getPath());
      Object manager = Class.forName("org.jamon.RecompilingTemplateManager")
          .getConstructor(dataClass).newInstance(data);
      TemplateManagerSource.setTemplateManager((TemplateManager) manager);
      LOG.info("Recompiling Jamon templates from {}", templateSourceDir);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(
          "Template recompilation needs the Jamon compiler on the class path", e);
    }
  }
}
