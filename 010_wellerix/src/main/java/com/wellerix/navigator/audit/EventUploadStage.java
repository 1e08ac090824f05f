package com.wellerix.navigator.audit;

import com.wellerix.navigator.audit.metrics.NavPluginPerfMetrics;
import com.wellerix.navigator.ipc.AvroAuditCounters;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.wellerix.navigator.ipc.NavigatorIPC;
import com.wellerix.navigator.ipc.WAERequest;
import com.wellerix.navigator.shaded.avro.ipc.HttpTransceiver;
import com.wellerix.navigator.shaded.avro.ipc.specific.SpecificRequestor;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * The last stage of an audit plugin's pipeline: writes batches of audit events to the audit
 * server, over Avro IPC on HTTP, in the name of the plugin's service.
 */
public class EventUploadStage {
  private final String serviceName;
  private final HttpTransceiver transceiver;
  private final NavigatorIPC client;
  private final NavPluginPerfMetrics perfMetrics;

  /**
   * @param serverUrl the audit server's URL
   * @param ioTimeoutMs socket timeout of a request, in milliseconds
   * @param serviceName the name of the audited service, under which the server stores the events
   */
  public EventUploadStage(URL serverUrl, int ioTimeoutMs, String serviceName,
      NavPluginPerfMetrics perfMetrics) throws IOException {
    this.serviceName = serviceName;
    this.perfMetrics = perfMetrics;
    this.transceiver = new HttpTransceiver(serverUrl);
    transceiver.setTimeout(ioTimeoutMs);
    this.client = SpecificRequestor.getClient(NavigatorIPC.class, transceiver);
  }

  /**
   * Writes the events with the plugin's counters. A failed request is counted and thrown; the
   * caller keeps the events to send them again.
   */
  public void upload(List<AvroAuditEvent> events, AvroAuditCounters counters) throws Exception {
    WAERequest request = WAERequest.newBuilder()
        .setServiceName(serviceName)
        .setEvents(events)
        .setCounters(counters)
        .build();
    try {
      client.writeAuditEvents(request);
    } catch (Exception e) {
      perfMetrics.updateFailedRequestsCounter();
      throw e;
    }
    perfMetrics.updateSentEventsHistogram(events.size());
  }

  public void close() throws IOException {
    transceiver.close();
  }
}
