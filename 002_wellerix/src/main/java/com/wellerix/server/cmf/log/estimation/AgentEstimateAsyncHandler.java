/*
 * Collects one agent's HTTP response to a log size estimate request and records the result in a
 * shared collector. The status, header and body callbacks only append to a per-handler response
 * builder. When the response completes, the body is read as JSON into a LogEstimateEvent and added
 * to the collector under this handler's hostname; when the request fails, a localized error
 * message is recorded for that host instead. Either way the shared latch is counted down, so a
 * caller can wait until every host has answered.
 */
package com.wellerix.server.cmf.log.estimation;

import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.concurrent.CountDownLatch;

import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.Response;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for parsing results of asynchronous request for log size
 * estimation.
 */
public class AgentEstimateAsyncHandler implements AsyncHandler<Response> {
  private static final Logger LOG = LoggerFactory.getLogger(AgentEstimateAsyncHandler.class);
  /**
   * Static, so every handler instance shares this one-minute wrapper around LOG.
   */
  private static final Logger THROTTLED_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(1));
  private final ObjectMapper mapper;
  /**
   * Holds parts for exactly one response, so a handler instance must serve only one request.
   */
  private final Response.ResponseBuilder builder = new Response.ResponseBuilder();
  /**
   * Shared with other handlers and counted down once per request, on either completion or failure.
   */
  private final CountDownLatch requestsProcessed;
  private final LogEstimateEventsCollectorWritable collector;
  private final String hostname;

  /**
   * @param collector collector of estimation results
   * @param hostname agent hostname
   * @param responseAvailable latch that is decremented after each processed reponse
   * @param mapper JSON mapper used to read the response body
   */
  public AgentEstimateAsyncHandler(LogEstimateEventsCollectorWritable collector,
                                   String hostname,
                                   CountDownLatch responseAvailable,
                                   ObjectMapper mapper) {
    this.collector = Preconditions.checkNotNull(collector);
    this.hostname = Preconditions.checkNotNull(hostname);
    this.requestsProcessed = Preconditions.checkNotNull(responseAvailable);
    this.mapper = Preconditions.checkNotNull(mapper);
  }

  public String getHostname() {
    return hostname;
  }

  @Override
  public AsyncHandler.State onBodyPartReceived(HttpResponseBodyPart content)
    throws Exception {
    // Body parts are only buffered in arrival order; nothing is parsed until onCompleted.
    this.builder.accumulate(content);
    return AsyncHandler.State.CONTINUE;
  }

  @Override
  public AsyncHandler.State onStatusReceived(HttpResponseStatus status)
    throws Exception {
    this.builder.accumulate(status);
    return AsyncHandler.State.CONTINUE;

  }

  @Override
  public AsyncHandler.State onHeadersReceived(HttpHeaders headers)
    throws Exception {
    this.builder.accumulate(headers);
    return AsyncHandler.State.CONTINUE;
  }

  @Override
  public Response onCompleted() throws Exception {
    Response r = builder.build();
    final LogEstimateEvent alsr =
      mapper.readValue(r.getResponseBody(), LogEstimateEvent.class);
    // The host is this handler's hostname, not anything read from the response body.
    collector.addLogEstimate(alsr, hostname);
    // Counted down after the collector is updated, so a thread released by the latch already sees
    // this host's result.
    requestsProcessed.countDown();
    return r;
  }

  @Override
  public void onThrowable(Throwable arg0) {
    THROTTLED_LOGGER.warn("Exception thrown while trying to get estimation results from agent on host: " +
        hostname, arg0);
    // The collector groups messages by text, so this host is appended to the list for that
    // message.
    collector.addErrorMessage(hostname, I18n.t("message.unableToGetEstimateResultsFromHost"));
    requestsProcessed.countDown();
  }
}
