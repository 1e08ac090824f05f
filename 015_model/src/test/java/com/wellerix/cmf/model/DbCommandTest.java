/*
 * Checks DbCommand in memory and through JPA. In memory it covers parent/child and process links,
 * mapping between the state string and CommandState, ancestry checks, reaping of result data and
 * equality. The persistence tests write in one transaction and keep the generated id in an
 * AtomicLong. They then reload by that id in a rollback transaction and compare the fields.
 * testEquals fixes the Joda clock because construction time changes equality, and it restores the
 * system clock at the end.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.Enums.CommandState;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;

import org.joda.time.DateTimeUtils;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class DbCommandTest extends DbBaseTest {
  /**
   * Sizes in bytes. MB_17 is one megabyte above the MB_16 value that internalTestBlob passes to
   * the DbCommand constructor.
   */
  private static final int MB_1 = 1024 * 1024;
  private static final int MB_16 = 16 * MB_1;
  private static final int MB_17 = 17 * MB_1;

  @Test
  public void testAddAndRemoveChild() {
    DbCommand a = new DbCommand("a");
    DbCommand b = new DbCommand("b");
    DbCommand c = new DbCommand("c");

    // addChild returns true for a new child and sets the child's parent. Adding the same child
    // again returns false.
    Assert.assertTrue(a.addChild(b));
    Assert.assertTrue(a.getAllChildren().contains(b));
    Assert.assertTrue(a.getChildren().contains(b));
    Assert.assertEquals(a, b.getParent());
    Assert.assertTrue(a.addChild(c));
    Assert.assertTrue(a.getAllChildren().contains(c));
    Assert.assertTrue(a.getChildren().contains(c));
    Assert.assertEquals(a, c.getParent());
    Assert.assertFalse(a.addChild(b));

    // removeChild returns the removed child, clears its parent and drops it from both child views.
    Assert.assertEquals(b, a.removeChild(b));
    Assert.assertNull(b.getParent());
    Assert.assertFalse(a.getAllChildren().contains(b));
    Assert.assertFalse(a.getChildren().contains(b));

    Assert.assertEquals(c, a.removeChild(c));
    Assert.assertNull(c.getParent());
    Assert.assertFalse(a.getAllChildren().contains(c));
    Assert.assertFalse(a.getChildren().contains(c));
  }

  public void testAllChildren() {
    DbCommand a = new DbCommand("a");
    DbCommand b = new DbCommand("b");

    // getAllChildren still includes a DELETED child, while getChildren leaves it out.
    b.setStateEnum(CommandState.STARTED);
    assertEquals(b.getStateEnum(), CommandState.STARTED);

    assertTrue(a.addChild(b));
    assertEquals(ImmutableSet.of(b), a.getAllChildren());
    assertEquals(ImmutableSet.of(b), a.getChildren());

    b.setStateEnum(CommandState.DELETED);
    assertEquals(ImmutableSet.of(b), a.getAllChildren());
    assertEquals(ImmutableSet.of(), a.getChildren());
  }

  /**
   * Before the invalid value at the end, this checks that setState and getState use the enum's
   * toString form and agree with getStateEnum.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testStatusEnum() {
    DbCommand c = new DbCommand("foo");
    c.setStateEnum(CommandState.STARTED);
    assertEquals(c.getStateEnum(), CommandState.STARTED);
    assertEquals(c.getState(), Enums.CommandState.STARTED.toString());
    c.setState(CommandState.FINISHED.toString());
    assertEquals(c.getStateEnum(), CommandState.FINISHED);

    // Throws IllegalArgumentException
    c.setState("INVALID");
    c.getStateEnum();
  }

  @Test
  public void testIsDescendantOf() {
    // Distinct ids are set before building the chain a <- b <- c. d stays unrelated to the others.
    DbCommand a = new DbCommand("foo");
    a.setId(1L);
    DbCommand b = new DbCommand("bar");
    b.setId(2L);
    DbCommand c = new DbCommand("baz");
    c.setId(3L);
    DbCommand d = new DbCommand("biz");
    d.setId(4L);

    b.setParent(a);
    c.setParent(b);
    assertTrue(c.isDescendantOf(b));
    assertTrue(c.isDescendantOf(a));
    assertTrue(b.isDescendantOf(a));
    // A command is not its own descendant, and the relation follows parent links upward only, so a
    // is not a descendant of b.
    assertFalse(c.isDescendantOf(c));
    assertFalse(c.isDescendantOf(d));
    assertFalse(a.isDescendantOf(b));
    assertFalse(a.isDescendantOf(a));
  }

  @Test
  public void testReapResultData() throws IOException {
    DbCommand a = new DbCommand("foo");
    DbCommand b = new DbCommand("bar");
    DbCommand c = new DbCommand("baz");
    DbCommand d = new DbCommand("test");

    // Reaping in-memory bytes sets them to null and sets the reaped flag.
    assertFalse(a.isResultDataReaped());
    byte[] someData = {1, 2, 3, 4};
    a.setResultData(someData);
    a.reapResultData();
    assertTrue(a.getResultData() == null);
    assertTrue(a.isResultDataReaped());

    // Reaping a path-backed result deletes the file and clears the path.
    File resultData = File.createTempFile("blah", ".zip");
    b.setResultDataPath(resultData.getAbsolutePath());
    b.reapResultData();
    assertTrue(b.getResultDataPath() == null);
    assertFalse(resultData.exists());
    assertTrue(b.isResultDataReaped());

    // reaping results with no file to delete means no error.
    c.setResultDataPath(resultData.getAbsolutePath());
    c.reapResultData();
    assertTrue(c.isResultDataReaped());

    // reaping results with no result data leaves the 'reaped' bit unchanged
    d.reapResultData();
    assertFalse(d.isResultDataReaped());
  }

  @Test
  public void testEquals() {
    // The clock is frozen so that c1 and c2 get the same timestamp. Moving it forward 1 ms for c3
    // makes c3 unequal, which shows that equality depends on the Joda clock at construction.
    long currentTimeMillis = System.currentTimeMillis();
    DateTimeUtils.setCurrentMillisFixed(currentTimeMillis);

    DbCluster cl1 = new DbCluster("c1", 3L);
    DbHost h1 = new DbHost("h1id", "h1name", "1.1.1.1", "/rack0");
    DbService s1 = new DbService("service1", "fooType");
    DbRole r1 = new DbRole("role1", h1, "barType");
    s1.addRole(r1);
    DbCommand c1 = new DbCommand(cl1, s1, r1, h1, "foo");
    DbCommand c2 = new DbCommand(cl1, s1, r1, h1, "foo");
    assertEquals(c1, c2);
    assertEquals(c1.hashCode(), c2.hashCode());
    assertNotSame(c1, c2);

    DateTimeUtils.setCurrentMillisFixed(currentTimeMillis + 1);
    DbCommand c3 = new DbCommand(cl1, s1, r1, h1, "foo");
    assertFalse(c1.equals(c3));
    assertFalse(c1.hashCode() == c3.hashCode());
    DateTimeUtils.setCurrentMillisFixed(currentTimeMillis);

    DbCommand c4 = new DbCommand(cl1, s1, r1, h1, "bar");
    c3 = new DbCommand(cl1, s1, r1, h1, "foo");
    assertFalse(c1.equals(c4));
    assertFalse(c1.hashCode() == c4.hashCode());

    assertFalse(c1.equals(null));

    DateTimeUtils.setCurrentMillisFixed(currentTimeMillis);

    DbCommand c5 = new DbCommand("foo");
    c5.setArguments("test args");
    DbCommand c6 = new DbCommand("foo");
    c6.setArguments("test args");
    assertEquals(c5, c6);
    assertEquals(c5.hashCode(), c6.hashCode());

    c6.setArguments("some other args");
    assertFalse(c5.equals(c6));
    assertFalse(c5.hashCode() == c6.hashCode());

    c6.setArguments(c5.getArguments());
    assertEquals(c5, c6);
    // The audited flag does not affect equals or hashCode.
    c6.setAudited(!c5.isAudited());
    assertEquals(c5, c6);
    assertEquals(c5.hashCode(), c6.hashCode());

    // Restores the real clock so that later tests do not see the frozen time.
    DateTimeUtils.setCurrentMillisSystem();
  }

  @Test
  public void testAddAndRemoveProcess() {
    DbCommand c = new DbCommand("foo");
    DbProcess p = new DbProcess("some-name");
    // addProcess sets the process's command back-reference and returns false on a duplicate.
    // removeProcess returns the process and clears that reference.
    Assert.assertTrue(c.addProcess(p));
    Assert.assertTrue(c.getProcesses().contains(p));
    Assert.assertEquals(p.getCommand(), c);
    Assert.assertFalse(c.addProcess(p));

    Assert.assertEquals(p, c.removeProcess(p));
    Assert.assertNull(p.getCommand());
  }

  @Test
  public void testAuditedDefaultValue() {
    DbCommand cmd = new DbCommand("foo");
    assertFalse(cmd.isAudited());
  }

  @Test
  public void testPersistence() {
    final String args = "serialized test args";
    // An anonymous class cannot assign a local variable, so the AtomicLong carries the generated
    // id from the write transaction to the read transaction.
    final AtomicLong cmdId = new AtomicLong();

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCommand cmd = new DbCommand("foo");
        cmd.setArguments("serialized test args");
        cmd.setAudited(true);
        em.persist(cmd);
        cmdId.set(cmd.getId());
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCommand cmd = em.find(DbCommand.class, cmdId.get());
        assertEquals("serialized test args", cmd.getArguments());
        assertTrue(cmd.isAudited());
      }
    });

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCommand cmd = new DbCommand("foo");
        // Null arguments persist and reload as null, whereas an empty string is rejected with
        // IllegalArgumentException.
        cmd.setArguments(null);
        em.persist(cmd);
        cmdId.set(cmd.getId());
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCommand cmd = em.find(DbCommand.class, cmdId.get());
        assertNull(cmd.getArguments());
      }
    });
  }

  @Test(expected = IllegalArgumentException.class)
  public void testSetArgumentsEmptyString() {
    DbCommand cmd = new DbCommand("foo");
    cmd.setArguments("");
  }

  @Ignore
  @Test
  public void testPersistenceMediumBlobPass() {
    internalTestBlob(MB_16);
  }

  @Ignore
  @Test
  public void testPersistenceSmallBlobPass() {
    internalTestBlob(MB_1);
  }

  /**
   * Unlike the two ignored size tests, this one runs and expects IllegalArgumentException when the
   * internal state is 17 MB.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testPersistenceXLargeBlobFail() {
    internalTestBlob(MB_17);
  }

  @Test
  public void testStickWith() {
    final AtomicLong cmdId = new AtomicLong();

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCommand cmd = new DbCommand("foo");
        // The stick-with value must survive persisting and reloading unchanged.
        cmd.setStickWith("CM_INTANCE_1");
        em.persist(cmd);
        cmdId.set(cmd.getId());
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCommand cmd = em.find(DbCommand.class, cmdId.get());
        assertEquals("CM_INTANCE_1", cmd.getStickWith());
      }
    });
  }

  /**
   * Builds a command with MB_16 passed to its constructor and a zero-filled internal state of the
   * given length, then persists it. The 17 MB caller expects IllegalArgumentException from this
   * path.
   */
  private void internalTestBlob(final int length) {
    final String args = "serialized test args";
    final AtomicLong cmdId = new AtomicLong();

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCommand cmd = new DbCommand("foo", MB_16);
        cmd.setArguments("serialized test args");
        cmd.setAudited(true);
        // set internal state to something large. Of course, nothing should *really* be this large.
        cmd.setInternalState(new byte[length]);
        em.persist(cmd);
        cmdId.set(cmd.getId());
      }
    });
  }
}
