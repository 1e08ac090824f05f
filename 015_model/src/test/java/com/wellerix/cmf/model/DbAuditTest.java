/*
 * Checks how DbAudit is persisted, using entity managers from DbBaseTest. Each phase opens its own
 * manager and transaction, so later reads come from a fresh persistence context instead of the
 * objects saved earlier. One test checks that a created instant at one millisecond survives saving
 * and loading. Another writes audits for a service and a role, deletes the service, and checks
 * that the audits keep their ids while the service and role are gone. The last checks that equals
 * and hashCode follow the created instant and not the text argument.
 */
package com.wellerix.cmf.model;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class DbAuditTest extends DbBaseTest {

  @Test
  public void ensureMillisSaved() throws Exception {
    // Stays null until the first transaction commits, and the id is only read after the commit.
    Long auditId = null;

    EntityManager em = null;
    EntityTransaction etx = null;
    Instant createdInstant;
    try {
      em = getEntityManager();
      etx = em.getTransaction();
      etx.begin();
      // The acting user is persisted first because the audit refers to it.
      DbUser actingUser = new DbUser("me", "myHash", -1L, true);
      em.persist(actingUser);
      DbAudit audit = new DbAudit(Enums.AuditType.UNKNOWN, actingUser, null, null,
          null, null, null, null, null, null, null,
          "validatemillis", "1.2.3.4", true);

      // Use an instant with millisecond resolution and check below that the
      // millis survive the round trip.
      createdInstant = new Instant(1L);
      audit.setCreatedInstant(createdInstant);
      em.persist(audit);
      etx.commit();

      auditId = audit.getId();
    } catch (Exception ex) {
      // Rolls back only a transaction that is still open, then rethrows the original failure.
      if (etx.isActive()) {
        etx.rollback();
      }
      throw ex;
    } finally {
      if (em != null) {
        em.close();
      }
    }

    EntityManager em2 = null;
    EntityTransaction etx2 = null;
    try {
      // A new manager, so find loads the audit back from storage instead of returning the object
      // persisted above.
      em2 = getEntityManager();
      etx2 = em2.getTransaction();
      etx2.begin();
      DbAudit audit = em2.find(DbAudit.class, auditId);
      Assert.assertNotNull(audit);
      Assert.assertNotNull(audit.getActingUserId());
      Assert.assertNull(audit.getServiceId());
      Assert.assertNull(audit.getRoleId());
      // The message shows both values on failure; the check that follows compares the raw millis
      // as well.
      Assert.assertEquals(createdInstant.toString() + "==" + audit.getCreatedInstant().toString(),
          createdInstant,
          audit.getCreatedInstant());
      Assert.assertEquals(createdInstant.getMillis() + "==" + audit.getCreatedInstant().getMillis(),
          createdInstant.getMillis(),
          audit.getCreatedInstant().getMillis());

      etx2.commit();
    } catch (Exception ex) {
      if (etx2.isActive()) {
        etx2.rollback();
      }
      throw ex;
    } finally {
      if (em2 != null) {
        em2.close();
      }
    }

  }

  @Test
  public void testRemovedReferences() throws Exception {
    Long auditIdOne = null;
    Long auditIdTwo = null;

    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = getEntityManager();
      etx = em.getTransaction();
      etx.begin();

      String hostname = "dbaudithost";
      DbHost host = new DbHost(hostname + "ID", hostname, "1.1.1.1", null);
      em.persist(host);

      DbService service = new DbService("myservice", "typea");
      DbRole role = DbTestUtils.createRole("name1", host, "foo", service);
      DbUser actingUser = new DbUser("you", "yourPasswordHash", -1L, true);
      em.persist(actingUser);
      em.persist(service);
      // Flushes so the host, user and service rows exist before the audits that reference them are
      // built.
      em.flush();

      // The first audit refers to the service in its fourth argument, the second to the role in
      // its fifth.
      DbAudit auditOne =
          new DbAudit(Enums.AuditType.SERVICE, actingUser, null, service, null, null,
              null, null, null, null, null, "foo", "1.2.3.4", true);
      DbAudit auditTwo =
          new DbAudit(Enums.AuditType.ROLE, actingUser, null, null, role, null, null,
              null, null, null, null, "bar", "1.2.3.4", true);

      em.persist(auditOne);
      em.persist(auditTwo);

      etx.commit();

      auditIdOne = auditOne.getId();
      auditIdTwo = auditTwo.getId();
    } catch (Exception ex) {
      if (etx.isActive()) {
        etx.rollback();
      }
      throw ex;
    } finally {
      if (em != null) {
        em.close();
      }
    }

    EntityManager em2 = null;
    EntityTransaction etx2 = null;
    try {
      em2 = getEntityManager();
      etx2 = em2.getTransaction();
      etx2.begin();

      // audits refer to service; remove it and verify that we get back
      // null when we look it up
      DbAudit audit = em2.find(DbAudit.class, auditIdOne);
      Assert.assertNotNull(audit);
      Assert.assertNotNull(audit.getActingUserId());
      Assert.assertNotNull(audit.getServiceId());

      DbService service = em2.find(DbService.class, audit.getServiceId());
      // Removes the service inside the second transaction, and the commit below makes it
      // permanent.
      em2.remove(service);

      // audit refers to a role of the removed service
      audit = em2.find(DbAudit.class, auditIdTwo);
      Assert.assertNotNull(audit);
      Assert.assertNotNull(audit.getActingUserId());
      Assert.assertNotNull(audit.getRoleId());

      etx2.commit();
    } catch (Exception ex) {
      if (etx2.isActive()) {
        etx2.rollback();
      }
      throw ex;
    } finally {
      if (em2 != null) {
        em2.close();
      }
    }

    EntityManager em3 = null;
    EntityTransaction etx3 = null;
    try {
      em3 = getEntityManager();
      etx3 = em3.getTransaction();
      etx3.begin();

      DbAudit audit = em3.find(DbAudit.class, auditIdOne);
      Assert.assertNotNull(audit);
      Assert.assertNotNull(audit.getServiceId());
      // The audit still reports the old service id, but no service can be found for it any more.
      Assert.assertNull(em3.find(DbService.class, audit.getServiceId()));

      audit = em3.find(DbAudit.class, auditIdTwo);
      Assert.assertNotNull(audit);
      Assert.assertNotNull(audit.getRoleId());
      // The test expects removing the service to take its role with it, while the audit keeps the
      // role id.
      Assert.assertNull(em3.find(DbRole.class, audit.getRoleId()));

      etx3.commit();
    } catch (Exception ex) {
      if (etx3.isActive()) {
        etx3.rollback();
      }
      throw ex;
    } finally {
      if (em3 != null) {
        em3.close();
      }
    }
  }

  @Test
  public void testEquals() {
    // p1 and p2 share this instant and differ only in the text argument, yet must be equal.
    Instant t = new Instant();
    DbAudit p1 = new DbAudit(Enums.AuditType.SERVICE,
        null, null, null, null, null, null, null, null, null, null, "foo", null,
        true);
    p1.setCreatedInstant(t);
    DbAudit p2 = new DbAudit(Enums.AuditType.SERVICE,
        null, null, null, null, null, null, null, null, null, null, "bar", null,
        true);
    p2.setCreatedInstant(t);
    Assert.assertEquals(p1, p2);
    Assert.assertEquals(p1.hashCode(), p2.hashCode());
    Assert.assertNotSame(p1, p2);

    DbAudit p3 = new DbAudit(Enums.AuditType.SERVICE,
        null, null, null, null, null, null, null, null, null, null, "foo", null,
        true);
    // One millisecond later than t, with everything else the same as p1.
    p3.setCreatedInstant(t.plus(1L));
    Assert.assertFalse(p1.equals(p3));
    // Stricter than the equals contract requires: it assumes the hash depends on the instant, so a
    // one-millisecond change alters it.
    Assert.assertFalse(p1.hashCode() == p3.hashCode());
    Assert.assertFalse(p1.equals(null));
  }


}
