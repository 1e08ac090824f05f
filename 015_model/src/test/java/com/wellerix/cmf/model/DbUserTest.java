/*
 * Checks that DbUser.toString shows the first constructor argument and leaves out both the second
 * and the third.
 */
package com.wellerix.cmf.model;

import org.junit.Assert;
import org.junit.Test;

public class DbUserTest {

  @Test
  public void testToStringLeavesOutPassword() {
    String text = new DbUser("alice", "c2VjcmV0aGFzaA", 4242L).toString();
    Assert.assertTrue(text.contains("alice"));
    Assert.assertFalse(text.contains("c2VjcmV0aGFzaA"));
    Assert.assertFalse(text.contains("4242"));
  }
}
