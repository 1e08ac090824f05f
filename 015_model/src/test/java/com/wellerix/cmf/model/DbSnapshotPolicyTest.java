/*
 * Checks DbSnapshotPolicy persistence and the scope of its equals method. testAddSnapshotPolicy
 * commits a service, schedule and policy, then reloads the policy in another transaction and
 * compares its toString with the one captured before commit. testEquals hands verifyEquality a
 * table mapping each field type to two unequal values. verifyEquality starts from two identical
 * policies built by createPolicy, changes one declared field at a time by reflection, and requires
 * equals to differ only for fields named in the given set. Here that set holds only policyId.
 */
package com.wellerix.cmf.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.javatuples.Pair;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class DbSnapshotPolicyTest extends DbBaseTest {

  @Test
  public void testAddSnapshotPolicy() {
    // One-element arrays let the anonymous callback pass values out, since it can capture only
    // effectively final locals.
    final String[] policyStr = new String[1];
    final Long[] policyId = new Long[1];

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = new DbService("s1", "test");
        em.persist(service);

        DbCommandSchedule schedule = new DbCommandSchedule("command1");
        schedule.setDisplayName("p1");
        schedule.setStartTime(new Instant(100));
        em.persist(schedule);

        DbSnapshotPolicy policy = new DbSnapshotPolicy("p1", "p1", service, schedule);
        em.persist(policy);

        policyId[0] = policy.getId();
        // Captured inside the writing transaction; the later comparison passes only if toString
        // gives the same text for the reloaded instance.
        policyStr[0] = policy.toString();
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbSnapshotPolicy policy = em.find(DbSnapshotPolicy.class, policyId[0]);
        Assert.assertEquals(policyStr[0], policy.toString());
      }
    });
  }

  @Test
  public void testEquals() throws Exception {
    DbService service1 = new DbService("s1", "test");
    DbService service2 = new DbService("s2", "test");
    DbCommandSchedule schedule1 = new DbCommandSchedule("command1");
    DbCommandSchedule schedule2 = new DbCommandSchedule("command2");

    // Only policyId may affect equals; every other declared field must be ignored by it.
    Set<String> fieldsToConsider = Sets.newHashSet("policyId");
    // Keyed by field type: a declared field whose type is missing here fails the test. So adding a
    // field of a new type to DbSnapshotPolicy needs a matching entry.
    Map<Class<?>, Pair<?, ?>> testValues = new ImmutableMap.Builder()
      .put(DbService.class, Pair.with(service1, service2))
      .put(DbCommandSchedule.class, Pair.with(schedule1, schedule2))
      .put(Long.class, Pair.with(1L, 2L))
      .put(long.class, Pair.with(1L, 2L))
      .put(byte.class, Pair.with((byte) 1, (byte) 2))
      .put(String.class, Pair.with("str1", "str2"))
      .put(boolean.class, Pair.with(true, false))
      .build();

    verifyEquality(fieldsToConsider, testValues);
  }

  /**
   * Sets every field through its setter so that two calls yield policies that are equal field by
   * field.
   */
  private DbSnapshotPolicy createPolicy() {
    DbService service = new DbService("s1", "test");
    DbCommandSchedule schedule = new DbCommandSchedule("command1");
    schedule.setDisplayName("p1");
    schedule.setStartTime(new Instant(100));
    DbSnapshotPolicy p = new DbSnapshotPolicy("p1", "test-policy", service, schedule);
    p.setDescription("some policy");
    p.setHourlySnapshots(10L);
    p.setDailySnapshots(20L);
    p.setWeeklySnapshots(30L);
    p.setMonthlySnapshots(40L);
    p.setYearlySnapshots(50L);
    p.setMinuteOfHour((byte) 2);
    p.setHourOfDay((byte) 3);
    p.setDayOfWeek((byte) 4);
    p.setDayOfMonth((byte) 5);
    p.setMonthOfYear((byte) 6);
    p.setHoursForHourlySnapshots(Arrays.asList((byte) 7));
    p.setEntitiesToSnapshot("entity-1");
    p.setAlertOnStart(true);
    p.setAlertOnSuccess(false);
    p.setAlertOnFail(true);
    p.setAlertOnAbort(false);
    return p;
  }

  private void verifyEquality(Set<String> fieldsToConsider,
      Map<Class<?>, Pair<?, ?>> testValues) throws Exception {

    DbSnapshotPolicy p1 = createPolicy();
    DbSnapshotPolicy p2 = createPolicy();

    // Baseline: two policies built the same way must be equal and hash alike before any field is
    // changed.
    Assert.assertEquals(p1, p2);
    Assert.assertEquals(p1.hashCode(), p2.hashCode());

    for (Field f : DbSnapshotPolicy.class.getDeclaredFields()) {
      Pair<?, ?> p = testValues.get(f.getType());
      if (p == null) {
        Assert.fail(String.format("No test values found for type '%s'.", f.getType()));
      }

      // A pair of equal values could not show whether equals reads the field, so such a pair fails
      // the test outright.
      if (p.getValue(0).equals(p.getValue(1))) {
        Assert.fail(String.format("unequal test values expected. Type: '%s', Value1: '%s', Value2: '%s'",
            f.getType(), p.getValue(0), p.getValue(1)));
      }

      // Fresh policies for each field keep earlier reflective changes from leaking into this
      // check.
      p1 = createPolicy();
      p2 = createPolicy();
      // setAccessible lets the private fields be written directly, bypassing setters.
      f.setAccessible(true);
      f.set(p1, p.getValue(0));
      f.set(p2, p.getValue(1));

      // For example, policyId set to 1L and 2L must make the policies unequal, while description
      // set to "str1" and "str2" must leave them equal.
      if (fieldsToConsider.contains(f.getName())) {
        Assert.assertFalse(String.format("Field '%s' should be considered by 'equals'.",
            f.getName()), p1.equals(p2));
      } else {
        Assert.assertTrue(String.format("Field '%s' should be ignored by 'equals'.",
            f.getName()), p1.equals(p2));
      }
    }
  }
}
