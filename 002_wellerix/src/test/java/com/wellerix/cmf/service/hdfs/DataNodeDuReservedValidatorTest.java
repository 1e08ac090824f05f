/*
 * Tests the DataNode reserved-space validator by building a one-DataNode cluster from CLI commands
 * on the inherited sdp, optionally setting the reserve at group and role level, then checking the
 * outcome at both levels through the inherited run helpers. The overridden hooks supply the
 * validator and the message expected for each state. Each test must run its CLI script before
 * these checks, since the group and role they look up are created there.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.AbstractParamSpecValidatorTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

/**
 * Checks the validator on DataNode reserved space: a zero reserve gives a warning, a nonzero one
 * passes, and no error case exists.
 */
public class DataNodeDuReservedValidatorTest
    extends AbstractParamSpecValidatorTest<Long> {

  private static final DataNodeDuReservedValidator VALIDATOR =
      new DataNodeDuReservedValidator();
  private static final String SERVICE_NAME = "hdfs";
  /**
   * Derived from the service name and the DATANODE role name, so it names the group only while the
   * CLI scripts create the service as "hdfs".
   */
  private static final String GROUP_NAME =
      DbRoleConfigGroup.getBaseName(
          SERVICE_NAME, HdfsServiceHandler.RoleNames.DATANODE.name());

  /**
   * Fixes the service and group so each test passes only the expected state and value.
   */
  private void runRoleConfigGroupTest(
      Validation.ValidationState expectedState, Long defaultValue) {
    runRoleConfigGroupTest(
        expectedState, SERVICE_NAME, GROUP_NAME, defaultValue);
  }

  @Test
  public void testVanilla() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster cdh3 5",
        "createservice hdfs HDFS cdh3",
        "createhost h1 h1 1.2.3.4 /default",
        "createrole dn1 hdfs h1 DATANODE"));
    // With nothing set, the expected value is the parameter's default for CDH3_0_0, and that
    // default must pass.
    Long defaultValue = HdfsParams.DATANODE_RESERVED_SPACE.getDefaultValue(CdhReleases.CDH3_0_0);
    runRoleConfigGroupTest(Validation.ValidationState.CHECK, defaultValue);
    runRoleTest(Validation.ValidationState.CHECK, "dn1", defaultValue);
  }

  @Test
  public void testReservedGood() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster cdh3 5",
        "createservice hdfs HDFS cdh3",
        "createhost h1 h1 1.2.3.4 /default",
        "createrole dn1 hdfs h1 DATANODE",
        "createconfig dfs_datanode_du_reserved 500000 hdfs DATANODE",
        "createconfig dfs_datanode_du_reserved 250000 hdfs dn1"));
    // The group carries 500000 while dn1 is checked with its own 250000, so the role check expects
    // the role-level value over the group value.
    runRoleConfigGroupTest(Validation.ValidationState.CHECK, 500000L);
    runRoleTest(Validation.ValidationState.CHECK, "dn1", 250000L);
  }

  @Test
  public void testReservedRisky() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster cdh3 5",
        "createservice hdfs HDFS cdh3",
        "createhost h1 h1 1.2.3.4 /default",
        "createrole dn1 hdfs h1 DATANODE",
        "createconfig dfs_datanode_du_reserved 0 hdfs DATANODE",
        "createconfig dfs_datanode_du_reserved 0 hdfs dn1"));
    // A reserve of 0 gives a warning at both group and role level.
    runRoleConfigGroupTest(Validation.ValidationState.WARNING, 0L);
    runRoleTest(Validation.ValidationState.WARNING, "dn1", 0L);
  }

  @Override
  protected AbstractParamSpecValidator<Long> getValidator() {
    return (AbstractParamSpecValidator) VALIDATOR;
  }

  @Override
  protected MessageWithArgs expectedErrorMessage(Long reserved) {
    // The validator has no error state, so a test reaching this fails loudly.
    throw new RuntimeException("no error scenario for this validator");
  }

  @Override
  protected MessageWithArgs expectedWarnMessage(Long reserved) {
    // Expected text comes from the validator itself, so the tests check the state and the value
    // passed in rather than fixed wording.
    return VALIDATOR.buildWarnMessage(reserved);
  }

  @Override
  protected MessageWithArgs expectedSuccessMessage(Long reserved) {
    return VALIDATOR.buildSuccessMessage(reserved);
  }
}
