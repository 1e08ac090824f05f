/*
 * Models the JSON result of a perf inspector command as public-field value classes nested under
 * one root: a Summary with an overall Status and reason counts, and Details holding one
 * NetworkDiagnostics per source host. Each NetworkDiagnostics names its SourceHost and child
 * command id, and carries its own counts and SummaryStats. TargetHostsDiagnostics and
 * TargetHostNetStats model a child's per-target file. Every class defines equals and hashCode over
 * all its fields, so whole result trees compare by value, and each accepts only its exact class.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiClusterRef;
import com.google.common.base.Objects;

import java.util.List;

/**
 * Result of a perf inspector command, written as JSON to the command's result file: a cluster-wide
 * summary and, per source host, the diagnostics of its network tests against the target hosts.
 */
public class PerfInspectorCommandResult {

  /**
   * Overall status of a source host or of the whole command.
   */
  public enum Status {
    /**
     * ReasonTestCount and Summary compare these constants by identity, so a renamed or removed
     * constant makes older results that held it unequal to new ones.
     */
    GOOD,
    CONCERNING,
    BAD
  }

  /**
   * Why a single source host -> target host test got its status. Counts are listed in declaration
   * order.
   */
  public enum Reason {
    /**
     * The constant order here fixes the order that counts follow, so inserting or moving a
     * constant changes the order of later count lists.
     */
    BAD_LATENCY,
    GOOD,
    BAD_PACKET_LOSS,
    BAD_UNREACHABLE,
    CONCERNING_LATENCY,
    BAD_BANDWIDTH,
    CONCERNING_BANDWIDTH
  }

  /**
   * Number of tests that ended with a given reason.
   */
  public static class ReasonTestCount {
    /**
     * A null reason is allowed and equals only another null reason.
     */
    public Reason reason;
    /**
     * A primitive int, so an unset count reads as 0 rather than null.
     */
    public int count;

    /**
     * Stores the arguments as given, with no check on reason or count.
     */
    public static ReasonTestCount of(Reason reason, int count) {
      ReasonTestCount rtc = new ReasonTestCount();
      rtc.reason = reason;
      rtc.count = count;
      return rtc;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      // Comparing getClass(), not instanceof, means an instance of a subclass never equals an
      // instance of this class. The same holds in every equals below.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ReasonTestCount other = (ReasonTestCount) o;
      return count == other.count && reason == other.reason;
    }

    @Override
    public int hashCode() {
      // Guava's Objects.hashCode boxes count and hashes the pair as an array, which stays
      // consistent with equals above.
      return Objects.hashCode(reason, count);
    }
  }

  /**
   * Cluster-wide status and reason counts over all source hosts.
   */
  public static class Summary {
    public Status status;
    /**
     * The list is stored by reference, not copied, so changes the caller makes to it later show
     * through here.
     */
    public List<ReasonTestCount> reasonTestCountList;

    public static Summary of(Status status, List<ReasonTestCount> reasonTestCountList) {
      Summary summary = new Summary();
      summary.status = status;
      summary.reasonTestCountList = reasonTestCountList;
      return summary;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Summary other = (Summary) o;
      // List equality depends on order, so the same counts in a different order make two summaries
      // unequal.
      return status == other.status &&
          Objects.equal(reasonTestCountList, other.reasonTestCountList);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(status, reasonTestCountList);
    }
  }

  /**
   * Diagnostics of every source host.
   */
  public static class Details {
    /**
     * May be null; Objects.equal then treats two nulls as equal.
     */
    public List<NetworkDiagnostics> networkDiagnostics;

    public static Details of(List<NetworkDiagnostics> networkDiagnostics) {
      Details details = new Details();
      details.networkDiagnostics = networkDiagnostics;
      return details;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      // The cast cannot fail, because the getClass() check above has already passed.
      return Objects.equal(networkDiagnostics, ((Details) o).networkDiagnostics);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(networkDiagnostics);
    }
  }

  /**
   * Outcome of the child command that ran on one source host. Status, counts and stats stay null
   * when the child failed or its result could not be read.
   */
  public static class NetworkDiagnostics {
    public SourceHost sourceHost;
    /**
     * A boxed Boolean, so null (unknown) is kept apart from false.
     */
    public Boolean success;
    public Status status;
    /**
     * A primitive long that defaults to 0 when no id is set; it is compared with == in equals.
     */
    public long commandId;
    public List<ReasonTestCount> reasonTestCountList;
    public SummaryStats summaryStats;

    public static NetworkDiagnostics of(SourceHost sourceHost, Boolean success, Status status,
        long commandId, List<ReasonTestCount> reasonTestCountList, SummaryStats summaryStats) {
      NetworkDiagnostics nd = new NetworkDiagnostics();
      nd.sourceHost = sourceHost;
      nd.success = success;
      nd.status = status;
      nd.commandId = commandId;
      nd.reasonTestCountList = reasonTestCountList;
      nd.summaryStats = summaryStats;
      return nd;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      NetworkDiagnostics other = (NetworkDiagnostics) o;
      // Status is compared by identity and the rest through Objects.equal, so a null field matches
      // only another null.
      return commandId == other.commandId &&
          Objects.equal(sourceHost, other.sourceHost) &&
          Objects.equal(success, other.success) &&
          status == other.status &&
          Objects.equal(reasonTestCountList, other.reasonTestCountList) &&
          Objects.equal(summaryStats, other.summaryStats);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(sourceHost, success, status, commandId, reasonTestCountList,
          summaryStats);
    }

    /**
     * The host the tests ran from.
     */
    public static class SourceHost {
      /**
       * All four fields may be null; equals and hashCode treat null as an ordinary value.
       */
      public String hostName;
      public String ipAddress;
      /**
       * Its equality depends on how ApiClusterRef defines equals, since that type is compared
       * through Objects.equal.
       */
      public ApiClusterRef clusterRef;
      public String rackId;

      public static SourceHost of(String hostName, String ipAddress, ApiClusterRef clusterRef,
          String rackId) {
        SourceHost sh = new SourceHost();
        sh.hostName = hostName;
        sh.ipAddress = ipAddress;
        sh.clusterRef = clusterRef;
        sh.rackId = rackId;
        return sh;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        SourceHost other = (SourceHost) o;
        return Objects.equal(hostName, other.hostName) &&
            Objects.equal(ipAddress, other.ipAddress) &&
            Objects.equal(clusterRef, other.clusterRef) &&
            Objects.equal(rackId, other.rackId);
      }

      @Override
      public int hashCode() {
        return Objects.hashCode(hostName, ipAddress, clusterRef, rackId);
      }
    }

    /**
     * Latency and bandwidth over the target hosts of one source host. Latency covers reachable
     * targets; bandwidth stays null when no target reported it.
     */
    public static class SummaryStats {
      /**
       * Boxed Floats compare with Float.equals, which counts NaN as equal to NaN and 0.0f as
       * unequal to -0.0f.
       */
      public Float avgLatencyMillisecs;
      public Float maxLatencyMillisecs;
      public Float minLatencyMillisecs;
      public Float avgBwBitsPerSecond;
      public Float maxBwBitsPerSecond;
      public Float minBwBitsPerSecond;
      /**
       * This class has no of() factory, so callers set the fields directly, and an unset count
       * stays 0.
       */
      public int numTargetHosts;

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        SummaryStats other = (SummaryStats) o;
        return numTargetHosts == other.numTargetHosts &&
            Objects.equal(avgLatencyMillisecs, other.avgLatencyMillisecs) &&
            Objects.equal(maxLatencyMillisecs, other.maxLatencyMillisecs) &&
            Objects.equal(minLatencyMillisecs, other.minLatencyMillisecs) &&
            Objects.equal(avgBwBitsPerSecond, other.avgBwBitsPerSecond) &&
            Objects.equal(maxBwBitsPerSecond, other.maxBwBitsPerSecond) &&
            Objects.equal(minBwBitsPerSecond, other.minBwBitsPerSecond);
      }

      @Override
      public int hashCode() {
        return Objects.hashCode(avgLatencyMillisecs, maxLatencyMillisecs, minLatencyMillisecs,
            avgBwBitsPerSecond, maxBwBitsPerSecond, minBwBitsPerSecond, numTargetHosts);
      }
    }

    /**
     * Content of the JSON result file that a child command writes on its source host.
     */
    public static class TargetHostsDiagnostics {
      /**
       * Holds the list exactly as parsed; an empty list and null are unequal.
       */
      public List<TargetHostNetStats> targetHostsNetStats;

      public static TargetHostsDiagnostics of(List<TargetHostNetStats> targetHostsNetStats) {
        TargetHostsDiagnostics thd = new TargetHostsDiagnostics();
        thd.targetHostsNetStats = targetHostsNetStats;
        return thd;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        return Objects.equal(targetHostsNetStats,
            ((TargetHostsDiagnostics) o).targetHostsNetStats);
      }

      @Override
      public int hashCode() {
        return Objects.hashCode(targetHostsNetStats);
      }
    }

    /**
     * Ping (and optionally bandwidth) figures from a source host to one target host. An
     * unreachable target has success false and -1 in the ping fields.
     */
    public static class TargetHostNetStats {
      /**
       * Like SummaryStats, this class has no factory, and a missing JSON field leaves its field
       * null.
       */
      public String hostName;
      public Boolean success;
      public Float maxLatencyMillisecs;
      public Float avgLatencyMillisecs;
      public Float minLatencyMillisecs;
      public Float mdevLatencyMillisecs;
      /**
       * Two results with the same loss but one holding NaN and one null are unequal.
       */
      public Float packetLossPercent;
      public Float bwReceivedBitsPerSecond;
      public Float bwSentBitsPerSecond;

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        TargetHostNetStats other = (TargetHostNetStats) o;
        return Objects.equal(hostName, other.hostName) &&
            Objects.equal(success, other.success) &&
            Objects.equal(maxLatencyMillisecs, other.maxLatencyMillisecs) &&
            Objects.equal(avgLatencyMillisecs, other.avgLatencyMillisecs) &&
            Objects.equal(minLatencyMillisecs, other.minLatencyMillisecs) &&
            Objects.equal(mdevLatencyMillisecs, other.mdevLatencyMillisecs) &&
            Objects.equal(packetLossPercent, other.packetLossPercent) &&
            Objects.equal(bwReceivedBitsPerSecond, other.bwReceivedBitsPerSecond) &&
            Objects.equal(bwSentBitsPerSecond, other.bwSentBitsPerSecond);
      }

      @Override
      public int hashCode() {
        return Objects.hashCode(hostName, success, maxLatencyMillisecs, avgLatencyMillisecs,
            minLatencyMillisecs, mdevLatencyMillisecs, packetLossPercent,
            bwReceivedBitsPerSecond, bwSentBitsPerSecond);
      }
    }
  }

  /**
   * The top-level fields are public and may be null; of() does no checks.
   */
  public Summary summary;
  public Details details;

  public static PerfInspectorCommandResult of(Summary summary, Details details) {
    PerfInspectorCommandResult result = new PerfInspectorCommandResult();
    result.summary = summary;
    result.details = details;
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PerfInspectorCommandResult other = (PerfInspectorCommandResult) o;
    // Equality delegates to Summary and Details, so it covers every nested field down to each
    // ReasonTestCount.
    return Objects.equal(summary, other.summary) && Objects.equal(details, other.details);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(summary, details);
  }
}
