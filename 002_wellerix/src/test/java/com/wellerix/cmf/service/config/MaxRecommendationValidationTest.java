/*
 * Tests MaxRecommendationValidation through a subclass with a fixed maximum of 20 and the phrase
 * "half of bar".
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Range;

import org.junit.Assert;
import org.junit.Test;

public class MaxRecommendationValidationTest extends AbstractServiceTest {

  public static class FakeMaxRecommendation extends MaxRecommendationValidation<Long> {
    public FakeMaxRecommendation() {
      super(HdfsParams.NAMENODE_HEAPSIZE, "half of bar");
    }

    @Override
    public Long getMaxRecommendedValue(ValidationContext context) {
      return 20L;
    }
  }

  @Test
  public void maxRecommendation() throws ParamParseException {
    MaxRecommendationValidation<Long> mrv = new FakeMaxRecommendation();
    Range<Long> r = Range.atMost(10L);
    // Against a range of at most 10, the value 1 passes and 20 fails. Both messages print the
    // range's upper endpoint, 10.
    Assert.assertTrue(mrv.passValidation(r, 1L));
    Assert.assertFalse(mrv.passValidation(r, 20L));
    Assert.assertEquals(MessageWithArgs.of(
        "foo is less than half of bar. Suggested maximum value: 10"),
        mrv.getCheckMsg("foo", r));
    Assert.assertEquals(
        MessageWithArgs.of(
            "foo is recommended to be at most half of bar." +
                " Suggested maximum value: 10"),
        mrv.getWarnMsg("foo", r));
    // The recommended range's upper end comes from getMaxRecommendedValue, which is 20 here. The
    // fake ignores its context, so passing null works.
    Assert.assertEquals(new Long(20),
        mrv.getRecommendedValue(null).upperEndpoint());
  }
}
