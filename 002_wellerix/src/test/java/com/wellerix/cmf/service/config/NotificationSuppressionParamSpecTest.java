/*
 * Checks how NotificationParams builds suppression param specs from ordinary param specs. Each
 * built spec should take its version support, hidden flag, feature and authority from the wrapped
 * spec. The static isSuppressed lookup should honour a config only at the scope where it was set.
 * Mockito spies on HDFS_REPLICATION_FACTOR let the tests change one property of the wrapped spec
 * and rebuild. Each test runs inside an application context set up with param spec beans and torn
 * down afterwards.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class NotificationSuppressionParamSpecTest {

  private AppContextTestUtil util = new AppContextTestUtil();

  @Before
  public void before() {
    util.before();
    // Registers param spec beans in the test context; the specs built below are created after
    // this.
    util.addParamSpecBeans();
  }

  @After
  public void after() {
    util.after();
  }


  /**
   * Test that param specs' version predicates are kept into effect.
   */
  @Test
  public void testSupportsVersion() {
    // A spy keeps the real spec's behaviour until stubbed. The suppression spec is rebuilt after
    // stubbing, so the check covers the spec built from the changed source.
    ParamSpec<?> ps = Mockito.spy(HdfsParams.HDFS_REPLICATION_FACTOR);
    NotificationSuppressionParamSpec sps = Iterables.getOnlyElement(NotificationParams
        .createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.SERVICE,
            ImmutableSet.of(ps)));

    assertTrue(ps.supportsVersion(CdhReleases.CDH4_0_0));
    assertTrue(sps.supportsVersion(CdhReleases.CDH4_0_0));

    // With the spy reporting no support for CDH4_0_0, the rebuilt suppression spec must also
    // report none.
    Mockito.when(ps.supportsVersion(CdhReleases.CDH4_0_0)).thenReturn(false);
    sps = Iterables.getOnlyElement(NotificationParams.createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.SERVICE,
            ImmutableSet.of(ps)));

    assertFalse(ps.supportsVersion(CdhReleases.CDH4_0_0));
    assertFalse(sps.supportsVersion(CdhReleases.CDH4_0_0));
  }

  @Test
  public void testHidden() {
    // Both calls to createSuppressionParamSpecs pass a single spec and expect exactly one
    // suppression spec back.
    final ParamSpec<?> ps = Mockito.spy(HdfsParams.HDFS_REPLICATION_FACTOR);
    NotificationSuppressionParamSpec sps = Iterables.getOnlyElement(NotificationParams
        .createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.SERVICE,
            ImmutableSet.of(ps)));

    assertFalse(ps.isHidden());
    assertFalse(sps.isHidden());

    // doReturn is used on the spy so that stubbing does not call the real isHidden.
    Mockito.doReturn(true).when(ps).isHidden();

    sps = Iterables.getOnlyElement(NotificationParams.createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.SERVICE,
          ImmutableSet.of(ps)));
    assertTrue(ps.isHidden());
    assertTrue(sps.isHidden());

    // Always hide the suppression for password globalparamspecs.
    sps = Iterables.getOnlyElement(NotificationParams.createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.SERVICE,
        ImmutableSet.of(ScmParams.KDC_ADMIN_PASSWORD)));
    assertTrue(sps.isHidden());
  }

  /**
   * Verify that a config only counts for the scope it was set at.
   */
  @Test
  public void testIsSuppressed() {
    // The mocked config reports scope ROLE_CONFIG_GROUP and value true.
    DbConfig config = Mockito.mock(DbConfig.class);
    Mockito.when(config.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
    Mockito.when(config.getValue()).thenReturn("true");

    // Not set
    assertEquals(null,
        NotificationSuppressionParamSpec.isSuppressed(config, Enums.ConfigScope.ROLE));

    // The config corresponding to our entity should be returned
    assertEquals(Boolean.valueOf(true),
        NotificationSuppressionParamSpec.isSuppressed(config, Enums.ConfigScope.ROLE_CONFIG_GROUP));

    // Default should be null
    assertEquals(null,
        NotificationSuppressionParamSpec.isSuppressed(null, Enums.ConfigScope.ROLE));

    // If value is null, the boolean should be null
    Mockito.when(config.getValue()).thenReturn(null);
    // This assertion passes a null config, so it covers the same path as the null-config case
    // above.
    assertEquals(null,
      NotificationSuppressionParamSpec.isSuppressed(null, Enums.ConfigScope.ROLE_CONFIG_GROUP));
  }

    @Test
  public void testInheritFeatureAuthority() {
    // The feature and authority are stubbed to values that differ from the real spec's, so
    // equality shows they were copied from the spy rather than taken from a default.
    ParamSpec<?> ps = Mockito.spy(HdfsParams.HDFS_REPLICATION_FACTOR);
    Mockito.doReturn(ProductState.Feature.AGGREGATE_UI).when(ps).getFeature();
    String authority = "someAuthority";
    Mockito.doReturn(authority).when(ps).getAuthority();
    NotificationSuppressionParamSpec sps = Iterables.getOnlyElement(NotificationParams
        .createSuppressionParamSpecs(NotificationUtils.NotificationEntityType.SERVICE,
            ImmutableSet.of(ps)));

    assertEquals(ps.getFeature(), sps.getFeature());
    assertEquals(ps.getAuthority(), sps.getAuthority());
  }
}
