/*
 * Builds a fixed snapshot of a ZooKeeper leader's JMX metrics, either by copying every getter of
 * an existing LeaderMXBean or by reading values by name over an MBeanServerConnection. The
 * connection path makes one bulk getAttributes call for the names in requiredAttributes and puts
 * the results in a map. It checks them with verifyRequiredAttributesPresent, casts each one to its
 * expected type, and separately invokes the followerInfo operation. Only that path then attaches
 * the connection and object name to the new wrapper. The seventeen shared metrics go to the
 * superclass constructor, while the two leader values live in final fields here that the getters
 * return unchanged.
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
 * An implementation of a LeaderMXBean.
 * <p>
 * Can be created via a proxy, or by connecting to an MBeanServer.
 */
public class LeaderMXBeanWrapper extends ZooKeeperServerMXBeanWrapper
        implements LeaderMXBean {

    // Constants used to access attributes from MBeanServerConnection
    private static final String FOLLOWER_INFO = "followerInfo";
    /**
     * Attribute name, unlike FOLLOWER_INFO: it is fetched in the bulk read and must be non-null to
     * pass verifyRequiredAttributesPresent, and JMX matches it by exact spelling and case.
     */
    private static final String CURRENT_ZXID = "CurrentZxid";

    // Attributes read from the MBeanServerConnection to populate the leader mxbean wrapper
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
            CURRENT_ZXID
    };

    /**
     * Both leader fields are final and set only in the constructor, so a wrapper never changes
     * after creation; currentZxid comes from an attribute, followerInfo from the result of an
     * operation call.
     */
    private final String currentZxid;
    private final String followerInfo;

    /**
     * Package private constructor used by the static factory methods in this class.
     */
    LeaderMXBeanWrapper(final String clientPort, final String version, final String startTime,
                               final Long minRequestLatency,
                               final Long avgRequestLatency,
                               final Long maxRequestLatency, final Long packetsReceived,
                               final Long packetsSent, final Long outstandingRequests,
                               final Integer tickTime,
                               final Integer maxClientCnxnsPerHost,
                               final Integer minSessionTimeout,
                               final Integer maxSessionTimeout,
                               final Long fsyncThresholdExceedCount,
                               final Integer lastClientResponseSize,
                               final Integer minClientResponseSize,
                               final Integer maxClientResponseSize,
                               final String currentZxid, final String followerInfo) {
        // The seventeen common values must be passed in exactly the superclass's parameter order;
        // many neighbours share the type Long or Integer, so a swap would still compile and
        // silently mislabel metrics.
        super(clientPort, version, startTime, minRequestLatency, avgRequestLatency, maxRequestLatency,
                packetsReceived, packetsSent, outstandingRequests, tickTime, maxClientCnxnsPerHost,
                minSessionTimeout, maxSessionTimeout, fsyncThresholdExceedCount, lastClientResponseSize,
                minClientResponseSize, maxClientResponseSize);

        // Stored as given with no null check: on the connection path nulls were already rejected,
        // but the proxy path passes through whatever the getters return.
        this.currentZxid = currentZxid;
        this.followerInfo = followerInfo;
    }

    /**
     * Factory method that uses a LeaderMXBean to create a LeaderMXBeanWrapper
     */
    public static LeaderMXBeanWrapper create(LeaderMXBean leaderMXBeanProxy) {
        // Fails fast with NullPointerException before any getter is called.
        Preconditions.checkNotNull(leaderMXBeanProxy);

        // No presence check runs on this path, unlike the connection factory, and the result never
        // gets a connection or object name; arguments must line up one to one with the
        // constructor's parameters.
        return new LeaderMXBeanWrapper(leaderMXBeanProxy.getClientPort(),
                leaderMXBeanProxy.getVersion(),
                leaderMXBeanProxy.getStartTime(),
                leaderMXBeanProxy.getMinRequestLatency(),
                leaderMXBeanProxy.getAvgRequestLatency(),
                leaderMXBeanProxy.getMaxRequestLatency(),
                leaderMXBeanProxy.getPacketsReceived(),
                leaderMXBeanProxy.getPacketsSent(),
                leaderMXBeanProxy.getOutstandingRequests(),
                leaderMXBeanProxy.getTickTime(),
                leaderMXBeanProxy.getMaxClientCnxnsPerHost(),
                leaderMXBeanProxy.getMinSessionTimeout(),
                leaderMXBeanProxy.getMaxSessionTimeout(),
                leaderMXBeanProxy.getFsyncThresholdExceedCount(),
                leaderMXBeanProxy.getLastClientResponseSize(),
                leaderMXBeanProxy.getMinClientResponseSize(),
                leaderMXBeanProxy.getMaxClientResponseSize(),
                leaderMXBeanProxy.getCurrentZxid(),
                leaderMXBeanProxy.followerInfo()
        );
    }

    /**
     * Factory method to create an MBeanWrapper by connecting to an
     * MBeanServerConnection with an object name.
     *
     * @param objectName String JMX object name, e.g. org.apache.ZooKeeperService:name0=ReplicatedServer_id2,name1=replica.1
     * @param mbsc       MBeanServer connection
     * @return LeaderMXBeanWrapper
     * @throws JMException if the attributes cannot be read or a required one is missing
     * @throws IOException if communication with the MBeanServer fails
     */
    public static LeaderMXBeanWrapper create(String objectName, MBeanServerConnection mbsc)
            throws JMException, IOException {
        // Both arguments are checked before any remote call, so a null fails here with
        // NullPointerException rather than inside the JMX layer.
        Preconditions.checkNotNull(objectName);
        Preconditions.checkNotNull(mbsc);

        // getAttributes returns only the attributes it could read and leaves out the rest without
        // throwing, so a missing name shows up later as an absent map key; a malformed objectName
        // makes the ObjectName constructor throw MalformedObjectNameException, a JMException.
        AttributeList attrList = mbsc.getAttributes(new ObjectName(objectName), requiredAttributes);
        Map<String, Object> attributeValues = Maps.newHashMap();
        for (final Attribute attribute : attrList.asList()) {
            // Keyed by attribute name so the lookups below do not depend on the order of the
            // returned list; a value of an unexpected type passes the presence check and fails at
            // its cast with ClassCastException.
            attributeValues.put(attribute.getName(), attribute.getValue());
        }

        // Ensure that the required attributes are present
        verifyRequiredAttributesPresent(attributeValues);


        // Create the mxbean wrapper
        LeaderMXBeanWrapper leaderMXBeanWrapper = new LeaderMXBeanWrapper(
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
                (String) attributeValues.get(CURRENT_ZXID),
                (String) mbsc.invoke(new ObjectName(objectName), FOLLOWER_INFO, new Object[0], new String[0]));

        // Attached after construction because the constructor takes only metric values; the object
        // name is passed on as the original String, not the parsed ObjectName.
        leaderMXBeanWrapper.setMBeanServerConnection(mbsc);
        leaderMXBeanWrapper.setObjectName(objectName);
        return leaderMXBeanWrapper;
    }


    /**
     * Being static, this hides rather than overrides the superclass method, so the unqualified
     * call in create binds to this version at compile time and adds the leader-only check on top
     * of the common ones.
     */
    protected static void verifyRequiredAttributesPresent(Map<String, Object> attributeValues)
            throws JMException {
        // Must stay class-qualified: an unqualified call here would resolve to this method and
        // recurse until the stack overflows.
        ZooKeeperServerMXBeanWrapper.verifyRequiredAttributesPresent(attributeValues);

        // Ensure each required attribute is present
        if (attributeValues.get(CURRENT_ZXID) == null) {
            // followerInfo is not looked up in the map and so is never checked here.
            throw new JMException("Required values not present in LeaderMXBean");
        }
    }


    @Override
    public String getCurrentZxid() {
        // Returns the value captured at creation; no remote read happens here.
        return currentZxid;
    }

    @Override
    public String followerInfo() {
        // Returns the string captured once from the followerInfo operation when the wrapper was
        // built; later calls do not invoke it again.
        return followerInfo;
    }
}
