/*
 * Tests MinMaxRecommendationValidation through a subclass whose recommendation is fixed at
 * [10..20]. The assertions show that passing and the message text both depend on the range handed
 * in, not on that recommendation.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Range;

import org.junit.Assert;
import org.junit.Test;

public class MinMaxRecommendationValidationTest extends AbstractServiceTest {

  /**
   * Fixes the parameter and the wording that the messages embed ("one to two of bar"), so the
   * expected strings can be checked exactly.
   */
  public static class FakeMinMaxRecommendation extends MinMaxRecommendationValidation<Long> {
    public FakeMinMaxRecommendation() {
      super(HdfsParams.NAMENODE_HEAPSIZE, "one to two of bar");
    }

    public Range<Long> getRecommendedValue(ValidationContext context) {
      return Range.closed(10L, 20L);
    }

  }

  @Test
  public void minMaxRecommendation() throws ParamParseException {
    MinMaxRecommendationValidation<Long> mmrv = new FakeMinMaxRecommendation();
    // The range [20..30] deliberately differs from the recommended [10..20], so each assertion
    // shows which range the method actually reads.
    Range<Long> r = Range.closed(20L, 30L);
    // valid: [20..30]; actual: 25 : pass
    Assert.assertTrue(mmrv.passValidation(r, 25L));
    // valid: [20..30]; actual: 35 : fail
    Assert.assertFalse(mmrv.passValidation(r, 35L));
    // The check message says "is between" and the warn message says "is recommended to be
    // between"; both print the supplied range as [20..30].
    Assert.assertEquals(MessageWithArgs.of("foo is between one to two of bar. Suggested range: [20..30]"),
        mmrv.getCheckMsg("foo", r));
    Assert.assertEquals(MessageWithArgs.of("foo is recommended to be between one to two of bar. Suggested range: [20..30]"),
        mmrv.getWarnMsg("foo", r));
  }
}
