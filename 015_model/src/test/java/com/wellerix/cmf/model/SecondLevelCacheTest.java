/*
 * Checks that Hibernate's second-level cache serves entity collections by counting cache hits,
 * misses and puts while they load. createEMF builds one shared factory with the cache and
 * statistics switched on. setup then commits a small graph of entities and keeps their ids. Each
 * test calls runTest, which loads one parent and its collection in two rollback transactions.
 * assertCacheStats compares running totals against the counters, and teardown deletes the graph
 * and zeroes both. setup, teardown and runTest return at once unless the database is HSQL.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.SessionFactory;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Tests that validate that our second level cache settings are correct.
@Ignore
public class SecondLevelCacheTest {

  private static final int PUT_COUNT_TO_ACCOMODATE_REST_OF_THE_TABLES = 13;

  private static final Logger LOG =
      LoggerFactory.getLogger(SecondLevelCacheTest.class);

  private static final String HBM_GENERATE_STATISTICS =
      "hibernate.generate_statistics";
  private static final String HBM_SECOND_LEVEL_CACHE =
      "hibernate.cache.use_second_level_cache";
  private static final String HBM_CACHE_REGION_FACTORY =
      "hibernate.cache.region.factory_class";
  private static final String HBM_CACHE_REGION_FACTORY_VAL =
      "org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory";

  private static final int NUM_ROLES = 5;
  private static final int NUM_ROLE_CONFIG_GROUPS = 2;
  private static final int NUM_CONFIGS = 10;
  private static final int NUM_RELEASES = 3;

  /**
   * One factory serves every test in the class; it is built in createEMF and closed in closeEMF.
   */
  private static EntityManagerFactory emf;
  /**
   * The same object as emf, cast to the Hibernate API so that cache statistics can be read.
   */
  private static SessionFactory hemf;
  private static DbType dbType;

  /**
   * Ids of the entities committed in setup, which the tests use to look them up again in new
   * entity managers.
   */
  private Long hostId;
  private Long clusterId;
  private Long processId;
  private Long serviceId;
  private Long roleConfigGroupId;
  private Long containerId;
  private Long hostTemplateId;
  /**
   * Running totals of the expected hits, misses and puts since the statistics were last cleared;
   * assertCacheStats adds to them and teardown zeroes them.
   */
  private long expectedCacheHits;
  private long expectedCacheMisses;
  private long expectedCachePuts;

  @BeforeClass
  public static void createEMF() {
    Map<String, String> properties = Maps.newHashMap();
    properties.put(HBM_GENERATE_STATISTICS, "true");
    properties.put(HBM_SECOND_LEVEL_CACHE, "true");
    properties.put(HBM_CACHE_REGION_FACTORY, HBM_CACHE_REGION_FACTORY_VAL);
    properties.put("hibernate.show_sql", "true");
    properties.put("hibernate.format_sql", "true");
    properties.putAll(ModelConfiguration.getJPAProperties());
    emf = Persistence.createEntityManagerFactory(DbCommonBaseTest
        .getDefaultPersistenceUnit("model"), properties);
    // This cast only succeeds if the JPA provider's factory implements SessionFactory.
    hemf = (SessionFactory)emf;
    dbType = DbType.getDatabaseType(emf);
    // Confirms the cache setting passed in the overrides is the one the factory actually uses.
    assertEquals(emf.getProperties().get(HBM_SECOND_LEVEL_CACHE), "true");
  }

  @AfterClass
  public static void closeEMF() {
    emf.close();
  }

  @Before
  public void setup() {

    // On other databases no entities are created, so the ids stay null, and runTest returns before
    // using them.
    if (!dbType.isHSQL()) {
      return;
    }

    // Create some objects
    DbBaseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster cluster = new DbCluster("c", 3L);
        em.persist(cluster);
        clusterId = cluster.getId();
        DbService service = new DbService(cluster, "s", "st");
        em.persist(service);
        serviceId = service.getId();
        assertNotNull(serviceId);
        for (int i = 0; i < NUM_CONFIGS; i++) {
          DbConfig config = new DbConfig(service, "key" + i, "value" + i);
          service.addConfig(config);
        }
        DbConfigContainer container =
            new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
        em.persist(container);
        containerId = container.getId();
        assertNotNull(containerId);

        DbHost host = new DbHost("h1", "h1", "1.1.1.1", "/default");
        em.persist(host);
        hostId = host.getId();
        assertNotNull(hostId);

        DbProcess process = new DbProcess("proc");
        host.addProcess(process);
        // The host is persisted again after the process is attached, and the process id is then
        // required to be non-null.
        em.persist(host);
        processId = process.getId();
        assertNotNull(processId);

        Set<DbRelease> releases = Sets.newHashSet();
        for (int i = 0; i < NUM_RELEASES; i++) {
          DbRelease release = new DbRelease("p" + i, "v");
          em.persist(release);
          releases.add(release);
          cluster.addActivatedRelease(release);
        }
        process.setParcelTags(releases, ImmutableList.<String>of(),
            ImmutableList.<String>of());

        // Create some entities for the association tests.
        for (int i = 0; i < NUM_ROLE_CONFIG_GROUPS; i++) {
          DbRoleConfigGroup group = new DbRoleConfigGroup("rt", "rcg" + i);
          service.addRoleConfigGroup(group);

          // Only the first group gets roles and the host template, so the two groups differ in
          // content.
          if (i == 0) {
            // Add roles to the RCG and add the role to a host.
            for (int j = 0; j < NUM_ROLES; j++) {
              DbRole role = new DbRole("r" + j, "rt");
              group.addRole(role);
              host.addRole(role);

              // Add a process for the role
              DbProcess roleProcess = new DbProcess("proc");
              role.addProcess(roleProcess);
            }
            em.persist(service);
            roleConfigGroupId = group.getId();
            assertNotNull(roleConfigGroupId);

            // create a host template to contain one of the rolegroups
            DbHostTemplate hostTemplate = new DbHostTemplate("ht1", cluster);
            cluster.addHostTemplate(hostTemplate);
            hostTemplate.addRoleConfigGroup(group);
            em.persist(cluster);
            assertNotNull(hostTemplate.getId());
            hostTemplateId = hostTemplate.getId();
          }
        }

        // Nothing has been committed yet, so the cache has seen no traffic.
        assertCacheStats(0, 0, 0);
      }
    }, emf.createEntityManager());

    // After commit the counters must show 43 puts and nothing else; this sets the baseline every
    // test starts from (expectedCachePuts = 43).
    assertCacheStats(0, 0, 43);
  }

  @After
  public void teardown() {
    if (!dbType.isHSQL()) {
      return;
    }

    // Destroy some objects
    DbBaseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbConfigContainer container =
            em.find(DbConfigContainer.class, containerId);
        DbCluster cluster = em.find(DbCluster.class, clusterId);
        DbService service = em.find(DbService.class, serviceId);
        DbHost host = em.find(DbHost.class, hostId);
        for (DbConfig c :
            em.createQuery("SELECT c FROM " + DbConfig.class.getName() +
            " c", DbConfig.class).getResultList()) {
          em.remove(c);
        }
        em.remove(container);
        em.remove(service);
        for (DbRelease release : cluster.getActivatedReleases()) {
          em.remove(release);
        }
        em.remove(cluster);
        em.remove(host);
      }
    }, emf.createEntityManager());

    // Reset the statistics and the expected counts for the next test.
    hemf.getSessionFactory().getStatistics().clear();
    expectedCachePuts = 0;
    expectedCacheMisses = 0;
    expectedCacheHits = 0;
  }

  /**
   * Arguments are increments, not totals: they are added to the expected running sums, which must
   * then equal Hibernate's cumulative counters. For example, after setup the expected puts are 43,
   * and a later call of (1, 0, 0) requires 1 hit, 0 misses and still 43 puts.
   */
  private void assertCacheStats(long hits, long misses, long puts) {
    Statistics stats = hemf.getSessionFactory().getStatistics();

    LOG.info(
        "Dumping second level cache statistics");
    LOG.info("Cache hits: {}", stats.getSecondLevelCacheHitCount());
    LOG.info("Cache misses: {}", stats.getSecondLevelCacheMissCount());
    LOG.info("Cache puts: {}", stats.getSecondLevelCachePutCount());
    LOG.info("Per region breakdown");
    for (String region : stats.getSecondLevelCacheRegionNames()) {
      SecondLevelCacheStatistics regionStat =
          stats.getSecondLevelCacheStatistics(region);
      // Only regions that received puts are logged, which keeps the dump short.
      if (regionStat.getPutCount() > 0) {
        LOG.info(String.format("Region: %s, puts: %s, hits: %s, misses: %s",
            region, regionStat.getPutCount(), regionStat.getHitCount(),
            regionStat.getMissCount()));
      }
    }
    expectedCacheHits += hits;
    expectedCacheMisses += misses;
    expectedCachePuts += puts;
    assertEquals(expectedCacheHits, stats.getSecondLevelCacheHitCount());
    assertEquals(expectedCacheMisses, stats.getSecondLevelCacheMissCount());
    assertEquals(expectedCachePuts, stats.getSecondLevelCachePutCount());
  }

  /**
   * Finds a public no-argument method by name on the parent's runtime class and invokes it. Lookup
   * or invocation failures are rethrown wrapped in RuntimeException. The result is cast to a Set
   * without checking its element type.
   */
  private <T> Set<DbBase> getChildren(T parent, String getChildrenName) {
    Method getChildren;
    try {
      getChildren = parent.getClass().getMethod(getChildrenName);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
    Object o;
    try {
      o = getChildren.invoke(parent);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    }
    @SuppressWarnings("unchecked")
    Set<DbBase> children = (Set<DbBase>)o;
    return children;
  }

  /**
   * Trace with numChildren 2 and extraHits 0. In the first pass, find adds 1 hit and loading the
   * collection adds 1 miss and 1 put. In the second pass, find adds 1 hit and the collection plus
   * its 2 children add 3 hits. The closing totals are 5 hits, 1 miss and 44 puts.
   */
  private <T> void runTest(final Class<T> parentClass,
      final Long parentId, final String childrenAccessor,
      final long numChildren, final long extraHits) {
    if (!dbType.isHSQL()) {
      return;
    }

    // The first pass fills the collection cache and the second must be served from it. Each pass
    // rolls back, so the database is unchanged between passes.
    for (int i = 0; i < 2; i++) {
      final boolean first = (i == 0);
      LOG.info("Beginning {} transaction", first ? "first" : "second");
      DbBaseTest.runInRollbackTransaction(new DbBaseTest.RunnableWithEM() {
        @Override
        public void run(EntityManager em) {
          // A zero increment shows that opening the transaction touched no cache.
          assertCacheStats(0, 0, 0);
          LOG.info("Looking for parent entity with ID {}", parentId);
          T parent = em.find(parentClass, parentId);
          // The parent was cached when setup committed, so finding it counts one hit and no miss.
          assertCacheStats(1, 0, 0);
          LOG.info("Iterating over children");
          // Iterating forces the collection, and each child in it, to be loaded.
          for (DbBase child : getChildren(parent, childrenAccessor)) {
            LOG.info("Accessing child with ID {}", child.getId());
          }
          if (first) {
            // The collection is not in the cache, so it is fetched from the
            // database (1 miss, 1 put); the children add extraHits hits.
            assertCacheStats(extraHits, 1, 1);
          } else {
            // The collection is in the cache (1 hit) and all of the
            // children are in the cache, plus extraHits hits.
            assertCacheStats(extraHits + 1 + numChildren, 0, 0);
          }
        }
      }, emf.createEntityManager());
    }
  }

  @Test
  public void testHostToRoles() {
    runTest(DbHost.class, hostId, "getRoles", 10, 0);
  }

  @Test
  public void testRoleConfigGroupToRoles() {
    runTest(DbRoleConfigGroup.class, roleConfigGroupId,
        "getRoles", 10, 0);
  }

  @Test
  public void testServiceToRoleConfigGroups() {
    runTest(DbService.class, serviceId, "getRoleConfigGroups",
        NUM_ROLE_CONFIG_GROUPS, 0);
  }

  @Test
  public void testServiceToConfigs() {
    runTest(DbService.class, serviceId, "getConfigsForDb",
        NUM_CONFIGS, 0);
  }

  @Test
  public void testClusterToHostTemplates() {
    runTest(DbCluster.class, clusterId, "getHostTemplates",
        1, 0);
  }

  @Test
  public void testHostTemplatesToRoleConfigGroups() {
    runTest(DbHostTemplate.class, hostTemplateId, "getRoleConfigGroups",
        1, 0);
  }

  @Ignore
  @Test
  public void testHostToProcesses() {
    // Here numChildren is 6, the host's own process plus one per role, and extraHits is 5.
    runTest(DbHost.class, hostId, "getImmutableProcesses",
        NUM_ROLES + 1, NUM_ROLES);
  }

  @Test
  public void testClusterToActivatedReleases() {
    runTest(DbCluster.class, clusterId, "getActivatedReleases",
        NUM_RELEASES, 0);
  }

  @Test
  public void testProcessToActiveReleases() {
    runTest(DbProcess.class, processId, "getParcels",
        NUM_RELEASES, 0);
  }

  // Add a new @Test when adding new collections
}
