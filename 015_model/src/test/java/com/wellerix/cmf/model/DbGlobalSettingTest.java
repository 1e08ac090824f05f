/*
 * Checks that global settings are equal and hash alike by key alone, ignoring the value, and that
 * the constructor rejects a null or empty value with IllegalArgumentException.
 */
package com.wellerix.cmf.model;

import org.junit.Assert;
import org.junit.Test;

/**
 * The tests only construct objects, so no database base class is needed.
 */
public class DbGlobalSettingTest {
  @Test
  public void testEquals() {
    DbGlobalSetting s1 = new DbGlobalSetting("foo", "1");
    DbGlobalSetting s2 = new DbGlobalSetting("foo", "2");
    DbGlobalSetting s3 = new DbGlobalSetting("bar", "1");

    Assert.assertEquals(s1.hashCode(), s2.hashCode());
    Assert.assertEquals(s1, s2);

    Assert.assertFalse(s1.hashCode() == s3.hashCode());
    Assert.assertFalse(s1.equals(s3));
    Assert.assertFalse(s2.hashCode() == s3.hashCode());
    Assert.assertFalse(s2.equals(s3));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testNullValue() {
    new DbGlobalSetting("foo", null);

  }

  @Test(expected = IllegalArgumentException.class)
  public void testEmptyValue() {
    new DbGlobalSetting("foo", "");

  }
}
