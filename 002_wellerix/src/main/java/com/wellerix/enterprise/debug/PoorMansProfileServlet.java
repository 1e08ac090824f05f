/*
 * Samples the stacks of all threads during one blocking POST. doPost reads and clamps its
 * parameters through param, then sweeps Thread.getAllStackTraces every interval until the
 * deadline. It counts identical stack texts in a multiset and prints them by count. Nothing is
 * kept between requests, and each POST holds its request thread for the whole sampling time.
 */
package com.wellerix.enterprise.debug;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A sampling profiler for the debug pages: POST takes the stacks of all
 * threads every "interval" milliseconds (default 100) for "seconds" seconds
 * (default 10, at most 60) and lists the stacks seen, most frequent first.
 * GET says how to use it.
 */
public class PoorMansProfileServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static final int MAX_SECONDS = 60;

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    response.setContentType("text/plain; charset=UTF-8");
    response.getWriter().println("POST with the parameters seconds (1-" + MAX_SECONDS
        + ") and interval (milliseconds) to sample the stacks of all threads.");
  }

  /**
   * A missing or non-numeric value gives the default, and other values are clamped. For example,
   * seconds=500 gives 60 and interval=5 gives 10.
   */
  private static int param(HttpServletRequest request, String name, int dflt, int min, int max) {
    Integer v = request.getParameter(name) == null ? null : Ints.tryParse(request.getParameter(name));
    return v == null ? dflt : Math.max(min, Math.min(max, v));
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    int seconds = param(request, "seconds", 10, 1, MAX_SECONDS);
    int intervalMs = param(request, "interval", 100, 10, 10000);
    Multiset<String> stacks = HashMultiset.create();
    // The product is computed as a long. The deadline is checked only before each sweep, so a run
    // can end up to one interval late.
    long end = System.currentTimeMillis() + seconds * 1000L;
    int samples = 0;
    while (System.currentTimeMillis() < end) {
      for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
        // The request thread, which is always busy sampling, and threads without frames are
        // skipped so they don't add noise.
        if (e.getKey() == Thread.currentThread() || e.getValue().length == 0) {
          continue;
        }
        StringBuilder sb = new StringBuilder();
        // The thread state heads the key, so the same frames seen as RUNNABLE and as BLOCKED are
        // counted separately.
        sb.append(e.getKey().getState()).append('\n');
        for (StackTraceElement frame : e.getValue()) {
          sb.append("    at ").append(frame).append('\n');
        }
        stacks.add(sb.toString());
      }
      samples++;
      try {
        Thread.sleep(intervalMs);
      } catch (InterruptedException ie) {
        // Restores the interrupt flag, then stops sampling and reports what was gathered so far.
        Thread.currentThread().interrupt();
        break;
      }
    }
    response.setContentType("text/plain; charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.println(samples + " samples in " + seconds + " s");
    // Counts are per thread per sweep. Ten threads idling in the same frames add ten per sweep, so
    // a count can exceed the number of samples.
    for (Multiset.Entry<String> e : Multisets.copyHighestCountFirst(stacks).entrySet()) {
      out.println();
      out.println(e.getCount() + " times: " + e.getElement());
    }
  }
}
