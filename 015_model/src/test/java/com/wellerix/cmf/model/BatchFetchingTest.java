/*
 * Checks that Hibernate's default batch fetch size makes the role config group collections of
 * services load fifty at a time. One factory, built once for the class with the batch size set, is
 * shared through static fields. Statistics are switched on before each test and off after it, so
 * the collection load counter can be read. The test commits 250 services, then walks them in query
 * order in a rollback transaction and checks that touching a collection triggers a batch load only
 * at every fiftieth service.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests batch fetching of collections.
 */
public class BatchFetchingTest {
  private static final Logger LOG = LoggerFactory
      .getLogger(BatchFetchingTest.class);

  /**
   * Hibernate setting that controls how many uninitialized collections one fetch loads together.
   */
  private static final String HBM_DEFAULT_BATCH_FETCH_SIZE =
      "hibernate.default_batch_fetch_size";
  /**
   * BATCH_SIZE times NUM_BATCHES gives the 250 services created, enough for exactly five full
   * batches.
   */
  private static final int BATCH_SIZE = 50;
  private static final int NUM_BATCHES = 5;


  private static EntityManagerFactory emf;
  /**
   * The same factory as emf, typed for access to Hibernate statistics.
   */
  private static SessionFactory hemf;
  private static DbType dbType;


  @BeforeClass
  public static void createEMF() {
    Map<String, String> properties = Maps.newHashMap();
    properties.putAll(ModelConfiguration.getJPAProperties());
    // Put after the JPA properties so this value wins over any batch size they carry.
    properties.put(HBM_DEFAULT_BATCH_FETCH_SIZE, String.valueOf(BATCH_SIZE));


    emf = Persistence.createEntityManagerFactory(
        DbCommonBaseTest.getDefaultPersistenceUnit("model"), properties);
    // The cast relies on the provider's factory also implementing SessionFactory, otherwise it
    // throws ClassCastException.
    hemf = (SessionFactory) emf;
    dbType = DbType.getDatabaseType(emf);
    // Confirms the override actually reached the factory before any test relies on it.
    Assert.assertEquals(emf.getProperties().get(HBM_DEFAULT_BATCH_FETCH_SIZE),
        String.valueOf(BATCH_SIZE));
  }

  @AfterClass
  public static void closeEMF() {
    emf.close();
  }

  @Before
  public void enableStats() {
    hemf.getStatistics().setStatisticsEnabled(true);
  }

  @After
  public void disableStats() {
    hemf.getStatistics().setStatisticsEnabled(false);
  }

  @Test
  public void testBatchFetching() {
    // Only run this test against HSQL
    if (!dbType.isHSQL()) {
      // On other databases the test returns early and counts as passed.
      return;
    }


    // Committed separately so the query in the next transaction reads these services from the
    // database.
    DbBaseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // Create as many services as we need
        for (int i = 0; i < NUM_BATCHES * BATCH_SIZE; i++) {
          em.persist(new DbService("s" + i, "STYPE"));
        }
      }
    }, emf.createEntityManager());

    DbBaseTest.runInRollbackTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        Statistics stats = hemf.getStatistics();
        int i = 0;
        int numBatches = 0;
        // Iterate over all the services and count the number of collection
        // loads that occur
        for (DbService s : em
            .createQuery("FROM " + DbService.class.getName(), DbService.class)
            .getResultList()) {

          LOG.info("Loading RCG collection in service " + i);
          // The counter is cumulative for the whole factory, so only the difference around one
          // access says what that access loaded.
          long before = stats.getCollectionLoadCount();
          // Calling size() forces the collection to be loaded if it has not been already.
          s.getRoleConfigGroups().size();
          long after = stats.getCollectionLoadCount();
          long diff = after - before;
          LOG.info("Done loading RCG collection in service " + i + ": " + diff
              + " collection loads");
          // Only when i is a multiple of BATCH_SIZE should diff be non-zero
          Assert.assertEquals((i % BATCH_SIZE) == 0 ? BATCH_SIZE : 0L, diff);
          // For example, i=0 gives diff 50, i=1 to 49 give 0 and i=50 gives 50 again, so 250
          // services end with numBatches at 5.
          if (diff == BATCH_SIZE) {
            numBatches++;
          }
          i++;
        }
        // Sanity check
        Assert.assertEquals(NUM_BATCHES, numBatches);
      }
    }, emf.createEntityManager());
  }
}
