/*
 * Checks how a BooleanParamSpec that needs both a product feature and a user authority reports
 * whether it is disabled, why, and whether it is hidden. before sets up the application context
 * with param spec beans and fetches the FeatureManager and CurrentUserManager beans. Tests then
 * stub these with Mockito. The stubbed cases give these results: feature and authority both
 * present means enabled with no reason; feature missing means disabled with reason FEATURE and
 * hidden; authority missing means disabled with reason AUTHORITY. When both are missing the reason
 * is FEATURE, so the feature check wins.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.cmf.AuthScope;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParamSpecFeatureAuthorityTest {

  private static final ProductState.Feature FEATURE =
      ProductState.Feature.KERBEROS;
  private static final String AUTHORITY = "ROLE_ADMIN";
  /**
   * The same scope object goes to both the authority stub and isDisabled, so the stubbed answer
   * applies to the call under test.
   */
  private static final AuthScope SCOPE = AuthScope.cluster("any");

  private AppContextTestUtil util = new AppContextTestUtil();
  private FeatureManager featureMan;
  private CurrentUserManager userMan;

  @Before
  public void before() {
    util.before();
    util.addParamSpecBeans();
    featureMan = AppContext.getBeanByClass(FeatureManager.class);
    userMan = AppContext.getBeanByClass(CurrentUserManager.class);
  }

  @After
  public void after() {
    util.after();
  }

  /**
   * Built with hidden(false), so the hidden state seen in testNoFeature comes from the missing
   * feature, not from this flag.
   */
  private BooleanParamSpec bps = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.zookeeper.service.leaderServes")
      .templateName("leaderServes")
      .supportedVersions("leaderServes")
      .defaultValue(true)
      .hidden(false)
      .feature(FEATURE)
      .authority(AUTHORITY)
      .build();

  @Test
  public void testHasFeature() {
    Mockito.when(featureMan.hasFeature(FEATURE)).thenReturn(true);
    Mockito.when(userMan.hasAuthority(SCOPE, AUTHORITY)).thenReturn(true);
    Assert.assertFalse(bps.isDisabled(SCOPE));
    Assert.assertNull(bps.getDisabledReason(SCOPE));
    Assert.assertFalse(bps.isHidden());
  }

  /**
   * Authority is granted here, so the FEATURE reason and the hidden state come only from the
   * missing feature.
   */
  @Test
  public void testNoFeature() {
    Mockito.when(featureMan.hasFeature(FEATURE)).thenReturn(false);
    Mockito.when(userMan.hasAuthority(SCOPE, AUTHORITY)).thenReturn(true);
    Assert.assertTrue(bps.isDisabled(SCOPE));
    Assert.assertEquals(ParamSpec.DisabledReason.FEATURE, bps.getDisabledReason(SCOPE));
    Assert.assertTrue(bps.isHidden());
  }

  @Test
  public void testHasAuthority() {
    Mockito.when(userMan.hasAuthority(SCOPE, AUTHORITY)).thenReturn(true);
    Assert.assertFalse(bps.isDisabled(SCOPE));
    Assert.assertNull(bps.getDisabledReason(SCOPE));
  }

  /**
   * Only the authority is refused, so the reason reported must be AUTHORITY.
   */
  @Test
  public void testNoAuthority() {
    Mockito.when(userMan.hasAuthority(SCOPE, AUTHORITY)).thenReturn(false);
    Assert.assertTrue(bps.isDisabled(SCOPE));
    Assert.assertEquals(ParamSpec.DisabledReason.AUTHORITY, bps.getDisabledReason(SCOPE));
  }

  /**
   * With neither feature nor authority present, the expected reason is FEATURE, so the feature
   * check takes priority.
   */
  @Test
  public void testNoFeatureOrAuthority() {
    Mockito.when(featureMan.hasFeature(FEATURE)).thenReturn(false);
    Mockito.when(userMan.hasAuthority(AUTHORITY)).thenReturn(false);
    Assert.assertTrue(bps.isDisabled(SCOPE));
    Assert.assertEquals(ParamSpec.DisabledReason.FEATURE, bps.getDisabledReason(SCOPE));
  }
}
