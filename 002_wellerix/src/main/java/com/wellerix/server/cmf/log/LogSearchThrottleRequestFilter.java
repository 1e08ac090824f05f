package com.wellerix.server.cmf.log;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.filter.FilterContext;
import org.asynchttpclient.filter.FilterException;
import org.asynchttpclient.filter.RequestFilter;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request filter allowing to wrap the AsyncHandler and apply
 * throttling at the request level.
 */
public class LogSearchThrottleRequestFilter implements RequestFilter {

  private final static Logger LOG = LoggerFactory
      .getLogger(LogSearchThrottleRequestFilter.class);

  private static final String SEARCH_TIMEOUT_PARAM_NAME = "search_timeout";

  private final Semaphore available;

  public LogSearchThrottleRequestFilter(int maxConnections) {
    // A fair semaphore caps concurrent agent requests, granting slots in arrival order.
    available = new Semaphore(maxConnections, true);
  }

  @Override
  public FilterContext filter(FilterContext ctx) throws FilterException {
    // Only AgentResponseAsyncHandler is supported; any other handler type fails with
    // ClassCastException.
    AgentResponseAsyncHandler handler =
        (AgentResponseAsyncHandler) ctx.getAsyncHandler();
    long deadline = handler.getDeadline();
    long timeout = deadline - new Instant().getMillis();
    // Fails at once when the deadline has already passed, before taking a slot.
    if (timeout <= 0) {
      throw new FilterException("deadline passed");
    }
    try {
      // Waits only until the deadline; for example, a deadline 3000 ms away waits at most 3000 ms
      // for a slot.
      if (!available.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
        LOG.warn("Timed out while trying to get a connection slot");
        throw new FilterException(
            String.format("No slot available for processing Request %s with " +
                "AsyncHandler %s", ctx.getRequest(), ctx.getAsyncHandler()));
      }
    } catch (InterruptedException e) {
      LOG.warn("Thread interrupted while trying to get a connection slot", e);
      throw new FilterException(
          String.format("Interrupted Request %s with AsyncHandler %s",
              ctx.getRequest(), ctx.getAsyncHandler()));
    }
    // now that we potentially spent lots of time waiting for a connection slot,
    // re-adjust timeout
    timeout = deadline - new Instant().getMillis();
    if (timeout <= 0) {
      // The slot was acquired but the request will not be sent, so it is returned here or it would
      // leak.
      available.release();
      throw new FilterException("deadline passed");
    }

    // for the log search, add timeout parameter to the request, so the
    // agent cancels the request on its side after given amount of time
    Request ctxRequest = ctx.getRequest();
    // The remaining time is sent to the agent and used as the client request timeout, so both stop
    // around the same time.
    Request r = new RequestBuilder("GET")
        .setUrl(ctxRequest.getUrl())
        .addQueryParam(SEARCH_TIMEOUT_PARAM_NAME, Long.toString(timeout))
        // add (approx) request timeout in case of non-responsive agents
        .setRequestTimeout((int) timeout)
        .setHeaders(ctxRequest.getHeaders())
        .build();

    return new FilterContext.FilterContextBuilder(ctx)
        .asyncHandler(new AsyncHandlerWrapper<>(ctx.getAsyncHandler()))
        .request(r)
        .build();
  }

  /**
   * Invoke available.release() after onCompleted() or onThrowable() of
   * {@code asyncHandler}. It is assumed that one of them is always invoked.
   * @param <T> Type of the asyncHandler return value
   */
  @SuppressWarnings("deprecation")
  private class AsyncHandlerWrapper<T> implements AsyncHandler {

    private final AsyncHandler<T> asyncHandler;

    public AsyncHandlerWrapper(AsyncHandler<T> asyncHandler) {
      this.asyncHandler = asyncHandler;
    }

    @Override
    public void onThrowable(Throwable t) {
      try {
        // Release sits in finally so the slot is returned even if the wrapped handler throws.
        asyncHandler.onThrowable(t);
      } finally {
        available.release();
      }
    }

    @Override
    public State onBodyPartReceived(HttpResponseBodyPart bodyPart)
        throws Exception {
      return asyncHandler.onBodyPartReceived(bodyPart);
    }

    @Override
    public State onStatusReceived(HttpResponseStatus responseStatus)
        throws Exception {
      return asyncHandler.onStatusReceived(responseStatus);
    }

    @Override
    public State onHeadersReceived(HttpHeaders headers) throws Exception {
      return asyncHandler.onHeadersReceived(headers);
    }

    @Override
    public T onCompleted() throws Exception {
      // If onCompleted throws, the release below is skipped.
      T t = asyncHandler.onCompleted();
      available.release();
      return t;
    }
  }
}
