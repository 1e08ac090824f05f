package com.wellerix.server.web.cmf.events;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventSearchResult {

  private final List<ProcessedEvent> processedEvents = Lists.newArrayList();

  /**
   * The total number of results available on the query, even if those results
   * exceed the number that fit on a single page.
   */
  private final int totalResults;

  /**
   * When the result set is empty these stay at Long.MAX_VALUE and
   * Long.MIN_VALUE respectively.
   */
  private final long earliestTimestamp;
  private final long latestTimestamp;

  /**
   * @param result
   *          The query result we got from the store.
   */
  public EventSearchResult(EventStoreQueryAPI.QueryResult result, CmfEntityManager em) {
    // Starting at the extremes lets the first event set both bounds. With no events they stay at
    // MAX_VALUE and MIN_VALUE, so earliest is greater than latest.
    long tmpEarliestTimestamp = Long.MAX_VALUE;
    long tmpLatestTimestamp = Long.MIN_VALUE;

    for (Event event : result.getEvents()) {
      processedEvents.add(new ProcessedEvent(event, em));
      // Track the earliest and latest event times.
      long eventTimestamp = event.getTimestamp().getTime();
      tmpEarliestTimestamp = Math.min(tmpEarliestTimestamp, eventTimestamp);
      tmpLatestTimestamp = Math.max(tmpLatestTimestamp, eventTimestamp);
    }

    // The total can be larger than processedEvents.size() because it counts every match, not just
    // the current page.
    totalResults = result.getTotalResults();
    earliestTimestamp = tmpEarliestTimestamp;
    latestTimestamp = tmpLatestTimestamp;
  }

  public int getTotalResults() {
    return totalResults;
  }

  /**
   * Outside helper method to determine if a result set is empty.
   */
  public boolean isEmpty() {
    return processedEvents.isEmpty();
  }

  public List<ProcessedEvent> getProcessedEvents() {
    // The live internal list is returned, not a copy, so changes made by callers affect this
    // result.
    return processedEvents;
  }

  public long getEarliestTimestamp() {
    return earliestTimestamp;
  }

  public long getLatestTimestamp() {
    return latestTimestamp;
  }

  public static class FlattenedChartData {

    private final String[] keys;
    private final Long[] values;

    /**
     * Keys and values are filled in the map's own iteration order, so arrays with matching indexes
     * belong together. A map that changes during construction can break that pairing or throw.
     */
    public FlattenedChartData(Map<String, Long> map) {
      keys = new String[map.size()];
      values = new Long[keys.length];
      Iterator<String> keysIter = map.keySet().iterator();
      for (int i = 0; i < keys.length; i ++) {
        keys[i] = keysIter.next();
        values[i] = map.get(keys[i]);
      }
    }

    public String[] getKeys() {
      return keys;
    }

    public Long[] getValues() {
      return values;
    }
  }
}
