package com.wellerix.server.cmf.log;

import com.wellerix.server.cmf.log.LogSearchEvents.Cost;
import com.wellerix.server.cmf.log.LogSearchEvents.LogEvent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A simple class to collect LogSearchEvents.
 */
@Scope("prototype")
@Component
@ThreadSafe
public class LogSearchEventsCollectorImpl
  implements LogSearchEventsCollectorWriteable {

  /**
   * The aggregated "cost" of the "search".
   * Note that if many commands need to be run to get the info, this will sum
   * up across all of them.
   */
  @GuardedBy("this")
  private final Cost costs;

  /**
   * The list of data returns.
   */
  @GuardedBy("this")
  private final List<LogEvent> results;

  /**
   * A mapping of error messages and the hosts that generated them.
   */
  @GuardedBy("this")
  private final Map<String, List<String>> messages;

  public LogSearchEventsCollectorImpl() {
    results = Lists.newArrayList();
    messages = Maps.newHashMap();
    costs = new Cost();
    // Cost starts at zero so later sums count only what addLogEvents adds.
    costs.num = 0;
  }

  @Override
  public synchronized void addErrorMessage(String host, String errorMessage) {
    // Keyed by message text, so the same error from many hosts collapses into one entry; a host
    // reporting it twice is listed twice.
    List<String> hostsWithError = messages.get(errorMessage);
    if (hostsWithError == null) {
      hostsWithError = Lists.newArrayList();
      hostsWithError.add(host);
      messages.put(errorMessage, hostsWithError);
    } else {
      hostsWithError.add(host);
    }
  }

  @Override
  public synchronized void addLogEvents(LogSearchEvents events,
                                        String hostnameOverride) {
    // Events and cost are taken only from a successful search, but its messages are recorded
    // either way.
    if (events.success) {
      for (LogEvent event : events.events) {
        // Copy each event and tag it with the given host.
        LogEvent newEvent = new LogEvent(event);
        // Every copied event is stamped with hostnameOverride, replacing whatever host it already
        // carried; the input events are left unchanged.
        newEvent.host = hostnameOverride;
        results.add(newEvent);
      }

      if (events.cost != null) {
        costs.sum(events.cost);
      }
    }
    if (events.messages != null) {
      for (String error : events.messages) {
        // Record which host reported each message.
        addErrorMessage(hostnameOverride, error);
      }
    }
  }

  @Override
  public synchronized List<LogEvent> getEvents() {
    // Returns a snapshot, so callers can iterate while other threads keep adding.
    return ImmutableList.copyOf(results);
  }

  @Override
  public synchronized Map<String, List<String>> getMessages() {
    // The map is copied, but the host lists inside are the live lists and can still change after
    // this returns.
    return ImmutableMap.copyOf(messages);
  }

  @Override
  public Cost getCosts() {
    // Not synchronized and returns the live Cost, so a reader may see it mid-update by
    // addLogEvents.
    return costs;
  }

}
