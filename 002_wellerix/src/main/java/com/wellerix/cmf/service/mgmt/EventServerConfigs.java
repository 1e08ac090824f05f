/*
 * Immutable holder for an event server's host, ingest port, HTTP port and query timeout in
 * milliseconds; values are stored as given, with no range or null checks.
 */
package com.wellerix.cmf.service.mgmt;

/**
 * Wrapper class around the necessary configs to get to an event server.
 */
public class EventServerConfigs {
  private final String host;
  private final int listenPort;
  private final int httpPort;
  private final int queryTimeoutMillis;

  public EventServerConfigs(String host, int port, int httpPort, int queryTimeoutMillis) {
    this.host = host;
    // The constructor's plain port argument is the one getIngestPort returns, not the HTTP port.
    this.listenPort = port;
    this.httpPort = httpPort;
    this.queryTimeoutMillis = queryTimeoutMillis;
  }

  public String getHost() {
    return host;
  }

  public int getIngestPort() {
    return listenPort;
  }

  public int getHttpPort() {
    return httpPort;
  }

  public int getQueryTimeoutMillis() { return queryTimeoutMillis; }
}
