/*
 * Checks that adding and removing DbConfig entries on a DbService is correctly stored, across
 * separate transactions. createEMF builds one shared EntityManagerFactory before any test runs,
 * with statistics, second-level caching and SQL logging added under the standard model JPA
 * properties. Each test first calls prepareService, which commits a new cluster and service
 * holding configs test1/value1 and test2/value2 and returns the service id. One transaction then
 * changes the configs, and a second transaction on a fresh EntityManager reloads and checks what
 * was committed. An AtomicLong carries the removed config's id between the two anonymous
 * callbacks, and tests return early unless the database is HSQL.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test for DbService configurations.
 */
public class DbServiceConfigTest {

  private static final String HBM_GENERATE_STATISTICS = "hibernate.generate_statistics";
  private static final String HBM_SECOND_LEVEL_CACHE = "hibernate.cache.use_second_level_cache";
  private static final String HBM_CACHE_REGION_FACTORY = "hibernate.cache.region.factory_class";
  private static final String HBM_CACHE_REGION_FACTORY_VAL
      = "org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory";

  /**
   * Each incrementAndGet yields a distinct suffix for cluster and service names within the JVM,
   * and seeding from the clock makes a later run start from a different value.
   */
  private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

  // Global entity manager factory
  private static EntityManagerFactory emf;
  private static DbType dbType;

  @BeforeClass
  public static void createEMF() {
    // Add hibernate stats and l2 caching to the standard
    // testing properties
    Map<String, String> properties = Maps.newHashMap();
    properties.put(HBM_GENERATE_STATISTICS, "true");
    properties.put(HBM_SECOND_LEVEL_CACHE, "true");
    properties.put(HBM_CACHE_REGION_FACTORY, HBM_CACHE_REGION_FACTORY_VAL);
    properties.put("hibernate.show_sql", "true");
    properties.put("hibernate.format_sql", "true");
    // putAll runs after the puts above, so any same-named key from ModelConfiguration overrides
    // the values set here.
    properties.putAll(ModelConfiguration.getJPAProperties());

    String persU = System.getProperty("com.wellerix.testPersistence.unit", "TestingHSQLDB");
    emf = DbCommonBaseTest.createEMF("model", properties);
    // Computed once for the class, so every test checks the same database type.
    dbType = DbType.getDatabaseType(emf);
  }

  @AfterClass
  public static void closeEMF() {
  }

  @Test
  public void testConfigAddAndRemove() {
    // On any non-HSQL database the test returns at once and passes without checking anything.
    if (!dbType.isHSQL()) return;
    final long serviceId = prepareService();
    final AtomicLong removedConfig = new AtomicLong();

    DbBaseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = em.find(DbService.class, serviceId);
        // The null default makes find return null rather than throw when no test1 config exists,
        // so the assertion below reports the miss.
        DbConfig c = Iterables.find(service.getImmutableConfigs(), new Predicate<DbConfig>() {
          @Override public boolean apply(DbConfig input) {
            return "test1".equals(input.getAttr());
          }
        }, null);
        Assert.assertNotNull(c);

        // The replacement reuses attribute test1, so the reload must show valuex in place of
        // value1.
        DbConfig newConfig = new DbConfig(service, "test1", "valuex");
        service.removeConfig(c);
        // removeConfig must clear the config's back-reference to the service, not just drop it
        // from the set.
        Assert.assertNull(c.getService());
        service.addConfig(newConfig);
        // The id is kept so the next transaction can look up the removed row directly.
        removedConfig.set(c.getId());
      }
    }, emf.createEntityManager());

    DbBaseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = em.find(DbService.class, serviceId);
        Set<DbConfig> configs = service.getImmutableConfigs();
        // contains compares a fresh, unsaved DbConfig against the stored ones, so it passes only
        // if DbConfig equality ignores the generated id.
        Assert.assertTrue(configs.contains(new DbConfig(service, "test1", "valuex")));
        Assert.assertTrue(configs.contains(new DbConfig(service, "test2", "value2")));
        // Exactly two: test1 now holding valuex, plus test2; the removed row must not be counted.
        Assert.assertEquals(2L, configs.size());
        DbConfig c = em.find(DbConfig.class, removedConfig.get());
        Assert.assertNotNull(c);
        // The removed config still exists as a row with no service, so removal detaches it rather
        // than deleting it.
        Assert.assertNull(c.getService());
      }
    }, emf.createEntityManager());
  }

  @Test
  public void testConfigRemove() {
    if (!dbType.isHSQL()) return;
    final long serviceId = prepareService();
    final AtomicLong removedConfig = new AtomicLong();

    DbBaseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = em.find(DbService.class, serviceId);
        DbConfig c = Iterables.find(service.getImmutableConfigs(), new Predicate<DbConfig>() {
          @Override public boolean apply(DbConfig input) {
            return "test1".equals(input.getAttr());
          }
        }, null);
        Assert.assertNotNull(c);
        service.removeConfig(c);
        Assert.assertNull(c.getService());
        removedConfig.set(c.getId());
      }
    }, emf.createEntityManager());

    DbBaseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = em.find(DbService.class, serviceId);
        Set<DbConfig> configs = service.getImmutableConfigs();
        Assert.assertTrue(configs.contains(new DbConfig(service, "test2", "value2")));
        // Only test2 remains after removing test1 without a replacement.
        Assert.assertEquals(1L, configs.size());
        DbConfig c = em.find(DbConfig.class, removedConfig.get());
        Assert.assertNotNull(c);
        Assert.assertNull(c.getService());
      }
    }, emf.createEntityManager());
  }

  /**
   * Returns the id of a committed service that has exactly the configs test1/value1 and
   * test2/value2.
   */
  private long prepareService() {
    final AtomicLong serviceId = new AtomicLong();
    DbBaseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster cluster = new DbCluster("c-" + COUNTER.incrementAndGet(), 3L);
        em.persist(cluster);

        DbService service = new DbService(cluster, "s-" + COUNTER.incrementAndGet(), "st");

        DbConfig c = new DbConfig(service, "test1", "value1");
        service.addConfig(c);
        Assert.assertEquals(service, c.getService());

        em.persist(service);  // Persist the service so it gets an id.
        serviceId.set(service.getId());

        // After persistence, set up the DbConfig again. (makes sure the bi-directional
        // mappings are right).
        c = new DbConfig(service, "test2", "value2");
        // Added after persist in the same transaction; both tests expect test2 to be present when
        // the service is reloaded later.
        service.addConfig(c);
        Assert.assertEquals(service, c.getService());
      }
    }, emf.createEntityManager());
    return serviceId.get();
  }

}
