/*
 * Stand-in (stubs/): the HA target of a MapReduce 1 JobTracker, which only the vendor's MapReduce 1
 * build for the Hadoop 2 generation had; no served Hadoop release has it. It names the JobTracker's
 * HA RPC address ("mapred.ha.job.tracker"), its failover controller port ("mapred.ha.zkfc.port")
 * and fencing methods ("mapred.ha.fencing.methods") from the configuration it is given; the HA
 * protocol proxy itself is Hadoop's (HAServiceTarget.getProxy).
 */
package org.apache.hadoop.mapred;

import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ha.BadFencingConfigurationException;
import org.apache.hadoop.ha.HAServiceTarget;
import org.apache.hadoop.ha.NodeFencer;
import org.apache.hadoop.net.NetUtils;

public class JobTrackerHAServiceTarget extends HAServiceTarget {
  static final String HA_JOB_TRACKER = "mapred.ha.job.tracker";
  static final String HA_ZKFC_PORT = "mapred.ha.zkfc.port";
  static final String HA_FENCING_METHODS = "mapred.ha.fencing.methods";

  private final InetSocketAddress address;
  private final InetSocketAddress zkfcAddress;
  private final NodeFencer fencer;
  private final BadFencingConfigurationException fencerError;

  public JobTrackerHAServiceTarget(Configuration conf) {
    String addr = conf.get(HA_JOB_TRACKER);
    if (addr == null) {
      throw new IllegalArgumentException(HA_JOB_TRACKER + " is not set");
    }
    this.address = NetUtils.createSocketAddr(addr);
    int zkfcPort = conf.getInt(HA_ZKFC_PORT, 0);
    this.zkfcAddress = zkfcPort > 0 ? new InetSocketAddress(address.getAddress(), zkfcPort) : null;
    NodeFencer f = null;
    BadFencingConfigurationException error = null;
    try {
      f = NodeFencer.create(conf, HA_FENCING_METHODS);
    } catch (BadFencingConfigurationException e) {
      error = e;
    }
    this.fencer = f;
    this.fencerError = error;
  }

  @Override
  public InetSocketAddress getAddress() {
    return address;
  }

  @Override
  public InetSocketAddress getZKFCAddress() {
    return zkfcAddress;
  }

  @Override
  public NodeFencer getFencer() {
    return fencer;
  }

  @Override
  public void checkFencingConfigured() throws BadFencingConfigurationException {
    if (fencerError != null) {
      throw fencerError;
    }
    if (fencer == null) {
      throw new BadFencingConfigurationException("No fencer configured for " + this);
    }
  }

  @Override
  public String toString() {
    return "JobTracker at " + address;
  }
}
