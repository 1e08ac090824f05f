/*
 * Builds a fixed snapshot of a ZooKeeper observer's JMX metrics, either by copying each getter of
 * an ObserverMXBean or by reading the values by name over an MBeanServerConnection. The connection
 * path fetches every name in requiredAttributes in one getAttributes call and gathers the results
 * into a map. It rejects the result through verifyRequiredAttributesPresent if a required value is
 * null, casts each value to its declared type, and then hands the connection and object name to
 * the new wrapper. Unlike the leader wrapper, both observer-only values are plain attributes, so
 * no operation is invoked.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.AVG_REQUEST_LATENCY;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.CLIENT_PORT;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.FSYNC_THRESHOLD_EXCEED_COUNT;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.LAST_CLIENT_RESPONSE_SIZE;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.MAX_CLIENT_CONNECTIONS_PER_HOST;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.MAX_CLIENT_RESPONSE_SIZE;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.MAX_REQUEST_LATENCY;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.MAX_SESSION_TIMEOUT;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.MIN_CLIENT_RESPONSE_SIZE;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.MIN_REQUEST_LATENCY;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.MIN_SESSION_TIMEOUT;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.OUTSTANDING_REQUESTS;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.PACKETS_RECEIVED;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.PACKETS_SENT;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.QUORUM_ADDRESS;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.START_TIME;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.TICK_TIME;
import static com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerConstants.VERSION;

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
 * An implementation of an ObserverMXBean.
 * <p>
 * Can be created via a proxy, or by connecting to an MBeanServer.
 */
public class ObserverMXBeanWrapper extends ZooKeeperServerMXBeanWrapper
    implements ObserverMXBean {

  // Constants used to access attributes from MBeanServerConnection
  private static final String PENDING_REVALIDATION_COUNT = "PendingRevalidationCount";

  // Attributes read from the MBeanServerConnection to populate the Observer mxbean wrapper
  private static final String[] requiredAttributes = {
      CLIENT_PORT,
      VERSION,
      START_TIME,
      MIN_REQUEST_LATENCY,
      AVG_REQUEST_LATENCY,
      MAX_REQUEST_LATENCY,
      PACKETS_RECEIVED,
      PACKETS_SENT,
      OUTSTANDING_REQUESTS,
      TICK_TIME,
      MAX_CLIENT_CONNECTIONS_PER_HOST,
      MIN_SESSION_TIMEOUT,
      MAX_SESSION_TIMEOUT,
      FSYNC_THRESHOLD_EXCEED_COUNT,
      LAST_CLIENT_RESPONSE_SIZE,
      MIN_CLIENT_RESPONSE_SIZE,
      MAX_CLIENT_RESPONSE_SIZE,
      QUORUM_ADDRESS,
      PENDING_REVALIDATION_COUNT
  };

  /**
   * pendingRevalidationCount and quorumAddress are final and assigned once in the constructor; the
   * getters return them without contacting the server.
   */
  private final Integer pendingRevalidationCount;
  private final String quorumAddress;

  /**
   * Package private constructor used by the static factory methods in this class.
   */
  ObserverMXBeanWrapper(final String clientPort, final String version, final String startTime,
                           final Long minRequestLatency, final Long avgRequestLatency,
                           final Long maxRequestLatency, final Long packetsReceived,
                           final Long packetsSent, final Long outstandingRequests,
                           final Integer tickTime,
                           final Integer maxClientCnxnsPerHost,
                           final Integer minSessionTimeout, final Integer maxSessionTimeout,
                           final Long fsyncThresholdExceedCount,
                           final Integer lastClientResponseSize,
                           final Integer minClientResponseSize,
                           final Integer maxClientResponseSize,
                           final Integer pendingRevalidationCount,
                           final String quorumAddress) {
    // Argument order must match the superclass constructor exactly, since adjacent Long and
    // Integer parameters would accept a swapped value without a compile error.
    super(clientPort, version, startTime, minRequestLatency, avgRequestLatency, maxRequestLatency,
        packetsReceived, packetsSent, outstandingRequests, tickTime, maxClientCnxnsPerHost, minSessionTimeout,
        maxSessionTimeout, fsyncThresholdExceedCount, lastClientResponseSize,
        minClientResponseSize, maxClientResponseSize);
    // No null check here: the connection factory has verified these two values, but the proxy
    // factory passes whatever the proxy returned.
    this.pendingRevalidationCount = pendingRevalidationCount;
    this.quorumAddress = quorumAddress;
  }

  /**
   * Factory method that uses an ObserverMXBean to create an ObserverMXBeanWrapper
   */
  public static ObserverMXBeanWrapper create(ObserverMXBean observerMXBeanProxy) {
    // A null proxy fails here with NullPointerException, before any getter runs.
    Preconditions.checkNotNull(observerMXBeanProxy);

    // This path skips the presence check and the connection setters, so the wrapper holds exactly
    // what the proxy getters return. The last two arguments are count then address, the reverse of
    // their order in requiredAttributes, which is harmless because the connection path looks
    // values up by name.
    return new ObserverMXBeanWrapper(observerMXBeanProxy.getClientPort(),
        observerMXBeanProxy.getVersion(),
        observerMXBeanProxy.getStartTime(),
        observerMXBeanProxy.getMinRequestLatency(),
        observerMXBeanProxy.getAvgRequestLatency(),
        observerMXBeanProxy.getMaxRequestLatency(),
        observerMXBeanProxy.getPacketsReceived(),
        observerMXBeanProxy.getPacketsSent(),
        observerMXBeanProxy.getOutstandingRequests(),
        observerMXBeanProxy.getTickTime(),
        observerMXBeanProxy.getMaxClientCnxnsPerHost(),
        observerMXBeanProxy.getMinSessionTimeout(),
        observerMXBeanProxy.getMaxSessionTimeout(),
        observerMXBeanProxy.getFsyncThresholdExceedCount(),
        observerMXBeanProxy.getLastClientResponseSize(),
        observerMXBeanProxy.getMinClientResponseSize(),
        observerMXBeanProxy.getMaxClientResponseSize(),
        observerMXBeanProxy.getPendingRevalidationCount(),
        observerMXBeanProxy.getQuorumAddress()
    );
  }

  /**
   * Factory method to create an ObserverMXBeanWrapper by connecting to an
   * MBeanServerConnection with an object name.
   *
   * @param objectName String JMX object name, e.g. org.apache.ZooKeeperService:name0=ReplicatedServer_id2,name1=replica.1
   * @param mbsc       MBeanServer connection
   * @return ObserverMXBeanWrapper
   * @throws JMException if the attributes cannot be read or a required one is missing
   * @throws IOException if communication with the MBeanServer fails
   */
  public static ObserverMXBeanWrapper create(String objectName, MBeanServerConnection mbsc)
      throws JMException, IOException {
    // Checked before the ObjectName is parsed or any request is sent.
    Preconditions.checkNotNull(objectName);
    Preconditions.checkNotNull(mbsc);

    // Attributes that cannot be read are omitted from the returned list rather than raising an
    // error, which is why the presence check below is needed; a badly formed name throws
    // MalformedObjectNameException.
    AttributeList attrList = mbsc.getAttributes(new ObjectName(objectName), requiredAttributes);
    Map<String, Object> attributeValues = Maps.newHashMap();
    for (final Attribute attribute : attrList.asList()) {
      // Mapping by name lets the casts below find each value regardless of the list's order; an
      // absent name yields null from get.
      attributeValues.put(attribute.getName(), attribute.getValue());
    }

    // Ensure that the required attributes are present
    verifyRequiredAttributesPresent(attributeValues);


    // Create the mxbean wrapper
    ObserverMXBeanWrapper observerMXBeanWrapper = new ObserverMXBeanWrapper(
        (String) attributeValues.get(CLIENT_PORT),
        (String) attributeValues.get(VERSION),
        (String) attributeValues.get(START_TIME),
        (Long) attributeValues.get(MIN_REQUEST_LATENCY),
        (Long) attributeValues.get(AVG_REQUEST_LATENCY),
        (Long) attributeValues.get(MAX_REQUEST_LATENCY),
        (Long) attributeValues.get(PACKETS_RECEIVED),
        (Long) attributeValues.get(PACKETS_SENT),
        (Long) attributeValues.get(OUTSTANDING_REQUESTS),
        (Integer) attributeValues.get(TICK_TIME),
        (Integer) attributeValues.get(MAX_CLIENT_CONNECTIONS_PER_HOST),
        (Integer) attributeValues.get(MIN_SESSION_TIMEOUT),
        (Integer) attributeValues.get(MAX_SESSION_TIMEOUT),
        (Long) attributeValues.get(FSYNC_THRESHOLD_EXCEED_COUNT),
        (Integer) attributeValues.get(LAST_CLIENT_RESPONSE_SIZE),
        (Integer) attributeValues.get(MIN_CLIENT_RESPONSE_SIZE),
        (Integer) attributeValues.get(MAX_CLIENT_RESPONSE_SIZE),
        (Integer) attributeValues.get(PENDING_REVALIDATION_COUNT),
        (String) attributeValues.get(QUORUM_ADDRESS)
    );
    // Only this factory attaches the connection and the String object name; a wrapper from the
    // proxy factory never has them set.
    observerMXBeanWrapper.setMBeanServerConnection(mbsc);
    observerMXBeanWrapper.setObjectName(objectName);
    return observerMXBeanWrapper;
  }


  /**
   * Static, so it hides the superclass method of the same signature; create's unqualified call
   * therefore reaches this version, which runs the shared checks first and then the observer ones.
   */
  protected static void verifyRequiredAttributesPresent(Map<String, Object> attributeValues)
      throws JMException {
    // The class qualifier is required, since without it this call would target itself and recurse
    // without end.
    ZooKeeperServerMXBeanWrapper.verifyRequiredAttributesPresent(attributeValues);

    // Ensure each required attribute is present
    if (attributeValues.get(PENDING_REVALIDATION_COUNT) == null
        || attributeValues.get(QUORUM_ADDRESS) == null) {
      // One message covers either missing value, so it does not say which was absent; values of a
      // wrong type pass this check and fail later at their cast.
      throw new JMException("Required values not present in ObserverMXBean");
    }
  }


  @Override
  public Integer getPendingRevalidationCount() {
    // Returns the count fixed at creation.
    return pendingRevalidationCount;
  }

  @Override
  public String getQuorumAddress() {
    // Returns the address fixed at creation; nothing is re-read from the server.
    return quorumAddress;
  }
}
