/*
 * Checks that ComputeClusterVersionValidator compares a compute cluster's CDH version with that of
 * its base cluster. Each test builds an HA HDFS base cluster on the latest CDH6 release, wraps it
 * in data context dc1, and creates compute cluster compute1 with a chosen release. A matching CDH6
 * compute cluster gives no warnings. A CDH5 one gives one warning. verifyValidation runs the
 * validator with the expected warnings placed between two empty sets.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;

public class ComputeClusterVersionValidatorTest extends MockBaseTest {

  private final static Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();
  private static ComputeClusterVersionValidator clusterVersionValidator;
  private static Release cdhRelease;

  static {
    // The shared validator and the CDH6 base release are set once when the class loads.
    clusterVersionValidator = new ComputeClusterVersionValidator();
    cdhRelease = CdhReleases.LATEST_CDH6_RELEASE;
  }

  @Test
  public void testCompatible() {
    MockTestCluster baseCluster = MockTestClusterUtil.createHdfsHaCluster(this, cdhRelease, true);
    DbDataContext dataContext = createDataContext(1l, "dc1", baseCluster.getCluster());
    // Same release as the base, so no warning is expected.
    DbCluster computeCluster = createComputeCluster(100L, "compute1",
        CdhReleases.LATEST_CDH6_RELEASE, dataContext);
    verifyValidation(ImmutableSet.<MessageWithArgs>of(), computeCluster);
  }

  @Test
  public void testIncompatible() {
    MockTestCluster baseCluster = MockTestClusterUtil.createHdfsHaCluster(this, cdhRelease, true);
    DbDataContext dataContext = createDataContext(1l, "dc1", baseCluster.getCluster());
    // CDH5 against a CDH6 base is the mismatch that triggers the warning.
    DbCluster computeCluster = createComputeCluster(100L, "compute1",
        CdhReleases.LATEST_CDH5_RELEASE, dataContext);
    // The warning arguments are read back from the built clusters in this order: compute name,
    // compute major.minor version, base name, base major.minor version. Nothing is hard-coded, so
    // renaming a cluster does not break the test.
    verifyValidation(ImmutableSet
        .<MessageWithArgs>of(MessageWithArgs.of("message.cluster.computeBase.incompatibleCDHVersion",
            computeCluster.getDisplayName(),
            computeCluster.getCdhVersion().majorMinor(),
            baseCluster.getCluster().getDisplayName(),
            baseCluster.getCluster().getCdhVersion().majorMinor())),
        computeCluster);
  }

  private void verifyValidation(
      Set<MessageWithArgs> expectedWarnings,
      DbCluster cluster) {

    // The context wraps only the compute cluster; the validator has to reach the base cluster
    // through its data context.
    ValidationContext context = ValidationContext.of(cluster);
    TestUtils.verifyValidations(
        context,
        clusterVersionValidator,
        shr,
        EMPTY_SET,
        expectedWarnings, EMPTY_SET);
  }

}
