/*
 * Tests MinRecommendationValidation with a subclass whose minimum recommendation is fixed at 20.
 * Passing and the messages use the supplied at-least range, while getRecommendedValue reflects the
 * subclass's minimum.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Range;

import org.junit.Assert;
import org.junit.Test;

public class MinRecommendationValidationTest extends AbstractServiceTest {

  /**
   * Because getMinRecommendedValue ignores its context, the test can call getRecommendedValue with
   * null.
   */
  public static class FakeMinRecommendation extends MinRecommendationValidation<Long> {
    public FakeMinRecommendation() {
      super(HdfsParams.NAMENODE_HEAPSIZE, "half of bar");
    }

    @Override
    public Long getMinRecommendedValue(ValidationContext context) {
      return 20L;
    }

  }

  @Test
  public void minRecommendation() throws ParamParseException {
    MinRecommendationValidation<Long> mrv = new FakeMinRecommendation();
    Range<Long> r = Range.atLeast(10L);
    // valid: 10; actual: 20 : pass
    Assert.assertTrue(mrv.passValidation(r, 20L));
    // valid: 10; actual: 1 : fail
    Assert.assertFalse(mrv.passValidation(r, 1L));
    // Unlike the byte variant, the plain minimum is printed as is, so the lower bound 10 appears
    // as "10" with no unit.
    Assert.assertEquals(MessageWithArgs.of("foo is at least half of bar. Suggested minimum value: 10"),
        mrv.getCheckMsg("foo", r));
    Assert.assertEquals(MessageWithArgs.of("foo is recommended to be at least half of bar. Suggested minimum value: 10"),
        mrv.getWarnMsg("foo", r));
    // The recommended range is built from getMinRecommendedValue, so its lower endpoint is 20 and
    // not the 10 of the supplied range.
    Assert.assertEquals(20L, (long)mrv.getRecommendedValue(null).lowerEndpoint());
  }
}
