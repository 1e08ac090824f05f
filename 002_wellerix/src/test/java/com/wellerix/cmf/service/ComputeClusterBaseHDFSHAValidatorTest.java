/*
 * Checks that ComputeClusterBaseHDFSHAValidator warns when the base cluster behind a compute
 * cluster runs HDFS without high availability. Each test builds a mock base cluster on the latest
 * CDH7 release, wraps it in data context dc1 and creates compute cluster compute1 on that context.
 * verifyValidation then runs the validator with the expected warnings placed between two empty
 * sets.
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

public class ComputeClusterBaseHDFSHAValidatorTest extends MockBaseTest {

  private final static Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();
  /**
   * One stateless validator instance is shared by both tests.
   */
  private final static ComputeClusterBaseHDFSHAValidator computeBaseClusterValidator = new ComputeClusterBaseHDFSHAValidator();
  private final static Release cdhRelease = CdhReleases.LATEST_CDH7_RELEASE;

  @Test
  public void testHAEnabledCluster()  {
    // The true flag asks for an HA-enabled HDFS base, which should produce no warnings.
    MockTestCluster baseCluster = MockTestClusterUtil.createHdfsHaCluster(this, cdhRelease, true);
    DbDataContext dataContext = createDataContext(1l, "dc1", baseCluster.getCluster());
    DbCluster computeCluster = createComputeCluster(100L, "compute1", cdhRelease, dataContext);
    verifyValidation(ImmutableSet.<MessageWithArgs>of(), computeCluster);
  }

  @Test
  public void testHANotEnabledCluster()  {
    // A plain four-host HDFS cluster built without any HA step, so a single warning is expected.
    MockTestCluster baseCluster = MockTestCluster
        .builder(this)
        .hostCount(4)
        .services("HDFS")
        .cdhVersion(cdhRelease)
        .build();
    DbDataContext dataContext = createDataContext(1l, "dc1", baseCluster.getCluster());
    DbCluster computeCluster = createComputeCluster(100L, "compute1", cdhRelease, dataContext);
    verifyValidation(ImmutableSet
        .<MessageWithArgs>of(MessageWithArgs.of("message.cluster.computeClusterBaseHDFSHAValidator.warning")),
        computeCluster);
  }

  private void verifyValidation(
      Set<MessageWithArgs> expectedWarnings,
      DbCluster cluster) {

    // The validation context is built from the compute cluster, not from the base cluster.
    ValidationContext context = ValidationContext.of(cluster);
    TestUtils.verifyValidations(
        context,
        computeBaseClusterValidator,
        shr,
        EMPTY_SET,
        expectedWarnings, EMPTY_SET);
  }

}
