package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.joda.time.Instant;
import org.junit.Test;

/**
 * Test the behavior of DbRevision -- make sure that it implements
 * {@code equals()} and {@code hashCode()} properly.
 */
public class DbRevisionTest {
  /**
   * Checks that the two revisions are equal with matching hash codes, or
   * unequal with differing hash codes, and that they are distinct instances.
   */
  private void compareRevs(DbRevision r1, DbRevision r2, boolean equal) {
    // Equal revisions must share a hash code; for unequal ones the test also demands different
    // hash codes, which is stricter than the equals/hashCode contract requires.
    if (equal) {
      assertEquals(r1, r2);
      assertEquals(r1.hashCode(), r2.hashCode());
      assertNotSame(r1, r2);
    } else {
      assertFalse(r1.equals(r2));
      assertFalse(r1.hashCode() == r2.hashCode());
      assertNotSame(r1, r2);
    }
  }

  @Test
  public void testEquals() {
    DbRevision r1 = new DbRevision();
    DbRevision r2 = new DbRevision();

    // Two freshly built revisions with every field unset compare equal.
    compareRevs(r1, r2, true);

    // Set the created time on both
    r1.setCreatedInstant(new Instant(1));
    compareRevs(r1, r2, false);
    r2.setCreatedInstant(r1.getCreatedInstant());
    compareRevs(r1, r2, true);

    // Set the message on both
    r1.setMessage("abc");
    compareRevs(r1, r2, false);
    r2.setMessage(r1.getMessage());
    compareRevs(r1, r2, true);

    // Set the user on both
    r1.setUserId(3L);
    compareRevs(r1, r2, false);
    r2.setUserId(r1.getUserId());
    compareRevs(r1, r2, true);

    // The id and the optimistic lock version play no part in equality, so setting them on only one
    // side keeps the pair equal.
    r1.setId(5L);
    compareRevs(r1, r2, true);

    r1.setOptimisticLockVersion(6L);
    compareRevs(r1, r2, true);
  }
}
