/*
 * Holds the start time of a ZooKeeper leader election read over JMX. The value is either copied
 * from an existing proxy or fetched as the StartTime attribute through an MBeanServerConnection.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class LeaderElectionMXBeanWrapper implements LeaderElectionMXBean {
  private final String startTime;

  LeaderElectionMXBeanWrapper(String startTime) {
    this.startTime = startTime;
  }

  public static LeaderElectionMXBeanWrapper create(LeaderElectionMXBean leaderElectionMXBeanProxy) {
    Preconditions.checkNotNull(leaderElectionMXBeanProxy);

    return new LeaderElectionMXBeanWrapper(leaderElectionMXBeanProxy.getStartTime());
  }

  public static LeaderElectionMXBeanWrapper create(
      String objectName,
      MBeanServerConnection mbsc)
      throws JMException, IOException {
    Preconditions.checkNotNull(objectName);
    Preconditions.checkNotNull(mbsc);
    // getAttribute fetches the single attribute directly. A null result becomes a JMException, so
    // a wrapper built this way never holds a null start time.
    String startTime = (String)
      mbsc.getAttribute((new ObjectName(objectName)), "StartTime");
    if (startTime == null) {
      throw new JMException("Required values not present in LeaderElectionMXBean");
    }

    return new LeaderElectionMXBeanWrapper(startTime);
  }

  public String getStartTime() {
    return startTime;
  }
}
