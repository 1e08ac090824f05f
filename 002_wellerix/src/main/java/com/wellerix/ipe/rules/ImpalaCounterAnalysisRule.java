/*
 * Turns an Impala query's runtime profile into string attributes. process first gathers the
 * instance nodes of every fragment, plus the coordinator fragment, then every plan-step node below
 * them that is not itself an instance. It sums counters over these nodes, and takes waits from the
 * summary's query timeline and the server node's fetch timer. Each group of attributes is written
 * only when its inputs exist, so any key of METADATA may be absent. Byte counts and means are
 * whole numbers, times are nanoseconds truncated to milliseconds, and percentages are doubles.
 */
package com.wellerix.ipe.rules;

import com.wellerix.impala.thrift.TCounter;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileEventSequence;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileFragmentNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileInstanceNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Derives attributes of an Impala query from the counters and the timeline of its profile: the
 * HDFS bytes read (in all, locally, by short-circuit reads, remotely) and the scan rates, the
 * bytes streamed between hosts, the memory peaks, the time the threads spent working and
 * waiting for storage and the network, and the time spent planning, waiting for resources and
 * waiting for the client to fetch.
 */
public class ImpalaCounterAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  /**
   * Matched as a prefix by named(), so any step whose name starts with it counts as a scan.
   */
  private static final String HDFS_SCAN_NODE = "HDFS_SCAN_NODE";
  private static final String DATA_STREAM_SENDER = "DataStreamSender";
  /**
   * Timeline labels; getEventTimestamp returns the first event that carries the label.
   */
  private static final String PLANNING_FINISHED = "Planning finished";
  private static final String RESOURCES_RESERVED = "Completed admission";
  private static final String CLIENT_FETCH_WAIT_TIMER = "ClientFetchWaitTimer";

  /**
   * These names must match the keys that process puts. ImpalaAnalysisRules.metadata derives their
   * message keys, and every type used here is numeric, so all of them support histograms.
   */
  private static final ImmutableList<AttributeMetadata> METADATA = ImmutableList.of(
      ImpalaAnalysisRules.metadata("hdfs_bytes_read", AttributeDataType.BYTES),
      ImpalaAnalysisRules.metadata("hdfs_bytes_read_local", AttributeDataType.BYTES),
      ImpalaAnalysisRules.metadata("hdfs_bytes_read_local_percentage", AttributeDataType.NUMBER),
      ImpalaAnalysisRules.metadata("hdfs_bytes_read_short_circuit", AttributeDataType.BYTES),
      ImpalaAnalysisRules.metadata("hdfs_bytes_read_short_circuit_percentage",
          AttributeDataType.NUMBER),
      ImpalaAnalysisRules.metadata("hdfs_bytes_read_remote", AttributeDataType.BYTES),
      ImpalaAnalysisRules.metadata("hdfs_bytes_read_remote_percentage", AttributeDataType.NUMBER),
      ImpalaAnalysisRules.metadata("hdfs_average_scan_range", AttributeDataType.BYTES),
      ImpalaAnalysisRules.metadata("hdfs_scanner_average_bytes_read_per_second",
          AttributeDataType.BYTES_PER_SECOND),
      ImpalaAnalysisRules.metadata("bytes_streamed", AttributeDataType.BYTES),
      ImpalaAnalysisRules.metadata("memory_aggregate_peak", AttributeDataType.BYTES),
      ImpalaAnalysisRules.metadata("memory_per_node_peak", AttributeDataType.BYTES),
      ImpalaAnalysisRules.metadata("thread_total_time", AttributeDataType.MILLISECONDS),
      ImpalaAnalysisRules.metadata("thread_cpu_time", AttributeDataType.MILLISECONDS),
      ImpalaAnalysisRules.metadata("thread_cpu_time_percentage", AttributeDataType.NUMBER),
      ImpalaAnalysisRules.metadata("thread_storage_wait_time", AttributeDataType.MILLISECONDS),
      ImpalaAnalysisRules.metadata("thread_storage_wait_time_percentage",
          AttributeDataType.NUMBER),
      ImpalaAnalysisRules.metadata("thread_network_send_wait_time",
          AttributeDataType.MILLISECONDS),
      ImpalaAnalysisRules.metadata("thread_network_send_wait_time_percentage",
          AttributeDataType.NUMBER),
      ImpalaAnalysisRules.metadata("thread_network_receive_wait_time",
          AttributeDataType.MILLISECONDS),
      ImpalaAnalysisRules.metadata("thread_network_receive_wait_time_percentage",
          AttributeDataType.NUMBER),
      ImpalaAnalysisRules.metadata("planning_wait_time", AttributeDataType.MILLISECONDS),
      ImpalaAnalysisRules.metadata("planning_wait_time_percentage", AttributeDataType.NUMBER),
      ImpalaAnalysisRules.metadata("resources_reserved_wait_time",
          AttributeDataType.MILLISECONDS),
      ImpalaAnalysisRules.metadata("resources_reserved_wait_time_percentage",
          AttributeDataType.NUMBER),
      ImpalaAnalysisRules.metadata("client_fetch_wait_time", AttributeDataType.MILLISECONDS),
      ImpalaAnalysisRules.metadata("client_fetch_wait_time_percentage",
          AttributeDataType.NUMBER));

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return METADATA;
  }

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> attributes = Maps.newHashMap();

    // Holds instance nodes plus the coordinator node, which is not an instance node but is counted
    // like one for memory and thread time.
    List<ImpalaRuntimeProfileNode> instances = Lists.newArrayList();
    for (ImpalaRuntimeProfileFragmentNode fragment : tree.getFragments()) {
      instances.addAll(fragment.getInstances());
    }
    if (tree.getCoordinatorNode() != null) {
      instances.add(tree.getCoordinatorNode());
    }
    // Plan steps below the instances; the instances themselves are left out so that their counters
    // are not counted twice.
    List<ImpalaRuntimeProfileNode> steps = Lists.newArrayList();
    for (ImpalaRuntimeProfileNode instance : instances) {
      addDescendants(instance, steps);
    }

    // HDFS scans.
    List<ImpalaRuntimeProfileNode> scans = named(steps, HDFS_SCAN_NODE);
    if (!scans.isEmpty()) {
      long read = sum(scans, "BytesRead");
      long local = sum(scans, "BytesReadLocal");
      long shortCircuit = sum(scans, "BytesReadShortCircuit");
      // Remote bytes are derived, not read from a counter: 1000 read and 800 local give 200
      // remote, 20.0 percent. The value is clamped at zero when local exceeds the total.
      long remote = Math.max(0, read - local);
      attributes.put("hdfs_bytes_read", String.valueOf(read));
      attributes.put("hdfs_bytes_read_local", String.valueOf(local));
      attributes.put("hdfs_bytes_read_short_circuit", String.valueOf(shortCircuit));
      attributes.put("hdfs_bytes_read_remote", String.valueOf(remote));
      putPercentage(attributes, "hdfs_bytes_read_local_percentage", local, read);
      putPercentage(attributes, "hdfs_bytes_read_short_circuit_percentage", shortCircuit, read);
      putPercentage(attributes, "hdfs_bytes_read_remote_percentage", remote, read);
      // Integer division: 10,000,000 bytes over 3 ranges gives 3,333,333. When no range completed,
      // the attribute is left out rather than dividing by zero.
      long ranges = sum(scans, "ScanRangesComplete");
      if (ranges > 0) {
        attributes.put("hdfs_average_scan_range", String.valueOf(read / ranges));
      }
      // A plain mean over the scan nodes that report the counter, with no weighting by bytes read.
      Long throughput = average(scans, "PerReadThreadRawHdfsThroughput");
      if (throughput != null) {
        attributes.put("hdfs_scanner_average_bytes_read_per_second",
            String.valueOf(throughput));
      }
    }

    List<ImpalaRuntimeProfileNode> senders = named(steps, DATA_STREAM_SENDER);
    if (!senders.isEmpty()) {
      attributes.put("bytes_streamed", String.valueOf(sum(senders, "BytesSent")));
    }

    // Memory and threads, per fragment instance.
    if (!instances.isEmpty()) {
      // The aggregate sums each instance's peak, while the per-node value is the largest single
      // peak. Both are 0 when no instance reports the counter.
      attributes.put("memory_aggregate_peak", String.valueOf(sum(instances, "PeakMemoryUsage")));
      attributes.put("memory_per_node_peak", String.valueOf(max(instances, "PeakMemoryUsage")));
      long total = sum(instances, "TotalThreadsTotalWallClockTime");
      // CPU time is user time plus system time.
      long cpu = sum(instances, "TotalThreadsUserTime") + sum(instances, "TotalThreadsSysTime");
      long storage = sum(instances, "TotalStorageWaitTime");
      long send = sum(instances, "TotalNetworkSendTime");
      long receive = sum(instances, "TotalNetworkReceiveTime");
      attributes.put("thread_total_time", millis(total));
      attributes.put("thread_cpu_time", millis(cpu));
      attributes.put("thread_storage_wait_time", millis(storage));
      attributes.put("thread_network_send_wait_time", millis(send));
      attributes.put("thread_network_receive_wait_time", millis(receive));
      // Each share is taken against total wall-clock thread time: cpu 3,000,000,000 against total
      // 4,000,000,000 gives 75.0.
      putPercentage(attributes, "thread_cpu_time_percentage", cpu, total);
      putPercentage(attributes, "thread_storage_wait_time_percentage", storage, total);
      putPercentage(attributes, "thread_network_send_wait_time_percentage", send, total);
      putPercentage(attributes, "thread_network_receive_wait_time_percentage", receive, total);
    }

    // Waits of the query as a whole, against the length of its timeline.
    ImpalaRuntimeProfileEventSequence timeline = tree.getQueryTimeline();
    // Stays 0 without a timeline, so putPercentage then writes no percentage for the client fetch
    // wait below.
    long duration = 0;
    if (timeline != null && !timeline.getEvents().isEmpty()) {
      // The last event's timestamp is taken as the query's length.
      duration = timeline.getEvents().get(timeline.getEvents().size() - 1).getTimestamp();
      // Planning time is counted from the start of the timeline.
      putWait(attributes, "planning_wait_time", timeline.getEventTimestamp(PLANNING_FINISHED),
          duration);
      Long reserved = timeline.getEventTimestamp(RESOURCES_RESERVED);
      Long planned = timeline.getEventTimestamp(PLANNING_FINISHED);
      // Measured from the end of planning, or from the start when that event is missing. Planned
      // at 200,000,000 and reserved at 500,000,000 gives 300 ms.
      if (reserved != null) {
        putWait(attributes, "resources_reserved_wait_time",
            reserved - (planned == null ? 0 : planned), duration);
      }
    }
    ImpalaRuntimeProfileNode server = tree.getImpalaServerNode();
    TCounter fetch = server == null ? null : server.getCounter(CLIENT_FETCH_WAIT_TIMER);
    if (fetch != null) {
      // The timer value is treated as nanoseconds, like the timeline timestamps.
      putWait(attributes, "client_fetch_wait_time", fetch.getValue(), duration);
    }
    return attributes;
  }

  /**
   * Depth-first in pre-order; an instance child cuts off its whole subtree.
   */
  private static void addDescendants(ImpalaRuntimeProfileNode node,
      List<ImpalaRuntimeProfileNode> out) {
    for (ImpalaRuntimeProfileNode child : node.getChildren()) {
      // Instances are counted on their own.
      if (!(child instanceof ImpalaRuntimeProfileInstanceNode)) {
        out.add(child);
        addDescendants(child, out);
      }
    }
  }

  private static List<ImpalaRuntimeProfileNode> named(List<ImpalaRuntimeProfileNode> nodes,
      String prefix) {
    List<ImpalaRuntimeProfileNode> ret = Lists.newArrayList();
    for (ImpalaRuntimeProfileNode node : nodes) {
      if (node.getName() != null && node.getName().startsWith(prefix)) {
        ret.add(node);
      }
    }
    return ret;
  }

  /**
   * Nodes without the counter add nothing, so an empty list or an absent counter gives 0.
   */
  private static long sum(List<ImpalaRuntimeProfileNode> nodes, String counter) {
    long sum = 0;
    for (ImpalaRuntimeProfileNode node : nodes) {
      TCounter c = node.getCounter(counter);
      if (c != null) {
        sum += c.getValue();
      }
    }
    return sum;
  }

  /**
   * Starts at 0, so without the counter the result is 0.
   */
  private static long max(List<ImpalaRuntimeProfileNode> nodes, String counter) {
    long max = 0;
    for (ImpalaRuntimeProfileNode node : nodes) {
      TCounter c = node.getCounter(counter);
      if (c != null) {
        max = Math.max(max, c.getValue());
      }
    }
    return max;
  }

  /** The mean of the counter over the nodes that have it; null if none has it. */
  private static Long average(List<ImpalaRuntimeProfileNode> nodes, String counter) {
    long sum = 0;
    int count = 0;
    for (ImpalaRuntimeProfileNode node : nodes) {
      TCounter c = node.getCounter(counter);
      if (c != null) {
        sum += c.getValue();
        count++;
      }
    }
    // Integer division truncates: 10 over 4 nodes gives 2.
    return count == 0 ? null : sum / count;
  }

  /**
   * Truncates: 1,999,999 ns gives 1 ms.
   */
  private static String millis(long nanos) {
    return String.valueOf(TimeUnit.NANOSECONDS.toMillis(nanos));
  }

  private static void putWait(Map<String, String> attributes, String name, Long nanos,
      long durationNanos) {
    // A null time means the timeline event was not found; then neither the wait nor its percentage
    // is written.
    if (nanos == null) {
      return;
    }
    attributes.put(name, millis(nanos));
    putPercentage(attributes, name + "_percentage", nanos, durationNanos);
  }

  /** Puts the part as a percentage of the whole; nothing when the whole is not positive. */
  private static void putPercentage(Map<String, String> attributes, String name, long part,
      long whole) {
    if (whole > 0) {
      // Multiplying by 100.0 first makes the division floating-point: 1 part in 4 gives "25.0"
      // rather than 0.
      attributes.put(name, String.valueOf(100.0 * part / whole));
    }
  }
}
