/*
 * Gathers one server-side log search result from several agents' answers: merged log events,
 * summed costs, paging positions, and error messages grouped by host. Every method is synchronized
 * on the instance, so agent answers can be added from several threads without corrupting the list,
 * map or cost total. A typical sequence is addResults and addCosts for each agent, then
 * sortResults once before reading. The getters return the live list, map and Cost objects, so
 * changes made through them bypass the lock.
 */
package com.wellerix.server.cmf.log;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.cmf.log.AgentLogSearchResponse.Cost;
import com.wellerix.server.cmf.log.AgentLogSearchResponse.LogEvent;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * POJO for storing current server-side log search results.
 *
 */
public class ServerLogSearchResponse {

  /**
   * A running total: addCosts folds each agent's Cost into this single object.
   */
  private final Cost costs;
  private List<LogEvent> results;
  private boolean success;
  private String requestStartTime;
  private String localizedTitle;
  private String currentPageStartTime;
  private Integer currentPageOffset;
  private DateTime nextPageStartTime;
  private Integer nextPageOffset;
  /**
   * Maps each error message to the names of the hosts that reported it, so one message appears
   * once however many hosts hit it.
   */
  private final Map<String, List<String>> messages;

  public ServerLogSearchResponse() {
    costs = new Cost();
    // A new Cost starts with num = 1. Resetting it to 0 here lets num count only the Cost objects
    // added later.
    costs.num = 0;
    results = Lists.newArrayList();
    messages = Maps.newHashMap();
  }

  public ServerLogSearchResponse(String requestStartTime) {
    this();
    this.requestStartTime = requestStartTime;
  }

  public synchronized boolean isSuccess() {
    return success;
  }

  public synchronized void setSuccess(boolean success) {
    this.success = success;
  }

  public synchronized String getRequestStartTime() {
    return requestStartTime;
  }

  public synchronized void setRequestStartTime(String requestStartTime) {
    this.requestStartTime = requestStartTime;
  }

  public synchronized String getLocalizedTitle() {
    return localizedTitle;
  }

  public synchronized void setLocalizedTitle(String localizedTitle) {
    this.localizedTitle = localizedTitle;
  }

  public synchronized String getCurrentPageStartTime() {
    return currentPageStartTime;
  }

  public synchronized void setCurrentPageStartTime(String currentPageStartTime) {
    this.currentPageStartTime = currentPageStartTime;
  }

  public synchronized Integer getCurrentPageOffset() {
    return currentPageOffset;
  }

  public synchronized void setCurrentPageOffset(Integer currentPageOffset) {
    this.currentPageOffset = currentPageOffset;
  }

  public synchronized DateTime getNextPageStartTime() {
    return nextPageStartTime;
  }

  public synchronized void setNextPageStartTime(DateTime nextPageStartTime) {
    this.nextPageStartTime = nextPageStartTime;
  }

  public synchronized Integer getNextPageOffset() {
    return nextPageOffset;
  }

  public synchronized void setNextPageOffset(Integer nextPageOffset) {
    this.nextPageOffset = nextPageOffset;
  }

  public synchronized Cost getCosts() {
    return costs;
  }

  /**
   * Returns the list itself, not a copy. setResults replaces the whole list.
   */
  public synchronized List<LogEvent> getResults() {
    return results;
  }

  public synchronized void setResults(List<LogEvent> newResults) {
    results = newResults;
  }

  public synchronized Map<String, List<String>> getMessages() {
    return messages;
  }

  /**
   * Records the host's name under this message. Host "a" then host "b" with the same message gives
   * {message: ["a", "b"]}. Repeating a host adds its name a second time.
   */
  public synchronized void addErrorMessage(DbHost host, String errorMessage) {
    List<String> hostsWithError = messages.get(errorMessage);
    if (hostsWithError == null) {
      hostsWithError = Lists.newArrayList();
      hostsWithError.add(host.getName());
      messages.put(errorMessage, hostsWithError);
    } else {
      hostsWithError.add(host.getName());
    }
  }

  /**
   * When the message is new, the caller's list object itself becomes the stored value. A later
   * call with the same message then appends to that same list.
   */
  public synchronized void addErrorMessages(List<String> hosts, String errorMessage) {
    List<String> hostsWithError = messages.get(errorMessage);
    if (hostsWithError == null) {
      messages.put(errorMessage, hosts);
    } else {
      hostsWithError.addAll(hosts);
    }
  }

  /**
   * Appends events in arrival order and does not sort them. Call sortResults once every agent has
   * answered.
   */
  public synchronized void addResults(List<LogEvent> s) {
    results.addAll(s);
  }

  public synchronized void addCosts(Cost c) {
    costs.sum(c);
  }

  /**
   * Sorts by time, then host, then log level through Humanize.compareLogLevels, then source, then
   * message. Time, host, source and message must be non-null on every event, or the sort throws
   * NullPointerException.
   */
  public synchronized void sortResults() {
    Collections.sort(results, new Comparator<LogEvent>() {
      @Override
      public int compare(LogEvent a, LogEvent b) {
        int compare = a.time.compareTo(b.time);
        if (compare != 0) {
          return compare;
        }
        compare = a.host.compareTo(b.host);
        if (compare != 0) {
          return compare;
        }
        compare = Humanize.compareLogLevels(a.loglevel, b.loglevel, true);
        if (compare != 0) {
          return compare;
        }
        compare = a.source.compareTo(b.source);
        if (compare != 0) {
          return compare;
        }
        return a.message.compareTo(b.message);
      }
    });
  }
}
