/*
 * Measures how long each request takes to handle by storing a nanosecond timestamp per thread
 * before the handler runs and reading it back after completion. Every duration is logged at trace
 * level, and any request over one second is also logged at info.
 */
package com.wellerix.server.web.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Logs requests that take more than a given threshold (SLOW_THRESHOLD ms) to
 * complete.
 *
 */
public class RequestTimeInterceptor extends HandlerInterceptorAdapter {
  private static final Logger LOG =
      LoggerFactory.getLogger(RequestTimeInterceptor.class);
  private static final long SLOW_THRESHOLD = 1000L;

  /**
   * Kept per thread because one interceptor instance serves concurrent requests; this relies on
   * preHandle and afterCompletion for a request running on the same thread.
   */
  ThreadLocal<Long> start = new ThreadLocal<Long>();

  @Override
  public boolean preHandle(HttpServletRequest request,
      HttpServletResponse response, Object handler) throws Exception {
    start.set(new Long(System.nanoTime()));
    // Returning true lets the request go on to the handler.
    return true;
  }

  @Override
  public void afterCompletion(final HttpServletRequest request,
      final HttpServletResponse response, final Object handler,
      final Exception ex) throws Exception {

    long now = System.nanoTime();
    Long started = start.get();
    if (started == null) {
      LOG.error("Unexpected lack of start time.");
      started = 0L;
    }
    // Converts nanoseconds to seconds: 1,500,000,000 ns gives 1.5, which counts as slow because
    // 1500 ms exceeds the 1000 ms threshold.
    double elapsed = (now - started) / 1e9;

    if (LOG.isTraceEnabled()) {
      LOG.trace("Handled request {} {} in {} seconds.",
          new Object[]{request.getMethod(), request.getPathInfo(),
              Double.toString(elapsed)});
    }

    // elapsed is in seconds, the threshold in milliseconds
    if (elapsed * 1000 > SLOW_THRESHOLD) {
      LOG.info("Slow request: {} {} in {} seconds.",
          new Object[]{request.getMethod(), request.getPathInfo(),
              Double.toString(elapsed)});
    }
  }
}
