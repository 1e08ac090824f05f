/*
 * Checks that escapeForJS returns null for null, leaves plain text unchanged, and turns each "</"
 * into "<\/" while leaving other angle brackets alone.
 */
package com.wellerix.server.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Tests for {@link Util}.
 */
public class UtilTest {

  @Test
  public void testEscapeForJS() {
    assertNull(Util.escapeForJS(null));
    assertEquals("foo", Util.escapeForJS("foo"));
    assertEquals("<tag>foo<\\/<tag>bar<\\/", Util.escapeForJS("<tag>foo</<tag>bar</"));
  }
}
