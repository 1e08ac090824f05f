package com.wellerix.server.web.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Deque;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Keeps a per-session trace buffer: while tracing is enabled for a session, each request of that
 * session adds one line (method, path, status, time taken) to the buffer, which the debug pages
 * read and empty. The tracing state also tells the monitoring queries to ask for query traces.
 */
public class TraceCollectionInterceptor extends HandlerInterceptorAdapter {
  private static final String TRACING_KEY =
      TraceCollectionInterceptor.class.getName() + ".tracing";
  private static final String TRACES_KEY =
      TraceCollectionInterceptor.class.getName() + ".traces";
  /** The oldest lines are dropped beyond this many. */
  private static final int MAX_TRACES = 1000;

  private final ThreadLocal<Long> start = new ThreadLocal<Long>();

  public static boolean getTracingState(HttpSession session) {
    return Boolean.TRUE.equals(session.getAttribute(TRACING_KEY));
  }

  public static void enableTracing(HttpSession session) {
    session.setAttribute(TRACING_KEY, Boolean.TRUE);
  }

  /** Stops collecting; the lines already in the buffer stay until they are read. */
  public static void disableTracing(HttpSession session) {
    session.setAttribute(TRACING_KEY, Boolean.FALSE);
  }

  /** The lines collected so far, oldest first; the buffer is empty afterwards. */
  public static Collection<String> getAndClearTraces(HttpSession session) {
    synchronized (session) {
      @SuppressWarnings("unchecked")
      Deque<String> traces = (Deque<String>) session.getAttribute(TRACES_KEY);
      session.removeAttribute(TRACES_KEY);
      return traces == null ? ImmutableList.<String>of() : ImmutableList.copyOf(traces);
    }
  }

  private static void addTrace(HttpSession session, String trace) {
    synchronized (session) {
      @SuppressWarnings("unchecked")
      Deque<String> traces = (Deque<String>) session.getAttribute(TRACES_KEY);
      if (traces == null) {
        traces = Lists.newLinkedList();
      }
      traces.addLast(trace);
      while (traces.size() > MAX_TRACES) {
        traces.removeFirst();
      }
      // Set again so that session stores that copy attributes see the change.
      session.setAttribute(TRACES_KEY, traces);
    }
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
      Object handler) {
    start.set(System.nanoTime());
    return true;
  }

  @Override
  public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
      Object handler, Exception ex) {
    Long started = start.get();
    start.remove();
    HttpSession session = request.getSession(false);
    if (session == null || started == null || !getTracingState(session)) {
      return;
    }
    long elapsedMs = (System.nanoTime() - started) / 1000000L;
    String query = request.getQueryString();
    addTrace(session, String.format("%s %s%s -> %d in %d ms%s", request.getMethod(),
        request.getRequestURI(), query == null ? "" : "?" + query, response.getStatus(),
        elapsedMs, ex == null ? "" : " (" + ex + ")"));
  }
}
