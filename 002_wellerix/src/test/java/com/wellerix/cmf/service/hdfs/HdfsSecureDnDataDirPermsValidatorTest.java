/*
 * Checks the DataNode data dir permission validator on a single-host HDFS service that setup
 * switches to kerberos authentication. Each test may override dfs_datanode_data_dir_perm for the
 * DATANODE role type through a CLI command. It then has the base class validate both the DATANODE
 * role config group and the dn1 role, comparing state and message. The overridden message builders
 * turn an expected argument into the validator's success or failure message, and no case expects a
 * warning.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.AbstractParamSpecValidatorTest;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the secure datadir validator.
 */
public class HdfsSecureDnDataDirPermsValidatorTest extends AbstractParamSpecValidatorTest<String> {
  
  protected HdfsSecureDnDataDirPermsValidator validator;
  protected String serviceName;
  protected String roleName;
  protected String groupName;
  protected String roleType;
  
  @Before
  public void setupTest() {
    // The factory result is cast to the concrete type held in the field.
    validator = (HdfsSecureDnDataDirPermsValidator) HdfsSecureDnDataDirPermsValidator.getHdfsSecureDnDataDirPermsValidator();
    serviceName = "hdfs1";
    roleName = "dn1";
    // Derived the same way as the base DATANODE group name of hdfs1, which the group-level checks
    // validate.
    groupName = DbRoleConfigGroup.getBaseName(serviceName, HdfsServiceHandler.RoleNames.DATANODE.name());
    roleType = "DATANODE";
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createhost host1 host1 1.1.1.1 /default",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createrole dn1 hdfs1 host1 DATANODE",
        "createconfig hadoop_security_authentication kerberos hdfs1"));
  }
  
  /**
   * Shortcut that validates the DATANODE group of hdfs1 against the expected state and message
   * argument.
   */
  private void runRoleConfigGroupTest(Validation.ValidationState vs, String args) {
    runRoleConfigGroupTest(vs, serviceName, groupName, args);
  }
  
  /**
   * Tests validation failure.
   */
  @Test
  public void testValidationFailure() {
    // Setting 755 for the DATANODE role type makes both the group and the role expect ERROR, with
    // 755 as the message argument.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm 755 hdfs1 " + roleType));
    runRoleConfigGroupTest(Validation.ValidationState.ERROR, "755");
    runRoleTest(Validation.ValidationState.ERROR, roleName, "755");
  }
  
  /**
   * Tests validation success.
   */
  @Test
  public void testValidationSuccess() {
    // No perm is configured here, and the expected success message carries 700 for both checks.
    runRoleConfigGroupTest(Validation.ValidationState.CHECK, "700");
    runRoleTest(Validation.ValidationState.CHECK, roleName, "700");
  }
  
  /**
   * Tests validation success with perm 0750 instead of 750.
   */
  @Test
  public void testValidationSuccessEquivalentPerm() {
    // 0750 is expected to pass and to be echoed with its leading zero in the success message.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm 0750 hdfs1 " + roleType));
    runRoleConfigGroupTest(Validation.ValidationState.CHECK, "0750");
    runRoleTest(Validation.ValidationState.CHECK, roleName, "0750");
  }
  
  /**
   * Tests insecure mode lacks validation.
   */
  @Test
  public void testValidationNoCheckInSecureMode() {
    // Switching authentication to simple makes both checks expect no validation state and no
    // message argument.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hadoop_security_authentication simple hdfs1"));
    runRoleConfigGroupTest(null, null);
    runRoleTest(null, roleName, null);
  }

  /**
   * Tests validation with an invalid perm format.
   */
  @Test
  public void testValidationInvalidFormat() {
    // A non-numeric value such as abc755 is expected to give ERROR; this case builds validation
    // contexts by hand for the group and for dn1 and checks each for ERROR.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm abc755 hdfs1 " + roleType));
    
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName(serviceName);
        ValidationContext context = ValidationContext.of(hdfs,
            cmfEM.findRoleConfigGroupByName(groupName));
        check(context, Validation.ValidationState.ERROR);
        
        DbRole dn = cmfEM.findRoleByName(roleName);
        
        context = ValidationContext.of(dn);
        check(context, Validation.ValidationState.ERROR);
      }
    });
  }

  @Override
  protected AbstractParamSpecValidator<?> getValidator() {
    return (AbstractParamSpecValidator<?>) validator;
  }

  @Override
  protected MessageWithArgs expectedErrorMessage(String args) {
    // Failure and success messages use fixed keys, with the configured perm string as the
    // argument.
    return validator.buildMessage("message.hdfs.hdfsSecureDnDataDirPerms.validationFailure", args);
  }

  @Override
  protected MessageWithArgs expectedWarnMessage(String args) {
    // No scenario here yields a warning, so asking for a warning message fails the test.
    throw new RuntimeException("no warning scenario for this validator");
  }

  @Override
  protected MessageWithArgs expectedSuccessMessage(String args) {
    return validator.buildMessage("message.hdfs.hdfsSecureDnDataDirPerms.validationSuccess", args);
  }
}
