/*
 * Checks ClusterVersionEolValidator on four-host mock clusters. A CDH4_0_0 cluster must give
 * exactly one warning naming that release and CDH5_0_0 as the minimum, and a CDH5_0_0 cluster must
 * give none. Each test sets mockTestCluster before verifyValidation reads it.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;

public class ClusterVersionEolValidatorTest extends MockBaseTest {

  /**
   * One immutable empty set serves as the expected errors, the expected infos and, in
   * testSupported, the expected warnings.
   */
  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();

  private ClusterVersionEolValidator validator;
  private MockTestCluster mockTestCluster;

  @Test
  public void testUnsupported() {
    mockTestCluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(CdhReleases.CDH4_0_0)
        .build();
    verifyValidation(ImmutableSet.of(
        eolWarningMessage(CdhReleases.CDH4_0_0, CdhReleases.CDH5_0_0)));
  }


  @Test
  public void testSupported() {
    mockTestCluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(CdhReleases.CDH5_0_0)
        .build();
    verifyValidation(EMPTY_SET);
  }

  private MessageWithArgs eolWarningMessage(Release unSupported, Release minimumSupported) {
    // The arguments go in a fixed order, unsupported release first and minimum supported second,
    // matching what the validator's message must carry.
    return MessageWithArgs.of("message.clusterVersionEolValidator.warning",
        unSupported.toString(), minimumSupported.toString());
  }


  private void verifyValidation(Set<MessageWithArgs> expectedWarnings) {
    // A fresh validator and context are built on each call, so no state carries over between
    // tests.
    validator = new ClusterVersionEolValidator();
    ValidationContext ctx = ValidationContext.of(mockTestCluster.getCluster());
    TestUtils.verifyValidations(
        ctx,
        validator,
        shr,
        EMPTY_SET,
        expectedWarnings,
        EMPTY_SET);
  }
}
