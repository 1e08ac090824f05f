/*
 * Runs the same kind of checks as the percent variant against DualThresholdParamSpec and the plain
 * DualThreshold. It covers accepted warning/critical pairs for each relation, the level reported
 * for sample values, rejected combinations, and parser failures. No 100 cap is visible here, so
 * defaults such as 190 and 390 are accepted.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmon.kaiser.DualThreshold.Relation.CRITICAL_LESS;
import static com.wellerix.cmon.kaiser.DualThreshold.Relation.CRITICAL_MORE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.DualThreshold.Level;
import com.wellerix.cmon.kaiser.DualThreshold.Relation;

import org.junit.Test;

public class DualThresholdParamSpecTest {
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  /**
   * The same triple serves as spec default and tested value, and both the spec validator and
   * valid() must accept it.
   */
  private void testValidHelper(double warning, double critical, Relation relation) {
    DualThresholdParamSpec p = DualThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(warning, critical, relation)
        .build();

    DualThreshold d = new DualThreshold(warning, critical, relation);
    ParamSpecTestUtils.assertValid(SHR, p, d);
    assertTrue(d.valid());
  }

  @Test
  public void testValid() {
    // Critical more than warning
    testValidHelper(80D, 190D, CRITICAL_MORE);
    // Values above 100, such as critical 190 just above, pass here, unlike in the percent test.
    testValidHelper(-1D, 90D, CRITICAL_MORE);
    testValidHelper(-1D, -2D, CRITICAL_MORE);
    testValidHelper(-2D, -1D, CRITICAL_MORE);
    testValidHelper(-1D, -1D, CRITICAL_MORE);

    // Warning more than critical
    testValidHelper(390D, 8D, CRITICAL_LESS);
    testValidHelper(-1D, 90D, CRITICAL_LESS);
    testValidHelper(-1D, -2D, CRITICAL_LESS);
    testValidHelper(-2D, -1D, CRITICAL_LESS);
    testValidHelper(-1D, -1D, CRITICAL_LESS);
  }

  @Test
  public void testThresholdTrigger() {
    DualThreshold d;

    // Normal up to and equal to 0
    d = new DualThreshold(-1D, -2D, CRITICAL_MORE);
    assertTrue(d.valid());
    assertEquals(Level.NORMAL, d.test(0D));
    // Warning if above 0
    assertEquals(Level.WARNING, d.test(0.1D));

    // Normal up to and equal to 0
    d = new DualThreshold(-1D, 90D, CRITICAL_MORE);
    assertTrue(d.valid());
    // Warning if above 0
    assertEquals(Level.WARNING, d.test(0.1D));
    // Equality with the critical bound 90 already counts as CRITICAL.
    assertEquals(Level.CRITICAL, d.test(90D));

    // Warning up to and equal to 0
    d = new DualThreshold(0D, -1D, CRITICAL_MORE);
    assertTrue(d.valid());
    // Warning 0 triggers at 0 itself, while warning -1 left 0 NORMAL.
    assertEquals(Level.WARNING, d.test(0D));
    assertEquals(Level.CRITICAL, d.test(0.1D));

    d = new DualThreshold(-1D, -1D, CRITICAL_MORE);
    assertTrue(d.valid());
    assertEquals(Level.NORMAL, d.test(0D));
    // When both are -1 the value 0.1 reports CRITICAL, not WARNING, so the higher level wins.
    assertEquals(Level.CRITICAL, d.test(0.1D));

    d = new DualThreshold(-1D, -2D, CRITICAL_LESS);
    assertTrue(d.valid());
    assertEquals(Level.WARNING, d.test(0D));
    assertEquals(Level.WARNING, d.test(0.1D));

    d = new DualThreshold(-1D, 90D, CRITICAL_LESS);
    assertTrue(d.valid());
    // Under CRITICAL_LESS the direction flips: 0.1, below critical 90, is CRITICAL and 91 is only
    // WARNING.
    assertEquals(Level.WARNING, d.test(91D));
    assertEquals(Level.CRITICAL, d.test(0.1D));

    d = new DualThreshold(90D, -1D, CRITICAL_LESS);
    assertTrue(d.valid());
    // Critical -1 under CRITICAL_LESS makes both 89 and 91 CRITICAL; unlike the percent test, no
    // value of 100 is checked.
    assertEquals(Level.CRITICAL, d.test(89D));
    assertEquals(Level.CRITICAL, d.test(91D));
  }

  @Test
  public void testInvalidMoreRelation() {
    // Warning invalid
    DualThresholdParamSpec p = DualThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(80D, 90D, CRITICAL_MORE)
        .build();

    DualThreshold d;

    // Below lower bound
    d = new DualThreshold(-5D, 90D, CRITICAL_MORE);
    // -5 is checked with 2 as the final argument, while warning 101 over critical 90 is checked
    // with 1, which the percent test checked with 2.
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);
    d = new DualThreshold(101D, 90D, CRITICAL_MORE);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 1);
  }

  @Test
  public void testInvalidLessRelation() {
    // Warning invalid
    DualThresholdParamSpec p = DualThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(90D, 80D, CRITICAL_LESS)
        .build();

    DualThreshold d;

    // Below lower bound
    d = new DualThreshold(-5D, 90D, CRITICAL_LESS);
    // Only the below-range case is checked for CRITICAL_LESS.
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);
  }

  @Test
  public void testParsingInvalidValues() {
    DualThresholdParamSpec p = DualThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(90D, 80D, CRITICAL_LESS)
        .build();

    // null
    try {
      // Null, empty and unparseable text must each raise ParamParseException; any other exception
      // escapes the catch and errors the test.
      p.parse(null);
      fail();
    } catch (ParamParseException e) {
      // success
    }

    // empty
    try {
      p.parse("");
      fail();
    } catch (ParamParseException e) {
      // success
    }

    // Invalid
    try {
      p.parse("totaly bogus!");
      fail();
    } catch (ParamParseException e) {
      // success
    }
  }
}
