/*
 * Adapts one AvroHdfsAuditEvent to the generic history event accessors through a single mutable
 * field. wrap has to come before any getter, which would otherwise dereference a null event and
 * throw. Calling wrap again swaps in the next event, so an instance can be reused.
 */
package com.wellerix.server.web.cmf.history.navigator.hdfs;

import com.wellerix.navigator.ipc.AvroHdfsAuditEvent;
import com.wellerix.server.web.cmf.history.HistoryEventWrapper;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An {@link HistoryEventWrapper} for
 * a {@link AvroHdfsAuditEvent}
 */
public class HdfsHistoryEventWrapper
  implements HistoryEventWrapper<AvroHdfsAuditEvent> {

  private AvroHdfsAuditEvent event;

  @Override
  public void wrap(AvroHdfsAuditEvent event) {
    this.event = event;
  }

  @Override
  public String getService() {
    return event.getServiceName();
  }

  @Override
  public String getUsername() {
    return event.getUsername();
  }

  @Override
  public String getImpersonator() {
    return event.getImpersonator();
  }

  @Override
  public String getCommand() {
    return event.getOperation();
  }

  @Override
  public String getIpAddress() {
    return event.getIpAddress();
  }

  @Override
  public String getResource() {
    // The arrow form appears only when a destination exists: src /a with dest /b gives "/a -> /b",
    // and src /a with null dest gives "/a".
    return event.getDest() != null ?
      event.getSrc() + " -> " + event.getDest() : event.getSrc();
  }

  public String getSrc() {
    return event.getSrc();
  }

  public String getDest() {
    return event.getDest();
  }

  public String getPermissions() {
    return event.getPermissions();
  }

  @Override
  public Long getTimestamp() {
    return event.getEventTime();
  }

  @Override
  public boolean getAllowed() {
    return event.getAllowed();
  }

  @Override
  public String getOperationText() {
    // Not applicable for hdfs events.
    return null;
  }

  @Override
  public Map<String, String> getExtraValues() {
    // A new map per call; delegation_token_id is reachable only here, as the wrapper has no
    // dedicated getter for it, and null values are kept.
    Map<String, String> extraValues = Maps.newHashMap();
    extraValues.put("src", event.getSrc());
    extraValues.put("dest", event.getDest());
    extraValues.put("permissions", event.getPermissions());
    extraValues.put("delegation_token_id", event.getDelegationTokenId());
    return extraValues;
  }

}
