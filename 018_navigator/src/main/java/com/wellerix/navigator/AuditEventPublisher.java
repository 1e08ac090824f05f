package com.wellerix.navigator;

import com.wellerix.navigator.model.NavigatorAuditEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to log audit events to the audit stream loggers. There are two loggers used here:
 *  1) auditStream: This is the general Json logger
 *  2) auditStreamEnVision: This is the logger for RSA envision format
 *
 * RSA EnVision format: Cloudera|Navigator|1|
 *   + comma separated "key=value" pairs. Only entries that have a non-null value are added.
 */
public class AuditEventPublisher {

  public static final String AUDIT_STREAM_LOGGER_NAME = "auditStream";
  private static final Logger AUDIT_STREAM_LOGGER = LoggerFactory.getLogger(AUDIT_STREAM_LOGGER_NAME);
  public static final String RSA_AUDIT_STREAM_LOGGER_NAME = "auditStreamEnVision";
  private static final Logger RSA_AUDIT_STREAM_LOGGER = LoggerFactory.getLogger(RSA_AUDIT_STREAM_LOGGER_NAME);
  public static final String RSA_AUDIT_SCHEMA_VERSION = "1";
  /**
   * HTML escaping is off so characters such as < and = reach the audit log as written, not as
   * unicode escapes.
   */
  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

  public void publish(List<NavigatorAuditEvent> auditEvents) {
    // Skipping the whole loop when neither logger has trace enabled avoids fetching canonical
    // attributes and building JSON that would only be thrown away.
    if(!AUDIT_STREAM_LOGGER.isTraceEnabled() && !RSA_AUDIT_STREAM_LOGGER.isTraceEnabled()) {
      return;
    }
    for(NavigatorAuditEvent event : auditEvents) {
      // Both formats are built from this one map, so the JSON line and the EnVision line of an
      // event always carry the same attributes.
      Map<String, String> attrs = event.getCanonicalAttributes();
      if(AUDIT_STREAM_LOGGER.isTraceEnabled()) {
        AUDIT_STREAM_LOGGER.trace(gson.toJson(attrs));
      }
      if(RSA_AUDIT_STREAM_LOGGER.isTraceEnabled()) {
        RSA_AUDIT_STREAM_LOGGER.trace(enVisionFormat(attrs));
      }
    }
  }

  /**
   * Output has the form Cloudera|Navigator|1|key="value",key2="value2"; values are JSON-quoted so
   * commas or quotes inside them stay inside a value. Null values are dropped, and an empty map
   * yields only the header.
   */
  protected String enVisionFormat(Map<String, String> attrs) {
    StringBuilder sb = new StringBuilder("Cloudera|Navigator|")
      .append(RSA_AUDIT_SCHEMA_VERSION).append("|");
    boolean isFirst = true;
    for(Map.Entry<String, String> entry : attrs.entrySet()) {
      String value = entry.getValue();
      if(value == null) {
        continue;
      }
      // The separator goes before every entry but the first written, so a skipped null leaves no
      // stray or doubled comma.
      if(!isFirst) {
        sb.append(',');
      } else {
        isFirst = false;
      }
      sb.append(entry.getKey()).append('=');
      sb.append(gson.toJson(value));
    }
    return sb.toString();
  }
}
