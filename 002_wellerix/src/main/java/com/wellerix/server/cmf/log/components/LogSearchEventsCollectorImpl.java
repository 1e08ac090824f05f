/*
 * Accumulates the events, per-message host lists and summed cost reported by the searches of
 * several hosts, guarding all mutation with the instance lock. Being prototype-scoped, a new
 * instance is created for each bean lookup. addLogEvents copies each event, stamps it with the
 * given hostname, and sends any messages through addErrorMessage, which groups hosts under
 * identical message text. Readers get immutable copies of events and messages.
 */
package com.wellerix.server.cmf.log.components;

import com.wellerix.server.cmf.log.LogSearchEvents;
import com.wellerix.server.cmf.log.LogSearchEventsCollectorWriteable;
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

@Scope("prototype")
@Component
@ThreadSafe
public class LogSearchEventsCollectorImpl implements LogSearchEventsCollectorWriteable {
  @GuardedBy("this")
  private final LogSearchEvents.Cost costs;

  @GuardedBy("this")
  private final List<LogSearchEvents.LogEvent> results = Lists.newArrayList();

  @GuardedBy("this")
  private final Map<String, List<String>> messages = Maps.newHashMap();

  /**
   * Only num is reset here; the other cost fields keep whatever LogSearchEvents.Cost initialises
   * them to.
   */
  public LogSearchEventsCollectorImpl() {
    costs = new LogSearchEvents.Cost();
    costs.num = 0;
  }
  
  @Override
  public synchronized void addErrorMessage(String host, String errorMessage) {
    // Keys the map by message text, so two hosts reporting the same text end up as {text: [h1,
    // h2]}. The same host can appear more than once.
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

    // Events are only taken from successful searches.
    if (events.success) {
      for (LogSearchEvents.LogEvent event : events.events) {
        // Copying lets the host field be overwritten without mutating the caller's event objects.
        LogSearchEvents.LogEvent newEvent = new LogSearchEvents.LogEvent(event);

        newEvent.host = hostnameOverride;
        results.add(newEvent);
      }

      if (events.cost != null) {
        costs.sum(events.cost);
      }
    }

    if (events.messages != null) {
      for (String error : events.messages) {
        // The error messages are used as keys
        // when grouping messages.
        addErrorMessage(hostnameOverride, error);
      }
    }
  }

  @Override
  public List<LogSearchEvents.LogEvent> getEvents() {
    // Returns a snapshot, so events added later do not appear in a list already handed out.
    return ImmutableList.copyOf(results);
  }

  @Override
  public Map<String, List<String>> getMessages() {
    return ImmutableMap.copyOf(messages);
  }

  @Override
  public LogSearchEvents.Cost getCosts() {
    return costs;
  }
}
