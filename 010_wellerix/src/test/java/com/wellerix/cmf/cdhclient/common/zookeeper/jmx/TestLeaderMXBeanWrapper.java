/*
 * Registers a spied LeaderMXBean stub on the platform MBean server, wraps it with
 * LeaderMXBeanWrapper.create, and compares every reading, including the current zxid and follower
 * info, with the stub's. It then invokes the three resets through the wrapper, which reach the
 * stub by way of the MBean server. Finally it checks through a freshly created wrapper that the
 * counters tied to those resets read zero.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestLeaderMXBeanWrapper {
  /**
   * Holds constant readings, with the three response sizes at 0. The three flags, set by
   * resetStatistics, resetLatency and resetMaxLatency, switch packetsReceived from 1000 to 0,
   * minRequestLatency from 1 to 0 and maxRequestLatency from 3 to 0.
   */
  private class LeaderMXBeanImpl implements LeaderMXBean {
    /**
     * Set only by resetStatistics. It affects getPacketsReceived alone, so packetsSent stays at
     * 500 after a reset.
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
    public String getCurrentZxid() {
      return "ABCD";
    }
    public String followerInfo() {
      return "XYZ";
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
      return 0;
    }
    public Integer getMinClientResponseSize() {
      return 0;
    }
    public Integer getMaxClientResponseSize() {
      return 0;
    }
  }

  @Test
  public void testLeaderMXBeanWrapper()
      throws Exception {
    String domain = "org.apache.ZooKeeperService";
    // The spy keeps the stub's behaviour. Registering the spy and reading expected values from it
    // means that the server and the assertions work on one object.
    LeaderMXBean leaderMXBean = Mockito.spy(new LeaderMXBeanImpl());
    String objectName = domain + ":id=Leader";
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    // The platform server is shared JVM-wide, so this name must not already be registered, or
    // InstanceAlreadyExistsException is thrown.
    mbs.registerMBean(leaderMXBean, new ObjectName(objectName));
    LeaderMXBeanWrapper leaderMXBeanWrapper =
        LeaderMXBeanWrapper.create(objectName, mbs);
    Assert.assertNotNull(leaderMXBeanWrapper);
    Assert.assertEquals(leaderMXBeanWrapper.getClientPort(),
        leaderMXBean.getClientPort());
    Assert.assertEquals(leaderMXBeanWrapper.getVersion(),
        leaderMXBean.getVersion());
    Assert.assertEquals(leaderMXBeanWrapper.getStartTime(),
        leaderMXBean.getStartTime());
    Assert.assertEquals(leaderMXBeanWrapper.getMinRequestLatency(),
        leaderMXBean.getMinRequestLatency());
    Assert.assertEquals(leaderMXBeanWrapper.getAvgRequestLatency(),
        leaderMXBean.getAvgRequestLatency());
    Assert.assertEquals(leaderMXBeanWrapper.getMaxRequestLatency(),
        leaderMXBean.getMaxRequestLatency());
    Assert.assertEquals(leaderMXBeanWrapper.getPacketsReceived(),
        leaderMXBean.getPacketsReceived());
    Assert.assertEquals(leaderMXBeanWrapper.getPacketsSent(),
        leaderMXBean.getPacketsSent());
    Assert.assertEquals(leaderMXBeanWrapper.getOutstandingRequests(),
        leaderMXBean.getOutstandingRequests());
    Assert.assertEquals(leaderMXBeanWrapper.getTickTime(),
        leaderMXBean.getTickTime());
    Assert.assertEquals(leaderMXBeanWrapper.getMaxClientCnxnsPerHost(),
        leaderMXBean.getMaxClientCnxnsPerHost());
    Assert.assertEquals(leaderMXBeanWrapper.getMinSessionTimeout(),
        leaderMXBean.getMinSessionTimeout());
    Assert.assertEquals(leaderMXBeanWrapper.getMaxSessionTimeout(),
        leaderMXBean.getMaxSessionTimeout());
    Assert.assertEquals(leaderMXBeanWrapper.getFsyncThresholdExceedCount(),
        leaderMXBean.getFsyncThresholdExceedCount());
    Assert.assertEquals(leaderMXBeanWrapper.getLastClientResponseSize(),
        leaderMXBean.getLastClientResponseSize());
    Assert.assertEquals(leaderMXBeanWrapper.getMinClientResponseSize(),
        leaderMXBean.getMinClientResponseSize());
    Assert.assertEquals(leaderMXBeanWrapper.getMaxClientResponseSize(),
        leaderMXBean.getMaxClientResponseSize());
    Assert.assertEquals(leaderMXBeanWrapper.getCurrentZxid(),
        leaderMXBean.getCurrentZxid());
    Assert.assertEquals(leaderMXBeanWrapper.followerInfo(),
        leaderMXBean.followerInfo());

    // The stats should be reset
    leaderMXBeanWrapper.resetStatistics();
    // Each reset only sets a flag in the stub, so the zero values appear on the getters read
    // below.
    leaderMXBeanWrapper.resetLatency();
    leaderMXBeanWrapper.resetMaxLatency();
    // The post-reset readings come from a wrapper created anew on the same name and server.
    leaderMXBeanWrapper = LeaderMXBeanWrapper.create(objectName, mbs);
    // Expected values are boxed as Long, because assertEquals uses equals and a Long never equals
    // an Integer.
    Assert.assertEquals(leaderMXBeanWrapper.getPacketsReceived(),
        Long.valueOf(0L));
    Assert.assertEquals(leaderMXBeanWrapper.getMinRequestLatency(),
        Long.valueOf(0L));
    Assert.assertEquals(leaderMXBeanWrapper.getMaxRequestLatency(),
        Long.valueOf(0L));
  }
}
