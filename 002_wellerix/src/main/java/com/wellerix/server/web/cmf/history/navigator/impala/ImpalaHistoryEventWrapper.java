/*
 * Adapts one Avro Impala audit event to the generic history event view, mostly by passing each
 * field straight through. wrap stores the event and every getter reads from it, so wrap must run
 * before any getter, or the getter throws a NullPointerException. A later wrap replaces the event
 * for all getters.
 */
package com.wellerix.server.web.cmf.history.navigator.impala;

import com.wellerix.navigator.ipc.AvroImpalaAuditEvent;
import com.wellerix.server.web.cmf.history.HistoryEventWrapper;
import com.google.common.collect.Maps;

import java.util.Map;

public class ImpalaHistoryEventWrapper implements HistoryEventWrapper<AvroImpalaAuditEvent> {

  private AvroImpalaAuditEvent event;

  @Override
  public void wrap(AvroImpalaAuditEvent event) {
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

  /**
   * For database "sales" and table "orders" the result is "sales:orders"; string concatenation
   * turns a null part into "null", as in "sales:null".
   */
  @Override
  public String getResource() {
    // The resource is the table, prepend with the database name and a colon.
    return event.getDatabaseName() + ":" + event.getTableName();
  }

  @Override
  public Long getTimestamp() {
    return event.getEventTime();
  }

  @Override
  public boolean getAllowed() {
    return event.getAllowed();
  }

  public String getDatabase() {
    return event.getDatabaseName();
  }

  public String getTable() {
    return event.getTableName();
  }

  public String getObjectType() {
    return event.getObjectType();
  }

  @Override
  public String getOperationText() {
    return event.getOperationText();
  }

  public String getStatus() {
    return event.getStatus();
  }

  public String getPrivilege() {
    return event.getPrivilege();
  }

  public String getSessionId() {
    return event.getSessionId();
  }

  public String getQueryId() {
    return event.getQueryId();
  }

  /**
   * Builds a new map on each call, so callers may change it freely. All eight snake_case keys are
   * always present, and HashMap lets their values be null when the event lacks that field.
   */
  @Override
  public Map<String, String> getExtraValues() {
    Map<String, String> extraValues = Maps.newHashMap();
    extraValues.put("database_name", event.getDatabaseName());
    extraValues.put("table_name", event.getTableName());
    extraValues.put("object_type", event.getObjectType());
    extraValues.put("operation_text", event.getOperationText());
    extraValues.put("query_id", event.getQueryId());
    extraValues.put("session_id", event.getSessionId());
    extraValues.put("status", event.getStatus());
    extraValues.put("privilege", event.getPrivilege());
    return extraValues;
  }

}
