/*
 * Checks how many callbacks DatabaseInterceptor delivers for a series of entity-manager
 * transactions. Counting implementations of its Listener and Interceptor are registered through
 * static add methods, so they see every transaction on the shared factory until the finally block
 * removes them. testInterceptor runs begin/commit, persist, rollback, find, update and delete
 * steps in order and asserts running totals after each step, so every expected triple builds on
 * the one before. testBeginComplete registers an anonymous Interceptor that counts only the
 * transaction-boundary hooks and tells committed completions apart from rolled-back ones.
 */
package com.wellerix.cmf.persist;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessDetail;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseInterceptorTest extends DbBaseTest {
  private static Logger LOG = LoggerFactory.getLogger(DatabaseInterceptorTest.class);

  /**
   * Counts listener callbacks. A call with reason FLUSHDIRTY returns false before anything is
   * counted, so isInterestingCalledCount tracks only the other reasons. DbCluster, DbProcess and
   * DbProcessDetail are reported as interesting; any other entity, DbHost included, is not.
   */
  private static class TestListener implements DatabaseInterceptor.Listener {
    public int completedCalledCount = 0;
    public int isInterestingCalledCount = 0;

    @Override
    public void interestingTransactionCompleted() {
      LOG.info("interestingTransactionCompleted called.");
      // The assertions below expect this to rise after some commits but never after a rollback or
      // an unchanged read.
      completedCalledCount++;
    }

    @Override
    public boolean isInterestingEntity(Object entity,
        DatabaseInterceptor.Reason reason) {
      LOG.info("isInterestingEntity: reason: " + reason + " entity: " + entity.toString());
      if (reason == DatabaseInterceptor.Reason.FLUSHDIRTY) {
        return false;
      }

      isInterestingCalledCount++;

      if ((entity instanceof DbCluster) || (entity instanceof DbProcess)
          || (entity instanceof DbProcessDetail)) {
        return true;
      }
      return false;
    }
  }

  /**
   * Counts the same way as the listener: it skips FLUSHDIRTY calls and counts every other entity
   * call. That is why each step expects calledCount to equal isInterestingCalledCount. It always
   * returns false and leaves the collection and transaction hooks empty.
   */
  private static class TestInterceptor implements DatabaseInterceptor.Interceptor {
    public int calledCount = 0;

    public boolean intercept(Object entity, Serializable id,
        Object[] currentState, Object[] previousState, String[] propertyNames,
        DatabaseInterceptor.Reason reason) {

      if (reason == DatabaseInterceptor.Reason.FLUSHDIRTY) {
        return false;
      }

      calledCount++;
      return false;
    }

    public boolean intercept(Object collection, DatabaseInterceptor.Reason reason) {
      return false;
    }

    public void afterTransactionBegin() {
    }

    public void beforeTransactionCompletion() {
    }

    public void afterTransactionCompletion(boolean committed) {
    }
  }

  @Test
  public void testInterceptor() {
    DatabaseInterceptorTest.TestListener listener =
        new DatabaseInterceptorTest.TestListener();
    DatabaseInterceptorTest.TestInterceptor interceptor =
        new DatabaseInterceptorTest.TestInterceptor();

    // Registration is static and not tied to cmfEM, so the finally block must remove both, or
    // later tests on the same factory would keep feeding these counters.
    DatabaseInterceptor.addListener(listener);
    DatabaseInterceptor.addInterceptor(interceptor);

    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());

    try {
      assertCompletedAndInterestingCounts(0, 0, 0, listener, interceptor);

      // USE CASE: Start, make no changes, stop. Ensure no events send.
      cmfEM.begin();
      cmfEM.commit();
      cmfEM.close();
      // Setting the manager to null after each close means the finally block closes only a manager
      // that a failed step left open.
      cmfEM = null;

      // Number of callbacks not changed.
      assertCompletedAndInterestingCounts(0, 0, 0, listener, interceptor);

      // USE CASE: Persist one entity. Make sure the listener is called.
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      cmfEM.begin();
      DbCluster cluster = new DbCluster("x", 3L);
      cmfEM.persistCluster(cluster);
      cmfEM.commit();
      cmfEM.close();
      cmfEM = null;

      // The first persist of a single DbCluster moves completed from 0 to 1 and both entity
      // counters from 0 to 3.
      assertCompletedAndInterestingCounts(1, 3, 3, listener, interceptor);

      // USE CASE: Persist one entity and Rollback. Make sure the listener isn't called
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      cmfEM.begin();
      cluster = new DbCluster("y", 3L);
      cmfEM.persistCluster(cluster);
      // On rollback the entity callbacks still fire, so the counters go from 3 to 4, but the
      // expected completed count stays at 1.
      cmfEM.rollback();
      cmfEM.close();
      cmfEM = null;

      // Make sure the `interesting` callback was still called again, but not the `completed` one.
      assertCompletedAndInterestingCounts(1, 4, 4, listener, interceptor);

      // USE CASE: Persist a host and roll back.
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      cmfEM.begin();
      DbHost host = new DbHost("x", "y", "1.1.1.1", "/default");
      cmfEM.persistHost(host);
      cmfEM.rollback();
      cmfEM.close();
      cmfEM = null;

      // A DbHost is not an interesting type and is rolled back anyway, so the entity counters rise
      // from 4 to 5 and completed does not move.
      assertCompletedAndInterestingCounts(1, 5, 5, listener, interceptor);

      // Look up an entity without changing it.
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      cmfEM.begin();
      cluster = cmfEM.findClusterByName("x");
      cmfEM.commit();
      cmfEM.close();
      cmfEM = null;

      // A read with no changes leaves the counts at 1, 5 and 5.
      assertCompletedAndInterestingCounts(1, 5, 5, listener, interceptor);

      // USE CASE: Change an entity's value. Need interesting flag (2)

      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      cmfEM.begin();
      cluster = cmfEM.findClusterByName("x");
      cluster.setName("abc");
      cmfEM.commit();
      cmfEM.close();
      cmfEM = null;

      // The rename adds two non-FLUSHDIRTY calls (5 to 7), and the test expects completed to stay
      // at 1.
      assertCompletedAndInterestingCounts(1, 7, 7, listener, interceptor);

      // USE CASE: Delete an entity. Need interesting flag.
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      cmfEM.begin();

      // Looking the cluster up as "abc" only works if the earlier rename was committed.
      cluster = cmfEM.findClusterByName("abc");
      cmfEM.deleteCluster(cluster);
      cmfEM.commit();
      cmfEM.close();
      cmfEM = null;

      // The delete adds three entity calls (7 to 10) and one completed notification (1 to 2).
      assertCompletedAndInterestingCounts(2, 10, 10, listener, interceptor);

      // USE CASE: Save an entity with relationships. Need an interesting flag for each.
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      cmfEM.begin();

      host = new DbHost("x", "y", "1.1.1.1", "/default");
      cmfEM.persistHost(host);

      // Add two processes to the host.
      DbProcess p1 = new DbProcess("p1");
      p1.setHost(host);
      // Both sides of each link are set before commit. The new host and its two processes account
      // for seven entity calls (10 to 17), and completed goes to 3.
      host.addProcess(p1);
      DbProcess p2 = new DbProcess("p2");
      p2.setHost(host);
      host.addProcess(p2);

      cmfEM.commit();
      cmfEM.close();
      cmfEM = null;

      assertCompletedAndInterestingCounts(3, 17, 17, listener, interceptor);

      // USE CASE: Change the relationship for an entity.
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      cmfEM.begin();

      host = cmfEM.findHostByHostId("x");
      DbProcess p3 = new DbProcess("p3");
      p3.setHost(host);
      host.addProcess(p3);
      cmfEM.commit();
      cmfEM.close();
      cmfEM = null;

      // Adding p3 to a loaded host costs two entity calls (17 to 19) and raises completed to 4.
      assertCompletedAndInterestingCounts(4, 19, 19, listener, interceptor);

      // USE CASE: Delete an entity with relationships. Need interesting flag for each
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      cmfEM.begin();

      host = cmfEM.findHostByHostId("x");
      cmfEM.deleteHost(host);

      cmfEM.commit();
      cmfEM.close();
      cmfEM = null;

      // Deleting the host, which now has three processes, adds nine entity calls (19 to 28), and
      // completed reaches 5.
      assertCompletedAndInterestingCounts(5, 28, 28, listener, interceptor);
    } finally {
      DatabaseInterceptor.removeInterceptor(interceptor);
      DatabaseInterceptor.removeListener(listener);

      if (cmfEM != null) {
        cmfEM.close();
      }
    }

  }

  /**
   * Compares all three counters at once. Expected values are running totals since registration,
   * not the change from the last step.
   */
  private void assertCompletedAndInterestingCounts(int expectedCompletedCount, int expectedInterestingCount, int expectedInterceptorCount, DatabaseInterceptorTest.TestListener listener, DatabaseInterceptorTest.TestInterceptor interceptor) {
    assertEquals(expectedCompletedCount, listener.completedCalledCount);
    assertEquals(expectedInterestingCount, listener.isInterestingCalledCount);
    assertEquals(expectedInterceptorCount, interceptor.calledCount);
  }

  @Test
  public void testBeginComplete() {
    final AtomicLong numAfterBegin = new AtomicLong();
    final AtomicLong numBeforeComplete = new AtomicLong();
    final AtomicLong numAfterComplete = new AtomicLong();
    final AtomicLong numAfterCompleteCommitted = new AtomicLong();
    // Ignores entity and collection events and counts only the boundary hooks. The AtomicLong
    // holders are final, so the inner class can still increment them.
    final DatabaseInterceptor.Interceptor i = new DatabaseInterceptor.Interceptor() {

      @Override
      public boolean intercept(Object entity, Serializable id,
          Object[] currentState, Object[] previousState, String[] propertyNames,
          DatabaseInterceptor.Reason reason) {
        return false;
      }

      @Override
      public boolean intercept(Object collection, DatabaseInterceptor.Reason reason) {
        return false;
      }

      @Override
      public void afterTransactionBegin() {
        numAfterBegin.incrementAndGet();
      }

      @Override
      public void beforeTransactionCompletion() {
        numBeforeComplete.incrementAndGet();
      }

      @Override
      public void afterTransactionCompletion(boolean committed) {
        numAfterComplete.incrementAndGet();
        if (committed) {
          numAfterCompleteCommitted.incrementAndGet();
        }
      }
    };

    DatabaseInterceptor.addInterceptor(i);
    try {
      assertEquals(0L, numAfterBegin.get());
      assertEquals(0L, numBeforeComplete.get());
      assertEquals(0L, numAfterComplete.get());
      assertEquals(0L, numAfterCompleteCommitted.get());

      // Start a read only transaction.
      CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
      try {
        // A read-only transaction meant for rollback fires afterTransactionBegin as soon as it
        // begins.
        cmfEM.beginForRollbackAndReadonly();
        assertEquals(1L, numAfterBegin.get());
        assertEquals(0L, numBeforeComplete.get());
        assertEquals(0L, numAfterComplete.get());
      } finally {
        cmfEM.close();
      }
      // We roll back a read only transaction, so we don't notify commit.
      assertEquals(1L, numAfterBegin.get());
      assertEquals(0L, numBeforeComplete.get());
      assertEquals(1L, numAfterComplete.get());
      assertEquals(0L, numAfterCompleteCommitted.get());

      // Start and rollback a transaction.
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      try {
        cmfEM.begin();
        assertEquals(2L, numAfterBegin.get());
        assertEquals(0L, numBeforeComplete.get());
        assertEquals(1L, numAfterComplete.get());
      } finally {
        // An explicit rollback moves the completion count from 1 to 2, with no before-completion
        // call and no committed flag.
        cmfEM.rollback();
        cmfEM.close();
      }
      // We roll back a transaction, so we don't notify commit.
      assertEquals(2L, numAfterBegin.get());
      assertEquals(0L, numBeforeComplete.get());
      assertEquals(2L, numAfterComplete.get());
      assertEquals(0L, numAfterCompleteCommitted.get());

      // Start and commit a transaction.
      cmfEM = new CmfEntityManager(getEntityManagerFactory());
      try {
        cmfEM.begin();
        assertEquals(3L, numAfterBegin.get());
        assertEquals(0L, numBeforeComplete.get());
        assertEquals(2L, numAfterComplete.get());
        cmfEM.commit();
      } catch (RuntimeException e) {
        // This branch runs only for a RuntimeException. A failed assertEquals throws an Error and
        // skips it. The exception is rethrown so the failure still reports.
        cmfEM.rollback();
        throw e;
      } finally {
        cmfEM.close();
      }
      // We commit a transaction, so we do notify commit.
      assertEquals(3L, numAfterBegin.get());
      // Only the commit triggers beforeTransactionCompletion. Totals become 3 begins, 1
      // before-completion, 3 after-completion and 1 committed.
      assertEquals(1L, numBeforeComplete.get());
      assertEquals(3L, numAfterComplete.get());
      assertEquals(1L, numAfterCompleteCommitted.get());
    } finally {
      DatabaseInterceptor.removeInterceptor(i);
    }
  }
}
