/*
 * Tests DbParcel equality and optimistic-lock versioning. The first test builds parcels in memory.
 * The second persists a release and a parcel in one transaction, then reloads the parcel in a
 * second transaction. It sets its components twice and flushes after each set, checking the
 * version after each flush.
 */
package com.wellerix.cmf.model;

import com.google.common.collect.ImmutableMap;

import javax.persistence.EntityManager;

import org.junit.Assert;
import org.junit.Test;

public class DbParcelTest extends DbBaseTest {
  @Test
  public void testEquals() {
    DbParcel p1 = new DbParcel("CDH", "4.0.1", "RHEL6", "CDH-4.0.1-RHEL6.parcel", "somehash",
        false, ParcelStatus.AVAILABLE);
    // This parcel differs from p1 only in the third argument, yet the test expects it to be equal
    // with the same hash. Equality must therefore ignore that field.
    DbParcel p2 = new DbParcel("CDH", "4.0.1", "RHEL6.1",
        "CDH-4.0.1-RHEL6.parcel", "somehash", false, ParcelStatus.AVAILABLE);
    Assert.assertEquals(p1, p2);
    Assert.assertEquals(p1.getHash(), p2.getHash());
    Assert.assertNotSame(p1, p2);

    // This parcel differs from p1 only in the file name, and the test expects it to be unequal and
    // to have a different hash.
    DbParcel p3 = new DbParcel("CDH", "4.0.1", "RHEL6",
        "CDH-4.0.1-RHEL6_x.parcel", "somehash", false, ParcelStatus.AVAILABLE);
    Assert.assertFalse(p1.equals(p3));
    Assert.assertFalse(p1.hashCode() == p3.hashCode());
  }

  @Test
  public void testComponentsDirty() {
    final Long[] id = new Long[1];
    // Verify that changing the components, not just inserting them, bumps the version
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbRelease r = new DbRelease("CDH", "4.0.1");
        em.persist(r);
        DbParcel p = new DbParcel("CDH", "4.0.1", "RHEL6", "CDH-4.0.1-RHEL6.parcel",
            "somehash", false, ParcelStatus.AVAILABLE);
        // The parcel is linked to the release persisted just above, in the same transaction.
        p.setRelease(r);
        p.setComponents(ImmutableMap.of("a", "b"));
        em.persist(p);
        id[0] = p.getId();
      }
    });

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbParcel p = em.find(DbParcel.class, id[0]);
        long curVer = p.getOptimisticLockVersion();

        // The new map has the same contents as the stored one, so after the flush the version must
        // stay at curVer.
        p.setComponents(ImmutableMap.of("a", "b"));
        em.flush();
        Assert.assertEquals(curVer, p.getOptimisticLockVersion().longValue());

        // A changed value in the map must raise the version by exactly one, from curVer to
        // curVer+1.
        p.setComponents(ImmutableMap.of("a", "b_new"));
        em.flush();
        Assert.assertEquals(curVer+1, p.getOptimisticLockVersion().longValue());
      }
    });
  }
}
