package com.wellerix.cmf.service;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.I18n;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.mockito.Mockito;

public class ClusterCdh515PlusValidatorTest {

  /**
   * Only the CDH version and display name are stubbed, since these are all the validator reads
   * from the cluster here.
   */
  private ValidationContext setupContext(String clusterName, Release cdhRelease) {
    DbCluster cluster = Mockito.mock(DbCluster.class);
    Mockito.when(cluster.getCdhVersion()).thenReturn(cdhRelease);
    Mockito.when(cluster.getDisplayName()).thenReturn(clusterName);
    ValidationContext ctx = ValidationContext.of(cluster);
    return ctx;
  }

  private Collection<Validation> validate(ValidationContext ctx) {
    ClusterCdh515PlusValidator validator = new ClusterCdh515PlusValidator();
    // The first argument is null, so the validator has to work from the context alone.
    return validator.validate(null, ctx);
  }

  /**
   * Requires exactly one validation and checks its state and message.
   */
  private void assertSingleValidation(
      Collection<Validation> validations,
      Validation.ValidationState expectedState,
      String expectedMessage) {
    Assert.assertEquals(1, validations.size());
    for (Validation validation : validations) {
      Assert.assertEquals(expectedState, validation.getState());
      Assert.assertEquals(expectedMessage, validation.getMessage());
    }
  }

  /**
   * Test to make sure that the emitted warning is displayed when a CDH 5.15 cluster is running with
   * a CM 6.0.
   */
  @Test
  public void testCm600_Cdh515Cluster() {
    // Ensure that we're running with a CM 6.0
    Assume.assumeTrue(VersionData.getRelease().sameMinor(Release.of("CM", 6L, 0L, 0L)));

    // Setup a cluster with a CDH version 5.15
    ValidationContext ctx = setupContext("Cluster 1", CdhReleases.CDH5_15_0);

    // Check the cluster
    Collection<Validation> validations = validate(ctx);

    // Assert the emitted warning
    assertSingleValidation(validations,
        Validation.ValidationState.WARNING,
        I18n.t("message.cdh_release.too.new",
            CdhReleases.CDH5_15_0.getVersion().toString()));
  }

  /**
   * Test to make sure that the emitted warning is displayed when a CDH 5.16 cluster is running with
   * a CM 6.0.
   */
  @Test
  public void testCm600_Cdh516Cluster() {
    // Ensure that we're running with a CM 6.0
    Assume.assumeTrue(VersionData.getRelease().sameMinor(Release.of("CM", 6L, 0L, 0L)));

    // Setup a cluster with a CDH version 5.16
    ValidationContext ctx = setupContext("Cluster 1", CdhReleases.CDH5_16_0);

    // Check the cluster
    Collection<Validation> validations = validate(ctx);

    // Assert the emitted warning
    assertSingleValidation(validations,
        Validation.ValidationState.WARNING,
        I18n.t("message.cdh_release.too.new",
            CdhReleases.CDH5_16_0.getVersion().toString()));
  }

  /**
   * Test to make sure that the warning is not displayed when a CDH 5.14 cluster is running with
   * a CM 6.x.
   */
  @Test
  public void testCm6x_Cdh514Cluster() {
    // Setup a cluster with a CDH version 5.14
    ValidationContext ctx = setupContext("Cluster 2", CdhReleases.CDH5_14_0);

    // Check the cluster
    Collection<Validation> validations = validate(ctx);

    // Assert that the returned validations are empty
    Assert.assertTrue(validations.isEmpty());
  }

  /**
   * Test to make sure that the warning is not displayed when a CDH 6.0 cluster is running with
   * a CM 6.x.
   */
  @Test
  public void testCm6x_Cdh60Cluster() {
    // Setup a cluster with a CDH version 6.0
    ValidationContext ctx = setupContext("Cluster 3", CdhReleases.CDH6_0_0);

    // Check the cluster
    Collection<Validation> validations = validate(ctx);

    // Assert that the returned validations are empty
    Assert.assertTrue(validations.isEmpty());
  }

  /**
   * This only runs when testing against a build of CM that is *not* CM 6.0, for example
   * CM 6.1+
   */
  @Test
  public void testCm610_Cdh515Cluster() {
    // Ensure that we're not running with a CM 6.0
    Assume.assumeFalse(VersionData.getRelease().sameMinor(Release.of("CM", 6L, 0L, 0L)));

    // Setup a cluster with a CDH version 5.15
    ValidationContext ctx = setupContext("Cluster 1", CdhReleases.CDH5_15_0);

    // Check the cluster
    Collection<Validation> validations = validate(ctx);

    // Assert that the returned validations are empty
    Assert.assertTrue(validations.isEmpty());
  }

  /**
   * This only runs when testing against a build of CM that is *not* CM 6.0, for example
   * CM 6.1+
   */
  @Test
  public void testCm610_Cdh516Cluster() {
    // Ensure that we're not running with a CM 6.0
    Assume.assumeFalse(VersionData.getRelease().sameMinor(Release.of("CM", 6L, 0L, 0L)));

    // Setup a cluster with a CDH version 5.16
    ValidationContext ctx = setupContext("Cluster 1", CdhReleases.CDH5_16_0);

    // Check the cluster
    Collection<Validation> validations = validate(ctx);

    // Assert that the returned validations are empty
    Assert.assertTrue(validations.isEmpty());
  }
}
