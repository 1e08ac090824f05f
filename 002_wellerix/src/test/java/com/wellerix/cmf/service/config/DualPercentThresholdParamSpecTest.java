/*
 * Exercises DualPercentThresholdParamSpec and DualPercentThreshold. It covers which
 * warning/critical pairs the spec accepts for each relation, what level a threshold reports for
 * sample values, when both thresholds count as disabled, and which inputs the parser rejects. Each
 * validation check builds a spec whose default is a known threshold, then hands spec and candidate
 * value to ParamSpecTestUtils. The negative values -1 and -2 recur throughout; what they do is
 * pinned down only by the trigger and disabled assertions.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmon.kaiser.DualThreshold.Relation.CRITICAL_LESS;
import static com.wellerix.cmon.kaiser.DualThreshold.Relation.CRITICAL_MORE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.DualThreshold.Level;
import com.wellerix.cmon.kaiser.DualThreshold.Relation;

import org.junit.Test;

public class DualPercentThresholdParamSpecTest {
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  /**
   * Uses the same triple as both the spec's default and the value under test, then requires the
   * spec validator and the threshold's own valid() to agree that it is acceptable.
   */
  private void testValidHelper(double warning, double critical, Relation relation) {
    DualPercentThresholdParamSpec p = DualPercentThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(warning, critical, relation)
        .build();

    DualPercentThreshold d = new DualPercentThreshold(warning, critical, relation);
    ParamSpecTestUtils.assertValid(SHR, p, d);
    assertTrue(d.valid());
  }

  @Test
  public void testValid() {
    // Critical more than warning
    testValidHelper(80D, 90D, CRITICAL_MORE);
    // Negative entries are accepted in every combination, including warning -1 with critical -2,
    // where critical is lower than warning despite CRITICAL_MORE.
    testValidHelper(-1D, 90D, CRITICAL_MORE);
    testValidHelper(-1D, -2D, CRITICAL_MORE);
    testValidHelper(-2D, -1D, CRITICAL_MORE);
    testValidHelper(-1D, -1D, CRITICAL_MORE);

    // Warning more than critical
    testValidHelper(90D, 80D, CRITICAL_LESS);
    testValidHelper(-1D, 90D, CRITICAL_LESS);
    testValidHelper(-1D, -2D, CRITICAL_LESS);
    testValidHelper(-2D, -1D, CRITICAL_LESS);
    testValidHelper(-1D, -1D, CRITICAL_LESS);
  }

  @Test
  public void testThresholdTrigger() {
    DualPercentThreshold d;

    // Normal up to and equal to 0
    d = new DualPercentThreshold(-1D, -2D, CRITICAL_MORE);
    assertTrue(d.valid());
    assertEquals(Level.NORMAL, d.test(0D));
    // Warning if above 0
    assertEquals(Level.WARNING, d.test(0.1D));

    // Normal up to and equal to 0
    d = new DualPercentThreshold(-1D, 90D, CRITICAL_MORE);
    assertTrue(d.valid());
    // Warning if above 0
    assertEquals(Level.WARNING, d.test(0.1D));
    // With critical 90 under CRITICAL_MORE, a value equal to 90 is already CRITICAL, so the
    // comparison includes the bound.
    assertEquals(Level.CRITICAL, d.test(90D));

    // Warning up to and equal to 0
    d = new DualPercentThreshold(0D, -1D, CRITICAL_MORE);
    assertTrue(d.valid());
    // Warning 0 fires at 0 itself, while warning -1 above left 0 NORMAL, so the two values are not
    // interchangeable.
    assertEquals(Level.WARNING, d.test(0D));
    assertEquals(Level.CRITICAL, d.test(0.1D));

    d = new DualPercentThreshold(-1D, -1D, CRITICAL_MORE);
    assertTrue(d.valid());
    // With both at -1, 0 is NORMAL and 0.1 is CRITICAL, so when both levels match, the critical
    // level is reported.
    assertEquals(Level.NORMAL, d.test(0D));
    assertEquals(Level.CRITICAL, d.test(0.1D));

    d = new DualPercentThreshold(-1D, -2D, CRITICAL_LESS);
    assertTrue(d.valid());
    // Under CRITICAL_LESS with warning -1 and critical -2, both 0 and 0.1 give WARNING and neither
    // gives CRITICAL.
    assertEquals(Level.WARNING, d.test(0D));
    assertEquals(Level.WARNING, d.test(0.1D));

    d = new DualPercentThreshold(-1D, 90D, CRITICAL_LESS);
    assertTrue(d.valid());
    // Direction is reversed: 0.1, below the critical 90, is CRITICAL, while 91 only reaches
    // WARNING.
    assertEquals(Level.WARNING, d.test(91D));
    assertEquals(Level.CRITICAL, d.test(0.1D));

    d = new DualPercentThreshold(90D, -1D, CRITICAL_LESS);
    assertTrue(d.valid());
    assertEquals(Level.CRITICAL, d.test(89D));
    assertEquals(Level.CRITICAL, d.test(91D));
    // For the percent type, critical -1 under CRITICAL_LESS makes 89 and 91 CRITICAL but leaves
    // 100 NORMAL.
    assertEquals(Level.NORMAL, d.test(100D));
  }

  @Test
  public void testDisabled() {
    DualPercentThresholdParamSpec p = DualPercentThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(-2D, -2D, CRITICAL_LESS)
        .build();

    // When both thresholds are disabled, this should be valid but also disabled.
    DualPercentThreshold d = new DualPercentThreshold(-2D, -2D, CRITICAL_LESS);
    // Both at -2 must report disabled() and still pass valid() and the spec validator, for each
    // relation.
    assertTrue(d.disabled());
    assertTrue(d.valid());
    ParamSpecTestUtils.assertValid(SHR, p, d);

    p = DualPercentThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(-2D, -2D, CRITICAL_MORE)
        .build();

    d = new DualPercentThreshold(-2D, -2D, CRITICAL_MORE);
    assertTrue(d.disabled());
    assertTrue(d.valid());
    ParamSpecTestUtils.assertValid(SHR, p, d);
  }

  @Test
  public void testInvalidMoreRelation() {
    // Warning invalid
    DualPercentThresholdParamSpec p = DualPercentThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(80D, 90D, CRITICAL_MORE)
        .build();

    DualPercentThreshold d;

    // Below lower bound
    d = new DualPercentThreshold(-5D, 90D, CRITICAL_MORE);
    // Each out-of-range case (-5 or 101, on either threshold) is checked with 2 as the final
    // argument, and the order case 90 over 80 with 1.
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);
    // Above upper bound
    d = new DualPercentThreshold(101D, 90D, CRITICAL_MORE);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);
    d = new DualPercentThreshold(90D, 80D, CRITICAL_MORE);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 1);

    // Critical invalid
    d = new DualPercentThreshold(90D, -5D, CRITICAL_MORE);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);
    d = new DualPercentThreshold(90D, 101D, CRITICAL_MORE);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);
  }

  @Test
  public void testInvalidLessRelation() {
    // Warning invalid
    DualPercentThresholdParamSpec p = DualPercentThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(90D, 80D, CRITICAL_LESS)
        .build();

    DualPercentThreshold d;

    // Below lower bound
    d = new DualPercentThreshold(-5D, 90D, CRITICAL_LESS);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);
    // Above upper bound
    d = new DualPercentThreshold(101D, 90D, CRITICAL_LESS);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);
    d = new DualPercentThreshold(80D, 90D, CRITICAL_LESS);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 1);

    // Critical invalid
    d = new DualPercentThreshold(90D, -5D, CRITICAL_LESS);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);
    d = new DualPercentThreshold(90D, 101D, CRITICAL_LESS);
    ParamSpecTestUtils.assertInvalid(SHR, p, d, 2);

    try {
      // The four-argument constructor with false must throw for CRITICAL_LESS, per the fail
      // message; any exception type counts as success.
      d = new DualPercentThreshold(90D, 80D, CRITICAL_LESS, false);
      fail("Should not allow CRITICAL_LESS without upper bound");
    } catch (Exception e) {
      // ignore.
    }
  }

  @Test
  public void testNoUpperBound() {
    DualPercentThresholdParamSpec p = DualPercentThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(90D, 80D, CRITICAL_MORE)
        .build();

    DualPercentThreshold d;

    // With the fourth argument false, critical 199 passes both checks, whereas 101 with the
    // three-argument constructor fails in testInvalidMoreRelation.
    d = new DualPercentThreshold(90D, 199D, CRITICAL_MORE, false);
    ParamSpecTestUtils.assertValid(SHR, p, d);
    assertTrue(d.valid());
  }

  @Test
  public void testParsingInvalidValues() {
    DualPercentThresholdParamSpec p = DualPercentThresholdParamSpec.builder()
        .displayNameKey("display name")
        .templateName("template name")
        .descriptionKey("description")
        .defaultValue(90D, 80D, CRITICAL_MORE)
        .build();

    // null
    try {
      // Each bad input must raise ParamParseException specifically; another exception type would
      // escape the catch and error the test.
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
