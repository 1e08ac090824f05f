package com.wellerix.server.common;

import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.common.collect.MinMaxPriorityQueue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps track of the moving average and min/max of an id.  But will only keep
 * track of the last n calls (depending on the given period).
 * 
 * Note that the method of keeping track of the last n calls
 * is rudimentary.
 */
public class MovingStats {
  /**
   * Stats are keyed by id and shared process-wide; entries are never removed, so each distinct id
   * keeps its window for the life of the JVM.
   */
  private static final ConcurrentMap<String, StatsDataStructure> map = Maps.newConcurrentMap();

  private MovingStats() {
    throw new AssertionError();
  }

  public static void measure(String id, int period,
                                final Runnable runnable) {
    MovingStats.measure(id, period, new Supplier<Void>() {
        @Override
        public Void get() {
          runnable.run();
          return null;
        }
      });
  }

  /**
   * Duration is wall-clock milliseconds and is recorded in the finally block, so a supplier that
   * throws still adds a sample before the exception propagates.
   */
  public static <T> T measure(String id, int period,
                                 Supplier<T> supplier) {
    long start = System.currentTimeMillis();
    try {
      return supplier.get();
    } finally {
      long timetaken = System.currentTimeMillis() - start;
      add(id, period, timetaken);
    }
  }

  /**
   * The period is passed on every call rather than fixed per id, so a smaller period than before
   * trims the existing window down on this add.
   */
  public static void add(String id, int period, long duration) {
    StatsDataStructure movingAverage = map.get(id);
    if(movingAverage == null) {
      movingAverage = new StatsDataStructure();
      // Two threads may both miss the get; putIfAbsent makes one instance win and the loser adopts
      // it, so no samples land in a discarded structure.
      StatsDataStructure temp = map.putIfAbsent(id, movingAverage);
      if (temp != null) {
        movingAverage = temp;
      }
    }
    // Each id's structure synchronizes its own add and read, so ids do not contend with one
    // another.
    movingAverage.add(BigDecimal.valueOf(duration), period);
  }

  public static Stats getStats(String id) {
    StatsDataStructure movingStats = map.get(id);
    if(movingStats == null) {
      return new Stats(0, 0, 0);
    }
    return movingStats.getStats();
  }

  private static class StatsDataStructure {

    // A priority queue allowing us to peek at the endpoints in O(1), and
    // remove elements in O(log(size(window)))
    private final MinMaxPriorityQueue<BigDecimal> minMax =
      MinMaxPriorityQueue.<BigDecimal>create();

    // A FIFO window.
    private final Queue<BigDecimal> window = new ArrayDeque<BigDecimal>();

    // The sum of the elements in the window, used during computation of the
    // moving average.
    private BigDecimal sum = BigDecimal.ZERO;

    /**
     * Add a new element to the distribution and trim the size of the window.
     */
    synchronized void add(BigDecimal num, int windowSize) {
      // Sum, window and minMax must move together: every value added to one is added to all three,
      // and every trimmed value is removed from all three.
      sum = sum.add(num);
      window.add(num);
      minMax.add(num);

      // Trim the size of the window.
      while (window.size() > windowSize) {
        BigDecimal removed = window.remove();
        sum = sum.subtract(removed);
        // Removing by equal value is enough even with duplicates, since any equal BigDecimal
        // stands in for the evicted sample in the min/max view.
        minMax.remove(removed);
      }
    }

    synchronized Stats getStats() {

      // An id that exists but was trimmed with a period of zero or less has an empty window and
      // reports zeros rather than dividing by zero.
      if (window.isEmpty()) {
        return new Stats(0, 0, 0);
      }

      // at least 2 decimal places.
      BigDecimal divisor = BigDecimal.valueOf(window.size());

      // The average is rounded half-up to two places, then longValue truncates; e.g. sum 10 over 3
      // samples gives 3.33 and reports 3.
      BigDecimal average = sum.divide(divisor, 2,
          RoundingMode.HALF_UP);

      return new Stats(average.longValue(),
        internalGetLong(minMax.peek()),
        internalGetLong(minMax.peekLast())
        );
    }
  }

  public static class Stats {
    public final long average;
    public final long min;
    public final long max;

    private Stats(long average, long min, long max) {
      this.average = average;
      this.min = min;
      this.max = max;
    }
  }
  
  /**
   * Maps an empty heap end to 0 so min and max match the all-zero result used for unknown ids.
   */
  private static long internalGetLong(BigDecimal bigDecimal) {
    return (bigDecimal == null) ? 0 : bigDecimal.longValue();
  }
}
