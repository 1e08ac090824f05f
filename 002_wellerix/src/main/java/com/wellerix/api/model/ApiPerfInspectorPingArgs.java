/*
 * Holds options for a ping check: how many pings to send, the packet size and a timeout. Its
 * fields start at the declared defaults, so an untouched instance already means 10 pings of 56
 * bytes with a 10-second timeout. JAXB binds it to the perfInspectorPingArgs root element.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "perfInspectorPingArgs")
public class ApiPerfInspectorPingArgs {
  public static final int DEFAULT_PING_TIMEOUT_SECS = 10;
  public static final int DEFAULT_PING_COUNT = 10;
  public static final int DEFAULT_PING_PACKET_SIZE_BYTES = 56;
  /**
   * The MAX constants are published limits, but no setter here checks values against them. A
   * caller that needs them enforced must compare values itself.
   */
  public static final int MAX_PING_TIMEOUT_SECS = 60;
  public static final int MAX_PING_PACKET_SIZE_BYTES = 65507;
  public static final int MAX_PING_PACKETS_PER_SECOND = 10;
  /**
   * Setters accept null and replace the default. An explicitly nulled count therefore compares
   * unequal to an untouched default of 10.
   */
  private Integer pingCount = DEFAULT_PING_COUNT;
  private Integer pingPacketSizeBytes = DEFAULT_PING_PACKET_SIZE_BYTES;
  private Integer pingTimeoutSecs = DEFAULT_PING_TIMEOUT_SECS;

  public ApiPerfInspectorPingArgs() {
  }

  public Integer getPingCount() {
    return pingCount;
  }

  public void setPingCount(Integer pingCount) {
    this.pingCount = pingCount;
  }

  public Integer getPingPacketSizeBytes() {
    return pingPacketSizeBytes;
  }

  public void setPingPacketSizeBytes(Integer pingPacketSizeBytes) {
    this.pingPacketSizeBytes = pingPacketSizeBytes;
  }

  public Integer getPingTimeoutSecs() {
    return pingTimeoutSecs;
  }

  public void setPingTimeoutSecs(Integer pingTimeoutSecs) {
    this.pingTimeoutSecs = pingTimeoutSecs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiPerfInspectorPingArgs that = (ApiPerfInspectorPingArgs) o;
    return Objects.equal(pingCount, that.pingCount) &&
        Objects.equal(pingPacketSizeBytes, that.pingPacketSizeBytes) &&
        Objects.equal(pingTimeoutSecs, that.pingTimeoutSecs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(pingCount, pingPacketSizeBytes, pingTimeoutSecs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("pingCount", pingCount)
        .add("pingPacketSizeBytes", pingPacketSizeBytes)
        .add("pingTimeoutSecs", pingTimeoutSecs)
        .toString();
  }
}
