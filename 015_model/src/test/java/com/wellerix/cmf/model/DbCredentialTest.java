/*
 * Checks that DbCredential equality and hash code follow the principal alone: the same principal
 * with different bytes is equal, a different principal is not, and null never matches.
 */
package com.wellerix.cmf.model;

import org.junit.Assert;
import org.junit.Test;

public class DbCredentialTest extends DbBaseTest {
  @Test
  public void testEquals() {
    DbCredential c1 = new DbCredential("principal1", "foo".getBytes());
    DbCredential c2 = new DbCredential("principal1", "bar".getBytes());
    Assert.assertEquals(c1, c2);
    Assert.assertEquals(c1.hashCode(), c2.hashCode());
    Assert.assertNotSame(c1, c2);

    DbCredential c3 = new DbCredential("principal2", "foo".getBytes());
    Assert.assertFalse(c1.equals(c3));
    Assert.assertFalse(c1.hashCode() == c3.hashCode());
    Assert.assertFalse(c1.equals(null));
  }

}
