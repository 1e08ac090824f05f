package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.event.AgentMessageServiceIPC;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;

import java.io.IOException;
import java.net.URL;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;

/**
 * Writes metrics to a monitoring role's firehose over Avro IPC on HTTP.
 */
public class BasicFirehoseClient {

  private final String host;
  private final int port;
  private final HttpTransceiver transceiver;
  protected final AgentMessageServiceIPC proxy;

  /**
   * @param timeoutMillis how long a call may take before it fails
   */
  public BasicFirehoseClient(String host, int port, int timeoutMillis) throws IOException {
    this.host = host;
    this.port = port;
    this.transceiver = new HttpTransceiver(new URL("http", host, port, "/"));
    transceiver.setTimeout(timeoutMillis);
    this.proxy = SpecificRequestor.getClient(AgentMessageServiceIPC.class, transceiver);
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public void writeMetrics(WriteMetricsRequest request) throws IOException {
    proxy.writeMetrics(request);
  }
}
