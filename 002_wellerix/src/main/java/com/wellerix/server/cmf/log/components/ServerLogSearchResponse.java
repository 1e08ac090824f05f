/*
 * Snapshots a finished collector into a response object for one page of log results. The
 * constructor copies the collector's messages into a mutable map, copies its events into a mutable
 * list and sorts them, and keeps the collector's cost object itself rather than a copy. Success,
 * title and paging fields start unset and are filled by the caller through setters. setNewResults
 * replaces the event list as given, without re-sorting.
 */
package com.wellerix.server.cmf.log.components;

import com.wellerix.server.cmf.log.LogSearchEvents;
import com.wellerix.server.cmf.log.LogSearchEventsCollector;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Holds the sorted events, messages and costs of a log search, together with
 * paging information.
 */
@Component("ServerLogSearchResponse")
@Scope("prototype")
public class ServerLogSearchResponse {
  public static final String BEAN_NAME = "ServerLogSearchResponse";
      
  private boolean success;
  private final String requestStartTime;
  private String localizedTitle;
  private final Map<String, List<String>> messages;
  private final LogSearchEvents.Cost cost;

  private List<LogSearchEvents.LogEvent> results;
  private final String currentPageStartTime;
  private Integer currentPageOffset;
  private DateTime nextPageStartTime;
  private Integer nextPageOffset;
  
  public ServerLogSearchResponse(String requestStartTime,
      String startTime, LogSearchEventsCollector collector) {
    this.requestStartTime = Preconditions.checkNotNull(requestStartTime);
    this.currentPageStartTime = Preconditions.checkNotNull(startTime);
    this.messages = Maps.newHashMap(collector.getMessages());
    this.cost = collector.getCosts();

    // Sorting works on this private copy, because the collector hands back an immutable list that
    // cannot be sorted in place.
    this.results = Lists.newArrayList(collector.getEvents());
    sortResults();
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public String getRequestStartTime() {
    return requestStartTime;
  }

  public String getLocalizedTitle() {
    return localizedTitle;
  }

  public void setLocalizedTitle(String localizedTitle) {
    this.localizedTitle = localizedTitle;
  }

  public String getCurrentPageStartTime() {
    return currentPageStartTime;
  }

  public Integer getCurrentPageOffset() {
    return currentPageOffset;
  }

  public void setCurrentPageOffset(Integer currentPageOffset) {
    this.currentPageOffset = currentPageOffset;
  }

  public DateTime getNextPageStartTime() {
    return nextPageStartTime;
  }

  public void setNextPageStartTime(DateTime nextPageStartTime) {
    this.nextPageStartTime = nextPageStartTime;
  }

  public Integer getNextPageOffset() {
    return nextPageOffset;
  }

  public void setNextPageOffset(Integer nextPageOffset) {
    this.nextPageOffset = nextPageOffset;
  }

  public LogSearchEvents.Cost getCosts() {
    return cost;
  }

  public List<LogSearchEvents.LogEvent> getResults() {
    return results;
  }

  /**
   * The supplied list is stored as is and not re-sorted, so its order is the caller's
   * responsibility.
   */
  public void setNewResults(List<LogSearchEvents.LogEvent> newResults) {
    results = newResults;
  }

  public Map<String, List<String>> getMessages() {
    return messages;
  }

  /**
   * Sorts in place, ascending. All compared fields must be non-null, because compareTo is called
   * on them directly.
   */
  private void sortResults(){
    Collections.sort(results, new Comparator<LogSearchEvents.LogEvent>()
    {
      @Override
      public int compare(LogSearchEvents.LogEvent a, LogSearchEvents.LogEvent b) {
        // Order by time, then by hostname, then by log level,
        // then by source and finally by message.
        int compare;
        compare = a.time.compareTo(b.time);
        if (compare != 0) {
          return compare;
        }

        // Ties on time fall through to later keys. For example, two events at the same time on
        // hosts "a" and "b" put "a" first.
        compare = a.host.compareTo(b.host);
        if (compare != 0) {
          return compare;
        }

        compare =
            Humanize.compareLogLevels(a.loglevel, b.loglevel, true);
        if (compare != 0) {
          return compare;
        }

        compare = a.source.compareTo(b.source);
        if (compare != 0) {
          return compare;
        }

        // The message is the final tiebreaker; events equal on all five fields keep their relative
        // order, because Collections.sort is stable.
        return a.message.compareTo(b.message);
      }
    });
  }
}
