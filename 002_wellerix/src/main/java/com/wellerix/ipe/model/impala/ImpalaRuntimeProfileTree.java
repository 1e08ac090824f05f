package com.wellerix.ipe.model.impala;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The runtime profile of an Impala query as a tree. The root node is the query
 * ("Query (id=...)"); under it stand the "Summary" node (info strings about the query, its plan
 * and its timelines), the "ImpalaServer" node (counters of the coordinator's server) and the
 * "Execution Profile ..." node, which holds the coordinator fragment and the fragments that ran
 * on the hosts.
 */
public class ImpalaRuntimeProfileTree {
  public static final String SUMMARY_NODE = "Summary";
  public static final String IMPALA_SERVER_NODE = "ImpalaServer";
  public static final String EXECUTION_PROFILE_PREFIX = "Execution Profile";
  public static final String COORDINATOR_FRAGMENT_PREFIX = "Coordinator Fragment";
  public static final String QUERY_TIMELINE = "Query Timeline";
  public static final String PLANNER_TIMELINE = "Planner Timeline";
  public static final String PLAN_INFO_STRING = "Plan";
  private static final String QUERY_ID_MARKER = "(id=";

  private final ImpalaRuntimeProfileNode root;
  private final ImmutableList<ImpalaRuntimeProfileFragmentNode> fragments;

  public ImpalaRuntimeProfileTree(ImpalaRuntimeProfileNode root) {
    this.root = Preconditions.checkNotNull(root);
    ImmutableList.Builder<ImpalaRuntimeProfileFragmentNode> builder = ImmutableList.builder();
    ImpalaRuntimeProfileNode execution = getExecutionProfileNode();
    if (execution != null) {
      for (ImpalaRuntimeProfileNode child : execution.getChildren()) {
        if (child instanceof ImpalaRuntimeProfileFragmentNode) {
          ImpalaRuntimeProfileFragmentNode fragment = (ImpalaRuntimeProfileFragmentNode) child;
          // "Averaged Fragment F01" holds the averages of "Fragment F01".
          fragment.setAveragedFragmentNode(execution.findChildStartingWith(
              ImpalaRuntimeProfileFragmentNode.AVERAGED_NAME_PREFIX + fragment.getName()));
          builder.add(fragment);
        }
      }
    }
    this.fragments = builder.build();
  }

  public ImpalaRuntimeProfileNode getRoot() {
    return root;
  }

  /** The id of the query, from the name of the root node; null if it doesn't name one. */
  public String getQueryId() {
    String name = root.getName();
    int start = name == null ? -1 : name.indexOf(QUERY_ID_MARKER);
    if (start < 0) {
      return null;
    }
    start += QUERY_ID_MARKER.length();
    int end = name.indexOf(')', start);
    return end < 0 ? name.substring(start) : name.substring(start, end);
  }

  /** The "Summary" node; null if the profile has none. */
  public ImpalaRuntimeProfileNode getSummaryNode() {
    return root.findChildStartingWith(SUMMARY_NODE);
  }

  /** The "ImpalaServer" node; null if the profile has none. */
  public ImpalaRuntimeProfileNode getImpalaServerNode() {
    return root.findChildStartingWith(IMPALA_SERVER_NODE);
  }

  /** The "Execution Profile" node; null if the query did not run (yet). */
  public ImpalaRuntimeProfileNode getExecutionProfileNode() {
    return root.findChildStartingWith(EXECUTION_PROFILE_PREFIX);
  }

  /** The value of an info string of the summary node; null if there is none. */
  public String getSummaryInfoString(String key) {
    ImpalaRuntimeProfileNode summary = getSummaryNode();
    return summary == null ? null : summary.getInfoString(key);
  }

  /** The text of the query plan; null if the profile has none. */
  public String getQueryPlan() {
    return getSummaryInfoString(PLAN_INFO_STRING);
  }

  public ImpalaRuntimeProfileEventSequence getQueryTimeline() {
    return getSummaryEventSequence(QUERY_TIMELINE);
  }

  public ImpalaRuntimeProfileEventSequence getPlannerTimeline() {
    return getSummaryEventSequence(PLANNER_TIMELINE);
  }

  private ImpalaRuntimeProfileEventSequence getSummaryEventSequence(String name) {
    ImpalaRuntimeProfileNode summary = getSummaryNode();
    return summary == null ? null : summary.getEventSequence(name);
  }

  /** The fragment that ran on the coordinator; null if there is none. */
  public ImpalaRuntimeProfileNode getCoordinatorNode() {
    ImpalaRuntimeProfileNode execution = getExecutionProfileNode();
    return execution == null ? null :
        execution.findChildStartingWith(COORDINATOR_FRAGMENT_PREFIX);
  }

  /** The fragments that ran on the hosts, each with its instances. */
  public List<ImpalaRuntimeProfileFragmentNode> getFragments() {
    return fragments;
  }

  /** Every node of the tree, in pre-order. */
  public List<ImpalaRuntimeProfileNode> getAllNodes() {
    List<ImpalaRuntimeProfileNode> nodes = Lists.newArrayList();
    addAll(root, nodes);
    return nodes;
  }

  private static void addAll(ImpalaRuntimeProfileNode node, List<ImpalaRuntimeProfileNode> nodes) {
    nodes.add(node);
    for (ImpalaRuntimeProfileNode child : node.getChildren()) {
      addAll(child, nodes);
    }
  }

  /**
   * The profile as indented text: each node with its info strings, its timelines and its
   * counters, then its children.
   */
  public String getPrettyProfile(ImpalaHumanizer humanizer) {
    Preconditions.checkNotNull(humanizer);
    StringBuilder out = new StringBuilder();
    appendNode(out, root, 0, humanizer);
    return out.toString();
  }

  private static void appendNode(StringBuilder out, ImpalaRuntimeProfileNode node, int indent,
      ImpalaHumanizer humanizer) {
    String pad = Strings.repeat(" ", indent);
    out.append(pad).append(humanizer.humanizeNameWithTime(node.getTotalTime(), node.getName()))
        .append(":\n");
    for (ImpalaRuntimeProfileInfoString info : node.getInfoStrings()) {
      out.append(pad).append("  ").append(info.getKey()).append(": ")
          .append(info.getValue()).append('\n');
    }
    for (ImpalaRuntimeProfileEventSequence sequence : node.getEventSequences()) {
      out.append(pad).append("  ").append(sequence.getName()).append(":\n");
      for (ImpalaRuntimeProfileEvent event : sequence.getEvents()) {
        out.append(pad).append("     - ")
            .append(humanizer.humanizeNameWithTime(event.getTimestamp(), event.getLabel()))
            .append('\n');
      }
    }
    appendCounters(out, node.getRootCounters(), indent + 5, humanizer);
    for (ImpalaRuntimeProfileNode child : node.getChildren()) {
      appendNode(out, child, indent + 2, humanizer);
    }
  }

  private static void appendCounters(StringBuilder out,
      List<ImpalaRuntimeProfileCounter> counters, int indent, ImpalaHumanizer humanizer) {
    String pad = Strings.repeat(" ", indent);
    for (ImpalaRuntimeProfileCounter counter : counters) {
      out.append(pad).append("- ").append(counter.getCounter().getName()).append(": ")
          .append(humanizer.humanizeCounter(counter)).append('\n');
      appendCounters(out, counter.getChildren(), indent + 2, humanizer);
    }
  }
}
