/*
 * Checks that each cloud provider's JClouds ID contains only letters, digits, underscores and
 * dashes, and that the same pattern rejects several bad strings, so the check is shown able to
 * fail.
 */
package com.wellerix.server.cmf.cloud;

import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

public class CloudConstantsTest {
  /**
   * matches() must cover the whole string, so one disallowed character anywhere fails it, and the
   * + also rejects an empty ID.
   */
  private static final Pattern pattern = Pattern.compile("[A-Za-z0-9_\\-]+");

  @Test
  public void testProviderIds() {
    for (CloudConstants.Provider p : CloudConstants.Provider.values()) {
      Assert.assertTrue(
          "Cloud provider's JClouds ID should contain only alphanumeric characters," +
              " underscores, or dashes. Please update this test if a new JClouds ID" +
              " does not meet this specification.",
          pattern.matcher(p.getJCloudsId()).matches());
    }
  }

  @Test
  public void testBadProviderIdsFail() {
    Assert.assertFalse(pattern.matcher("id!").matches());
    Assert.assertFalse(pattern.matcher("!id").matches());
    Assert.assertFalse(pattern.matcher("i!d").matches());
    Assert.assertFalse(pattern.matcher("my fake id").matches());
    Assert.assertFalse(pattern.matcher("\0").matches());
  }
}
