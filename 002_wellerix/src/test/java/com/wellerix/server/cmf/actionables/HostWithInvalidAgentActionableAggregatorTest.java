/*
 * Tests for the aggregator that turns per-host heartbeat flags into actionables, one test for a
 * UUID mismatch and one for a host-name mismatch. Each test builds the same mock chain:
 * ServiceHandlerRegistry returns an ScmHandler, whose ConfigSpec returns a real suppression param
 * spec, and CmfEntityManager returns an SCM config provider and the host list. getActionables is
 * called twice, first normally and then after the handler is stubbed to report everything as
 * suppressed. Both calls must return the same single unsuppressible actionable. testI18n resolves
 * every message key of the aggregator.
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

public class HostWithInvalidAgentActionableAggregatorTest {

  /**
   * Expected in the actionable's metadata and as the first argument of the detail message.
   */
  final String GOOD_HOST_NAME = "xGoodHostName";
  /**
   * Returned by the host's getHostId and expected as the second detail argument in the UUID case.
   */
  final String GOOD_HOST_UUID = "xGoodHostUuid";
  /**
   * The differing name the heartbeat reports in the name-mismatch test, expected as the second
   * detail argument there.
   */
  final String BAD_HOST_NAME = "xxxxyyyy";

  @Test
  public void testUuidValidation() {
    HostWithInvalidAgentAttributeActionableAggregator agg = new HostWithInvalidAgentAttributeActionableAggregator();
    // A real param spec built for the SCM entity type and this actionable's metadata key, so the
    // aggregator finds a real suppression parameter when it looks the key up.
    final NotificationSuppressionParamSpec paramSpec = NotificationParams
        .createSuppressionParamSpecBuilder(NotificationUtils.NotificationEntityType.SCM,
            ActionableMetadata.HOST_WITH_INVALID_AGENT_UUID).build();

    ConfigSpec configSpec = mock(ConfigSpec.class);
    // The config spec returns the param spec only when asked for its own template name. Any other
    // name gets Mockito's default null.
    doReturn(paramSpec).when(configSpec).getParam(paramSpec.getTemplateName());
    ScmHandler scmHandler = Mockito.mock(ScmHandler.class);
    when(scmHandler.getConfigSpec()).thenReturn(configSpec);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    when(shr.getScmHandler()).thenReturn(scmHandler);

    CmfEntityManager cmfEM = Mockito.mock(CmfEntityManager.class);
    DbConfigContainer configContainer = Mockito.mock(DbConfigContainer.class);
    DbConfigContainerConfigProvider configContainerProvider = Mockito.mock(DbConfigContainerConfigProvider.class);
    // Wires cmfEM to the SCM config provider and its container, which the aggregator may read for
    // suppression state.
    when(configContainerProvider.getConfigContainer()).thenReturn(configContainer);
    when(cmfEM.getScmConfigProvider()).thenReturn(configContainerProvider);


    DbHost goodhost = Mockito.mock(DbHost.class);
    DbHost badhost = Mockito.mock(DbHost.class);

    DbHostHeartbeat goodhostHeartbeat = Mockito.mock(DbHostHeartbeat.class);
    DbHostHeartbeat badhostHeartbeat = Mockito.mock(DbHostHeartbeat.class);

    when(goodhost.getHeartbeat()).thenReturn(goodhostHeartbeat);
    when(goodhost.getHeartbeat()).thenReturn(badhostHeartbeat);
    // The chained when stubs getUuidMismatch to true on whichever heartbeat mock goodhost returns
    // at this point.
    when(goodhost.getHeartbeat().getUuidMismatch()).thenReturn(true);
    // A host with no heartbeat must be passed over without an exception and without producing an
    // actionable.
    when(badhost.getHeartbeat()).thenReturn(null);

    when(goodhost.getName()).thenReturn(GOOD_HOST_NAME);
    when(goodhost.getHostId()).thenReturn(GOOD_HOST_UUID);

    // Both hosts are listed, so the single expected result shows that only the flagged host is
    // reported.
    when(cmfEM.findAllHosts()).thenReturn(Lists.newArrayList(goodhost, badhost));

    List<Actionable> ret = agg.getActionables(cmfEM, shr);

    // One actionable out of two hosts: the host with the mismatch flag counts, and the host with a
    // null heartbeat does not.
    assertEquals(1, ret.size());

    assertEquals(GOOD_HOST_NAME, ret.get(0).getMetadata().getHostName());
    // Actionables from this aggregator are expected to be neither suppressible nor suppressed.
    assertFalse(ret.get(0).isSuppressible());
    assertFalse(ret.get(0).isSuppressed());
    assertEquals(I18n.t(HostWithInvalidAgentAttributeActionableAggregator.I18nKeys.EXTRA), ret.get(0).getMessage());
    // The detail text is expected to be formatted with the host name and the host id, in that
    // order.
    assertEquals(I18n.t(HostWithInvalidAgentAttributeActionableAggregator.I18nKeys.EXTRA_DETAIL, GOOD_HOST_NAME,
        GOOD_HOST_UUID), ret.get(0).getDetails());

    // Suppress the actionable.
    Mockito.when(scmHandler.isSuppressed(Matchers.<ActionableMetadata>any(),
        Matchers.<DbConfigContainerConfigProvider>any())).thenReturn(true);
    // isSuppressed now returns true for any metadata and provider, yet the same single actionable
    // must come back unchanged, still unsuppressible and unsuppressed.
    ret = agg.getActionables(cmfEM, shr);
    assertEquals(1, ret.size());

    assertEquals(GOOD_HOST_NAME, ret.get(0).getMetadata().getHostName());
    assertFalse(ret.get(0).isSuppressible());
    assertFalse(ret.get(0).isSuppressed());
    assertEquals(I18n.t(HostWithInvalidAgentAttributeActionableAggregator.I18nKeys.EXTRA), ret.get(0).getMessage());
    assertEquals(I18n.t(HostWithInvalidAgentAttributeActionableAggregator.I18nKeys.EXTRA_DETAIL, GOOD_HOST_NAME,
        GOOD_HOST_UUID), ret.get(0).getDetails());

  }

  @Test
  public void testNameValidation() {
    HostWithInvalidAgentAttributeActionableAggregator agg = new HostWithInvalidAgentAttributeActionableAggregator();
    // The spec for this test is keyed on HOST_WITH_NAME_MISMATCH instead of the UUID key.
    final NotificationSuppressionParamSpec paramSpec = NotificationParams
        .createSuppressionParamSpecBuilder(NotificationUtils.NotificationEntityType.SCM,
            ActionableMetadata.HOST_WITH_NAME_MISMATCH).build();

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
    when(cmfEM.getScmConfigProvider()).thenReturn(configContainerProvider);


    DbHost goodhost = Mockito.mock(DbHost.class);

    DbHostHeartbeat goodhostHeartbeat = Mockito.mock(DbHostHeartbeat.class);

    when(goodhost.getHeartbeat()).thenReturn(goodhostHeartbeat);
    when(goodhost.getHeartbeat().getHostNameMismatch()).thenReturn(true);
    when(goodhostHeartbeat.getHostNameMismatch()).thenReturn(true);
    // The name the heartbeat reports, which is expected to appear in the detail next to the host's
    // stored name.
    when(goodhostHeartbeat.getHostNameMismatchValue()).thenReturn(BAD_HOST_NAME);

    when(goodhost.getName()).thenReturn(GOOD_HOST_NAME);


    // Only one host is listed here, so the result is the name-mismatch actionable alone.
    when(cmfEM.findAllHosts()).thenReturn(Lists.newArrayList(goodhost));

    List<Actionable> ret = agg.getActionables(cmfEM, shr);

    assertEquals(1, ret.size());

    assertEquals(GOOD_HOST_NAME, ret.get(0).getMetadata().getHostName());
    assertFalse(ret.get(0).isSuppressible());
    assertFalse(ret.get(0).isSuppressed());
    // The name case uses the HOST_EXTRA keys, not the EXTRA keys used in the UUID case.
    assertEquals(I18n.t(HostWithInvalidAgentAttributeActionableAggregator.I18nKeys.HOST_EXTRA), ret.get(0).getMessage());
    // Detail arguments are the stored host name, then the name reported by the heartbeat.
    assertEquals(I18n.t(HostWithInvalidAgentAttributeActionableAggregator.I18nKeys.HOST_EXTRA_DETAIL, GOOD_HOST_NAME,
        BAD_HOST_NAME), ret.get(0).getDetails());

    // Suppress the actionable.
    Mockito.when(scmHandler.isSuppressed(Matchers.<ActionableMetadata>any(),
        Matchers.<DbConfigContainerConfigProvider>any())).thenReturn(true);
    // Same as the UUID case: reported suppression must not change the result.
    ret = agg.getActionables(cmfEM, shr);
    assertEquals(1, ret.size());

    assertEquals(GOOD_HOST_NAME, ret.get(0).getMetadata().getHostName());
    assertFalse(ret.get(0).isSuppressible());
    assertFalse(ret.get(0).isSuppressed());
    assertEquals(I18n.t(HostWithInvalidAgentAttributeActionableAggregator.I18nKeys.HOST_EXTRA), ret.get(0).getMessage());
    assertEquals(I18n.t(HostWithInvalidAgentAttributeActionableAggregator.I18nKeys.HOST_EXTRA_DETAIL, GOOD_HOST_NAME,
        BAD_HOST_NAME), ret.get(0).getDetails());

  }

  @Test
  public void testI18n() {
    // Resolves each message key of the aggregator through the test helper. Any failure the helper
    // raises fails the test.
    for (I18nKey k : HostWithInvalidAgentAttributeActionableAggregator.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

}
