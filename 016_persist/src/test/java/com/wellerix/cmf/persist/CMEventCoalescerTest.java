/*
 * Exercises the singleton coalescer, which accepts the first audit event of a kind and rejects
 * repeats that arrive inside a time window. Each rejected repeat is counted per audit type until
 * an event's creation instant falls outside the window, and then it is accepted again. All tests
 * share the singleton's state. Only the first test resets the counters, and each test uses its own
 * source address string for its login failures. The class teardown stops the coalescer once, after
 * every test has run.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;

import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

public class CMEventCoalescerTest {

  @Test
  public void coalesceTestDiffTTL() throws Exception  {
    // The coalescer is process-wide, so its counters are reset before the test asserts exact
    // counts.
    CMEventCoalescer.getInstance().initializeCounters();
    DbUser actingUser = new DbUser("admin", "myHash", -1L, true);
    DbAudit event1 = DbAuditDao.auditLoginFailure(actingUser, "admin", "1.2.3.4", false);
    DbAudit event2 = DbAuditDao.auditLoginFailure(actingUser, "admin", "1.2.3.4", false);
    // The first one gets through with the counter set to 0
    Assert.assertTrue(CMEventCoalescer.getInstance().accept(event1));
    // Right after the first acceptance nothing has been coalesced for the AUTHENTICATION type yet.
    Assert.assertEquals(CMEventCoalescer.getInstance().getAuditCoalescedCounters().get(
            Enums.AuditType.AUTHENTICATION.toString()).longValue(), 0);
    // The next two within the coalescing window do not get through
    Assert.assertFalse(CMEventCoalescer.getInstance().accept(event2));
    Assert.assertFalse(CMEventCoalescer.getInstance().accept(event2));
    // The two rejected repeats raise the AUTHENTICATION counter from 0 to 2.
    Assert.assertEquals(CMEventCoalescer.getInstance().getAuditCoalescedCounters().get(
            Enums.AuditType.AUTHENTICATION.toString()).longValue(), 2);
    // The next after outside the coalescing window gets through
    event2.setCreatedInstant(Instant.now().plus(15000));
    Assert.assertTrue(CMEventCoalescer.getInstance().accept(event2));
    // 2 reported for the previous time window
    Assert.assertEquals(CMEventCoalescer.getInstance().getAuditCoalescedCounters().get(
            Enums.AuditType.AUTHENTICATION.toString()).longValue(), 2);
  }

  @Test
  public void coalesceTestSameTTL() throws Exception {
    DbUser actingUser = new DbUser("admin", "myHash", -1L, true);
    DbAudit event1 = DbAuditDao.auditLoginFailure(actingUser, "admin", "2.2.3.4", false);
    DbAudit event2 = DbAuditDao.auditLoginFailure(actingUser, "admin", "2.2.3.4", false);
    Assert.assertTrue(CMEventCoalescer.getInstance().accept(event1));
    Assert.assertFalse(CMEventCoalescer.getInstance().accept(event2)); // same TTL
  }

  @Test
  public void coalesceTestDiffEvents() throws Exception {
    DbUser actingUser = new DbUser("admin", "myHash", -1L, true);
    DbAudit event1 = DbAuditDao.auditLoginFailure(actingUser, "admin", "4.2.3.4", false);
    // A command-start audit is a different kind of event from the login failure, so it is accepted
    // even though event1 was accepted just before.
    DbAudit event2 = DbAuditDao
            .auditCmdStarted(actingUser, "1.2.3.4", new DbCommand(new DbCluster("cluster1", 5L),
                    "command"));
    Assert.assertTrue(CMEventCoalescer.getInstance().accept(event1));
    Assert.assertTrue(CMEventCoalescer.getInstance().accept(event2));
    // The unrelated command event in between does not reopen the window for the login failure, so
    // repeating event1 is still rejected.
    Assert.assertFalse(CMEventCoalescer.getInstance().accept(event1));
  }

  @AfterClass
  public static void after() {
    // Runs once after all tests because the singleton outlives each individual test.
    CMEventCoalescer.getInstance().stop();
  }

}
