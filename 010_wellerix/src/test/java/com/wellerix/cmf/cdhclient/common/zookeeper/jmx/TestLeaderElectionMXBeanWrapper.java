/*
 * Registers a LeaderElectionMXBean stub with a single attribute on the platform MBean server. It
 * checks that LeaderElectionMXBeanWrapper.create returns a wrapper whose start time equals the
 * stub's.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Assert;
import org.junit.Test;

public class TestLeaderElectionMXBeanWrapper {
  private class LeaderElectionMXBeanImpl implements LeaderElectionMXBean {
    public String getStartTime() {
      return "2012-07-16T07:36:26.8[57]Z";
    }
  }

  @Test
  public void testFollowerMXBeanWrapper()
      throws Exception {
    String domain = "org.apache.ZooKeeperService";
    LeaderElectionMXBean leaderElectionMXBean = new LeaderElectionMXBeanImpl();
    String objectName = domain + ":id=LeaderElection";
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    // registerMBean throws InstanceAlreadyExistsException if this name is already taken on the
    // platform server, which every test in the same JVM shares.
    mbs.registerMBean(leaderElectionMXBean, new ObjectName(objectName));
    LeaderElectionMXBeanWrapper leaderElectionMXBeanWrapper =
        LeaderElectionMXBeanWrapper.create(objectName, mbs);
    Assert.assertNotNull(leaderElectionMXBeanWrapper);
    Assert.assertEquals(leaderElectionMXBeanWrapper.getStartTime(),
        leaderElectionMXBean.getStartTime());
  }
}
