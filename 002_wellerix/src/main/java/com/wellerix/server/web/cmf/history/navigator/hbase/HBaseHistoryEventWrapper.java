/*
 * Adapts one AvroHBaseAuditEvent to the generic history event accessors by holding it in a single
 * mutable field. wrap must run before any getter, because each getter reads that field and throws
 * NullPointerException while it is unset. A later wrap replaces the held event, so one wrapper can
 * be reused for successive events.
 */
package com.wellerix.server.web.cmf.history.navigator.hbase;

import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.wellerix.server.web.cmf.history.HistoryEventWrapper;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An {@link HistoryEventWrapper} for {@link AvroHBaseAuditEvent}
 */
public class HBaseHistoryEventWrapper
  implements HistoryEventWrapper<AvroHBaseAuditEvent> {

  private AvroHBaseAuditEvent event;

  @Override
  public void wrap(AvroHBaseAuditEvent event) {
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
    // Joins table, family and qualifier: table t1, family cf and qualifier q give "t1 cf:q". Java
    // string concatenation renders a null part as "null".
    return event.getTableName() + " " + event.getFamily() + ":" +
      event.getQualifier();
  }

  public String getFamily() {
    return event.getFamily();
  }

  public String getQualifier() {
    return event.getQualifier();
  }

  public String getTable() {
    return event.getTableName();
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
    // Not applicable for hbase events.
    return null;
  }

  @Override
  public Map<String, String> getExtraValues() {
    // Builds a new HashMap on each call, so the caller owns it; a null field is stored as a null
    // value under its fixed key.
    Map<String, String> extraValues = Maps.newHashMap();
    extraValues.put("table_name", event.getTableName());
    extraValues.put("family", event.getFamily());
    extraValues.put("qualifier", event.getQualifier());
    return extraValues;
  }

}
