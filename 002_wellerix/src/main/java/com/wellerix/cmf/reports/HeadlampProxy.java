/*
 * Gives report code a Headlamp service client for per-user/group summaries and historical disk
 * usage. Both public queries call getHeadlampClient first. It returns an installed test client if
 * one is set. Otherwise it returns a mock service when the host setting is empty, or a Thrift
 * binary-protocol socket client opened against the configured host and port. The client is held in
 * one static field shared by all callers, so tests install theirs with setClientForTesting and
 * clear it with resetClientForTesting.
 */
package com.wellerix.cmf.reports;

import com.wellerix.headlamp.MockHeadlampService;
import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.headlamp.api.DiskHistograms;
import com.wellerix.headlamp.api.DiskUsageHistoryRequest;
import com.wellerix.headlamp.api.DiskUsageType;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.HistogramTimeUnit;
import com.wellerix.headlamp.api.SummaryMap;

import java.io.IOException;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeadlampProxy {

  public static final Logger LOG = LoggerFactory.getLogger(HeadlampProxy.class);
  static final String HEADLAMP_HOST = "";
  static final int HEADLAMP_PORT = 0;

  /**
   * Shared by every caller. It also caches the mock service once one is created, so later calls
   * return the mock from the first branch until resetClientForTesting clears it.
   */
  private static HeadlampService.Iface testHeadlampClient = null;

  public static void setClientForTesting(HeadlampService.Iface client) {
    testHeadlampClient = client;
  }

  public static void resetClientForTesting() {
    testHeadlampClient = null;
  }

  /**
   * Retrieves a client-proxy reference to the Headlamp API Server
   *
   * @return Client to the Headlamp Service
   */
  private static final HeadlampService.Iface getHeadlampClient()
      throws IOException, TTransportException {
    // An installed client takes precedence over both the mock and a real connection.
    if (testHeadlampClient != null) {
      return testHeadlampClient;
    } else if (HEADLAMP_HOST.isEmpty()) {
      // no headlamp, return a mock service instead
      testHeadlampClient = MockHeadlampService.getInstance();
      return testHeadlampClient;
    } else {
      HeadlampService.Client client = null;

      LOG.info("Connecting to Headlamp server.");
      // This branch is never cached, so each call builds and opens a new socket.
      TTransport transport = new TSocket(HEADLAMP_HOST, HEADLAMP_PORT);
      TProtocol protocol = new TBinaryProtocol(transport);
      client = new HeadlampService.Client(protocol);
      // open() connects and throws TTransportException if the server cannot be reached, so no
      // unconnected client is returned.
      transport.open();
      LOG.debug("Successfully connected to Headlamp server.");
      return client;
    }
  }

  public static final SummaryMap getPerUserGroupPairSummary() throws IOException, TException {
    HeadlampService.Iface client = getHeadlampClient();
    SummaryMap summaryMap = client.getPerUserGroupPairSummary();
    return summaryMap;
  }

  public static final DiskHistograms getHistoricalDiskUsage(DiskUsageType usageType,
      Set<DiskGraphValue> graphValues, String owner, long startDate, long endDate,
      HistogramTimeUnit timeUnit)
      throws TException, IOException {
    // The arguments go into the request in the order given; the start and end dates pass through
    // unchanged as longs.
    DiskUsageHistoryRequest request = new DiskUsageHistoryRequest(
        usageType, graphValues, owner, startDate, endDate, timeUnit);

    HeadlampService.Iface client = getHeadlampClient();
    DiskHistograms histograms = client.getHistoricalDiskUsage(request);
    return histograms;
  }
}
