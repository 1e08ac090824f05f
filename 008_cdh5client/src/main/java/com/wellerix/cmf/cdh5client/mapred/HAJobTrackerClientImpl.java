package com.wellerix.cmf.cdh5client.mapred;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.google.common.collect.ImmutableMap;

import java.io.Closeable;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ha.HAServiceProtocol;
import org.apache.hadoop.ha.HAServiceStatus;
import org.apache.hadoop.ha.HAServiceTarget;
import org.apache.hadoop.mapred.JobTrackerHAServiceTarget;

/**
 * Client used for getting HA state for JobTracker in HA mode.
 * Calls getServiceStatus() on the HA protocol to JobTracker
 */
public class HAJobTrackerClientImpl implements HAJobTrackerClient,  Closeable {

  private final HAServiceProtocol haClient;

  /**
   * Constructor
   * @param conf - config map containing jobtracker config and HA config
   * @param rpcTimeoutMs - rpc timeout in ms.
   * @throws IOException
   */
  public HAJobTrackerClientImpl(ImmutableMap<String, String> conf, int rpcTimeoutMs)
      throws IOException {
    Configuration hadoopConf = CDH5ObjectFactoryImpl.convertMapToHadoopConf(conf, true);
    HAServiceTarget haServiceTarget = new JobTrackerHAServiceTarget(hadoopConf);
    // The proxy is created once here and reused by every status call; close() releases it.
    this.haClient = haServiceTarget.getProxy(hadoopConf, rpcTimeoutMs);
  }

  @Override
  public HAServiceState getHaServiceState() throws IOException {
    // A null status is turned into an IOException so callers never see a null state.
    HAServiceStatus haStatus = haClient.getServiceStatus();
    if (haStatus == null)
      throw new IOException("Unable to get ha status, server returned null.");
    // Maps by enum constant name; a Hadoop state with no constant of the same name makes valueOf
    // throw IllegalArgumentException.
    return HAServiceState.valueOf(
        haStatus.getState().name());
  }

  @Override
  public void close() throws IOException {
    // The proxy is only closed when it implements Closeable; otherwise there is nothing to release
    // here.
    if (haClient instanceof Closeable)
      ((Closeable)haClient).close();
  }
}
