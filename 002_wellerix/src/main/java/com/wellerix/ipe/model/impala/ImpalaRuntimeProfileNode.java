package com.wellerix.ipe.model.impala;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TEventSequence;
import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of an Impala runtime profile (the query, a fragment, a fragment instance, a plan step,
 * ...), with its counters arranged as the profile nests them, its info strings in display order,
 * its event sequences and its child nodes.
 */
public class ImpalaRuntimeProfileNode {
  /** The counter that holds the total time of a node, in nanoseconds. */
  public static final String TOTAL_TIME_COUNTER = "TotalTime";

  private final TRuntimeProfileNode thriftNode;
  private final ImmutableList<ImpalaRuntimeProfileNode> children;
  private final ImmutableList<ImpalaRuntimeProfileCounter> rootCounters;
  private final ImmutableList<ImpalaRuntimeProfileInfoString> infoStrings;
  private final ImmutableList<ImpalaRuntimeProfileEventSequence> eventSequences;

  public ImpalaRuntimeProfileNode(TRuntimeProfileNode thriftNode,
      List<ImpalaRuntimeProfileNode> children) {
    this.thriftNode = Preconditions.checkNotNull(thriftNode);
    this.children = ImmutableList.copyOf(children);
    this.rootCounters = buildCounters(thriftNode);

    ImmutableList.Builder<ImpalaRuntimeProfileInfoString> infoBuilder = ImmutableList.builder();
    Set<String> seen = Sets.newHashSet();
    for (String key : thriftNode.getInfoStringsDisplayOrder()) {
      if (thriftNode.getInfoStrings().containsKey(key) && seen.add(key)) {
        infoBuilder.add(new ImpalaRuntimeProfileInfoString(key,
            thriftNode.getInfoStrings().get(key)));
      }
    }
    // Info strings missing from the display order follow the ordered ones.
    for (Map.Entry<String, String> entry : thriftNode.getInfoStrings().entrySet()) {
      if (seen.add(entry.getKey())) {
        infoBuilder.add(new ImpalaRuntimeProfileInfoString(entry.getKey(), entry.getValue()));
      }
    }
    this.infoStrings = infoBuilder.build();

    ImmutableList.Builder<ImpalaRuntimeProfileEventSequence> sequences = ImmutableList.builder();
    for (TEventSequence sequence : thriftNode.getEventSequences()) {
      sequences.add(new ImpalaRuntimeProfileEventSequence(sequence));
    }
    this.eventSequences = sequences.build();
  }

  /**
   * Nests the counters of the node: a counter named in the child counter map under another one is
   * a child of that one; the others are root counters. The profile's order is kept.
   */
  private static ImmutableList<ImpalaRuntimeProfileCounter> buildCounters(
      TRuntimeProfileNode thriftNode) {
    Map<String, TCounter> byName = Maps.newLinkedHashMap();
    for (TCounter counter : thriftNode.getCounters()) {
      byName.put(counter.getName(), counter);
    }
    Set<String> nested = Sets.newHashSet();
    for (Map.Entry<String, List<String>> entry : thriftNode.getChildCountersMap().entrySet()) {
      // The empty parent name stands for the root.
      if (!entry.getKey().isEmpty()) {
        nested.addAll(entry.getValue());
      }
    }
    ImmutableList.Builder<ImpalaRuntimeProfileCounter> roots = ImmutableList.builder();
    for (TCounter counter : byName.values()) {
      if (!nested.contains(counter.getName())) {
        roots.add(buildCounter(counter, byName, thriftNode.getChildCountersMap(),
            Sets.<String>newHashSet()));
      }
    }
    return roots.build();
  }

  private static ImpalaRuntimeProfileCounter buildCounter(TCounter counter,
      Map<String, TCounter> byName, Map<String, List<String>> childCountersMap,
      Set<String> path) {
    List<ImpalaRuntimeProfileCounter> children = Lists.newArrayList();
    List<String> childNames = childCountersMap.get(counter.getName());
    // The path guards against a counter that the map nests under itself.
    if (childNames != null && path.add(counter.getName())) {
      for (String childName : childNames) {
        TCounter child = byName.get(childName);
        if (child != null && !path.contains(childName)) {
          children.add(buildCounter(child, byName, childCountersMap, path));
        }
      }
      path.remove(counter.getName());
    }
    return new ImpalaRuntimeProfileCounter(counter, children);
  }

  public TRuntimeProfileNode getThriftNode() {
    return thriftNode;
  }

  public String getName() {
    return thriftNode.getName();
  }

  public List<ImpalaRuntimeProfileNode> getChildren() {
    return children;
  }

  /** The counters that no other counter of the node nests. */
  public List<ImpalaRuntimeProfileCounter> getRootCounters() {
    return rootCounters;
  }

  public List<ImpalaRuntimeProfileInfoString> getInfoStrings() {
    return infoStrings;
  }

  public List<ImpalaRuntimeProfileEventSequence> getEventSequences() {
    return eventSequences;
  }

  /** The value of the info string with the key; null if the node has none. */
  public String getInfoString(String key) {
    return thriftNode.getInfoStrings().get(key);
  }

  /** The counter of the node with the name; null if the node has none. */
  public TCounter getCounter(String name) {
    for (TCounter counter : thriftNode.getCounters()) {
      if (counter.getName().equals(name)) {
        return counter;
      }
    }
    return null;
  }

  /** The event sequence with the name; null if the node has none. */
  public ImpalaRuntimeProfileEventSequence getEventSequence(String name) {
    for (ImpalaRuntimeProfileEventSequence sequence : eventSequences) {
      if (name.equals(sequence.getName())) {
        return sequence;
      }
    }
    return null;
  }

  /** The total time of the node in nanoseconds; null if the profile doesn't report it. */
  public Long getTotalTime() {
    TCounter counter = getCounter(TOTAL_TIME_COUNTER);
    return counter == null ? null : counter.getValue();
  }

  /** The first child whose name starts with the prefix; null if there is none. */
  public ImpalaRuntimeProfileNode findChildStartingWith(String prefix) {
    for (ImpalaRuntimeProfileNode child : children) {
      if (child.getName() != null && child.getName().startsWith(prefix)) {
        return child;
      }
    }
    return null;
  }
}
