/*
 * Tests MinRecommendationValidationByte, which checks a lower bound like the plain minimum
 * validation but prints the suggested minimum as a byte size. The class does not extend the
 * service test base, and the fake recommendation ignores its context, so null can be passed for
 * it.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Range;

import org.junit.Assert;
import org.junit.Test;

public class MinRecommendationValidationByteTest {

  /**
   * Returns a fixed 20 regardless of context; getRecommendedValue builds its range from this
   * value, so its lower endpoint is 20.
   */
  public static class FakeMinRecommendationByte extends MinRecommendationValidationByte {
    public FakeMinRecommendationByte() {
      super(HdfsParams.NAMENODE_HEAPSIZE, "half of bar");
    }

    @Override
    public Long getMinRecommendedValue(ValidationContext context) {
      return 20L;
    }

  }

  @Test
  public void minRecommendation() throws ParamParseException {
    MinRecommendationValidationByte mrvb = new FakeMinRecommendationByte();
    // passValidation tests the value against this supplied range: 20 >= 10 passes and 1 < 10
    // fails.
    Range<Long> r = Range.atLeast(10L);
    // valid: 10; actual: 20 : pass
    Assert.assertTrue(mrvb.passValidation(r, 20L));
    // valid: 10; actual: 1 : fail
    Assert.assertFalse(mrvb.passValidation(r, 1L));
    Assert.assertEquals(20L, (long)mrvb.getRecommendedValue(null).lowerEndpoint());
    // Below 1024 the size is printed in bytes with no decimals, as "10 B".
    Assert.assertEquals(MessageWithArgs.of("foo is at least half of bar. Suggested minimum value: 10 B"),
        mrvb.getCheckMsg("foo", r));
    Assert.assertEquals(MessageWithArgs.of("foo is recommended to be at least half of bar. Suggested minimum value: 10 B"),
        mrvb.getWarnMsg("foo", r));

    // test error message is correctly formatted
    r = Range.atLeast(1024L);
    // Sizes from 1024 up switch to binary units with one decimal: 1024 prints as 1.0 KiB and 1536
    // as 1.5 KiB.
    Assert.assertEquals(MessageWithArgs.of("foo is at least half of bar. Suggested minimum value: 1.0 KiB"),
        mrvb.getCheckMsg("foo", r));
    Assert.assertEquals(MessageWithArgs.of("foo is recommended to be at least half of bar. Suggested minimum value: 1.0 KiB"),
        mrvb.getWarnMsg("foo", r));
    r = Range.atLeast(1024L + 512L);
    Assert.assertEquals(MessageWithArgs.of("foo is at least half of bar. Suggested minimum value: 1.5 KiB"),
        mrvb.getCheckMsg("foo", r));
    Assert.assertEquals(MessageWithArgs.of("foo is recommended to be at least half of bar. Suggested minimum value: 1.5 KiB"),
        mrvb.getWarnMsg("foo", r));
    r = Range.atLeast(52439040L);
    // 52439040 bytes is 52428800 + 10240, about 50.0098 MiB, which one decimal place rounds to
    // 50.0 MiB.
    Assert.assertEquals(MessageWithArgs.of("foo is at least half of bar. Suggested minimum value: 50.0 MiB"),
        mrvb.getCheckMsg("foo", r));
    Assert.assertEquals(MessageWithArgs.of("foo is recommended to be at least half of bar. Suggested minimum value: 50.0 MiB"),
        mrvb.getWarnMsg("foo", r));
    // 75 × 1024^4 still fits in a long and prints as 75.0 TiB, so units run at least up to TiB.
    r = Range.atLeast(75L * 1024 * 1024 * 1024 * 1024);
    Assert.assertEquals(MessageWithArgs.of("foo is at least half of bar. Suggested minimum value: 75.0 TiB"),
        mrvb.getCheckMsg("foo", r));
    Assert.assertEquals(MessageWithArgs.of("foo is recommended to be at least half of bar. Suggested minimum value: 75.0 TiB"),
        mrvb.getWarnMsg("foo", r));

  }
}
