/*
 * Tests the iterator that reads audit records from a collector offset by offset and wraps each one
 * as a history event, using mocks instead of a database. The collector is stubbed so that offsets
 * 0 and 1 each yield one audit, created at 0 ms and 1 ms, and offset 2 yields nothing. A subclass
 * replaces openCmfEntityManager with a fresh mock on every call. Each test can then check that the
 * manager opened for a read is closed after finalize, after close, or when hasNext advances to the
 * next offset.
 */
package com.wellerix.server.web.cmf.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.history.scm.ScmHistoryEventWrapper;
import com.google.common.collect.Lists;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

public class HibernateHistoryEventWrappingIteratorTest {
  private static EntityManagerFactory emf;
  private static HistoryEventWrappingCollector<DbAudit> collector;
  private static int initalOffset;
  private static int secondOffset;
  private static int thirdOffset;
  private static Class<ScmHistoryEventWrapper> wrappingClass;
  private MockableHibernateHistoryEventWrappingIterator iterator;

  @Before
  public void setup() throws Exception {
    emf = mock(EntityManagerFactory.class);
    EntityManager em = mock(EntityManager.class);
    EntityTransaction trans = mock(EntityTransaction.class);
    // The iterator may ask the entity manager for a transaction, and this stub makes that call
    // return a mock instead of null.
    doReturn(trans).when(em).getTransaction();
    doReturn(em).when(emf).createEntityManager();

    collector = mock(HistoryEventWrappingCollector.class);

    DbAudit audit1 = mock(DbAudit.class);
    doReturn(new Instant(0l)).when(audit1).getCreatedInstant();

    DbAudit audit2 = mock(DbAudit.class);
    doReturn(new Instant(1l)).when(audit2).getCreatedInstant();

    initalOffset = 0;
    secondOffset = 1;
    thirdOffset = 2;

    // hasNext returns true twice and false on the third invocation, so next is called twice.

    doReturn(Lists.newArrayList(audit1).iterator()).when(collector).
      getFromOffset(initalOffset);
    doReturn(Lists.newArrayList(audit2).iterator()).when(collector).
      getFromOffset(secondOffset);
    doReturn(Lists.newArrayList().iterator()).when(collector).
      getFromOffset(thirdOffset);

    wrappingClass = ScmHistoryEventWrapper.class;

    iterator = createIterator();
  }

  private MockableHibernateHistoryEventWrappingIterator createIterator()
    throws Exception, IllegalAccessException {

    // The iterator starts at offset 0, so its first read hits the audit with instant 0.
    return new MockableHibernateHistoryEventWrappingIterator(emf, collector, initalOffset, wrappingClass);
  }

  // finalize() should close the currently open CmfEntityManager.
  @Test
  public void testFinalize() throws Throwable{
    iterator.next();
    iterator.finalize();
    // next() is called first so that a manager has been opened and stored in the field.
    verify(iterator.cmfEntityManager).close();
  }

  // If we've already called close() before we let our object get garbage collected,
  // we want close to check the closed flag and return immediately.
  @Test
  public void testFinalizeAlreadyClosed() throws Throwable {
    iterator.next();
    iterator.close();
    iterator.finalize();
    // verify defaults to exactly one call, so this passes only if finalize after close does not
    // close the manager a second time.
    verify(iterator.cmfEntityManager).close();
  }

  @Test
  public void testClose() throws Throwable {
    iterator.next();
    iterator.close();
    verify(iterator.cmfEntityManager).close();
  }

  @Test
  public void testHasNextAndNext() throws Exception {
    assertTrue(iterator.hasNext());
    HistoryEvent event = iterator.next();
    assertEquals(Long.valueOf(0l), event.getTimestamp());
    // The manager is captured before hasNext, because advancing opens a new one and replaces the
    // field.
    CmfEntityManager cmfEntityManager = iterator.cmfEntityManager;

    assertTrue(iterator.hasNext());
    // Moving from offset 0 to offset 1 must close the manager used for the first batch.
    verify(cmfEntityManager).close();

    event = iterator.next();
    assertEquals(Long.valueOf(1l), event.getTimestamp());
    cmfEntityManager = iterator.cmfEntityManager;

    assertFalse(iterator.hasNext());
    // The empty page at offset 2 makes hasNext false, and the manager from the second batch must
    // already be closed at that point.
    verify(cmfEntityManager).close();

    iterator.close();
  }

  @Test(expected = UnsupportedOperationException.class)
  public void testRemove() throws Exception {
    iterator.close();
    // remove is expected to throw UnsupportedOperationException even after the iterator has been
    // closed.
    iterator.remove();
  }


  // Injects a mock CmfEntityManager into the iterator.
  private static class MockableHibernateHistoryEventWrappingIterator
    extends HibernateHistoryEventWrappingIterator<DbAudit, ScmHistoryEventWrapper> {

    public MockableHibernateHistoryEventWrappingIterator(
      EntityManagerFactory entityManagerFactory, HistoryEventWrappingCollector<DbAudit> collector,
      int initialOffset, Class<ScmHistoryEventWrapper> wrappingClass)
      throws SourceUnavailableException {
      super(entityManagerFactory, collector, initialOffset, wrappingClass);
    }

    @Override
    protected CmfEntityManager openCmfEntityManager() {
      // Each call returns a new mock, so every opened manager can be verified on its own.
      CmfEntityManager cmfEntityManager = mock(CmfEntityManager.class);
      DbService mockService = mock(DbService.class);
      doReturn("Mock Service").when(mockService).getName();

      // Only service id 0 is stubbed; other ids return null from the mock.
      doReturn(mockService).when(cmfEntityManager).findService(0l);
      return cmfEntityManager;
    }

  }


}
