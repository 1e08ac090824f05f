/*
 * Registers a spied FollowerMXBean stub on the platform MBean server, wraps it with
 * FollowerMXBeanWrapper.create, and checks every getter against the stub. It then calls the three
 * reset operations through the wrapper and verifies that the counters tied to them read zero.
 * Calls pass from the wrapper through the MBean server to the stub. A pass therefore shows that
 * the wrapper both reads attributes and invokes operations on the registered bean.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestFollowerMXBeanWrapper {
  /**
   * Every getter returns a constant except three. Flags set by the reset operations switch
   * packetsReceived from 1000 to 0, minRequestLatency from 1 to 0 and maxRequestLatency from 3 to
   * 0. All other readings, packetsSent among them, never change.
   */
  private class FollowerMXBeanImpl implements FollowerMXBean {
    /**
     * Set only by resetStatistics and read only by getPacketsReceived. The three flags start
     * false, so the first round of assertions sees the nonzero values.
     */
    private boolean resetStats = false;
    private boolean resetLatency = false;
    private boolean resetMaxLatency = false;

    public String getClientPort() {
      return "2010";
    }
    public String getVersion() {
      return "3.3.5";
    }
    public String getStartTime() {
      return "2012-07-16T07:36:26.8[57]Z";
    }
    public Long getMinRequestLatency() {
      return (resetLatency)? 0L : 1L;
    }
    public Long getAvgRequestLatency() {
      return 2L;
    }
    public Long getMaxRequestLatency() {
      return (resetMaxLatency)? 0L : 3L;
    }
    public Long getPacketsReceived() {
      return (resetStats)? 0L : 1000L;
    }
    public Long getPacketsSent() {
      return 500L;
    }
    public Long getOutstandingRequests() {
      return 50L;
    }
    public Integer getTickTime() {
      return 200;
    }
    public Integer getMaxClientCnxnsPerHost() {
      return 100;
    }
    public Integer getMinSessionTimeout() {
      return 60;
    }
    public Integer getMaxSessionTimeout() {
      return 120;
    }
    public void resetStatistics() {
      resetStats = true;
    }
    public void resetLatency() {
      resetLatency = true;
    }
    public void resetMaxLatency() {
      resetMaxLatency = true;
    }
    public Long getFsyncThresholdExceedCount() {
      return 10L;
    }
    public Integer getLastClientResponseSize() {
      return 10;
    }
    public Integer getMinClientResponseSize() {
      return 10;
    }
    public Integer getMaxClientResponseSize() {
      return 10;
    }
    public String getQuorumAddress() {
      return "zk-host-1.example:3181";
    }
    public String getLastQueuedZxid() {
      return "ABCD";
    }
    public Integer getPendingRevalidationCount() {
      return 10;
    }
  }

  @Test
  public void testFollowerMXBeanWrapper()
      throws Exception {
    String domain = "org.apache.ZooKeeperService";
    // The bean is registered through the spy, and the expected values below are read from that
    // same spy. Both sides therefore see the same flag state.
    FollowerMXBean followerMXBean = Mockito.spy(new FollowerMXBeanImpl());
    String objectName = domain + ":id=Follower";
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    // The object name must not already be registered on the JVM-wide platform server, or
    // registerMBean throws InstanceAlreadyExistsException.
    mbs.registerMBean(followerMXBean, new ObjectName(objectName));
    FollowerMXBeanWrapper followerMXBeanWrapper =
        FollowerMXBeanWrapper.create(objectName, mbs);
    Assert.assertNotNull(followerMXBeanWrapper);
    Assert.assertEquals(followerMXBeanWrapper.getClientPort(),
        followerMXBean.getClientPort());
    Assert.assertEquals(followerMXBeanWrapper.getVersion(),
        followerMXBean.getVersion());
    Assert.assertEquals(followerMXBeanWrapper.getStartTime(),
        followerMXBean.getStartTime());
    Assert.assertEquals(followerMXBeanWrapper.getMinRequestLatency(),
        followerMXBean.getMinRequestLatency());
    Assert.assertEquals(followerMXBeanWrapper.getAvgRequestLatency(),
        followerMXBean.getAvgRequestLatency());
    Assert.assertEquals(followerMXBeanWrapper.getMaxRequestLatency(),
        followerMXBean.getMaxRequestLatency());
    Assert.assertEquals(followerMXBeanWrapper.getPacketsReceived(),
        followerMXBean.getPacketsReceived());
    Assert.assertEquals(followerMXBeanWrapper.getPacketsSent(),
        followerMXBean.getPacketsSent());
    Assert.assertEquals(followerMXBeanWrapper.getOutstandingRequests(),
        followerMXBean.getOutstandingRequests());
    Assert.assertEquals(followerMXBeanWrapper.getTickTime(),
        followerMXBean.getTickTime());
    Assert.assertEquals(followerMXBeanWrapper.getMaxClientCnxnsPerHost(),
        followerMXBean.getMaxClientCnxnsPerHost());
    Assert.assertEquals(followerMXBeanWrapper.getMinSessionTimeout(),
        followerMXBean.getMinSessionTimeout());
    Assert.assertEquals(followerMXBeanWrapper.getMaxSessionTimeout(),
        followerMXBean.getMaxSessionTimeout());
    Assert.assertEquals(followerMXBeanWrapper.getFsyncThresholdExceedCount(),
        followerMXBean.getFsyncThresholdExceedCount());
    Assert.assertEquals(followerMXBeanWrapper.getLastClientResponseSize(),
        followerMXBean.getLastClientResponseSize());
    Assert.assertEquals(followerMXBeanWrapper.getMinClientResponseSize(),
        followerMXBean.getMinClientResponseSize());
    Assert.assertEquals(followerMXBeanWrapper.getMaxClientResponseSize(),
        followerMXBean.getMaxClientResponseSize());
    Assert.assertEquals(followerMXBeanWrapper.getQuorumAddress(),
        followerMXBean.getQuorumAddress());
    Assert.assertEquals(followerMXBeanWrapper.getLastQueuedZxid(),
        followerMXBean.getLastQueuedZxid());
    Assert.assertEquals(followerMXBeanWrapper.getPendingRevalidationCount(),
        followerMXBean.getPendingRevalidationCount());

    // The stats should be reset
    followerMXBeanWrapper.resetStatistics();
    // The resets reach the stub through the wrapper and the MBean server, where they only set
    // flags. Their effect appears in the getters read afterwards.
    followerMXBeanWrapper.resetLatency();
    followerMXBeanWrapper.resetMaxLatency();
    // The values after the resets are read through a new wrapper, created from the same name and
    // server. Only the three readings tied to a flag are checked.
    followerMXBeanWrapper = FollowerMXBeanWrapper.create(objectName, mbs);
    // Long.valueOf keeps the expected value a Long. assertEquals compares with equals, which is
    // false between a Long and an Integer holding the same number.
    Assert.assertEquals(followerMXBeanWrapper.getPacketsReceived(),
        Long.valueOf(0L));
    Assert.assertEquals(followerMXBeanWrapper.getMinRequestLatency(),
        Long.valueOf(0L));
    Assert.assertEquals(followerMXBeanWrapper.getMaxRequestLatency(),
        Long.valueOf(0L));
  }
}
