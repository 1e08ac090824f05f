/*
 * Raises a single warning actionable when the SCM server's configuration is stale and a restart is
 * needed. ScmHandler.isConfigStale decides staleness from the SCM config provider and the value
 * store passed to the constructor. getActionables and getAggregateActionableCounts each evaluate
 * it afresh on every call. The count is therefore 1 or 0, and it matches the list as long as
 * staleness does not change between the two calls.
 */
package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public class ServerRestartActionable implements ActionableAggregator {

  private final ScmDbValueStore scmDbValueStore;

  public ServerRestartActionable(ScmDbValueStore scmDbValueStore) {
    this.scmDbValueStore = scmDbValueStore;
  }

  @Override
  public Map<MessageLevel, Integer> getAggregateActionableCounts(
      CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
    // Counts without building the actionable: 1 when stale and 0 otherwise.
    return ImmutableMap.of(MessageLevel.WARN,
        isConfigStale(cmfEM, scmDbValueStore) ? 1 : 0);
  }

  @Override
  public List<Actionable> getActionables(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    if (!isConfigStale(cmfEM, scmDbValueStore)) {
      // Returns an empty immutable list when the configs are fresh.
      return ImmutableList.of();
    }
    MessageWithArgs message = MessageWithArgs.of(
        "message.server.staleConfigsRestartRequired", new String[] {});
    MessageWithArgs details = MessageWithArgs.of(
        "message.server.restartHelp", new String[] {});

    DbConfigContainerConfigProvider scmConfigProvider =
        cmfEM.getScmConfigProvider();

    boolean suppressed = shr.getScmHandler().isSuppressed(
        ActionableMetadata.SCM_SERVER_RESTART,
        scmConfigProvider);
    ValidationContext validationContext = ValidationContext.of(
        scmConfigProvider.getConfigContainer());
    Validation validation = Validation.warning(validationContext, message);
    validation = new Validation(ActionableMetadata.SCM_SERVER_RESTART,
        suppressed, validation);

    // The facets carry only the message type and no entity, so this actionable is not tied to any
    // host or cluster.
    FacetableAttributes metadata = FacetableAttributes.of(
        MessageType.STALE_SCM_CONFIGS);
    return ImmutableList.of(new Actionable(validation,
        message, details, Actionable.NO_LINK, metadata));
  }

  /**
   * Both public methods go through this one staleness check, so they judge staleness by the same
   * inputs.
   */
  private boolean isConfigStale(CmfEntityManager cmfEM,
          ScmDbValueStore scmDbValueStore) {
    return ScmHandler.isConfigStale(
        cmfEM.getScmConfigProvider(), scmDbValueStore);
  }
}
