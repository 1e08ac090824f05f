package com.wellerix.enterprise.trace;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.avro.ipc.RPCContext;
import org.apache.avro.ipc.RPCPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traces Avro calls: the client gives each call an id, sent in the call's
 * metadata, and both sides log (at debug level) the message, the id and the
 * time the call took, so a call can be followed from client to server.
 */
public class AvroTracePlugin extends RPCPlugin {
  private static final Logger LOG = LoggerFactory.getLogger(AvroTracePlugin.class);
  static final String TRACE_KEY = "trace.id";

  private final ThreadLocal<Long> clientStart = new ThreadLocal<Long>();
  private final ThreadLocal<Long> serverStart = new ThreadLocal<Long>();

  private static String messageName(RPCContext context) {
    return context.getMessage() == null ? "handshake" : context.getMessage().getName();
  }

  private static String traceId(RPCContext context) {
    ByteBuffer id = context.requestCallMeta().get(TRACE_KEY);
    return id == null ? null : StandardCharsets.UTF_8.decode(id.duplicate()).toString();
  }

  @Override
  public void clientSendRequest(RPCContext context) {
    context.requestCallMeta().put(TRACE_KEY,
        ByteBuffer.wrap(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
    clientStart.set(System.nanoTime());
  }

  @Override
  public void clientReceiveResponse(RPCContext context) {
    Long start = clientStart.get();
    clientStart.remove();
    if (LOG.isDebugEnabled() && start != null) {
      LOG.debug("Call {} [{}] took {} ms", new Object[] {messageName(context), traceId(context),
          (System.nanoTime() - start) / 1000000});
    }
  }

  @Override
  public void serverReceiveRequest(RPCContext context) {
    serverStart.set(System.nanoTime());
  }

  @Override
  public void serverSendResponse(RPCContext context) {
    Long start = serverStart.get();
    serverStart.remove();
    if (LOG.isDebugEnabled() && start != null) {
      LOG.debug("Served {} [{}] in {} ms{}", new Object[] {messageName(context),
          traceId(context), (System.nanoTime() - start) / 1000000,
          context.isError() ? " with an error" : ""});
    }
  }
}
