/*
 * Captures a ZooKeeper follower's JMX metrics as a FollowerMXBean, extending the common server
 * wrapper with quorum address, last queued zxid and pending revalidation count. One factory copies
 * every getter of an existing proxy. The other fetches all listed attributes in one getAttributes
 * call and maps them by name. It then verifies that the required values are present and builds the
 * wrapper from the map. Finally it hands the connection and object name to the superclass setters.
 */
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

public class FollowerMXBeanWrapper
    extends ZooKeeperServerMXBeanWrapper
    implements FollowerMXBean  {
  private static final String LAST_QUEUED_ZXID = "LastQueuedZxid";
  private static final String PENDING_REVALIDATION_COUNT = "PendingRevalidationCount";

  // These are the attributes requested from the Follower MXBean.
  private static final String[] requiredAttributes =
    new String[] {"ClientPort", "Version", "StartTime",
      "MinRequestLatency", "AvgRequestLatency", "MaxRequestLatency",
      "PacketsReceived", "PacketsSent", "OutstandingRequests", "TickTime",
      "MaxClientCnxnsPerHost", "MinSessionTimeout", "MaxSessionTimeout",
      "FsyncThresholdExceedCount", "LastClientResponseSize",
      "MinClientResponseSize", "MaxClientResponseSize", "QuorumAddress",
      LAST_QUEUED_ZXID, PENDING_REVALIDATION_COUNT
    };

  /**
   * Follower-only fields; every server-wide value is passed up to the superclass constructor.
   */
  private final String quorumAddress;
  private final String lastQueuedZxid;
  private final Integer pendingRevalidationCount;

  /**
   * All twenty values are positional and many share a type, so callers must pass them in exactly
   * this order. Swapping two Long arguments, such as minRequestLatency and maxRequestLatency,
   * still compiles but stores the wrong metric.
   */
  FollowerMXBeanWrapper(String clientPort, String version,
    String startTime, Long minRequestLatency,
    Long avgRequestLatency, Long maxRequestLatency, Long packetsReceived,
    Long packetsSent, Long outstandingRequests, Integer tickTime,
    Integer maxClientCnxnsPerHost, Integer minSessionTimeout,
    Integer maxSessionTimeout, Long fsyncThresholdExceedCount,
    Integer lastClientResponseSize, Integer minClientResponseSize,
    Integer maxClientResponseSize, String quorumAddress,
    String lastQueuedZxid, Integer pendingRevalidationCount) {
    // The first seventeen arguments go unchanged to the superclass, in the same order.
    super(clientPort, version,
      startTime, minRequestLatency,
      avgRequestLatency, maxRequestLatency, packetsReceived,
      packetsSent, outstandingRequests, tickTime,
      maxClientCnxnsPerHost, minSessionTimeout, maxSessionTimeout,
      fsyncThresholdExceedCount, lastClientResponseSize,
      minClientResponseSize, maxClientResponseSize);
    this.quorumAddress = quorumAddress;
    this.lastQueuedZxid = lastQueuedZxid;
    this.pendingRevalidationCount = pendingRevalidationCount;
  }

  /**
   * Reads each getter of the proxy once. Unlike the connection-based factory, it runs no presence
   * check and sets no connection or object name on the result.
   */
  public static FollowerMXBeanWrapper create(FollowerMXBean followerMXBeanProxy) {
    Preconditions.checkNotNull(followerMXBeanProxy);

    return new FollowerMXBeanWrapper(
      followerMXBeanProxy.getClientPort(), followerMXBeanProxy.getVersion(),
      followerMXBeanProxy.getStartTime(),
      followerMXBeanProxy.getMinRequestLatency(), followerMXBeanProxy.getAvgRequestLatency(),
      followerMXBeanProxy.getMaxRequestLatency(),
      followerMXBeanProxy.getPacketsReceived(), followerMXBeanProxy.getPacketsSent(),
      followerMXBeanProxy.getOutstandingRequests(), followerMXBeanProxy.getTickTime(),
      followerMXBeanProxy.getMaxClientCnxnsPerHost(), followerMXBeanProxy.getMinSessionTimeout(),
      followerMXBeanProxy.getMaxSessionTimeout(), followerMXBeanProxy.getFsyncThresholdExceedCount(),
      followerMXBeanProxy.getLastClientResponseSize(), followerMXBeanProxy.getMinClientResponseSize(),
      followerMXBeanProxy.getMaxClientResponseSize(),
      followerMXBeanProxy.getQuorumAddress(), followerMXBeanProxy.getLastQueuedZxid(),
      followerMXBeanProxy.getPendingRevalidationCount());
  }

  /**
   * Create a FollowerMXBeanWrapper from an mbsc and the base objectName.
   * @param objectNameBase the JMX object name of the follower MXBean
   * @param mbsc the MBeanServerConnection
   * @return the newly created FollowerMXBeanWrapper
   * @throws JMException if an error occurs with JMX.
   * @throws IOException if an error occurs with IO
   */
  public static FollowerMXBeanWrapper create(
      String objectNameBase,
      MBeanServerConnection mbsc)
      throws JMException, IOException {
    Preconditions.checkNotNull(objectNameBase);
    Preconditions.checkNotNull(mbsc);

    // Requests all twenty attribute names in one round trip. Names the server cannot supply are
    // simply absent from the returned list, so their map lookups below give null.
    AttributeList attrList =
        mbsc.getAttributes(new ObjectName(objectNameBase),
            FollowerMXBeanWrapper.requiredAttributes);

    // There doesn't seem to be an easy way to convert the list of
    // attributes to an object.
    Map<String, Object> attributeValues = Maps.newHashMap();
    for (Attribute attribute : attrList.asList()) {
      attributeValues.put(attribute.getName(), attribute.getValue());
    }
    // Runs before construction, so a response lacking the last queued zxid or the pending
    // revalidation count fails with JMException instead of yielding a wrapper that holds null for
    // them.
    verifyRequiredAttributesPresent(attributeValues);

    // The casts assume the types the server reports; for example, TickTime must be an Integer and
    // PacketsSent a Long. Otherwise a ClassCastException escapes instead of a JMException.
    FollowerMXBeanWrapper followerMXBeanWrapper =
      new FollowerMXBeanWrapper(
        (String) attributeValues.get("ClientPort"),
        (String) attributeValues.get("Version"),
        (String) attributeValues.get("StartTime"),
        (Long) attributeValues.get("MinRequestLatency"),
        (Long) attributeValues.get("AvgRequestLatency"),
        (Long) attributeValues.get("MaxRequestLatency"),
        (Long) attributeValues.get("PacketsReceived"),
        (Long) attributeValues.get("PacketsSent"),
        (Long) attributeValues.get("OutstandingRequests"),
        (Integer) attributeValues.get("TickTime"),
        (Integer) attributeValues.get("MaxClientCnxnsPerHost"),
        (Integer) attributeValues.get("MinSessionTimeout"),
        (Integer) attributeValues.get("MaxSessionTimeout"),
        (Long) attributeValues.get("FsyncThresholdExceedCount"),
        (Integer) attributeValues.get("LastClientResponseSize"),
        (Integer) attributeValues.get("MinClientResponseSize"),
        (Integer) attributeValues.get("MaxClientResponseSize"),
        (String) attributeValues.get("QuorumAddress"),
        (String) attributeValues.get(LAST_QUEUED_ZXID),
        (Integer) attributeValues.get(PENDING_REVALIDATION_COUNT));

    // Only this factory passes the connection and base object name to the superclass, so instances
    // made from a proxy do not carry them.
    followerMXBeanWrapper.setMBeanServerConnection(mbsc);
    followerMXBeanWrapper.setObjectName(objectNameBase);

    return followerMXBeanWrapper;
  }

  /**
   * Verify that all required attributes are present.
   * @param attributeValues a map of attribute values, keyed by the name of the
   *                        attribute
   */
  protected static void verifyRequiredAttributesPresent(
      Map<String, Object> attributeValues) throws JMException {
    // Delegates to the superclass check first, so its JMException is thrown when both sets are
    // incomplete. After that, both follower-specific values must be non-null.
    ZooKeeperServerMXBeanWrapper.verifyRequiredAttributesPresent(attributeValues);

    if (attributeValues.get(LAST_QUEUED_ZXID) == null ||
        attributeValues.get(PENDING_REVALIDATION_COUNT) == null) {
      throw new JMException("Required values not present in FollowerMXBean");
    }
  }

  /**
   * These getters return the values captured at creation; nothing is re-read from JMX.
   */
  public String getQuorumAddress() {
    return quorumAddress;
  }

  public String getLastQueuedZxid() {
    return lastQueuedZxid;
  }

  public Integer getPendingRevalidationCount() {
    return pendingRevalidationCount;
  }
}
