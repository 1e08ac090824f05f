/*
 * Checks the Impala validator that requires YARN to be set up for resource management, on two
 * clusters built by ImpalaServiceTest.createClusterWithImpala that differ only in its boolean
 * flag. Each test first validates the untouched cluster and expects every failure message. It then
 * applies the needed settings through the CLI and validates again, expecting only the success
 * message. Each validation pass runs inside its own rollback transaction, so it reads the state
 * left by the CLI calls before it. The expected messages are built from message keys plus the
 * display name of the setting each one names.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ImpalaYarnRMValidatorTest extends AbstractServiceTest {

  /**
   * Passed to testServiceValidations for any message group the case expects to be empty.
   */
  private static final List<MessageWithArgs> EMPTY_LIST = Collections.emptyList();
  private static final String IMPALA_SVC_NAME = "impala1";
  /**
   * The parameter under validation, passed to testServiceValidations in every case.
   */
  private static final ParamSpec<?> PS = ImpalaParams.YARN_FOR_RM;
  /**
   * A single instance shared by all tests.
   */
  private static final ImpalaYarnRMValidator validator = new ImpalaYarnRMValidator();
  /**
   * Each expected message pairs a key with the display name of its setting, so an assertion fails
   * if either part differs.
   */
  private MessageWithArgs dynamicResourcePoolsRequired = MessageWithArgs.of(
      "message.impala.yarnrmvalidator.validationFailureDynamicResourcePoolsRequired",
      ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED.getDisplayName());
  private MessageWithArgs cgroupsRequired = MessageWithArgs.of(
      "message.impala.yarnrmvalidator.validationFailureCgroupsRequired",
      YarnParams.YARN_ENABLE_CGROUPS.getDisplayName());
  private MessageWithArgs lceRequired = MessageWithArgs.of(
      "message.impala.yarnrmvalidator.validationFailureLCERequired",
      YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS.getDisplayName());
  private MessageWithArgs minMemNotZero = MessageWithArgs.of(
      "message.impala.yarnrmvalidator.validationFailureMinMemoryNotZero",
      YarnParams.RM_SCHEDULER_MEMORY_MIN.getDisplayName());
  private MessageWithArgs minVCoresNotZero = MessageWithArgs.of(
      "message.impala.yarnrmvalidator.validationFailureMinVCoresNotZero",
      YarnParams.RM_SCHEDULER_VCORES_MIN.getDisplayName());
  /**
   * The success message carries no arguments.
   */
  private MessageWithArgs happy = MessageWithArgs.of(
      "message.impala.yarnrmvalidator.validationSuccessYarnConfiguredCorrectly");

  @After
  public void cleanup() {
    // Clears the database after each test, because every test builds its own cluster from scratch.
    cleanDatabase();
  }

  @Test
  public void testValidatorSecure() {
    // With the flag true, the expected failures leave out lceRequired, and the fix-up commands
    // below never set the Linux container executor.
    ImpalaServiceTest.createClusterWithImpala(true, Enums.HostCDHVersion.CDH5);
    // By default validation should fail.
    runInRollbackTransaction(
        new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            // The four failure messages go in the first list and the success message in the third,
            // so this pass expects failures only.
            testServiceValidations(
                cmfEM,
                IMPALA_SVC_NAME,
                PS,
                validator,
                ValidationContext.Category.CONFIGURATION,
                Lists.newArrayList(
                    cgroupsRequired, minMemNotZero, minVCoresNotZero, dynamicResourcePoolsRequired),
                EMPTY_LIST,
                EMPTY_LIST);
          }
        });

    // Each command turns one failure into a pass: pools on impala1, cgroups on yarn1, and both
    // scheduler minimums set to 0 on role rm1.
    TestUtils.interpretCli(
        sdp,
        ImmutableList.of(
            "setconfig " + ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED.getTemplateName() + " true impala1",
            "setconfig " + YarnParams.YARN_ENABLE_CGROUPS.getTemplateName() + " true yarn1",
            "setconfig " + YarnParams.RM_SCHEDULER_MEMORY_MIN.getTemplateName() + " 0 yarn1 rm1",
            "setconfig " + YarnParams.RM_SCHEDULER_VCORES_MIN.getTemplateName() + " 0 yarn1 rm1"
        ));

    runInRollbackTransaction(
        new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            // With every setting fixed, the only expected message is the success one.
            testServiceValidations(
                cmfEM,
                IMPALA_SVC_NAME,
                PS,
                validator,
                ValidationContext.Category.CONFIGURATION,
                EMPTY_LIST,
                EMPTY_LIST,
                Lists.newArrayList(happy));
          }
        });
  }

  @Test
  public void testValidator() {
    // With the flag false, the Linux container executor is required as well, giving five failure
    // messages instead of four.
    ImpalaServiceTest.createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    // By default validation should fail.
    runInRollbackTransaction(
        new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            testServiceValidations(
                cmfEM,
                IMPALA_SVC_NAME,
                PS,
                validator,
                ValidationContext.Category.CONFIGURATION,
                Lists.newArrayList(
                    cgroupsRequired, lceRequired, minMemNotZero, minVCoresNotZero, dynamicResourcePoolsRequired
                ),
                EMPTY_LIST,
                EMPTY_LIST);
          }
        });

    // The same commands as the flagged case, plus enabling the Linux container executor on yarn1.
    TestUtils.interpretCli(
        sdp,
        ImmutableList.of(
            "setconfig " + ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED.getTemplateName() + " true impala1",
            "setconfig " + YarnParams.YARN_ENABLE_CGROUPS.getTemplateName() + " true yarn1",
            "setconfig " + YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS.getTemplateName() + " true yarn1",
            "setconfig " + YarnParams.RM_SCHEDULER_MEMORY_MIN.getTemplateName() + " 0 yarn1 rm1",
            "setconfig " + YarnParams.RM_SCHEDULER_VCORES_MIN.getTemplateName() + " 0 yarn1 rm1"
        ));

    runInRollbackTransaction(
        new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            testServiceValidations(
                cmfEM,
                IMPALA_SVC_NAME,
                PS,
                validator,
                ValidationContext.Category.CONFIGURATION,
                EMPTY_LIST,
                EMPTY_LIST,
                Lists.newArrayList(happy));
          }
        });
  }
}
