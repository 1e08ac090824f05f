package com.wellerix.navigator.audit;

/**
 * The properties of the audit plugin's client configuration (navigator.client.properties) that
 * the server generates for each audited role: who the role is, where the audit server is, and how
 * events are filtered, tracked and queued.
 */
public enum ClientProperties {
  SERVER_URL("navigator.server.url"),
  /** Socket timeout for calls to the audit server, in milliseconds. */
  SERVER_IO_TIMEOUT("navigator.server.io_timeout", 30000),
  CLUSTER_NAME("navigator.client.cluster_name"),
  SERVICE_NAME("navigator.client.service_name"),
  SERVICE_TYPE("navigator.client.service_type"),
  ROLE_NAME("navigator.client.role_name"),
  ROLE_TYPE("navigator.client.role_type"),
  AUDIT_EVENT_FILTER("navigator.audit_event_filter"),
  AUDIT_EVENT_TRACKER("navigator.audit_event_tracker"),
  /** One of {@link EventFailPolicy}. */
  EVENT_FAIL_POLICY("navigator.audit_queue_policy");

  private final String name;
  private final int defaultInt;

  private ClientProperties(String name) {
    this(name, 0);
  }

  private ClientProperties(String name, int defaultInt) {
    this.name = name;
    this.defaultInt = defaultInt;
  }

  /**
   * The property's key in the client configuration.
   */
  public String getName() {
    return name;
  }

  /**
   * The property's value when the configuration does not set it, for numeric properties.
   */
  public int getInt() {
    return defaultInt;
  }
}
