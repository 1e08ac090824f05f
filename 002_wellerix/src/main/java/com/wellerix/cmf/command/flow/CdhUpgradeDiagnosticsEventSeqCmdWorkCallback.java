/*
 * Callback that, when the work finishes, stores one diagnostics event for an upgrade. The event
 * records the old and new versions, the cluster uuid and the output's message.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.CdhUpgradeDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

public class CdhUpgradeDiagnosticsEventSeqCmdWorkCallback
    extends DiagnosticEventSeqCmdWorkCallback {

  private String toVersion;
  private String fromVersion;
  private String clusterUuid;

  public CdhUpgradeDiagnosticsEventSeqCmdWorkCallback(
      @JsonProperty("eventType") Enums.DiagnosticsEventType eventType,
      @JsonProperty("fromVersion") String fromVersion,
      @JsonProperty("toVersion") String toVersion,
      @JsonProperty("clusterUuid") String clusterUuid) {
    super(eventType);
    this.clusterUuid = clusterUuid;
    this.fromVersion = fromVersion;
    this.toVersion = toVersion;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    CmfEntityManager em = ctx.getCmfEM();
    // Persist the DiagnosticsEvent resulting from the command
    List<MessageWithArgs> messages = Lists.newArrayList();
    messages.add(output.getMessage());
    // The phase comes from the inherited getEventPhase and is used twice: in the event name and in
    // the details.
    Enums.DiagnosticsEventPhase phase = getEventPhase(output);
    DbDiagnosticsEvent builder =  DbDiagnosticsEvent.builder()
        .eventName(getEventType(), phase)
        .detailsEvent(CdhUpgradeDiagnosticsEventDetails.of(phase,
            fromVersion, toVersion, clusterUuid, messages))
        .build();
    // The event is persisted through the work context's entity manager.
    em.persistEntity(builder);
  }
}
