/*
 * Checks that ConditionalErrorParamSpecValidator reports a parameter on a role when the role's
 * configured value meets the builder's condition, and reports nothing otherwise. Before each test
 * a mock cluster is rebuilt with one host, one HDFS service, and a DATANODE and a NAMENODE role.
 * Each test then sets a config value, builds a validator with a paramAtLeast or paramAtMost
 * condition and validates a role context. A plain build() is expected to give ERROR, while
 * warnOnly() gives WARNING. The message must carry the given message string plus the parameter's
 * display name.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConditionalErrorParamSpecValidatorTest
    extends MockBaseTest {

  private static final String HDFS_ST = "HDFS";
  private static final String MESSAGE_DATANODE_MIN_MEMORY = "i18n";
  private static final String DATANODE = HdfsServiceHandler.RoleNames.DATANODE.name();
  private static final String NAMENODE = HdfsServiceHandler.RoleNames.NAMENODE.name();

  /**
   * Instance alias of HdfsParams.DATANODE_JAVA_HEAPSIZE, used both to write the config and as the
   * parameter whose display name the assertions expect.
   */
  MemoryParamSpec DATANODE_JAVA_HEAPSIZE = HdfsParams.DATANODE_JAVA_HEAPSIZE;

  private static final Long HDFS_ID = 1L;
  private static final Long DATANODE_ID = 2L;
  private static final Long NAMENODE_ID = 3L;

  private DbCluster cluster;
  private DbHost h1;
  private DbService hdfs;
  private DbRole datanode;
  private DbRole namenode;

  @Before
  public void setupCluster() {

    cluster = createCluster(1L, "cluster", CdhReleases.CDH5_2_0);

    h1 = createHost(1L, "h1", "h1", cluster);

    hdfs = createService(HDFS_ID, "hdfs1", HDFS_ST, cluster);

    // Both roles sit on host h1 under the same HDFS service; the heap tests validate only the
    // datanode role and testParamAtMost only the namenode role.
    datanode = createRole(DATANODE_ID, DATANODE, h1, hdfs);
    namenode = createRole(NAMENODE_ID, NAMENODE, h1, hdfs);
  }

  /**
   * Writes the heap size onto the datanode role, which is the role testValidation builds its
   * context from.
   */
  private void setDatanodeHeapSize(long heapSize) {
    createConfig(datanode, DATANODE_JAVA_HEAPSIZE, heapSize);
  }

  @Test
  public void testValidationFailure() {

    // 1024 * 1024 * 1024 = 1,073,741,824, exactly the paramAtLeast threshold, so the condition
    // holds at its inclusive bound and a validation is expected.
    setDatanodeHeapSize(1024 * 1024 * 1024L);

    ConditionalErrorParamSpecValidator validatorDatanodeHeapSizeErr =
        ConditionalErrorParamSpecValidator.builder(
            sdp,
            HdfsParams.DATANODE_JAVA_HEAPSIZE,
            "notificationProducerId",
            MESSAGE_DATANODE_MIN_MEMORY)
            .condition(ConditionalEvaluator.paramAtLeast(
                HdfsParams.DATANODE_JAVA_HEAPSIZE, 1024 * 1024 * 1024L))
            .build();

    testValidation(
        validatorDatanodeHeapSizeErr,
        Validation.ValidationState.ERROR,
        DATANODE_JAVA_HEAPSIZE);

    // Same condition and same heap value, but warnOnly() changes the expected state from ERROR to
    // WARNING.
    ConditionalErrorParamSpecValidator validatorDatanodeHeapSizeWarn =
            ConditionalErrorParamSpecValidator.builder(
                    sdp,
                    HdfsParams.DATANODE_JAVA_HEAPSIZE,
                    "notificationProducerId",
                    MESSAGE_DATANODE_MIN_MEMORY)
                    .condition(ConditionalEvaluator.paramAtLeast(
                            HdfsParams.DATANODE_JAVA_HEAPSIZE, 1024 * 1024 * 1024L))
                    .warnOnly()
                    .build();

    testValidation(
            validatorDatanodeHeapSizeWarn,
            Validation.ValidationState.WARNING,
            DATANODE_JAVA_HEAPSIZE);

  }

  @Test
  public void testValidationSuccess() {

    // 1024 * 1024 = 1,048,576 is well below the 1,073,741,824 threshold, so paramAtLeast is false
    // and the validator must return an empty collection.
    setDatanodeHeapSize(1024 * 1024);

    ConditionalErrorParamSpecValidator validatorDatanodeHeapsizeErr =
        ConditionalErrorParamSpecValidator.builder(
            sdp,
            HdfsParams.DATANODE_JAVA_HEAPSIZE,
            "notificationProducerId",
            MESSAGE_DATANODE_MIN_MEMORY)
            .condition(ConditionalEvaluator.paramAtLeast(
                HdfsParams.DATANODE_JAVA_HEAPSIZE, 1024 * 1024 * 1024L))
            .build();

    testValidation(
        validatorDatanodeHeapsizeErr,
        null,
        DATANODE_JAVA_HEAPSIZE);
  }

  /**
   * For a non-null expected state, getOnlyElement requires exactly one validation, throwing on
   * zero or several, and checks its state and message; a null expected state means no validation
   * may be produced.
   */
  private void testValidation(ConditionalErrorParamSpecValidator validator,
                              Validation.ValidationState expectedResult,
                              ParamSpec<?> expectedParamSpec) {

    ValidationContext vc = ValidationContext.of(datanode);

    Collection<Validation> validations =
        validator.validate(shr, vc);
    if (null != expectedResult) {
      Validation err = Iterables.getOnlyElement(validations);
      Assert.assertEquals(err.getState(), expectedResult);
      Assert.assertEquals(
          err.getMessageWithArgs(),
          MessageWithArgs.of(
              MESSAGE_DATANODE_MIN_MEMORY,
              expectedParamSpec.getDisplayName()));
    } else {
      Assert.assertTrue(validations.size() == 0);
    }
  }

  @Test
  public void testParamAtMost() {
    // paramAtMost with bound 0.9 on the namenode role: values at or below 0.9 must warn, and
    // values above it must give nothing.
    ConditionalErrorParamSpecValidator<Double> validator =
            ConditionalErrorParamSpecValidator.builder(
                    sdp,
                    HdfsParams.DFS_SAFEMODE_THRESHOLD_PCT,
                    "notificationProducerId",
                    MESSAGE_DATANODE_MIN_MEMORY)
                    .condition(ConditionalEvaluator.paramAtMost(HdfsParams.DFS_SAFEMODE_THRESHOLD_PCT, 0.9))
                    .warnOnly()
                    .build();

    ValidationContext vc = ValidationContext.of(namenode);
    Collection<Validation> validations;

    // The same context vc is reused for all four checks, so each result is asserted against the
    // value set just before it.
    createConfig(namenode, HdfsParams.DFS_SAFEMODE_THRESHOLD_PCT, 0.8);
    validations = validator.validate(shr, vc);
    Validation err = Iterables.getOnlyElement(validations);
    Assert.assertEquals(err.getState(), Validation.ValidationState.WARNING);
    Assert.assertEquals(
            err.getMessageWithArgs(),
            MessageWithArgs.of(
                    MESSAGE_DATANODE_MIN_MEMORY,
                    HdfsParams.DFS_SAFEMODE_THRESHOLD_PCT.getDisplayName()));

    // 0.9 equals the bound, so the inclusive paramAtMost still matches and a warning is expected
    // again.
    createConfig(namenode, HdfsParams.DFS_SAFEMODE_THRESHOLD_PCT, 0.9);
    validations = validator.validate(shr, vc);
    err = Iterables.getOnlyElement(validations);
    Assert.assertEquals(err.getState(), Validation.ValidationState.WARNING);
    Assert.assertEquals(
            err.getMessageWithArgs(),
            MessageWithArgs.of(
                    MESSAGE_DATANODE_MIN_MEMORY,
                    HdfsParams.DFS_SAFEMODE_THRESHOLD_PCT.getDisplayName()));

    // 0.901 is just above 0.9, so the condition fails and the validator returns no validations.
    createConfig(namenode, HdfsParams.DFS_SAFEMODE_THRESHOLD_PCT, 0.901);
    validations = validator.validate(shr, vc);
    Assert.assertEquals("Should be valid", 0, validations.size());

    createConfig(namenode, HdfsParams.DFS_SAFEMODE_THRESHOLD_PCT, 0.91);
    validations = validator.validate(shr, vc);
    Assert.assertEquals("Should be valid", 0, validations.size());
  }
}
