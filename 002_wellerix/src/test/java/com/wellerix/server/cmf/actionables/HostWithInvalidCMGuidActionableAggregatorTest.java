/*
 * Tests for the aggregator that reports hosts whose heartbeat flags a CM GUID mismatch. The mock
 * setup matches the agent-attribute test: the registry returns an ScmHandler with a real
 * suppression param spec keyed on HOST_WITH_INVALID_CMGUID, and the entity manager returns the SCM
 * config provider and the host list. getActionables is called twice, the second time after
 * isSuppressed is stubbed to true, and both calls must return the same single unsuppressible
 * actionable. testI18n resolves every message key.
 */
package com.wellerix.server.cmf.actionables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.NotificationParams;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class HostWithInvalidCMGuidActionableAggregatorTest {


  @Test
  public void testValidation() {
    HostWithInvalidCMGuidActionableAggregator agg = new HostWithInvalidCMGuidActionableAggregator();
    // A real param spec for the SCM entity type and the CM GUID key, which the config spec hands
    // back when asked for its template name.
    final NotificationSuppressionParamSpec paramSpec = NotificationParams
        .createSuppressionParamSpecBuilder(NotificationUtils.NotificationEntityType.SCM,
            ActionableMetadata.HOST_WITH_INVALID_CMGUID).build();

    ConfigSpec configSpec = mock(ConfigSpec.class);
    doReturn(paramSpec).when(configSpec).getParam(paramSpec.getTemplateName());
    ScmHandler scmHandler = Mockito.mock(ScmHandler.class);
    when(scmHandler.getConfigSpec()).thenReturn(configSpec);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    when(shr.getScmHandler()).thenReturn(scmHandler);

    CmfEntityManager cmfEM = Mockito.mock(CmfEntityManager.class);
    DbConfigContainer configContainer = Mockito.mock(DbConfigContainer.class);
    DbConfigContainerConfigProvider configContainerProvider = Mockito.mock(DbConfigContainerConfigProvider.class);
    when(configContainerProvider.getConfigContainer()).thenReturn(configContainer);
    // Links the entity manager to a config provider that wraps a mock container, for any
    // suppression lookup the aggregator makes.
    when(cmfEM.getScmConfigProvider()).thenReturn(configContainerProvider);


    DbHost goodhost = Mockito.mock(DbHost.class);
    DbHost badhost = Mockito.mock(DbHost.class);

    DbHostHeartbeat goodhostHeartbeat = Mockito.mock(DbHostHeartbeat.class);
    DbHostHeartbeat badhostHeartbeat = Mockito.mock(DbHostHeartbeat.class);

    when(goodhost.getHeartbeat()).thenReturn(goodhostHeartbeat);
    when(goodhost.getHeartbeat()).thenReturn(badhostHeartbeat);
    // Sets getCmGuidMismatch to true on whichever heartbeat mock goodhost returns at this point.
    when(goodhost.getHeartbeat().getCmGuidMismatch()).thenReturn(true);
    // With no heartbeat, this host must yield nothing and must not raise an exception.
    when(badhost.getHeartbeat()).thenReturn(null);

    when(goodhost.getName()).thenReturn("xGoodHostName");

    // Two hosts are listed, and exactly one is expected in the result.
    when(cmfEM.findAllHosts()).thenReturn(Lists.newArrayList(goodhost, badhost));

    List<Actionable> ret = agg.getActionables(cmfEM, shr);

    // Only the host with the GUID flag produces an actionable.
    assertEquals(1, ret.size());

    assertEquals("xGoodHostName", ret.get(0).getMetadata().getHostName());
    // The actionable is expected to be neither suppressible nor suppressed.
    assertFalse(ret.get(0).isSuppressible());
    assertFalse(ret.get(0).isSuppressed());
    assertEquals(I18n.t(HostWithInvalidCMGuidActionableAggregator.I18nKeys.EXTRA), ret.get(0).getMessage());
    // Unlike the agent-attribute detail, this detail takes a single argument, the host name.
    assertEquals(I18n.t(HostWithInvalidCMGuidActionableAggregator.I18nKeys.EXTRA_DETAIL, "xGoodHostName"),
        ret.get(0).getDetails());

    // Suppress the actionable.
    Mockito.when(scmHandler.isSuppressed(Matchers.<ActionableMetadata>any(),
        Matchers.<DbConfigContainerConfigProvider>any())).thenReturn(true);
    // isSuppressed now answers true for any arguments, but the result must stay one actionable
    // with the same message and detail, still unsuppressed.
    ret = agg.getActionables(cmfEM, shr);
    assertEquals(1, ret.size());
    assertEquals("xGoodHostName", ret.get(0).getMetadata().getHostName());
    assertFalse(ret.get(0).isSuppressible());
    assertFalse(ret.get(0).isSuppressed());
    assertEquals(I18n.t(HostWithInvalidCMGuidActionableAggregator.I18nKeys.EXTRA), ret.get(0).getMessage());
    assertEquals(I18n.t(HostWithInvalidCMGuidActionableAggregator.I18nKeys.EXTRA_DETAIL, "xGoodHostName"),
        ret.get(0).getDetails());

  }


  @Test
  public void testI18n() {
    // Each key of the aggregator goes through the test helper, so any key the helper cannot
    // resolve fails the test.
    for (I18nKey k : HostWithInvalidCMGuidActionableAggregator.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

}
