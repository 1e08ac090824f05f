package com.wellerix.cmf.service;

import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;

/**
 * Tests validation of Llama support for Impala.
 */
public class ImpalaLlamaSupportedValidatorTest extends MockBaseTest {

  /**
   * Each expected set holds a single message key with no arguments; EMPTY_SET means the category
   * must produce nothing.
   */
  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();
  private static final Set<MessageWithArgs> WARNINGS = ImmutableSet.of(
      MessageWithArgs.of(
          ImpalaLlamaSupportedValidator.I18nKeys.WARNING_LLAMA_UNSUPPORTED));
  private static final Set<MessageWithArgs> ERRORS = ImmutableSet.of(
      MessageWithArgs.of(
          ImpalaLlamaSupportedValidator.I18nKeys.ERROR_LLAMA_REMOVED));
  private static final Set<MessageWithArgs> CHECKS = ImmutableSet.of(
      MessageWithArgs.of(ImpalaLlamaSupportedValidator.I18nKeys.SUCCESS));

  private MockTestCluster cluster;
  private ImpalaLlamaSupportedValidator validator;

  private void setupTest(boolean hasLlama, Release version) {
    cluster = MockTestCluster.builder(this)
        .hostCount(1)
        .services("HDFS", "YARN", "HIVE", "IMPALA")
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT)
        .cdhVersion(version)
        .build();
    // Llama is added as a separate role on the same host as impalad, so its presence alone decides
    // the outcome.
    if (hasLlama) {
      cluster.addRole("impala1", "host1",
          ImpalaServiceHandler.RoleNames.LLAMA.name());
    }
    validator = new ImpalaLlamaSupportedValidator();
  }

  /**
   * A cluster with Impala/Llama installed for CDH 5.5.
   * Llama is unsupported there, giving a warning validation.
   */
  @Test
  public void testImpalaLlamaNotSupported() {
    // On 5.5 with Llama present, only a warning is expected, with no success and no error.
    setupTest(true, CdhReleases.CDH5_5_0);
    verifyValidation(EMPTY_SET, WARNINGS, EMPTY_SET);
  }

  /**
   * A cluster with Impala installed and without Llama for CDH 5.5.
   * Since Llama is not installed the cluster has successful validation.
   */
  @Test
  public void testImpalaLlamaSupported() {
    setupTest(false, CdhReleases.CDH5_5_0);
    verifyValidation(CHECKS, EMPTY_SET, EMPTY_SET);
  }

  /**
   * A cluster with Impala/Llama installed for CDH 5.10.
   * Llama has been removed there, giving an error validation.
   */
  @Test
  public void testImpalaLlamaRemoved() {
    // On 5.10 with Llama present, only an error is expected.
    setupTest(true, CdhReleases.CDH5_10_0);
    verifyValidation(EMPTY_SET, EMPTY_SET, ERRORS);
  }


  /**
   * Ensures all keys of the validator resolve to messages.
   */
  @Test
  public void testI8nKeys() {
    ImpalaLlamaSupportedValidator.I18nKeys keys[] =
        ImpalaLlamaSupportedValidator.I18nKeys.values();
    // The lookup fails the test if any key has no resolvable message.
    for (I18nKey key : keys) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Helper method to test the correct validation message is returned
   * @param expectedChecks successes
   * @param expectedWarnings   warnings
   * @param expectedErrors     errors
   */
  private void verifyValidation(Set<MessageWithArgs> expectedChecks,
      Set<MessageWithArgs> expectedWarnings, Set<MessageWithArgs> expectedErrors) {
    // Validation runs against the service "impala1", which setupTest always creates.
    ValidationContext vc = ValidationContext.of(cluster.getService("impala1"));
    TestUtils.verifyValidations(vc, validator, shr, expectedChecks,
        expectedWarnings, expectedErrors);
  }
}
