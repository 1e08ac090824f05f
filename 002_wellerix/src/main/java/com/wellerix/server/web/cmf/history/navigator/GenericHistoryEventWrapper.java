package com.wellerix.server.web.cmf.history.navigator;

import com.wellerix.navigator.ipc.AvroGenericAuditEvent;
import com.wellerix.server.web.cmf.history.HistoryEventWrapper;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An {@link HistoryEventWrapper} for an {@link AvroGenericAuditEvent}, the audit event of a
 * service type that has no event type of its own; its fields beyond the common ones are its extra
 * values.
 */
public class GenericHistoryEventWrapper implements HistoryEventWrapper<AvroGenericAuditEvent> {

  private AvroGenericAuditEvent event;

  @Override
  public void wrap(AvroGenericAuditEvent event) {
    this.event = event;
  }

  private static String str(Object value) {
    return value == null ? null : value.toString();
  }

  @Override
  public String getService() {
    return str(event.getServiceName());
  }

  @Override
  public String getUsername() {
    return str(event.getUsername());
  }

  @Override
  public String getImpersonator() {
    return str(event.getImpersonator());
  }

  @Override
  public String getCommand() {
    return str(event.getOperation());
  }

  @Override
  public String getIpAddress() {
    return str(event.getIpAddress());
  }

  /**
   * A generic event names no resource.
   */
  @Override
  public String getResource() {
    return null;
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
    return null;
  }

  /**
   * A new mutable map on each call, holding the event's extra values as strings.
   */
  @Override
  public Map<String, String> getExtraValues() {
    Map<String, String> extraValues = Maps.newHashMap();
    if (event.getExtraValues() != null) {
      for (Map.Entry<?, ?> e : event.getExtraValues().entrySet()) {
        extraValues.put(str(e.getKey()), str(e.getValue()));
      }
    }
    return extraValues;
  }
}
