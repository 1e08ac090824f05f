/*
 * Checks ClusterCdhBetaValidator on a four-host CDH6_0_0 mock cluster. One host's active
 * components are stubbed to report a single hadoop-hdfs component whose release is either listed
 * in BETA_RELEASES or not. TestUtils.verifyValidations then compares the resulting messages,
 * expecting only the given warnings and empty sets in the other two positions.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.junit.Assume;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit test for ClusterCdhBetaValidator
 */
public class ClusterCdhBetaValidatorTest extends MockBaseTest {

  @Test
  public void testBeta() {
    MockTestCluster c = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .build();
    DbHost host = c.getAllHosts().iterator().next();
    // Only the first host returned by getAllHosts is stubbed; the other three keep their mock
    // defaults.
    Mockito.when(host.safeGetActiveComponents()).thenReturn(
        ImmutableList.of(createComponentInfo(true)));
    DbCluster cluster = c.getCluster();
    // The expected warning carries the cluster's display name and the string form of its CDH
    // version as arguments.
    verifyValidation(cluster, ImmutableSet.of(
        MessageWithArgs.of(
            "message.cluster.unsupportedBetaVersion",
            cluster.getDisplayName(),
            cluster.getCdhVersion().toString())));
  }

  @Test
  public void testNonBeta() {
    MockTestCluster c = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .build();
    DbHost host = c.getAllHosts().iterator().next();
    Mockito.when(host.safeGetActiveComponents()).thenReturn(
        ImmutableList.of(createComponentInfo(false)));
    verifyValidation(c.getCluster(), ImmutableSet.<MessageWithArgs>of());
  }

  /**
   * A release of "notbeta.9999" is expected to be absent from the beta list; for the beta case the
   * first listed beta release for CDH6_0_0 is used instead, and assumeFalse skips the test if that
   * list is empty.
   */
  private ComponentInfo createComponentInfo(boolean identfyAsBeta) {
    String compRelease = "notbeta.9999";
    if (identfyAsBeta) {
      // Skip the test if no beta releases are listed for this version
      Set<String> betas = ClusterCdhBetaValidator.BETA_RELEASES.get(CdhReleases.CDH6_0_0);
      Assume.assumeFalse(betas.isEmpty());
      compRelease = betas.iterator().next();
    }
    // Every field except the component release is fixed, so the two tests differ only in that
    // value.
    return ComponentInfo.newBuilder()
        .setName("hadoop-hdfs")
        .setCdhVersion(CDHVersion.CDH6)
        .setCdhRelease(CdhReleases.CDH6_0_0.toString())
        .setComponentVersion("foo")
        .setComponentRelease(compRelease)
        .build();
  }

  private void verifyValidation(DbCluster cluster, Set<MessageWithArgs> expectedWarnings) {
    ClusterCdhBetaValidator validator = new ClusterCdhBetaValidator();
    ValidationContext ctx = ValidationContext.of(cluster);
    TestUtils.verifyValidations(
        ctx,
        validator,
        shr,
        Collections.<MessageWithArgs>emptySet(),
        expectedWarnings,
        Collections.<MessageWithArgs>emptySet());
  }
}
