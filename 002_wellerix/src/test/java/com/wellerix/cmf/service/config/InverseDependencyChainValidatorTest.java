/*
 * Tests InverseDependencyChainValidator applied to a SENTRY service, which counts the HIVE
 * services that depend on it. Each test builds a mock cluster with automatic dependency wiring
 * turned off, so only the explicitly satisfied dependencies exist. verifyValidations then checks
 * three expected message sets. The constructor flag decides which counts fail: with false, zero
 * dependents pass and two fail; with true, zero fail and one passes.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;

/**
 * Tests for {@link InverseDependencyChainValidator}.
 */
public class InverseDependencyChainValidatorTest extends MockBaseTest {

  /**
   * Empty expectation, used for every message set that should produce nothing.
   */
  Set<MessageWithArgs> NO_MESSAGE = ImmutableSet.<MessageWithArgs>of();

  private static final Release RELEASE = CdhReleases.LATEST_CDH6_RELEASE;

  @Test
  public void testServiceNoDependency() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .services("HIVE", "SENTRY")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.NONE)
        .build();
    DbService sentry = cluster.getService("sentry1");

    ValidationContext context = ValidationContext.of(sentry);
    // With false, zero dependents produce no message in any of the three sets.
    Validator validator = new InverseDependencyChainValidator("HIVE", false);

    TestUtils.verifyValidations(context, validator, shr, NO_MESSAGE, NO_MESSAGE, NO_MESSAGE);

    validator = new InverseDependencyChainValidator("HIVE", true);
    // With true, the same zero-dependent cluster yields instanceCountError with arguments HIVE,
    // SENTRY and "0", only in the third set.
    TestUtils.verifyValidations(context, validator, shr, NO_MESSAGE, NO_MESSAGE,
        ImmutableSet.of(MessageWithArgs.of("message.inverseDependencyChainValidator.instanceCountError",
            "HIVE", "SENTRY", "0")));
  }

  @Test
  public void testServiceWithDep() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .services("HIVE", "SENTRY")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.NONE)
        .satisfyDependency("hive1", "sentry1")
        .build();
    DbService sentry = cluster.getService("sentry1");

    Validator validator = new InverseDependencyChainValidator("HIVE", true);
    ValidationContext context = ValidationContext.of(sentry);
    // Exactly one dependent (hive1) with the flag true passes with no messages.
    TestUtils.verifyValidations(context, validator, shr, NO_MESSAGE, NO_MESSAGE, NO_MESSAGE);
  }

  @Test
  public void testServiceTooManyInstancesWithDep() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .services("HIVE", "HIVE", "SENTRY")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.NONE)
        .satisfyDependency("hive1", "sentry1")
        .satisfyDependency("hive2", "sentry1")
        .build();
    DbService sentry = cluster.getService("sentry1");

    Validator validator = new InverseDependencyChainValidator("HIVE", false);
    ValidationContext context = ValidationContext.of(sentry);
    // Two HIVE services depending on sentry1 with the flag false fail, and the count argument is
    // "2".
    TestUtils.verifyValidations(context, validator, shr, NO_MESSAGE, NO_MESSAGE,
        ImmutableSet.of(MessageWithArgs.of("message.inverseDependencyChainValidator.instanceCountError",
            "HIVE", "SENTRY", "2")));
  }
}
