/*
 * Checks how DbCommandSchedule is persisted, validated, copied and compared. Before each test, one
 * transaction persists a cluster, service and host and builds a role, and the copy and equality
 * tests use these as scope references. The persistence tests write with addEntity and a null
 * EntityManager, then read back inside a rollback transaction through the JPQL helper. The
 * validation tests start from createValidSchedule, break one field and expect validate() to throw
 * IllegalStateException. testEquals changes one field at a time and checks that both equals and
 * hashCode tell the two schedules apart.
 */
package com.wellerix.cmf.model;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test DbCommandSchedule
 */
public class DbCommandScheduleTest extends DbBaseTest {
  /**
   * Fixture entities rebuilt before every test; testCopy and testEquals pass them into schedules
   * so that the scope fields are non-null.
   */
  private DbCluster cluster;
  private DbService service;
  private DbRole role;
  private DbHost host;

  @Before
  public void createCommonEntities() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        cluster = new DbCluster("TestCluster", 1L);
        addEntity(cluster, em);
        service = new DbService("TestService", "test");
        addEntity(service, em);
        host = new DbHost("testhost.example", "TestHost", "1.1.1.1", null);
        addEntity(host, em);
        // The role is built through DbTestUtils from the host and service created above, rather
        // than being passed to addEntity here.
        role = DbTestUtils.createRole("TestRole", host, "test", service);
      }
    });
  }

  /**
   * The entity is named by its fully qualified class name in the JPQL. The method returns every
   * schedule whose commandName matches, or an empty list if none does.
   */
  private List<DbCommandSchedule> getSchedulesForCommand(EntityManager em, String commandName) {
    TypedQuery<DbCommandSchedule> query = em.createQuery("SELECT u FROM " +
        DbCommandSchedule.class.getName() + " u WHERE u.commandName = :commandName", DbCommandSchedule.class);
    query.setParameter("commandName", commandName);
    return query.getResultList();
  }

  @Test
  public void testAddCommandSchedule() {
    // The arguments are the command name, arguments, display name and description, then four null
    // scope references, a start of 100 ms and an end of 200 ms, and a repeat of 300 MINUTE. The
    // final true matches isPaused, as testEquals shows.
    final DbCommandSchedule schedule = new DbCommandSchedule("command1", "some args", "testAddCommandSchedule",
        "test Add Command Schedule", null, null, null, null, new Instant(100), new Instant(200), Long
        .valueOf(300),
        ScheduleRepeatIntervalUnit.MINUTE, true);
    // Version and fire-after time are set after construction, so the round trip also covers them.
    // A fire-after time of 150 lies between start 100 and end 200.
    schedule.setVersion(10);
    schedule.setFireAfterTime(
        new Instant(150));
    addEntity(schedule, null);
    // Reading inside a rollback transaction leaves the database as the insert left it.
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        List<DbCommandSchedule> schedules = getSchedulesForCommand(em, "command1");
        Assert.assertEquals(1, schedules.size());
        // This relies on DbCommandSchedule.equals, which testEquals shows also compares version
        // and fire-after time.
        Assert.assertEquals(schedule, schedules.get(0));
      }
    });
  }

  /**
   * Both schedules have command "cmd1" and display name "cmd1". The second insert must raise a
   * PersistenceException that has a ConstraintViolationException somewhere in its cause chain.
   */
  @Test(expected=PersistenceException.class)
  public void testAddDuplicateCommandSchedule() throws Exception {
      DbCommandSchedule s1 = createValidSchedule();
      s1.setDisplayName("cmd1");
      addEntity(s1, null);
      try {
        DbCommandSchedule s2 = createValidSchedule();
        s2.setDisplayName("cmd1");
        addEntity(s2, null);
        // Assert.fail throws AssertionError, which the Exception catch does not trap, so a second
        // insert that succeeds fails the test.
        Assert.fail();
      }
      catch (Exception e) {
        // getThrowableList walks the whole cause chain, because the constraint violation may be
        // wrapped several levels deep.
        Optional<Throwable> cause = ExceptionUtils.getThrowableList(e).stream().
            filter(x -> x instanceof ConstraintViolationException).findAny();
        Assert.assertTrue("Command schedule does not have unique display and command name",
            cause.isPresent());
        // The exception is rethrown so that the expected=PersistenceException annotation decides
        // the outcome.
        throw e;
      }
  }

  @Test
  public void testValidate() {
    DbCommandSchedule sch = createValidSchedule();
    // The baseline schedule must validate without throwing.
    sch.validate();
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateNullCommandName() {
    DbCommandSchedule sch = createValidSchedule();
    sch.setCommandName(null);
    sch.validate();
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateEmptyCommandName() {
    DbCommandSchedule sch = createValidSchedule();
    // An empty command name is rejected just as null is.
    sch.setCommandName("");
    sch.validate();
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateBadRepeatInterval() {
    DbCommandSchedule sch = createValidSchedule();
    // A null repeat interval is rejected, while createValidSchedule shows that 0 is accepted.
    sch.setRepeatInterval(null);
    sch.validate();
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateNullStartTime() {
    DbCommandSchedule sch = createValidSchedule();
    sch.setStartTime(null);
    sch.validate();
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateStartTimeGtEndTime() {
    DbCommandSchedule sch = createValidSchedule();
    // The end is set one millisecond before the start, for example start T and end T-1, which
    // validate must reject.
    sch.setEndTime(sch.getStartTime().minus(1));
    sch.validate();
  }

  @Test
  public void testCopy() {
    DbCommandSchedule s1 = new DbCommandSchedule("command1", "some args", "testCopy", null, cluster,
        service, role, host, new Instant(100), new Instant(200), Long.valueOf(300), ScheduleRepeatIntervalUnit.MINUTE, true);
    s1.setVersion(10);
    s1.setFireAfterTime(
        new Instant(150));
    // s2 starts with a different command name, so copy must overwrite that and every other field
    // for the assertion to pass.
    DbCommandSchedule s2 = new DbCommandSchedule("command2");
    s2.copy(s1);
    Assert.assertEquals(s1, s2);
  }

  @Test
  public void testEquals() {
    // s1 and s2 are built with the same arguments, version and fire-after time, so they start
    // equal.
    DbCommandSchedule s1 = new DbCommandSchedule("command1", "some args", "testEquals", null,
        cluster, service, role, host, new Instant(100), new Instant(200), Long.valueOf(300),
        ScheduleRepeatIntervalUnit.MINUTE, true);
    s1.setVersion(10);
    s1.setFireAfterTime(
        new Instant(150));
    DbCommandSchedule s2 = new DbCommandSchedule("command1", "some args", "testEquals", null,
        cluster, service, role, host, new Instant(100), new Instant(200), Long.valueOf(300),
        ScheduleRepeatIntervalUnit.MINUTE, true);
    s2.setVersion(10);
    s2.setFireAfterTime(
        new Instant(150));
    Assert.assertEquals(s1, s2);
    Assert.assertEquals(s1.hashCode(), s2.hashCode());
    // Each block changes exactly one field, asserts that equals and hashCode both differ, then
    // restores the field before the next block. hashCode must therefore depend on every field
    // tested here.
    s2.setCommandName("command2");
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setCommandName(s1.getCommandName());
    s2.setCommandArguments("some other args");
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setCommandArguments(s1.getCommandArguments());
    s2.setDisplayName("testEquals2");
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setDisplayName(s1.getDisplayName());
    s2.setDescription("test Equals");
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setDescription(s1.getDescription());
    // Setting a scope reference to null must also make the schedules differ, for cluster, service,
    // role and host alike.
    s2.setCluster(null);
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setCluster(s1.getCluster());
    s2.setService(null);
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setService(s1.getService());
    s2.setRole(null);
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setRole(s1.getRole());
    s2.setHost(null);
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setHost(s1.getHost());
    s2.setStartTime(new Instant(101));
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setStartTime(s1.getStartTime());
    s2.setEndTime(new Instant(101));
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setEndTime(s1.getEndTime());
    s2.setRepeatInterval(301L);
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setRepeatInterval(s1.getRepeatInterval());
    s2.setRepeatIntervalUnit(ScheduleRepeatIntervalUnit.HOUR);
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setRepeatIntervalUnit(s1.getRepeatIntervalUnit());
    // s1 was built with true, so false is a real change.
    s2.setPaused(false);
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setPaused(s1.isPaused());
    // Version counts toward equality, so two schedules that differ only in version are not equal.
    s2.setVersion(11L);
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setVersion(s1.getVersion());
    s2.setFireAfterTime(new Instant(151));
    Assert.assertFalse(s1.equals(s2));
    Assert.assertNotEquals(s1.hashCode(), s2.hashCode());
    s2.setFireAfterTime(s1.getFireAfterTime());
    // Once every field is restored, the two schedules are equal again.
    Assert.assertEquals(s1, s2);
  }

  /**
   * Builds the smallest schedule that passes validate: a start one day after the current clock
   * time and a repeat interval of 0, with no end time set here.
   */
  private DbCommandSchedule createValidSchedule() {
    DbCommandSchedule s = new DbCommandSchedule("cmd1");
    s.setStartTime(DateTime.now().plusDays(1).toInstant());
    s.setRepeatInterval(0L);
    return s;
  }
}
