/*
 * Sends events to the event server over Avro Netty IPC, opening the connection lazily in getClient
 * and passing each event through send. On an IOException, publishEvent drops the connection and
 * tries exactly once more on a new one. transceiver, client and closed are shared state, read and
 * changed only under the object's lock in getClient, reset and closePublishAPI; publishEvent
 * itself is not synchronized. After closePublishAPI, getClient throws, so every later publish
 * fails with an IOException.
 */
package com.wellerix.cmf.event.publish;

import com.wellerix.cmf.event.AvroEventWrapper;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.avro.AvroEventResponse;
import com.wellerix.cmf.event.avro.AvroInternalEventStoreAPI;
import com.wellerix.cmf.event.avro.AvroResponseCode;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.Transceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes events to the event server's Avro ingest port. The connection is opened on first
 * use; when a call fails, the connection is dropped and the call is tried once more on a new
 * connection before the failure is passed on.
 */
public class EventStorePublisherWithRetry implements EventStorePublishAPI {
  private static final Logger LOG = LoggerFactory.getLogger(EventStorePublisherWithRetry.class);

  private final String host;
  private final int port;
  private final long timeoutMillis;
  /**
   * Created together in getClient and cleared together in reset; both are null whenever there is
   * no open connection.
   */
  private Transceiver transceiver = null;
  private AvroInternalEventStoreAPI client = null;
  private boolean closed = false;

  private EventStorePublisherWithRetry(String host, int port, long timeoutMillis) {
    this.host = host;
    this.port = port;
    this.timeoutMillis = timeoutMillis;
  }

  /**
   * A publisher to the event server listening for Avro (Netty) IPC at host:port.
   */
  public static EventStorePublishAPI createWithAvroRpc(String host, int port,
      long timeoutMillis) {
    return new EventStorePublisherWithRetry(host, port, timeoutMillis);
  }

  private synchronized AvroInternalEventStoreAPI getClient() throws IOException {
    // Checked first so that a closed publisher never opens a new connection.
    if (closed) {
      throw new IOException("Tried to use closed EventStorePublisherWithRetry");
    }
    if (client == null) {
      // The connection is made here, within timeoutMillis; if it fails, the IOException reaches
      // publishEvent, which resets and retries.
      transceiver = new NettyTransceiver(new InetSocketAddress(host, port), timeoutMillis);
      client = SpecificRequestor.getClient(AvroInternalEventStoreAPI.class, transceiver);
    }
    return client;
  }

  private synchronized void reset() {
    if (transceiver != null) {
      try {
        transceiver.close();
      } catch (IOException e) {
        // A failure to close is only logged; the references below are cleared anyway, so the next
        // getClient builds a fresh connection.
        LOG.warn("Error closing transceiver to " + host + ":" + port, e);
      }
    }
    transceiver = null;
    client = null;
  }

  @Override
  public boolean publishEvent(Event event) throws IOException {
    try {
      return send(event);
    } catch (IOException e) {
      LOG.info("Publishing to {}:{} failed ({}); retrying on a new connection",
          new Object[] {host, port, e.toString()});
      // Reset runs before the second send so that getClient opens a new connection instead of
      // reusing the broken one.
      reset();
    }
    try {
      return send(event);
    } catch (IOException e) {
      // Clearing the connection after the second failure too means the next publishEvent starts on
      // a fresh connection; only IOExceptions are retried, and other exceptions pass through
      // without a reset.
      reset();
      throw e;
    }
  }

  private boolean send(Event event) throws IOException {
    AvroEventResponse response;
    try {
      response = getClient().reportEvent(AvroEventWrapper.toAvroEvent(event));
    } catch (org.apache.avro.AvroRuntimeException e) {
      throw new IOException(e);
    }
    // Any response code other than SUCCESS gives false and is not retried, because it isn't an
    // IOException.
    return response.getResponse() == AvroResponseCode.SUCCESS;
  }

  @Override
  public synchronized void closePublishAPI() {
    reset();
    // The connection is closed first; once closed is set, getClient refuses to reconnect.
    closed = true;
  }
}
