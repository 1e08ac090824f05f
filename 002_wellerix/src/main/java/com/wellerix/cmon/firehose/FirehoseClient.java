package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.WriteStatusRecordsRequest;

import java.io.IOException;

/**
 * What an agent sends a firehose: its messages, metrics and status records.
 */
public class FirehoseClient extends BasicFirehoseClient {

  /** The timeout of a call, as long as an agent waits for a firehose. */
  private static final int TIMEOUT_MILLIS = 30 * 1000;

  public FirehoseClient(String host, int port) throws IOException {
    super(host, port, TIMEOUT_MILLIS);
  }

  public void send(AgentMessages messages) throws IOException {
    proxy.send(messages);
  }

  public void writeStatusRecords(WriteStatusRecordsRequest request) throws IOException {
    proxy.writeStatusRecords(request);
  }
}
