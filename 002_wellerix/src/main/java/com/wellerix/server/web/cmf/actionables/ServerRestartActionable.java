/*
 * Reports at most one warning, raised when the server's own configuration provider is stale. The
 * count and the list each re-check staleness on every call, so they agree only if that state does
 * not change between the two calls.
 */
package com.wellerix.server.web.cmf.actionables;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public class ServerRestartActionable implements ActionableAggregator {

  /**
   * The message text is looked up once, when the class loads, and this same immutable list is
   * handed to every caller.
   */
  private static final List<Actionable> SERVER_RESTART_ACTIONABLE = ImmutableList.of(
      new Actionable(I18n.t("message.server.staleConfigsRestartRequired"),
                     null,
                     null,
                     MessageLevel.WARN,
                     FacetableAttributes.of(MessageType.STALE_SCM_CONFIGS)));

  @Override
  public Map<MessageLevel, Integer> getAggregateActionableCounts(final CmfEntityManager cmfEM,
                                                                 ServiceHandlerRegistry shr) {
    // The WARN key is always present, and is mapped to 0 when nothing is stale.
    return ImmutableMap.of(MessageLevel.WARN, isConfigStale(cmfEM) ? 1 : 0);
  }

  @Override
  public List<Actionable> getActionables(final CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
    return isConfigStale(cmfEM) ? SERVER_RESTART_ACTIONABLE : ImmutableList.<Actionable>of();
  }

  private boolean isConfigStale(final CmfEntityManager cmfEM) {
    return ScmHandler.isConfigStale(cmfEM.getScmConfigProvider());
  }

}
