/*
 * Adapts one AvroHiveAuditEvent to the generic history event accessors through a single mutable
 * field. wrap must precede every getter, since an unset field makes each getter throw
 * NullPointerException. Rewrapping replaces the event, so one instance can be reused. Unlike the
 * HBase and HDFS wrappers, this one passes through the event's operation text.
 */
package com.wellerix.server.web.cmf.history.navigator.hive;

import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.wellerix.server.web.cmf.history.HistoryEventWrapper;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An {@link HistoryEventWrapper} for {@link AvroHiveAuditEvent}
 */
public class HiveHistoryEventWrapper
  implements HistoryEventWrapper<AvroHiveAuditEvent> {

  private AvroHiveAuditEvent event;

  @Override
  public void wrap(AvroHiveAuditEvent event) {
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
    // Database sales with table orders gives "sales:orders"; a null part is rendered as "null" by
    // concatenation.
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

  public String getResourcePath() {
    return event.getResourcePath();
  }

  public String getObjectType() {
    return event.getObjectType();
  }

  @Override
  public String getOperationText() {
    // Returns the event's own value, which may be null, where the HBase and HDFS wrappers always
    // return null.
    return event.getOperationText();
  }

  @Override
  public Map<String, String> getExtraValues() {
    // A fresh map per call with five fixed keys; the object type and operation text are included
    // here, and null values are stored as they are.
    Map<String, String> extraValues = Maps.newHashMap();
    extraValues.put("database_name", event.getDatabaseName());
    extraValues.put("table_name", event.getTableName());
    extraValues.put("object_type", event.getObjectType());
    extraValues.put("operation_text", event.getOperationText());
    extraValues.put("resource_path", event.getResourcePath());
    return extraValues;
  }

}
