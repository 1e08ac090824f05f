/*
 * Tests HistoryEventWrappingIterator, which pulls DbAudit batches from a collector and hands back
 * each audit as a wrapper of the given class. Each test stubs a mocked collector's getFromOffset
 * for specific offsets, then walks the iterator. The stubbed offsets show the order the iterator
 * needs: it starts at the offset it was built with and asks again at that offset plus the number
 * of audits consumed so far. It stops when a batch is empty. MockScmHistoryEventWrapper exposes
 * only a timestamp, so the audits' created instants are what the tests check. Each iterator is
 * closed in a finally block.
 */
package com.wellerix.server.web.cmf.history;

import com.wellerix.cmf.model.DbAudit;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test HistoryEventWrappingIterator
 */
public class HistoryEventWrappingIteratorTest {

  /**
   * Returns count mocked audits whose created instants are offset, offset+1, and so on up to
   * offset+count-1 milliseconds. For example, (10, 10) gives 10 to 19.
   */
  private Iterator<DbAudit> createListOfDbAudits(long offset, int count) {
    List<DbAudit> audits = Lists.newArrayList();

    for (Long i = 0L; i < count; ++i) {
      DbAudit audit = Mockito.mock(DbAudit.class);
      Mockito.doReturn(new Instant(offset + i)).when(audit).getCreatedInstant();
      audits.add(audit);
    }

    return audits.iterator();
  }

  @Test
  public void testMultipleSets() throws Exception {
    // Each batch is stubbed on the offset the iterator is expected to request next; a request for
    // any other offset gets the mock's default answer.
    HistoryEventWrappingCollector<DbAudit> collector =
        Mockito.mock(HistoryEventWrappingCollector.class);
    Mockito.doReturn(createListOfDbAudits(0L, 10)).
        when(collector).getFromOffset(0);
    Mockito.doReturn(createListOfDbAudits(10L, 10)).
        when(collector).getFromOffset(10);
    Mockito.doReturn(createListOfDbAudits(20L, 10)).
        when(collector).getFromOffset(20);
    // An empty batch at 30 marks the end after three full batches of 10.
    Mockito.doReturn(Lists.newArrayList().iterator()).
        when(collector).getFromOffset(30);

    HistoryEventWrappingIterator<DbAudit, MockScmHistoryEventWrapper> iterator =
        new HistoryEventWrappingIterator<DbAudit, MockScmHistoryEventWrapper>(
            collector, 0, MockScmHistoryEventWrapper.class);
    try {
      // i is a Long so that assertEquals compares two boxed Longs; an int would be boxed to
      // Integer and never equal the timestamp.
      for (Long i = 0L; i < 30L; ++i) {
        Assert.assertTrue(iterator.hasNext());
        Assert.assertEquals(i, iterator.next().getTimestamp());
      }
      Assert.assertFalse(iterator.hasNext());
    } finally {
      iterator.close();
    }
  }

  @Test
  public void testFromNonZeroOffsetNullResult() throws Exception {
    HistoryEventWrappingCollector<DbAudit> collector =
        Mockito.mock(HistoryEventWrappingCollector.class);
    // The iterator starts at 3, so the first batch holds timestamps 0 to 11. The next request is
    // at 3+12=15, which returns 12 to 17.
    Mockito.doReturn(createListOfDbAudits(0L, 12)).
        when(collector).getFromOffset(3);
    Mockito.doReturn(createListOfDbAudits(12L, 6)).
        when(collector).
        getFromOffset(15);

    // getFromOffset(21) is not stubbed, so the iteration ends on the mock's default return rather
    // than on a stubbed empty iterator.
    HistoryEventWrappingIterator<DbAudit, MockScmHistoryEventWrapper> iterator =
        new HistoryEventWrappingIterator<DbAudit, MockScmHistoryEventWrapper>(
            collector, 3, MockScmHistoryEventWrapper.class);
    try {
      for (Long i = 0L; i < 18L; ++i) {
        Assert.assertTrue(iterator.hasNext());
        Assert.assertEquals(i, iterator.next().getTimestamp());
      }
      Assert.assertFalse(iterator.hasNext());
    } finally {
      iterator.close();
    }
  }

  @Test
  public void testSingleSet() throws Exception {
    HistoryEventWrappingCollector<DbAudit> collector =
        Mockito.mock(HistoryEventWrappingCollector.class);
    Mockito.doReturn(createListOfDbAudits(0L, 6)).
        when(collector).getFromOffset(0);
    Mockito.doReturn(Lists.newArrayList().iterator()).
        when(collector).getFromOffset(6);

    HistoryEventWrappingIterator<DbAudit, MockScmHistoryEventWrapper> iterator =
        new HistoryEventWrappingIterator<DbAudit, MockScmHistoryEventWrapper>(
            collector, 0, MockScmHistoryEventWrapper.class);
    try {
      for (Long i = 0L; i < 6L; ++i) {
        Assert.assertTrue(iterator.hasNext());
        Assert.assertEquals(i, iterator.next().getTimestamp());
      }
      Assert.assertFalse(iterator.hasNext());
    } finally {
      iterator.close();
    }
  }

  @Test
  public void testNoResults() throws Exception {
    HistoryEventWrappingCollector<DbAudit> collector =
        Mockito.mock(HistoryEventWrappingCollector.class);
    // With an empty first batch, hasNext must be false before next is ever called.
    Mockito.doReturn(Lists.newArrayList().iterator()).
        when(collector).getFromOffset(0);

    HistoryEventWrappingIterator<DbAudit, MockScmHistoryEventWrapper> iterator =
        new HistoryEventWrappingIterator<DbAudit, MockScmHistoryEventWrapper>(
            collector, 0, MockScmHistoryEventWrapper.class);
    try {
      Assert.assertFalse(iterator.hasNext());
    } finally {
      iterator.close();
    }
  }

  /**
   * Test wrapper that only keeps the wrapped audit; every accessor except getTimestamp returns
   * null or false.
   */
  public static class MockScmHistoryEventWrapper implements HistoryEventWrapper<DbAudit> {
    DbAudit audit;
    @Override
    public void wrap(DbAudit audit) {
      this.audit = audit;
    }

    public String getService() {
      return null;
    }

    public String getUsername() {
      return null;
    }

    public String getImpersonator() {
      return null;
    }

    public String getCommand() {
      return null;
    }

    public String getIpAddress() {
      return null;
    }

    /**
     * The created instant in milliseconds is the value createListOfDbAudits set to offset+i, so
     * the tests can compare it with a running counter.
     */
    public Long getTimestamp() {
      return audit.getCreatedInstant().getMillis();
    }

    public boolean getAllowed() {
      return false;
    }

    public String getResource() {
      return null;
    }

    public String getOperationText() {
      return null;
    }

    public Map<String, String> getExtraValues() {
      return null;
    }
  }
}
