/*
 * Checks `ClientUseTrashValidator` on the HDFS gateway's base role config group. Each test stores
 * `dfs_client_use_trash` through the CLI, then passes the expected validation state and the raw
 * value to the shared base-class runner. The validator's own message builders produce the expected
 * messages that the runner compares against.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.AbstractParamSpecValidatorTest;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class ClientUseTrashValidatorTest
    extends AbstractParamSpecValidatorTest<Boolean> {

  /**
   * One validator instance serves every test and builds the expected messages, so those messages
   * always match what the code under test produces.
   */
  private static final ClientUseTrashValidator VALIDATOR =
      new ClientUseTrashValidator();
  private static final String SERVICE_NAME = "hdfs";
  /**
   * The base group name for the GATEWAY role of service "hdfs", the same group that the CLI
   * `createconfig` lines write to.
   */
  private static final String GROUP_NAME =
      DbRoleConfigGroup.getBaseName(
          SERVICE_NAME, HdfsServiceHandler.RoleNames.GATEWAY.name());

  /**
   * Fixes the service and group, so each test supplies only the expected state and the boolean
   * value used to build the expected message.
   */
  private void runRoleConfigGroupTest(
      Validation.ValidationState expectedState, boolean defaultValue) {
    runRoleConfigGroupTest(
        expectedState, SERVICE_NAME, GROUP_NAME, defaultValue);
  }

  @Test
  public void testValidationTrashDisabled() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster cdh3 5",
        "createservice hdfs HDFS cdh3",
        "createconfig dfs_client_use_trash false hdfs GATEWAY"));
    // Trash turned off is expected to produce a warning, with the message built from `false`.
    runRoleConfigGroupTest(Validation.ValidationState.WARNING, false);
  }

  @Test
  public void testValidationTrashEnabled() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster cdh3 5",
        "createservice hdfs HDFS cdh3",
        "createconfig dfs_client_use_trash true hdfs GATEWAY"));
    runRoleConfigGroupTest(Validation.ValidationState.CHECK, true);
  }

  @Override
  protected AbstractParamSpecValidator<Boolean> getValidator() {
    // The raw cast returns the shared validator as the base type that the generic runner expects.
    return (AbstractParamSpecValidator) VALIDATOR;
  }

  @Override
  protected MessageWithArgs expectedWarnMessage(Boolean isTrashEnabled) {
    return VALIDATOR.buildWarnMessage(isTrashEnabled);
  }

  @Override
  protected MessageWithArgs expectedSuccessMessage(Boolean isTrashEnabled) {
    return VALIDATOR.buildSuccessMessage(isTrashEnabled);
  }
}
