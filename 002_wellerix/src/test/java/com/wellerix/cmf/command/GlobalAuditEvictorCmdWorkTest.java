package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Test;

public class GlobalAuditEvictorCmdWorkTest extends BaseTest {

  @Test
  /**
   * Adds "INSERT_RECORDS" number of entries with timestamps
   * (epoch milliseconds) 5000 thru 5009.
   *
   * Next it executes AuditEviction command which removes records
   * older than the cut-off date 5005
   * and count = EVICT_RECORDS (10) records.
   *
   * Records with timestamps: 5005, 5006, 5007, 5008 and 5009
   * are expected to remain, because they're not earlier than the cut-off date.
   **/
  public void testAuditEvictionRemoveByDate() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM()
    {
      final int INSERT_RECORDS = 10;
      final int EVICT_RECORDS = 10;
      @Override
      public void run(CmfEntityManager cmfEM) {

        // Timestamps run from 5000 to 5009 in epoch millis, one millisecond apart, giving ten
        // distinct instants.
        for (int i=0 ; i<INSERT_RECORDS; i++) {
          DbAudit audit = new DbAudit(Enums.AuditType.USER, null, null, null, null,
              null, null, null, null, null, null, null, null, true);
          audit.setCreatedInstant(new Instant(5000 + i));
          cmfEM.persistAudit(audit);
        }
        // Flushes so the inserts reach the database before the eviction command runs against it.
        cmfEM.flush();

        // Read back the inserted audits
        DbAuditDao auditDao = cmfEM.getAuditDao();
        List<DbAudit> audits =
            auditDao.getAudits(-1,-1, 0, INSERT_RECORDS);

        Instant instant = new Instant(5005);
        // Cut-off is 5005 and the limit is 10 records. Only 5000 to 5004 are older than the
        // cut-off, so 5 are evicted and the limit is not reached.
        AuditEvictorCmdArgs args = createAuditEvictorCmdArgs(EVICT_RECORDS, instant.getMillis());
        DbCommand cmd = om.executeGlobalCmd(cmfEM, "AuditEvictor", args);

        assertEquals(cmd.getResultMessage(),
            I18n.t(GlobalAuditEvictorCommand.I18nKeys.SUCCESS.getKey()));

        auditDao = cmfEM.getAuditDao();
        audits = auditDao.getAudits(-1, -1,
            3, INSERT_RECORDS);

        assertEquals(5, audits.size());
        // The remaining audits are expected newest first. checkTimestamps compares them by
        // position.
        checkTimestamps(audits, 5009, 5008, 5007, 5006, 5005);
      }
    });
  }

  @Test
  /**
   * Adds "INSERT_RECORDS" number of entries with timestamps
   * (epoch milliseconds) 5000 thru 5009
   *
   * Next executes the AuditEviction command which removes up to
   * EVICT_RECORDS = 100 records with timestamps earlier than the current time.
   *
   * All inserted records are earlier than that date and will be
   * evicted.
   **/
  public void testAuditEvictionRemoveAll() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM()
    {
      final int INSERT_RECORDS = 10;
      final int EVICT_RECORDS = 100;
      @Override
      public void run(CmfEntityManager cmfEM) {

        for (int i=0 ; i<INSERT_RECORDS; i++) {
          DbAudit audit = new DbAudit(Enums.AuditType.USER, null, null, null, null,
              null, null, null, null, null, null, null, null, true);
          audit.setCreatedInstant(new Instant(5000 + i));
          cmfEM.persistAudit(audit);
        }
        cmfEM.flush();

        // Read back the inserted audits
        DbAuditDao auditDao = cmfEM.getAuditDao();
        List<DbAudit> audits = auditDao.getAudits(-1,-1,
            0, INSERT_RECORDS);

        // Cut-off date is the current time
        Instant instant = new Instant();
        AuditEvictorCmdArgs args = createAuditEvictorCmdArgs(EVICT_RECORDS, instant.getMillis());
        DbCommand cmd = om.executeGlobalCmd(cmfEM, "AuditEvictor", args);

        assertEquals(cmd.getResultMessage(),
            I18n.t(GlobalAuditEvictorCommand.I18nKeys.SUCCESS.getKey()));

        auditDao = cmfEM.getAuditDao();
        audits = auditDao.getAudits(-1, -1, 3, INSERT_RECORDS);

        assertEquals(0, audits.size());
      }
    });
  }

  @Test
  /**
   * Adds "INSERT_RECORDS" number of entries with timestamps
   * (epoch milliseconds) 5000 thru 5009
   *
   * Next executes the AuditEviction command which removes
   * first EVICT_RECORDS number of audits.
   *
   * Records with timestamps: 5005, 5006, 5007, 5008 and 5009
   * are expected to remain.
   **/
  public void testAuditEvictionRemoveByNumberOfRecords() throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM()
    {
      final int INSERT_RECORDS = 10;
      final int EVICT_RECORDS = 5;
      @Override
      public void run(CmfEntityManager cmfEM) {

        for (int i=0 ; i<INSERT_RECORDS; i++) {
          DbAudit audit = new DbAudit(Enums.AuditType.USER, null, null, null, null,
              null, null, null, null, null, null, null, null, true);
          audit.setCreatedInstant(new Instant(5000 + i));
          cmfEM.persistAudit(audit);
        }
        cmfEM.flush();

        // Read back the inserted audits
        DbAuditDao auditDao = cmfEM.getAuditDao();
        List<DbAudit> audits =
            auditDao.getAudits(-1,-1, 0, INSERT_RECORDS);

        // Cut-off date later than all inserted records
        Instant instant = new Instant(100000);
        AuditEvictorCmdArgs args = createAuditEvictorCmdArgs(EVICT_RECORDS, instant.getMillis());
        DbCommand cmd = om.executeGlobalCmd(cmfEM, "AuditEvictor", args);

        assertEquals(cmd.getResultMessage(),
            I18n.t(GlobalAuditEvictorCommand.I18nKeys.SUCCESS.getKey()));

        auditDao = cmfEM.getAuditDao();
        audits = auditDao.getAudits(-1, -1,
            3, INSERT_RECORDS);

        assertEquals(INSERT_RECORDS - EVICT_RECORDS, audits.size());
        checkTimestamps(audits, 5009, 5008, 5007, 5006, 5005);
      }
    });
  }

  /**
   * Walks the audits list, not the expected timestamps. The size must be asserted first, or extra
   * expected values go unchecked and a longer list throws an index error.
   */
  private void checkTimestamps(List<DbAudit> audits, long ...timestamps) {
    for (int i = 0; i < audits.size(); i++) {
      assertEquals(new Instant(timestamps[i]).getMillis(), audits.get(i).getCreatedInstant().getMillis());
    }
  }

  /**
   * Both values are carried as longs. The date is in epoch milliseconds, matching
   * Instant.getMillis().
   */
  private AuditEvictorCmdArgs createAuditEvictorCmdArgs(
      long noOfRecordsToTruncate, long recordsOlderThanDate) {
    AuditEvictorCmdArgs args = new AuditEvictorCmdArgs();
    args.setNoOfRecords(noOfRecordsToTruncate);
    args.setRecordsOlderThanDate(recordsOlderThanDate);
    return args;
  }
}
