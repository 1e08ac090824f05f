package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Provides an implementation of ZooKeeperServerMXBean holding a snapshot
 * of the attributes of a similar MBean, which may be running in a remote
 * JVM. The reset operations are forwarded to the remote MBean.
 */
public class ZooKeeperServerMXBeanWrapper implements ZooKeeperServerMXBean {
  /**
   * Attributes requested by this wrapper.
   */
  private static final String[] requiredAttributes =
    {
      "ClientPort",
      "Version",
      "StartTime",
      "MinRequestLatency",
      "AvgRequestLatency",
      "MaxRequestLatency",
      "PacketsReceived",
      "PacketsSent",
      "OutstandingRequests",
      "TickTime",
      "MaxClientCnxnsPerHost",
      "MinSessionTimeout",
      "MaxSessionTimeout",
      "QuorumAddress",
      "FsyncThresholdExceedCount",
      "LastClientResponseSize",
      "MinClientResponseSize",
      "MaxClientResponseSize",
      };

  /** The client port of the server. */
  private final String clientPort;

  /** The version of the server. */
  private final String version;

  /** The start time of the server. */
  private final String startTime;

  /** The minimum request latency. */
  private final Long minRequestLatency;

  /** The average request latency. */
  private final Long avgRequestLatency;

  /** The maximum request latency. */
  private final Long maxRequestLatency;

  /** The number of packets received. */
  private final Long packetsReceived;

  /** The number of packets sent. */
  private final Long packetsSent;

  /** Outstanding requests. */
  private final Long outstandingRequests;

  /** The tick time. */
  private final Integer tickTime;

  /** The max client connections per host. */
  private final Integer maxClientCnxnsPerHost;

  /** The minimum session timeout. */
  private final Integer minSessionTimeout;

  /** The maximum session timeout. */
  private final Integer maxSessionTimeout;

  /** The number of times the server exceeded the fsync threshold. */
  private final Long fsyncThresholdExceedCount;

  /**
   * The size of the last client response
   */
  private final Integer lastClientResponseSize;

  /**
   * The minimum client response size
   */
  private final Integer minClientResponseSize;

  /**
   * The maximum client response size
   */
  private final Integer maxClientResponseSize;

  // The below are set only for ZooKeeperServerMXBeanWrapper
  // instances created using the static create(objectName, mbsc)
  // factory method.

  /** The MBeanServerConnection to use for invoking its methods. */
  private MBeanServerConnection mbsc;

  /** The objectName of the ZooKeeper MBean. */
  private String objectName;

  /**
   * Creates a new instance of ZooKeeperServerMXBeanWrapper.
   *
   * @param clientPort the client port of the server
   * @param version the version of the server
   * @param startTime the start time of the server
   * @param minRequestLatency the minimum request latency
   * @param avgRequestLatency the average request latency
   * @param maxRequestLatency the maximum request latency
   * @param packetsReceived the number of packets received
   * @param packetsSent the number of packets sent
   * @param outstandingRequests outstanding requests
   * @param tickTime the tick time
   * @param maxClientCnxnsPerHost max client connections per host
   * @param minSessionTimeout the minimum client session timeout
   * @param maxSessionTimeout the maximum client session timeout
   * @param fsyncExceededThresholds the count exceeded thresholds
   * @param lastClientResponseSize the size of the last client response
   * @param minClientResponseSize the min size of the a client response
   * @param maxClientResponseSize the max size of the a client response
   */
  ZooKeeperServerMXBeanWrapper(String clientPort,
                               String version,
                               String startTime,
                               Long minRequestLatency,
                               Long avgRequestLatency,
                               Long maxRequestLatency,
                               Long packetsReceived,
                               Long packetsSent,
                               Long outstandingRequests,
                               Integer tickTime,
                               Integer maxClientCnxnsPerHost,
                               Integer minSessionTimeout,
                               Integer maxSessionTimeout,
                               Long fsyncExceededThresholds,
                               Integer lastClientResponseSize,
                               Integer minClientResponseSize,
                               Integer maxClientResponseSize) {
    this.clientPort = clientPort;
    this.version = version;
    this.startTime = startTime;
    this.minRequestLatency = minRequestLatency;
    this.avgRequestLatency = avgRequestLatency;
    this.maxRequestLatency = maxRequestLatency;
    this.packetsReceived = packetsReceived;
    this.packetsSent = packetsSent;
    this.outstandingRequests = outstandingRequests;
    this.tickTime = tickTime;
    this.maxClientCnxnsPerHost = maxClientCnxnsPerHost;
    this.minSessionTimeout = minSessionTimeout;
    this.maxSessionTimeout = maxSessionTimeout;
    this.fsyncThresholdExceedCount = fsyncExceededThresholds;
    this.lastClientResponseSize = lastClientResponseSize;
    this.minClientResponseSize = minClientResponseSize;
    this.maxClientResponseSize = maxClientResponseSize;
  }

  /**
   * Creates a new instance of ZooKeeperServerMXBeanWrapper using the
   * MXBean interface proxy object passed to this method.  The values
   * returned by the getters of the new object are read from the proxy
   * once, when this method is called.
   *
   * @param zooKeeperServerMXBeanProxy an instance of an MBean (of
   * interface type ZooKeeperServerMXBean) implemented by ZooKeeper
   * to track it's status.
   *
   * @return a non null instance of ZooKeeperServerMXBeanWrapper holding
   * the values read from the proxy object.
   */
  public static ZooKeeperServerMXBeanWrapper create(ZooKeeperServerMXBean zooKeeperServerMXBeanProxy) {
    // A null proxy fails here with a NullPointerException rather than later inside a getter call.
    Preconditions.checkNotNull(zooKeeperServerMXBeanProxy);

    // Each getter is called exactly once, so the values form a snapshot; later changes on the
    // server are not seen. Instances built this way never get an MBeanServerConnection or
    // objectName, so the reset operations have nothing to forward to.
    ZooKeeperServerMXBeanWrapper zooKeeperServerMXBeanWrapper =
        new ZooKeeperServerMXBeanWrapper(
            zooKeeperServerMXBeanProxy.getClientPort(),
            zooKeeperServerMXBeanProxy.getVersion(),
            zooKeeperServerMXBeanProxy.getStartTime(),
            zooKeeperServerMXBeanProxy.getMinRequestLatency(),
            zooKeeperServerMXBeanProxy.getAvgRequestLatency(),
            zooKeeperServerMXBeanProxy.getMaxRequestLatency(),
            zooKeeperServerMXBeanProxy.getPacketsReceived(),
            zooKeeperServerMXBeanProxy.getPacketsSent(),
            zooKeeperServerMXBeanProxy.getOutstandingRequests(),
            zooKeeperServerMXBeanProxy.getTickTime(),
            zooKeeperServerMXBeanProxy.getMaxClientCnxnsPerHost(),
            zooKeeperServerMXBeanProxy.getMinSessionTimeout(),
            zooKeeperServerMXBeanProxy.getMaxSessionTimeout(),
            zooKeeperServerMXBeanProxy.getFsyncThresholdExceedCount(),
            zooKeeperServerMXBeanProxy.getLastClientResponseSize(),
            zooKeeperServerMXBeanProxy.getMinClientResponseSize(),
            zooKeeperServerMXBeanProxy.getMaxClientResponseSize());

    return zooKeeperServerMXBeanWrapper;
  }

  /**
   * Creates and returns a new instance of ZooKeeperServerMXBeanWrapper that
   * corresponds to the ZooKeeper server MXBean which can be accessed via
   * the MBeanServerConnection.
   *
   * @param objectName the objectName of the ZooKeeper server MXBean
   * @param mbsc MBeanServerConnection that can be used to communicate
   * with the MBeanServer hosting the ZooKeeper MBean at objectName
   * @return a non null instance of ZooKeeperServerMXBeanWrapper holding
   * the attribute values read from the remote MBean.
   *
   * @throws JMException if an MBean of the type expected by this
   * method is not present / reachable at objectName or does not have
   * the expected attributes.
   * @throws IOException if communication with the MBeanServer fails.
   */
  public static ZooKeeperServerMXBeanWrapper create(String objectName, MBeanServerConnection mbsc)
      throws JMException, IOException {
    Preconditions.checkNotNull(objectName);
    Preconditions.checkNotNull(mbsc);

    // All attributes are fetched in one round trip. An attribute the MBean lacks is left out of
    // the returned list rather than raising an error, which is why presence is checked afterwards.
    AttributeList attrList =
      mbsc.getAttributes(new ObjectName(objectName),
                         requiredAttributes);

    // The list is keyed by name so that order and missing entries in the returned list do not
    // matter to the casts below.
    Map<String, Object> attributeValues = Maps.newHashMap();

    for (Attribute attribute : attrList.asList()) {
      attributeValues.put(attribute.getName(), attribute.getValue());
    }

    // Only the first thirteen attributes must be present. The fsync count and the client response
    // sizes may be absent and then reach the constructor as null.
    verifyRequiredAttributesPresent(attributeValues);

    // The casts must match the types the MBean reports. For example, a TickTime reported as a Long
    // would throw ClassCastException here, not JMException.
    ZooKeeperServerMXBeanWrapper zooKeeperServerMXBeanWrapper =
        new ZooKeeperServerMXBeanWrapper(
            (String)attributeValues.get("ClientPort"),
            (String)attributeValues.get("Version"),
            (String)attributeValues.get("StartTime"),
            (Long)attributeValues.get("MinRequestLatency"),
            (Long)attributeValues.get("AvgRequestLatency"),
            (Long)attributeValues.get("MaxRequestLatency"),
            (Long)attributeValues.get("PacketsReceived"),
            (Long)attributeValues.get("PacketsSent"),
            (Long)attributeValues.get("OutstandingRequests"),
            (Integer)attributeValues.get("TickTime"),
            (Integer)attributeValues.get("MaxClientCnxnsPerHost"),
            (Integer)attributeValues.get("MinSessionTimeout"),
            (Integer)attributeValues.get("MaxSessionTimeout"),
            (Long)attributeValues.get("FsyncThresholdExceedCount"),
            (Integer)attributeValues.get("LastClientResponseSize"),
            (Integer)attributeValues.get("MinClientResponseSize"),
            (Integer)attributeValues.get("MaxClientResponseSize"));

    // These are set only after construction and verification succeed, so a wrapper that failed to
    // build never holds a connection.
    zooKeeperServerMXBeanWrapper.setMBeanServerConnection(mbsc);
    zooKeeperServerMXBeanWrapper.setObjectName(objectName);

    return zooKeeperServerMXBeanWrapper;
  }

  /**
   * Verifies that the core attributes (ClientPort through
   * MaxSessionTimeout) are present.  If any of them is missing,
   * a JMException is thrown.
   *
   * @param attributeValues the attribute values map to verify.
   *
   * @throws JMException if any of the required attributes are not
   * present in the attributeValues map.
   */
  protected static void verifyRequiredAttributesPresent(Map<String, Object> attributeValues)
    throws JMException {
      // Absent and null-valued attributes are treated alike, since Map.get returns null in both
      // cases.
      if ((attributeValues.get("ClientPort") == null) ||
          (attributeValues.get("Version") == null) ||
          (attributeValues.get("StartTime") == null) ||
          (attributeValues.get("MinRequestLatency") == null) ||
          (attributeValues.get("AvgRequestLatency") == null) ||
          (attributeValues.get("MaxRequestLatency") == null) ||
          (attributeValues.get("PacketsReceived") == null) ||
          (attributeValues.get("PacketsSent") == null) ||
          (attributeValues.get("OutstandingRequests") == null) ||
          (attributeValues.get("TickTime") == null) ||
          (attributeValues.get("MaxClientCnxnsPerHost") == null) ||
          (attributeValues.get("MinSessionTimeout") == null) ||
          (attributeValues.get("MaxSessionTimeout") == null)) {
        throw new JMException("Required values not present in ZooKeeperServerMXBean");
      }
  }

  /**
   * Sets the mbsc to be used by instances of this class to communicate
   * with a remote MBeanServer.
   *
   * @param mbsc MBeanServerConnection to use for communicating with
   * a remote MBeanServer.
   */
  protected void setMBeanServerConnection(MBeanServerConnection mbsc) {
    // This stays null for snapshots built from a proxy, and the reset methods pass it on
    // unchecked.
    this.mbsc = mbsc;
  }

  /**
   * Sets the objectName of the remote ZooKeeper MBean that this
   * object forwards its reset operations to.
   *
   * @param objectName the objectName of the remote ZooKeeper MBean.
   */
  protected void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  @Override
  public String getClientPort() {
    return clientPort;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getStartTime() {
    return startTime;
  }

  @Override
  public Long getMinRequestLatency() {
    return minRequestLatency;
  }

  @Override
  public Long getAvgRequestLatency() {
    return avgRequestLatency;
  }

  @Override
  public Long getMaxRequestLatency() {
    return maxRequestLatency;
  }

  @Override
  public Long getPacketsReceived() {
    return packetsReceived;
  }

  @Override
  public Long getPacketsSent() {
    return packetsSent;
  }

  @Override
  public Long getOutstandingRequests() {
    return outstandingRequests;
  }

  @Override
  public Integer getTickTime() {
    return tickTime;
  }

  @Override
  public Integer getMaxClientCnxnsPerHost() {
    return maxClientCnxnsPerHost;
  }

  @Override
  public Integer getMinSessionTimeout() {
    return minSessionTimeout;
  }

  @Override
  public Integer getMaxSessionTimeout() {
    return maxSessionTimeout;
  }

  @Override
  public void resetStatistics() {
    // This is forwarded to the remote MBean, not applied to this snapshot, so the getters keep
    // returning the values read at creation.
    ZooKeeperJmxUtil.doMBeanOperation("resetStatistics", objectName, mbsc);
  }

  @Override
  public void resetLatency() {
    ZooKeeperJmxUtil.doMBeanOperation("resetLatency", objectName, mbsc);
  }

  @Override
  public void resetMaxLatency() {
    ZooKeeperJmxUtil.doMBeanOperation("resetMaxLatency", objectName, mbsc);
  }

  @Override
  public Long getFsyncThresholdExceedCount() {
    return fsyncThresholdExceedCount;
  }

  @Override
  public Integer getLastClientResponseSize() {
    return lastClientResponseSize;
  }

  @Override
  public Integer getMinClientResponseSize() {
    return minClientResponseSize;
  }

  @Override
  public Integer getMaxClientResponseSize() {
    return maxClientResponseSize;
  }
}
