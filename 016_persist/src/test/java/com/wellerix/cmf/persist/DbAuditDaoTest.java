/*
 * Exercises DbAuditDao queries against audits persisted inside one transaction per test. Each test
 * begins a transaction, persists entities and audits, and flushes so the DAO's queries can see the
 * rows. It then queries and rolls back in finally, so nothing is left behind. The tests cover
 * paging and time bounds on the plain getAudits overload, Filter lists matched by name against
 * host, user, service, role and command, and AuditParams queries over login audits split by the
 * allowed flag.
 */
package com.wellerix.cmf.persist;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Ignore;
import org.junit.Test;

public class DbAuditDaoTest extends DbBaseTest {
  @Test
  public void testEntityAgnosticGetAudits() throws Exception {
    CmfEntityManager em = new CmfEntityManager(getEntityManagerFactory());
    try {
      em.begin();
      for (int i = 0; i < 5; i++) {
        // Every field except the type is null and the flag is true, so the rows differ only by
        // creation instant; i gives instants of 0 to 4 ms.
        DbAudit audit =
            new DbAudit(Enums.AuditType.USER,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            true);
        audit.setCreatedInstant(new Instant(i));
        em.persistAudit(audit);
      }
      // The audits must be flushed to the database before the DAO's queries can return them inside
      // this same transaction.
      em.flush();
      DbAuditDao auditDao = em.getAuditDao();

      // With -1 for both bounds, all five rows come back, newest first (4, 3, 2, 1, 0).
      List<DbAudit> audits = auditDao.getAudits(-1L, -1L, 0, 100);
      assertEquals(5, audits.size());
      checkTimestamps(audits, 4, 3, 2, 1, 0);

      // A limit of 2 keeps the two newest rows, at instants 4 and 3.
      audits = auditDao.getAudits(-1L, -1L, 0, 2);
      assertEquals(2, audits.size());
      checkTimestamps(audits, 4, 3);

      // Bounds of 0 and 5 span every instant from 0 to 4, so all five rows come back.
      audits = auditDao.getAudits(0L, 5L, 0, 100);
      assertEquals(5, audits.size());
      checkTimestamps(audits, 4, 3, 2, 1, 0);

      // Offset 3 skips instants 4, 3 and 2, leaving 1 and 0. There is no size assertion here, so
      // checkTimestamps checks only as many rows as are returned.
      audits = auditDao.getAudits(-1L, -1L, 3, 100);
      checkTimestamps(audits, 1, 0);
    }
    finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Loops over the returned list, not the expected array. If fewer rows come back than expected
   * values, the check passes silently; if more come back, it throws
   * ArrayIndexOutOfBoundsException. Values are epoch milliseconds.
   */
  private void checkTimestamps(List<DbAudit> audits, int ...timestamps) {
    for (int i = 0; i < audits.size(); i++) {
      assertEquals(new Instant(timestamps[i]), audits.get(i).getCreatedInstant());
    }
  }

  @Test
  public void testFilterConversion() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbAuditDao auditDao = cmfEM.getAuditDao();

      // Add the entities with which we will be filtering
      DbHost host = new DbHost("host1", "host1.fakedomain.com", "1.2.3.4", "/rack1");
      cmfEM.persistHost(host);
      DbUser actingUser = new DbUser("User 1", "asdfasdfa", 23423L);
      cmfEM.persistUser(actingUser);
      DbService service = new DbService("Service 1", "HDFS");
      DbRole role = new DbRole("Role 1", host, "role");
      service.addRole(role);
      cmfEM.persistService(service);
      DbCommand command = new DbCommand("Command 1");
      cmfEM.persistCommand(command);

      // Add audit entities.
      DbAudit audit = DbAuditDao.auditCreated(actingUser, "1.2.3.4", service);
      audit.setRoleId(role.getId());
      audit.setCommandId(command.getId());
      audit.setHostId(host.getId());
      audit.setMessage("Message 1");
      // Instant 0 sits exactly on the query's start bound, and with an end of 1 the test expects
      // the audit to be included.
      audit.setCreatedInstant(new Instant(0L));
      cmfEM.persistAudit(audit);
      cmfEM.flush();

      // Fetch using filters
      List<Filter> filters =
          Lists.newArrayList(new Filter("service", CompareType.EQ, service.getName()),
                             new Filter("command", CompareType.EQ, command.getName()),
                             new Filter("role", CompareType.EQ, role.getName()),
                             new Filter("username", CompareType.EQ, actingUser.getName()),
                             new Filter("host_ip_address", CompareType.EQ, host.getAddress()));
      Instant endTime = new Instant(1L);
      Instant startTime = new Instant(0L);

      List<DbAudit> audits = auditDao.getAudits(filters, startTime, endTime, 0, 50);
      assertEquals(1, audits.size());
      assertEquals(audit, audits.get(0));

      // Change one of the filters
      filters.get(3).setValue("User 2");
      audits = auditDao.getAudits(filters, startTime, endTime, 0, 50);
      assertEquals(0, audits.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Ignore
  @Test
  public void testFilterConversionWithMultipleFiltersOnIpAddress() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbAuditDao auditDao = cmfEM.getAuditDao();

      // Add the entities with which we will be filtering
      DbHost host = new DbHost("host1", "host1.fakedomain.com", "1.2.3.4", "/rack1");
      cmfEM.persistHost(host);
      DbUser actingUser = new DbUser("User 1", "asdfasdfa", 23423L);
      cmfEM.persistUser(actingUser);
      DbService service = new DbService("Service 1", "HDFS");
      DbRole role = new DbRole("Role 1", host, "role");
      service.addRole(role);
      cmfEM.persistService(service);
      DbCommand command = new DbCommand("Command 1");
      cmfEM.persistCommand(command);

      // Add audit entities.
      DbAudit audit = DbAuditDao.auditCreated(actingUser, "1.2.3.4", service);
      audit.setRoleId(role.getId());
      audit.setCommandId(command.getId());
      audit.setHostId(host.getId());
      audit.setMessage("Message 1");
      audit.setCreatedInstant(new Instant(0L));
      cmfEM.persistAudit(audit);
      cmfEM.flush();

      // Fetch using filters
      List<Filter> filters =
          Lists.newArrayList(new Filter("ip_address", CompareType.EQ, host.getAddress()),
                             new Filter("message", CompareType.EQ, "Message 1"),
                             new Filter("service", CompareType.EQ, service.getName()),
                             new Filter("command", CompareType.EQ, command.getName()),
                             new Filter("role", CompareType.EQ, role.getName()),
                             new Filter("username", CompareType.EQ, actingUser.getName()));
      Instant endTime = new Instant(1L);
      Instant startTime = new Instant(0L);

      List<DbAudit> audits = auditDao.getAudits(filters, startTime, endTime, 0, 50);
      assertEquals(1, audits.size());
      assertEquals(audit, audits.get(0));

      // Change one of the filters
      filters.get(3).setValue("User 2");
      audits = auditDao.getAudits(filters, startTime, endTime, 0, 50);
      assertEquals(0, audits.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testLoginAudits() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbAuditDao auditDao = cmfEM.getAuditDao();

      // Add the entities with which we will be filtering
      DbUser actingUser1 = new DbUser("User 1", "user1", 1l);
      cmfEM.persistUser(actingUser1);
      DbUser actingUser2 = new DbUser("User 2", "user2", 2l);
      cmfEM.persistUser(actingUser2);

      // Add successful and failed login attemps
      cmfEM.persistAudit(DbAuditDao.auditLoginFailure(actingUser1, "User 1",
          "1.2.3.4", false));
      cmfEM.persistAudit(DbAuditDao.auditLoginSuccess(actingUser1, "User 1",
          "1.2.3.4", false));
      cmfEM.persistAudit(DbAuditDao.auditLoginSuccess(actingUser1, "User 1",
          "1.2.3.4", true));
      cmfEM.persistAudit(DbAuditDao.auditLoginFailure(actingUser2, "User 2",
          "1.2.3.4", false));
      cmfEM.persistAudit(DbAuditDao.auditLoginFailure(actingUser2, "User 2",
          "1.2.3.4", true));
      cmfEM.persistAudit(DbAuditDao.auditLoginSuccess(actingUser2, "User 2",
          "1.2.3.4", true));
      cmfEM.flush();

      // Fetch using filters
      List<DbAudit> audits;

      // Start and end of -1 work as in the plain overload. The allowed flag picks failures (false)
      // or successes (true) for one user under the AUTHENTICATION type.
      audits = auditDao.getAudits(DbAuditDao.AuditParams.builder()
          .setUser(actingUser1)
          .setAuditType(Enums.AuditType.AUTHENTICATION)
          .setAllowed(false)
          .setStartTime(-1l)
          .setEndTime(-1l)
          .setOffset(0)
          .setLimit(50).build());

      // User 1 has exactly one failed login.
      assertEquals(1, audits.size());

      audits = auditDao.getAudits(DbAuditDao.AuditParams.builder()
          .setUser(actingUser1)
          .setAuditType(Enums.AuditType.AUTHENTICATION)
          .setAllowed(true)
          .setStartTime(-1l)
          .setEndTime(-1l)
          .setOffset(0)
          .setLimit(50).build());
      // User 1 has two successful logins.
      assertEquals(2, audits.size());

      audits = auditDao.getAudits(DbAuditDao.AuditParams.builder()
          .setUser(actingUser2)
          .setAuditType(Enums.AuditType.AUTHENTICATION)
          .setAllowed(false)
          .setStartTime(-1l)
          .setEndTime(-1l)
          .setOffset(0)
          .setLimit(50).build());
      // User 2 has two failed logins.
      assertEquals(2, audits.size());

      audits = auditDao.getAudits(DbAuditDao.AuditParams.builder()
          .setUser(actingUser2)
          .setAuditType(Enums.AuditType.AUTHENTICATION)
          .setAllowed(true)
          .setStartTime(-1l)
          .setEndTime(-1l)
          .setOffset(0)
          .setLimit(50).build());
      // User 2 has one successful login.
      assertEquals(1, audits.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
