/*
 * Drives MixedPackageParcelActionableAggregator with mocks to check that only hosts with inactive
 * components are reported, and how suppression shows on the result. The SCM handler's config spec
 * is stubbed to return a real suppression param built for this notification type. Aggregation then
 * runs twice over the same hosts, first with the handler's default unsuppressed answer and then
 * with suppression stubbed on. A second test walks every declared message key of the aggregator.
 */
package com.wellerix.server.cmf.actionables;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.NotificationParams;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MixedPackageParcelActionableAggregatorTest {
  @Test
  public void testValidation() {
    // The same aggregator instance serves both calls, so the second result differs only because of
    // the isSuppressed stub.
    MixedPackageParcelActionableAggregator agg = new MixedPackageParcelActionableAggregator();

    // You can suppress it.
    NotificationSuppressionParamSpec paramSpec = NotificationParams
        .createSuppressionParamSpecBuilder(NotificationUtils.NotificationEntityType.SCM,
            ActionableMetadata.MIXED_PACKAGES_AND_PARCELS).build();
    ConfigSpec configSpec = mock(ConfigSpec.class);
    // The config spec hands back the suppression param when asked by that param's template name;
    // without it the actionable could not be marked suppressible.
    doReturn(paramSpec).when(configSpec).getParam(paramSpec.getTemplateName());
    ScmHandler scmHandler = mock(ScmHandler.class);
    when(scmHandler.getConfigSpec()).thenReturn(configSpec);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(shr.getScmHandler()).thenReturn(scmHandler);

    // Only the host with inactive components yields an actionable.
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    DbConfigContainer configContainer = mock(DbConfigContainer.class);
    DbConfigContainerConfigProvider configContainerProvider = mock(
        DbConfigContainerConfigProvider.class);
    when(configContainerProvider.getConfigContainer()).thenReturn(configContainer);
    when(cmfEM.getScmConfigProvider()).thenReturn(configContainerProvider);
    DbHost goodhost = mock(DbHost.class);
    DbHost badhost = mock(DbHost.class);

    // An empty inactive-component list should make goodhost produce nothing, leaving a single
    // actionable.
    when(goodhost.getInactiveComponents()).thenReturn(Lists.<String>newArrayList());
    when(badhost.getInactiveComponents()).thenReturn(Lists.newArrayList("puppets", "kittens"));
    // Only badhost needs a name, since it is the only host expected in the output.
    when(badhost.getName()).thenReturn("x");
    when(cmfEM.findAllHosts()).thenReturn(Lists.newArrayList(goodhost, badhost));

    // Before isSuppressed is stubbed, the Mockito mock returns false, so the actionable is
    // suppressible but not suppressed.
    List<Actionable> ret = agg.getActionables(cmfEM, shr);

    Assert.assertEquals(1, ret.size());
    Assert.assertEquals("x", ret.get(0).getMetadata().getHostName());
    Assert.assertTrue(ret.get(0).isSuppressible());
    Assert.assertFalse(ret.get(0).isSuppressed());
    Assert.assertEquals(I18n.t(MixedPackageParcelActionableAggregator.I18nKeys.EXTRA), ret.get(0)
        .getMessage());
    // The detail argument joins the inactive components with one space: ["puppets", "kittens"]
    // gives "puppets kittens".
    Assert.assertEquals(I18n.t(MixedPackageParcelActionableAggregator.I18nKeys.EXTRA_DETAIL,
        "puppets kittens"), ret.get(0).getDetails());

    // Matching any arguments makes every suppression check return true for the second pass.
    when(scmHandler.isSuppressed(any(ActionableMetadata.class),
        any(DbConfigContainerConfigProvider.class))).thenReturn(true);
    ret = agg.getActionables(cmfEM, shr);
    // A suppressed actionable is still returned with the same host, message and details; only
    // isSuppressed changes.
    Assert.assertEquals(1, ret.size());
    Assert.assertEquals("x", ret.get(0).getMetadata().getHostName());
    Assert.assertTrue(ret.get(0).isSuppressible());
    Assert.assertTrue(ret.get(0).isSuppressed());
    Assert.assertEquals(I18n.t(MixedPackageParcelActionableAggregator.I18nKeys.EXTRA), ret.get(0)
        .getMessage());
    Assert.assertEquals(I18n.t(MixedPackageParcelActionableAggregator.I18nKeys.EXTRA_DETAIL,
        "puppets kittens"), ret.get(0).getDetails());
  }

  @Test
  public void testI18n() {
    // Each declared key is passed through I18nKeyTestHelper.t, so adding an enum constant brings
    // it under this check.
    for (MixedPackageParcelActionableAggregator.I18nKeys k : MixedPackageParcelActionableAggregator
        .I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

}
