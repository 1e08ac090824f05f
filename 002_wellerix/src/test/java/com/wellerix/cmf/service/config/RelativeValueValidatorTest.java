/*
 * Tests RelativeValueValidator, which compares one HDFS setting against another setting or against
 * a value computed from the validation context. The first two tests check the Comparison constants
 * on plain numbers. The other three build a one-service HDFS cluster with MockTestCluster, write
 * values with createConfig, and then run validate with a ValidationContext for that service. A
 * passing comparison must give an empty result, and a failing one must give exactly one ERROR. The
 * last test covers a computed value that throws.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Test;

public class RelativeValueValidatorTest extends MockBaseTest {

  @Test
  public void testComparisonGTorEQ() {
    Assert.assertTrue(RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL
        .isValid(2, 0));
    Assert.assertTrue(RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL
        .isValid(2, 2));
    Assert.assertFalse(RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL
        .isValid(1, 3));
  }

  @Test
  public void testComparisonLTorEQ() {
    Assert.assertTrue(RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL
        .isValid(1, 3));
    Assert.assertTrue(RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL
        .isValid(1, 1));
    Assert.assertFalse(RelativeValueValidator.Comparison.LESS_THAN_OR_EQUAL
        .isValid(2, 0));
  }

  @Test
  public void testValidationWithParamSpec() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_4_0)
        .services("HDFS").build();
    DbService hdfs = cluster.getService("hdfs1");
    // The validator requires DFS_REPLICATION_MAX to be greater than or equal to
    // DFS_REPLICATION_MIN on the same service. sdp and shr are inherited from MockBaseTest.
    RelativeValueValidator<Long> validator = new RelativeValueValidator<Long>(
        sdp,
        HdfsParams.DFS_REPLICATION_MAX,
        RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL,
        HdfsParams.DFS_REPLICATION_MIN,
        "test_validator_id");

    // The later createConfig pairs must replace these values for the assertions to mean anything.
    // Here max 2 against min 1 passes.
    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MIN, 1L);
    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MAX, 2L);
    Assert.assertTrue(validator.validate(shr,
    ValidationContext.of(hdfs)).isEmpty());

    // Equal values pass too, because the comparison includes equality: 2 >= 2.
    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MIN, 2L);
    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MAX, 2L);
    Assert.assertTrue(validator.validate(shr,
        ValidationContext.of(hdfs)).isEmpty());

    // With max 1 below min 2, getOnlyElement throws if validate returns no element or more than
    // one. That makes the test demand exactly one ERROR. No message key was passed, so the
    // expected id is the comparison-specific default.
    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MIN, 2L);
    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MAX, 1L);
    Validation error = Iterables
        .getOnlyElement(validator.validate(shr, ValidationContext.of(hdfs)));
    Assert.assertEquals(Validation.ValidationState.ERROR, error.getState());
    Assert.assertEquals(
        "message.relativeValueValidator.greater_than_or_equal.error",
        error.getMessageWithArgs().messageId);
  }

  @Test
  public void testValidationWithComputedValue() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_4_0).services("HDFS").build();
    DbService hdfs = cluster.getService("hdfs1");

    // The right-hand side is the constant 1 whatever the context. getNameForMessage supplies the
    // label for that value.
    RelativeValueValidator.ComputedValue<Long> ONE =
        new RelativeValueValidator.ComputedValue<Long>() {
      @Override
      public Long getValue(ValidationContext context)
        throws ConfigGenException, ParamParseException {
        return 1L;
      }

      public String getNameForMessage() {
        return "testValue";
      }
    };

    final String errorMsgKey = "message.errorMsgKey";
    // This validator checks DFS_REPLICATION_MIN >= ONE. When the check fails, the caller's
    // errorMsgKey replaces the default message id.
    RelativeValueValidator<Long> validator = new RelativeValueValidator<Long>(
        HdfsParams.DFS_REPLICATION_MIN,
        RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL,
        ONE, errorMsgKey, true, "test_validator_id");

    // 2 >= 1, so the result is empty.
    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MIN, 2L);
    // greater than 1
    Assert.assertTrue(validator.validate(shr,
    ValidationContext.of(hdfs)).isEmpty());

    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MIN, 1L);
    // equal to 1
    Assert.assertTrue(validator.validate(shr,
        ValidationContext.of(hdfs)).isEmpty());

    // less than 1. Not valid
    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MIN, 0L);
    // 0 is below 1, so there is a single ERROR carrying the custom key rather than the
    // comparison's default id.
    Validation error = Iterables
        .getOnlyElement(validator.validate(shr, ValidationContext.of(hdfs)));
    Assert.assertEquals(Validation.ValidationState.ERROR, error.getState());
    Assert.assertEquals(errorMsgKey, error.getMessageWithArgs().messageId);
  }

  @Test
  public void testValidationWithExceptionInComputedValue() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_4_0).services("HDFS").build();
    DbService hdfs = cluster.getService("hdfs1");

    RelativeValueValidator.ComputedValue<Long> FAILING_COMPUTED =
        new RelativeValueValidator.ComputedValue<Long>() {
      @Override
      public Long getValue(ValidationContext context)
        throws ConfigGenException, ParamParseException {
        // The computed side throws whenever it is asked for a value, so no comparison can happen.
        throw new ConfigGenException("failing on purpose");
      }

      public String getNameForMessage() {
        return "testFailingValue";
      }
    };

    final String errorMsgKey = "message.errorMsgKey";
    RelativeValueValidator<Long> validator = new RelativeValueValidator<Long>(
        HdfsParams.DFS_REPLICATION_MIN,
        RelativeValueValidator.Comparison.GREATER_THAN_OR_EQUAL,
        FAILING_COMPUTED, errorMsgKey, true, "test_validator_id");

    // The test expects the ConfigGenException to end in an empty result, not in an ERROR
    // validation and not in a propagated exception.
    createConfig(hdfs, HdfsParams.DFS_REPLICATION_MIN, 2L);
    Assert.assertTrue(validator.validate(shr,
        ValidationContext.of(hdfs)).isEmpty());
  }
}
