/*
 * Times nested spans of work: push opens a span and records its start, and pop closes the most
 * recent one, then logs and stores its path and duration. A listener, if set, hears each push and
 * pop. When the logTestTimes property names a file, second-level span times are written there too.
 */
package com.wellerix.server.cmf;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hierarchical stopwatch.
 */
public class NestingStopwatch {
  private static final Logger LOG = LoggerFactory.getLogger(NestingStopwatch.class.getName());
  /**
   * Read once at class load; null turns file output off.
   */
  private static final String TIME_FILE_PATH = System.getProperty("logTestTimes");
  private final Deque<String> spans;
  private final Deque<Instant> starts;
  private int index;
  private Listener listener;
  private final List<String> results;
  private String name;

  public NestingStopwatch(String name) {
    spans = new LinkedList<String>();
    starts = new LinkedList<Instant>();
    index = 0;
    results = Lists.newArrayList();
    this.name = name;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void push(String message) {
    spans.push(message);
    if (listener != null) {
      listener.onPush();
    }
    // The start instant is taken after the listener runs, so the listener's own work is not
    // counted in this span.
    starts.push(new Instant());
  }

  public void pop() {
    Instant end = new Instant();
    Instant start = starts.pop();
    // The path runs from outermost to innermost: a stopwatch named t with spans a then b gives
    // t:0:a/b, and the index counts every pop at any depth.
    String spanName = name + ":" + index + ":" + Joiner.on("/").join(spans.descendingIterator());
    index++;
    String msg = spanName + " took " + new Duration(start, end);
    LOG.info(msg);
    if (TIME_FILE_PATH != null) {
      printTimeToFile(start, end);
    }

    results.add(msg);
    if (listener != null) {
      listener.onPop(msg);
    }
    // Removed last so the file writer and the listener still see the closing span on the stack.
    spans.pop();
  }

  public void printTimeToFile(Instant start, Instant end) {
    // Print the first level of hierarchy time to a file
    if (spans.size() == 2) {
      // Size 2 means the closing span, at the head of the deque, sits directly under one outer
      // span; a span of 1500 ms is written as 1.5.
      String msg= spans.getFirst() + "\t" + (new Duration(start, end).getMillis()/1000.0);

      try{
        PrintWriter out = null;
        // The file is overwritten only if no span of this stopwatch has closed yet, and appended
        // to otherwise; write errors are printed and ignored.
        if(results.isEmpty()) {
          out = new PrintWriter(new BufferedWriter(new FileWriter(TIME_FILE_PATH, false)));
        } else {
          out = new PrintWriter(new BufferedWriter(new FileWriter(TIME_FILE_PATH, true)));
        }
        out.println(msg);
        out.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void replace(String message) {
    pop();
    push(message);
  }

  public List<String> getResults() {
    // Throws IllegalStateException while any span is still open.
    Preconditions.checkState(spans.isEmpty());
    return results;
  }

  public void logResults() {
    LOG.info("Stopwatch results:\n" + Joiner.on("\n").join(results));
  }

  public static interface Listener {
    public void onPush();

    public void onPop(String message);
  }
}
