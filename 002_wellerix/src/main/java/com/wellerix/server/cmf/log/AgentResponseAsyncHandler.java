/*
 * Collects one agent's HTTP response piece by piece, then parses the body as JSON into
 * LogSearchEvents. The results go into the collector under this handler's hostname. Whichever way
 * the request ends, onCompleted or onThrowable, the shared latch is counted down, so a caller
 * awaiting it can tell when the host has answered or failed. The deadline is only carried here;
 * LogSearchThrottleRequestFilter reads it to derive timeouts.
 */
package com.wellerix.server.cmf.log;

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
 * AsyncHandler which processes the responses from the agent and puts them in
 * a collector. It is thread safe if the collector is thread safe.
 */
public class AgentResponseAsyncHandler implements AsyncHandler<Response> {

  private final static Logger LOG = LoggerFactory
      .getLogger(AgentResponseAsyncHandler.class);
  private static final Logger THROTTLED_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(1));
  private final ObjectMapper mapper;

  /**
   * Each instance accumulates a single response, so one handler must serve exactly one request.
   */
  private final Response.ResponseBuilder builder =
      new Response.ResponseBuilder();

  private final CountDownLatch requestsProcessed;

  private final LogSearchEventsCollectorWriteable collector;

  private final String hostname;

  /**
   * Absolute epoch milliseconds: the filter subtracts the current Instant's millis to get the time
   * left.
   */
  private final long deadline;

  public AgentResponseAsyncHandler(LogSearchEventsCollectorWriteable collector,
      String hostname,
      CountDownLatch responseAvailable,
      long deadline,
      ObjectMapper mapper) {
    this.collector = Preconditions.checkNotNull(collector);
    this.hostname = Preconditions.checkNotNull(hostname);
    this.requestsProcessed = Preconditions
        .checkNotNull(responseAvailable);
    this.deadline = deadline;
    this.mapper = Preconditions.checkNotNull(mapper);
  }

  @Override
  public AsyncHandler.State onBodyPartReceived
    (HttpResponseBodyPart content) throws Exception {
    builder.accumulate(content);
    // Returning CONTINUE keeps the client delivering parts until onCompleted.
    return State.CONTINUE;
  }

  @Override
  public AsyncHandler.State onStatusReceived
    (HttpResponseStatus status) throws Exception {
    builder.accumulate(status);
    return State.CONTINUE;
  }

  @Override
  public AsyncHandler.State onHeadersReceived
    (HttpHeaders headers) throws Exception {
    builder.accumulate(headers);
    return State.CONTINUE;
  }

  @SuppressWarnings("deprecation")
  @Override
  public Response onCompleted() throws Exception {
    final Response response = builder.build();

    // Parsing happens only after the whole body has been accumulated by the builder.
    final LogSearchEvents results = mapper.readValue(response.getResponseBody(),
        LogSearchEvents.class);
    collector.addLogEvents(results, hostname);

    // Counted down after the collector update, so a thread released by the latch sees this host's
    // events.
    requestsProcessed.countDown();
    return response;
  }

  @Override
  public void onThrowable(Throwable throwable) {
    // It is important to log and count down the number of requests in this
    // method.
    THROTTLED_LOGGER.warn("Exception thrown while trying to get" +
        " log search results from agent on host: " + hostname, throwable);
    // Failure is recorded per host, so results from other hosts are still reported.
    collector.addErrorMessage(hostname,
        I18n.t("message.unableToGetSearchResultsFromHost"));
    requestsProcessed.countDown();
  }

  /**
   * @return deadline for the request
   */
  public long getDeadline() {
    return deadline;
  }
}
