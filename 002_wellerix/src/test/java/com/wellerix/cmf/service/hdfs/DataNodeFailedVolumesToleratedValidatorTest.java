/*
 * Checks `DataNodeFailedVolumesToleratedValidator` at the DataNode role config group level and for
 * role dn1. Each test sets the tolerated-failures value and the data directory list through the
 * CLI, then gives each runner the expected state and an `Args` built from tolerated count and
 * directory count. The role-level `Args` shows how role values override group values. In
 * testToleranceRisky, dn1 sets only five directories, so its tolerated count of 3 comes from the
 * group. The expected messages come from the validator's builders, using the numbers held in
 * `Args`.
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

public class DataNodeFailedVolumesToleratedValidatorTest
    extends AbstractParamSpecValidatorTest<Args> {

  private static final DataNodeFailedVolumesToleratedValidator VALIDATOR =
      new DataNodeFailedVolumesToleratedValidator();
  private static final String SERVICE_NAME = "hdfs";
  private static final String GROUP_NAME =
      DbRoleConfigGroup.getBaseName(
          SERVICE_NAME, HdfsServiceHandler.RoleNames.DATANODE.name());

  private void runRoleConfigGroupTest(
      Validation.ValidationState expectedState, Args args) {
    // Fixes the service and DataNode group name, so the group-level tests pass only a state and an
    // `Args`.
    runRoleConfigGroupTest(
        expectedState, SERVICE_NAME, GROUP_NAME, args);
  }

  @Test
  public void testVanilla() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster cdh3 5",
        "createservice hdfs HDFS cdh3",
        "createhost h1 h1 1.2.3.4 /default",
        "createrole dn1 hdfs h1 DATANODE"));
    // With nothing configured, both levels pass null as the expected state, and 0 tolerated
    // volumes over 0 directories.
    runRoleConfigGroupTest(null, new Args(0L, 0));
    runRoleTest(null, "dn1", new Args(0L, 0));
  }

  @Test
  public void testToleranceGood() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster cdh3 5",
        "createservice hdfs HDFS cdh3",
        "createhost h1 h1 1.2.3.4 /default",
        "createrole dn1 hdfs h1 DATANODE",
        "createconfig dfs_data_dir_list /1,/2,/3,/4,/5 hdfs DATANODE",
        "createconfig dfs_datanode_failed_volumes_tolerated 2 hdfs DATANODE",
        "createconfig dfs_data_dir_list /1,/2,/3,/4 hdfs dn1",
        "createconfig dfs_datanode_failed_volumes_tolerated 2 hdfs dn1"));
    // The group tolerates 2 of 5 directories and dn1 tolerates 2 of 4, and both are expected to
    // pass.
    runRoleConfigGroupTest(Validation.ValidationState.CHECK, new Args(2L, 5));
    runRoleTest(Validation.ValidationState.CHECK, "dn1", new Args(2L, 4));
  }

  @Test
  public void testToleranceRisky() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster cdh3 5",
        "createservice hdfs HDFS cdh3",
        "createhost h1 h1 1.2.3.4 /default",
        "createrole dn1 hdfs h1 DATANODE",
        "createconfig dfs_data_dir_list /1,/2,/3,/4 hdfs DATANODE",
        "createconfig dfs_datanode_failed_volumes_tolerated 3 hdfs DATANODE",
        "createconfig dfs_data_dir_list /1,/2,/3,/4,/5 hdfs dn1"));
    // The group tolerates 3 of 4 directories, and dn1 inherits 3 against its own 5. Both are
    // expected to warn.
    runRoleConfigGroupTest(Validation.ValidationState.WARNING, new Args(3L, 4));
    runRoleTest(Validation.ValidationState.WARNING, "dn1", new Args(3L, 5));
  }

  @Test
  public void testToleranceTooHigh() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        "createcluster cdh3 5",
        "createservice hdfs HDFS cdh3",
        "createhost h1 h1 1.2.3.4 /default",
        "createrole dn1 hdfs h1 DATANODE",
        "createconfig dfs_datanode_failed_volumes_tolerated 1 hdfs DATANODE",
        "createconfig dfs_data_dir_list /1 hdfs dn1"));
    // The group sets tolerance 1 but no directory list, so its directory count is 0 and it expects
    // a null state. dn1 tolerates 1 of its 1 directory and is expected to error.
    runRoleConfigGroupTest(null, new Args(1L, 0));
    runRoleTest(Validation.ValidationState.ERROR, "dn1", new Args(1L, 1));
  }

  @Override
  protected AbstractParamSpecValidator<Long> getValidator() {
    // The validator is returned as `AbstractParamSpecValidator<Long>`, while the expected messages
    // below are built from the two numbers in `Args`.
    return (AbstractParamSpecValidator) VALIDATOR;
  }

  @Override
  protected MessageWithArgs expectedErrorMessage(Args args) {
    // Each message builder takes the tolerated count first and the directory count second, in the
    // same order as the `Args` constructor calls above.
    return VALIDATOR.buildErrorMessage(
        args.failedVolumesTolerated, args.numDataDirs);
  }

  @Override
  protected MessageWithArgs expectedWarnMessage(Args args) {
    return VALIDATOR.buildWarnMessage(
        args.failedVolumesTolerated, args.numDataDirs);
  }

  @Override
  protected MessageWithArgs expectedSuccessMessage(Args args) {
    return VALIDATOR.buildSuccessMessage(
        args.failedVolumesTolerated, args.numDataDirs);
  }
}
