/*
 * Persists five diagnostics events with event times 0 through 4 in one committed transaction, then
 * reads them back through the diagnostics event DAO and checks order, paging and filtering. The
 * same path runs once with the V1 flag and once without, and each run rolls back and closes its
 * entity manager in a finally block.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbDiagnosticsEvent;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class DbDiagnosticsEventDaoTest extends DbBaseTest {

  private void validateEvents(CmfEntityManager em) {
    DbDiagnosticsEventDao diagnosticsEventDao = em.getDiagnosticsEventDao();
    List<DbDiagnosticsEvent> diagnosticsEvents = diagnosticsEventDao
        .getEvents(-1, -1, 0, 100);

    // With -1 for the first two arguments and a limit of 100, all five events come back, newest
    // first.
    Assert.assertEquals(5, diagnosticsEvents.size());
    checkTimestamps(diagnosticsEvents, 4, 3, 2, 1, 0);

    diagnosticsEvents = diagnosticsEventDao.getEvents(-1, -1, 0, 2);
    Assert.assertEquals(2, diagnosticsEvents.size());
    checkTimestamps(diagnosticsEvents, 4, 3);

    diagnosticsEvents = diagnosticsEventDao.getEvents(0, 5, 0, 100);
    Assert.assertEquals(5, diagnosticsEvents.size());
    checkTimestamps(diagnosticsEvents, 4, 3, 2, 1, 0);

    // An offset of 3 skips times 4, 3 and 2, leaving 1 and 0.
    diagnosticsEvents = diagnosticsEventDao.getEvents(-1, -1, 3, 100);
    checkTimestamps(diagnosticsEvents, 1, 0);
  }

  private void checkTimestamps(List<DbDiagnosticsEvent> diagnosticsEvents, int...
      timestamps) {
   // Compares only as many entries as the query returned, position by position, against the
   // expected millisecond instants.
   for (int i = 0; i < diagnosticsEvents.size(); i++) {
      Assert.assertEquals(new Instant(timestamps[i]), diagnosticsEvents.get(i).getEventTime());
    }
  }

  private void persistAndValidateEvents(boolean isV1) {

    CmfEntityManager em = new CmfEntityManager(getEntityManagerFactory());
    try {
      em.begin();
      for (int idx = 0; idx < 5; idx++) {
        PersistTestUtils.persistDiagnosticEvent(em, new Instant(idx), isV1);
      }
      em.commit();
      validateEvents(em);
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testGetV1Events() {
    persistAndValidateEvents(true);
  }

  @Test
  public void testGetV2Events() {
    persistAndValidateEvents(false);
  }
}
