package com.wellerix.server.cmf.log.estimation;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Collects cumulative results of the log size estimation and allows for query.
 */
@ThreadSafe
public class LogEstimateEventsCollectorImpl implements LogEstimateEventsCollectorWritable {
  @GuardedBy("this")
  private AtomicLong actualEstimate = new AtomicLong();
  @GuardedBy("this")
  private final Map<String, List<String>> messages = Maps.newHashMap();
  @GuardedBy("this")
  private final Set<String> succeededHostNames = Sets.newHashSet();

  /**
   * Adds estimation from agent to total number.
   * @param estimate log size estimation
   * @param hostnameOverride agent hostname
   */
  @Override
  public synchronized void addLogEstimate(LogEstimateEvent estimate,
                                          String hostnameOverride) {
    // A failed estimate still has its messages recorded below, but adds nothing to the total and
    // no succeeded host.
    if (estimate.isSuccess()) {
      // Summed across hosts; two hosts reporting 100 and 250 give a total of 350.
      actualEstimate.getAndAdd(estimate.getEstimate());
      succeededHostNames.add(hostnameOverride);
    }
    // Messages are optional in the agent response, so null is skipped rather than iterated.
    if (estimate.getMessages() != null) {
      for (String error : estimate.getMessages()) {
        addErrorMessage(hostnameOverride, error);
      }
    }
  }

  /**
   * Adds an error message produced for the specific host to the list of error messages.
   * @param hostName agent hostname
   * @param errorMessage the error message
   */
  @Override
  public synchronized void addErrorMessage(String hostName, String errorMessage) {
    // Keyed by message, not host, so identical text from many hosts groups into one entry. A host
    // reporting the same message twice appears twice in its list.
    List<String> hostsWithError = messages.get(errorMessage);
    if (hostsWithError == null) {
      hostsWithError = Lists.newArrayList();
      hostsWithError.add(hostName);
      messages.put(errorMessage, hostsWithError);
    } else {
      hostsWithError.add(hostName);
    }
  }

  /**
   * Returns estimation for all hosts from which the collector had received results
   * so far.
   * @return cumulative log size estimation result
   */
  @Override
  public synchronized long getEstimate() {
    return actualEstimate.get();
  }

  /**
   * Returns a list of all messages produced during log size estimation.
   * @return list of messages
   */
  @Override
  public synchronized Map<String, List<String>> getMessages() {
    // Only the map is copied; the host lists inside are still the live ones that addErrorMessage
    // appends to.
    return ImmutableMap.copyOf(messages);
  }

  /**
   * Returns set of hosts for which the estimation succeeded.
   * @return set of host names
   */
  @Override
  public synchronized Set<String> getSucceededHostNames() {
    return ImmutableSet.copyOf(succeededHostNames);
  }
}
