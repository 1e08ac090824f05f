/*
 * Checks that AlertPublisherRoleHandlerUtil.encodeURL percent-encodes an address's plus sign as
 * %2B and its at sign as %40.
 */
package com.wellerix.cmf.service.mgmt;

import org.junit.Assert;
import org.junit.Test;

public class TestAlertPublisherRoleHandler {

  @Test
  public void testURLEncoder() {
    String expectedEncoding = "user%2Balert%40mail.example";
    String emailWithPlus = "user+alert@mail.example";
    String encoding = AlertPublisherRoleHandlerUtil.encodeURL(emailWithPlus);
    Assert.assertEquals("Failed to encode URL", expectedEncoding, encoding);

  }
}
