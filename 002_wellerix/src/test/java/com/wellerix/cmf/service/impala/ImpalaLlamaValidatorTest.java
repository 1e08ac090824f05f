/*
 * Tests the Llama validator on an Impala service created with Yarn resource management, across the
 * four combinations of keeping or removing the yarn_service dependency and the llama1 role. The
 * helper builds the cluster, removes pieces through CLI commands, and validates inside
 * runInRollbackTransaction. The @After hook cleans the database between tests. The expected
 * results are these: both present or both absent gives success, and exactly one missing gives a
 * single error.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** <p>Unit tests for {@link ImpalaLlamaValidator}.</p> */
public class ImpalaLlamaValidatorTest extends AbstractServiceTest {

  private static final List<MessageWithArgs> EMPTY_LIST = Collections.emptyList();

  private static final String IMPALA_SVC_NAME = "impala1";
  private static final String LLAMA_ROLE_NAME = "llama1";

  /**
   * The validator is run against the YARN_FOR_RM parameter of the Impala service.
   */
  private static final ParamSpec<?> PS = ImpalaParams.YARN_FOR_RM;
  /**
   * A single static instance is shared by all four tests.
   */
  private static final ImpalaLlamaValidator validator = new ImpalaLlamaValidator();

  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * <p>Runs the Llama validator on an Impala service with Yarn Resource
   * Manager enabled, optionally without the Yarn dependency and without
   * the Llama role, and checks the resulting messages.</p>
   */
  private void testRMEnabledAndLlama(boolean yarnDependencyPresent,
      boolean llamaPresent,
      List<MessageWithArgs> errors,
      List<MessageWithArgs> warnings,
      List<MessageWithArgs> checks) {
    ImpalaServiceTest.createClusterWithImpala(true, Enums.HostCDHVersion.CDH5);
    if (!yarnDependencyPresent) {
      // Deleting yarn_service on impala1 removes the Yarn dependency while leaving resource
      // management on.
      TestUtils.interpretCli(sdp, ImmutableList.of(
          "deleteconfig yarn_service impala1"
      ));
    }
    if (!llamaPresent) {
      // The llama1 role is deleted by name through a command string built by TestUtils.
      TestUtils.interpretCli(sdp, ImmutableList.of(TestUtils.deleteRoleString(LLAMA_ROLE_NAME)));
    }

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Runs only CONFIGURATION-category validations. The three lists give the expected errors,
        // warnings and checks, in that order.
        testServiceValidations(cmfEM, IMPALA_SVC_NAME, PS, validator,
            ValidationContext.Category.CONFIGURATION, errors, warnings, checks);
      }
    });
  }

  @Test
  public void testWithYarnAndLlama() {
    List<MessageWithArgs> checks = ImmutableList.of(
        MessageWithArgs.of("message.impala.llamaValidator.validationSuccess"));
    // The fully consistent setup expects exactly one success check.
    testRMEnabledAndLlama(true, true, EMPTY_LIST, EMPTY_LIST, checks);
  }

  @Test
  public void testWithNoYarnAndLlama() {
    List<MessageWithArgs> errors = ImmutableList.of(
        MessageWithArgs.of("message.impala.llamaValidator.validationFailureLlamaRoleButNoYarn"));
    testRMEnabledAndLlama(false, true, errors, EMPTY_LIST, EMPTY_LIST);
  }

  @Test
  public void testWithYarnAndNoLlama() {
    List<MessageWithArgs> errors = ImmutableList.of(
        MessageWithArgs.of("message.impala.llamaValidator.validationFailureNoLlamaRole"));
    testRMEnabledAndLlama(true, false, errors, EMPTY_LIST, EMPTY_LIST);
  }

  @Test
  public void testWithNoYarnAndNoLlama() {
    List<MessageWithArgs> checks = ImmutableList.of(
        MessageWithArgs.of("message.impala.llamaValidator.validationSuccess"));
    // Removing both Yarn and Llama is treated as consistent and expects the same success message
    // as keeping both.
    testRMEnabledAndLlama(false, false, EMPTY_LIST, EMPTY_LIST, checks);
  }
}
