package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.cmf.node.NodeScanner;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents information about the result of a host ping.
 */
public class HostScanResult {

  /**
   * True when a host with the same name is already present in the host table.
   */
  @JsonProperty
  private final boolean isManaged;  // whether Cloudera Manager is managing the host already.

  /**
   * The hostname as it was queried.
   */
  @JsonProperty
  private final String node;

  /**
   * The resolved name of the host, or a not-available label if it is unknown.
   */
  @JsonProperty
  private final String hostName;

  /**
   * The primary IP address of the host, or a not-available label if it cannot be determined.
   */
  @JsonProperty
  private final String ipAddress;

  /**
   * The primary IP address expressed as a single 64-bit number, or Long.MAX_VALUE if unknown.
   */
  @JsonProperty
  private final long ipAddressAsLong;

  /**
   * The ping latency to the host, or Long.MAX_VALUE if the ping did not succeed.
   */
  @JsonProperty
  private final long latency;

  /**
   * The string representation of the state of the ping operation,
   * as returned by State.toString().
   */
  @JsonProperty
  private final String state;

  /**
   * The human-readable version of the state of the ping operation.
   */
  @JsonProperty
  private final String displayState;

  /**
   * Initialize a new HostScanResult by transforming an existing NodeScanner and information about
   * whether the host is managed.
   */
  public HostScanResult(NodeScanner nodeScanner, boolean isManaged) {
    this.isManaged = isManaged;
    this.node = nodeScanner.getNode();
    String hostName = nodeScanner.getHostname();
    if (hostName != null) {
      this.hostName = hostName;
    } else {
      this.hostName = I18n.t("label.na");
    }
    if (nodeScanner.getAddress() != null) {
      this.ipAddress = nodeScanner.getAddress().getHostAddress();
      // Only dotted IPv4 text yields a number; an IPv6 address is treated as unknown.
      this.ipAddressAsLong = calculateIpAddressAsLong(this.ipAddress);
    } else {
      this.ipAddress = I18n.t("label.na");
      // Long.MAX_VALUE makes hosts without an address sort after every real address.
      this.ipAddressAsLong = Long.MAX_VALUE;
    }
    NodeScanner.State state = nodeScanner.getState();
    if (state == NodeScanner.State.SUCCESS) {
      // The latency is read only on SUCCESS; every other state stores Long.MAX_VALUE so failed
      // pings sort last.
      this.latency = nodeScanner.getLatency().getMillis();
    } else {
      this.latency = Long.MAX_VALUE;
    }
    this.state = state.toString();
    this.displayState = nodeScanner.getDisplayState();
  }

  private long calculateIpAddressAsLong(String ipAddress) {
    if (ipAddress.indexOf(':') >= 0) {
      return Long.MAX_VALUE;
    }
    String addressOctets[] = ipAddress.split("\\.");
    long addressAsLong = 0;
    for (int i = 0; i < addressOctets.length; i++) {
      addressAsLong <<= 8;
      addressAsLong |= Integer.parseInt(addressOctets[i]);
    }
    return addressAsLong;
  }
}
