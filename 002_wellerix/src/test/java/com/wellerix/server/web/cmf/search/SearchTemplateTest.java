/*
 * Checks that SearchTemplate.AddSpaceAroundNumbers puts one space on each side of each run of
 * digits. Other characters, including existing spaces, are left untouched.
 */
package com.wellerix.server.web.cmf.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Various tests for {@link SearchTemplate}.
 */
public class SearchTemplateTest {

  @Test
  public void testAddSpaceAroundNumbers() {
    SearchTemplate.AddSpaceAroundNumbers f = new SearchTemplate.AddSpaceAroundNumbers();

    assertEquals("abc 123 def- 456 _xyz", f.apply("abc123def-456_xyz"));
    assertEquals("abc", f.apply("abc"));
    assertEquals(" 123 ", f.apply("123"));
    assertEquals("x 123 ", f.apply("x123"));
    // Existing spaces are kept, so padding doubles them: " 123 " becomes "  123  ".
    assertEquals("  123  ", f.apply(" 123 "));
    assertEquals("host 123 ", f.apply("host123"));
  }
}
