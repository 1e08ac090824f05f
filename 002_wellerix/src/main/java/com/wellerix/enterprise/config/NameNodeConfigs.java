/*
 * Holds, unchanged after construction, the connection settings for one NameNode: its host, HTTP,
 * HTTPS and RPC ports, principal, image transfer timeout, security flag and RPC protection.
 */
package com.wellerix.enterprise.config;

/**
 * The settings needed to talk to a NameNode.
 */
public class NameNodeConfigs {
  private final String hostname;
  private final int httpPort;
  private final int httpsPort;
  private final int rpcPort;
  private final String principal;
  /**
   * In milliseconds.
   */
  private final long imageTransferTimeoutMs;
  private final boolean secured;
  private final String rpcProtection;
  private final boolean httpsEnabled;

  /**
   * Stores each argument as given, without checks, so null strings and any port numbers are kept.
   */
  public NameNodeConfigs(String hostname, int httpPort, int httpsPort, int rpcPort,
      String principal, long imageTransferTimeoutMs, boolean secured,
      String rpcProtection, boolean httpsEnabled) {
    this.hostname = hostname;
    this.httpPort = httpPort;
    this.httpsPort = httpsPort;
    this.rpcPort = rpcPort;
    this.principal = principal;
    this.imageTransferTimeoutMs = imageTransferTimeoutMs;
    this.secured = secured;
    this.rpcProtection = rpcProtection;
    this.httpsEnabled = httpsEnabled;
  }

  public String getHostname() {
    return hostname;
  }

  /** Whether the NameNode uses Kerberos. */
  public boolean isSecured() {
    return secured;
  }
}
