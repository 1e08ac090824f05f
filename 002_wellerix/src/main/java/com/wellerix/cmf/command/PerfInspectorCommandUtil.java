package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.cmf.command.PerfInspectorCommandResult.NetworkDiagnostics;
import com.wellerix.cmf.command.PerfInspectorCommandResult.Reason;
import com.wellerix.cmf.command.PerfInspectorCommandResult.ReasonTestCount;
import com.wellerix.cmf.command.PerfInspectorCommandResult.Status;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides results processing functions for perf inspector commands.
 */
public class PerfInspectorCommandUtil {

  private static final Logger LOG = LoggerFactory.getLogger(PerfInspectorCommandResult.class);

  /**
   * Latency between concerning threshold and bad threshold is considered CONCERNING (as opposed to BAD).
   */
  static final int DEFAULT_CONCERNING_LATENCY_THRESHOLD_MILLISECS =
      Integer.getInteger("perf_inspector.concerning_latency_threshold_millisecs", 1);

  /**
   * Latency above BAD threshold is BAD.
   */
  static final int DEFAULT_BAD_LATENCY_THRESHOLD_MILLISECS =
      Integer.getInteger("perf_inspector.bad_latency_threshold_millisecs", 4);

  /**
   * Packet loss above bad threshold is BAD (not CONCERNING).
   * No concerning packet loss threshold at this point.
   */
  static final int DEFAULT_BAD_PACKET_LOSS_THRESHOLD_PERCENT =
      Integer.getInteger("perf_inspector.bad_packet_loss_threshold_percent", 1);

  /**
   * Bandwidth between concerning and bad thresholds is considered CONCERNING.
   */
  static final long DEFAULT_CONCERNING_BANDWIDTH_THRESHOLD_BITS_PER_SEC =
      Long.getLong("perf_inspector.concerning_bandwidth_threshold_bits_per_sec", 500 * 1000 * 1000);

  /**
   * Bandwidth below bad threshold is considered BAD.
   */
  static final long DEFAULT_BAD_BANDWIDTH_THRESHOLD_BITS_PER_SEC =
      Long.getLong("perf_inspector.bad_bandwidth_threshold_bits_per_sec", 250 * 1000 * 1000);

  static {
    // Thresholds can be overridden by system properties, so this check runs once at class load; a
    // misordered pair fails class initialization instead of producing overlapping bands where
    // CONCERNING could never be reached.
    Preconditions.checkArgument(DEFAULT_BAD_LATENCY_THRESHOLD_MILLISECS > DEFAULT_CONCERNING_LATENCY_THRESHOLD_MILLISECS,
        "Incorrect values for perf inspector latency thresholds");
    Preconditions.checkArgument(DEFAULT_CONCERNING_BANDWIDTH_THRESHOLD_BITS_PER_SEC >
            DEFAULT_BAD_BANDWIDTH_THRESHOLD_BITS_PER_SEC,
        "Incorrect values for perf inspector bandwidth thresholds");
  }

  // Mapping of Reason -> Summary level status (GOOD/CONCERNING/BAD)
  static final Map<Reason, Status> REASON_TO_CMD_OUTPUT_STATUS_MAP = new ImmutableMap.Builder<Reason, Status>()
      .put(Reason.GOOD, Status.GOOD)
      .put(Reason.BAD_UNREACHABLE, Status.BAD)
      .put(Reason.BAD_LATENCY, Status.BAD)
      .put(Reason.BAD_PACKET_LOSS, Status.BAD)
      .put(Reason.CONCERNING_LATENCY, Status.CONCERNING)
      .put(Reason.BAD_BANDWIDTH, Status.BAD)
      .put(Reason.CONCERNING_BANDWIDTH, Status.CONCERNING)
      .build();


  /**
   * Reads and deserializes Json result file from child command.
   *
   * @param filePath path of the result file
   * @return TargetHostsDiagnostics
   */
  static NetworkDiagnostics.TargetHostsDiagnostics getTargetHostsDiagnostics(String filePath) throws IOException {

    try (FileInputStream is = new FileInputStream(filePath)) {
      NetworkDiagnostics.TargetHostsDiagnostics thd =
          JsonUtil2.valueFromStream(NetworkDiagnostics.TargetHostsDiagnostics.class,
              is);
      // The deserializer yields null for an empty file or a JSON null; failing here lets the
      // caller log the source host as failed instead of hitting a null later in the stream code.
      Preconditions.checkNotNull(thd);
      Preconditions.checkNotNull(thd.targetHostsNetStats);
      return thd;
    }
  }


  /**
   * Determines status of target host diagnostic result based on latency, packet loss and bandwidth data.
   *
   * @param thn TargetHost result data
   * @return GOOD | BAD_UNREACHABLE | BAD_LATENCY | BAD_PACKET_LOSS | CONCERNING_LATENCY |  BAD_BANDWIDTH | CONCERNING_BANDWIDTH
   */
  private static Reason getTargetHostStatusReason(
      NetworkDiagnostics.TargetHostNetStats thn) {

    // Checks run in order, so the first match wins: unreachable, then the BAD checks, then the
    // CONCERNING checks. A host that has both bad latency and bad packet loss reports only
    // BAD_LATENCY.
    Reason result = Reason.GOOD;
    Float avgBwBitsPerSecond = null;
    // Bandwidth is optional (a run may be ping-only), but if sent is present then received must be
    // too. Example: 300M received and 200M sent give a 250M average, which is not below the
    // default 250M BAD threshold, so it lands in CONCERNING_BANDWIDTH.
    if (thn.bwSentBitsPerSecond != null) {
      Preconditions.checkNotNull(thn.bwReceivedBitsPerSecond);
      avgBwBitsPerSecond = (thn.bwReceivedBitsPerSecond + thn.bwSentBitsPerSecond) / 2.0F;
    }

    if (!thn.success) {
      result = Reason.BAD_UNREACHABLE;
    } else if (thn.avgLatencyMillisecs > DEFAULT_BAD_LATENCY_THRESHOLD_MILLISECS) {
      result = Reason.BAD_LATENCY;
    } else if (thn.packetLossPercent > DEFAULT_BAD_PACKET_LOSS_THRESHOLD_PERCENT) {
      result = Reason.BAD_PACKET_LOSS;
    } else if (avgBwBitsPerSecond != null && avgBwBitsPerSecond < DEFAULT_BAD_BANDWIDTH_THRESHOLD_BITS_PER_SEC) {
      result = Reason.BAD_BANDWIDTH;
    } else if (thn.avgLatencyMillisecs > DEFAULT_CONCERNING_LATENCY_THRESHOLD_MILLISECS) {
      result = Reason.CONCERNING_LATENCY;
    } else if (avgBwBitsPerSecond != null && avgBwBitsPerSecond < DEFAULT_CONCERNING_BANDWIDTH_THRESHOLD_BITS_PER_SEC) {
      result = Reason.CONCERNING_BANDWIDTH;
    }

    return result;
  }


  /**
   * Aggregate summary status (GOOD/CONCERNING/BAD) based on reason (source host -> target host) multiset.
   * @return GOOD | BAD | CONCERNING
   */
  private static Status getStatusFromReasonTestCount(Multiset<Reason> reasonTestCount) {
    // BAD outranks CONCERNING, which outranks GOOD. An empty multiset (no hosts, or every child
    // failed) yields GOOD.
    if (reasonTestCount.count(Reason.BAD_UNREACHABLE) == 0 &&
        reasonTestCount.count(Reason.BAD_LATENCY) == 0 &&
        reasonTestCount.count(Reason.BAD_PACKET_LOSS) == 0 &&
        reasonTestCount.count(Reason.BAD_BANDWIDTH) == 0) {
      // If there are no BAD test results, set status to CONCERNING (if any CONCERNING result) or GOOD (if NO BAD or CONCERNING results).
      if (reasonTestCount.count(Reason.CONCERNING_LATENCY) == 0 &&
          reasonTestCount.count(Reason.CONCERNING_BANDWIDTH) == 0) {
        return Status.GOOD;
      } else {
        return Status.CONCERNING;
      }
    } else {
      return Status.BAD;
    }
  }

  /**
   * Transform Reason set to ReasonTestCount list.
   */
  private static List<ReasonTestCount> getReasonTestCountList(Multiset<Reason> reasonTestCount) {
    // This yields one entry per distinct reason. EnumMultiset iterates in enum declaration order,
    // so the order of the list is stable.
    return reasonTestCount.elementSet().stream().map(
        r -> ReasonTestCount.of(r, reasonTestCount.count(r))).collect(Collectors.toList());
  }


  /**
   *  Holds all the information required to construct PerfInspectorCommandResult (Summary and Detail)
   */
  static class ChildCmdResultParams {
    public DbHost srcHost;
    public long commandId;
    public String resultDataPath;
    public Boolean success;

    public static ChildCmdResultParams of(DbHost srcHost, long commandId, String resultDataPath, Boolean success) {
      ChildCmdResultParams params = new ChildCmdResultParams();
      params.srcHost = srcHost;
      params.commandId = commandId;
      params.resultDataPath = resultDataPath;
      params.success = success;
      return params;
    }
  }

  private static NetworkDiagnostics.SummaryStats getSummaryStats(
      NetworkDiagnostics.TargetHostsDiagnostics thd) {
    // Only reachable targets count toward latency. If none are reachable, the average is 0, and
    // the min and max stay at DoubleSummaryStatistics' empty-set values of +Infinity and
    // -Infinity.
    DoubleSummaryStatistics latencySummary = thd.targetHostsNetStats.stream().filter(
        thn -> thn.success).collect(Collectors.summarizingDouble(
            thn -> thn.avgLatencyMillisecs.floatValue()));

    NetworkDiagnostics.SummaryStats summaryStats = new NetworkDiagnostics.SummaryStats();

    summaryStats.avgLatencyMillisecs = (float) latencySummary.getAverage();
    summaryStats.maxLatencyMillisecs = (float) latencySummary.getMax();
    summaryStats.minLatencyMillisecs = (float) latencySummary.getMin();

    DoubleSummaryStatistics bwSummary = thd.targetHostsNetStats.stream().filter(
        thn -> thn.success &&
            thn.bwSentBitsPerSecond != null &&
            thn.bwReceivedBitsPerSecond != null).collect(Collectors.summarizingDouble(
        thn -> (thn.bwReceivedBitsPerSecond + thn.bwSentBitsPerSecond) / 2.0F));

    // With an empty sample, min and max are infinite and the average is 0, so the bandwidth fields
    // are left null. Any real sample makes at least one of these conditions true.
    if ((bwSummary.getAverage() != 0 || !Double.isInfinite(bwSummary.getMin()) ||
        !Double.isInfinite(bwSummary.getMax()))) {
      summaryStats.avgBwBitsPerSecond = (float) bwSummary.getAverage();
      summaryStats.maxBwBitsPerSecond = (float) bwSummary.getMax();
      summaryStats.minBwBitsPerSecond = (float) bwSummary.getMin();
    }

    // This counts all targets, including unreachable ones that were excluded from the stats above.
    summaryStats.numTargetHosts = thd.targetHostsNetStats.size();

    return summaryStats;
  }

  private static Multiset<Reason> getReasonTestCountMultiset(
      NetworkDiagnostics.TargetHostsDiagnostics thd) {
    Multiset<Reason> srcHostReasonCount = EnumMultiset.create(Reason.class);
    thd.targetHostsNetStats.forEach(
        thn -> srcHostReasonCount.add(getTargetHostStatusReason(thn)));
    return srcHostReasonCount;
  }


  /**
   *  Helper for constructing summary, details and status. Takes in list of child cmd params and a targetHostDiagnostis
   *  map that is populated as a side effect. If targetHostDiagnosticsMap is null, side effect is gracefully ignored.
   */
  static PerfInspectorCommandResult prepareCommandResultHelper(List<ChildCmdResultParams> childCmdResultParamsList,
                                                               Map<String, NetworkDiagnostics.TargetHostsDiagnostics>
                                                                   srcHostToTargetHostsDiagnosticsMap) {

    // Track overall cluster-wide, multi-set of status (possibly duplicated)
    Multiset<Reason> allTargetHostsReasonCount = EnumMultiset.create(Reason.class);
    // Track source host specific details
    List<NetworkDiagnostics> ndList = Lists.newArrayList();

    // Build network diagnostics list (source hosts) and add to command output -> details
    for (ChildCmdResultParams child : childCmdResultParamsList) {
      DbHost host = child.srcHost;
      // Keys for the diagnostics map and the log messages come from the host, so a null host fails
      // the whole result rather than one entry.
      Preconditions.checkNotNull(host);

      NetworkDiagnostics.SourceHost srcHost = NetworkDiagnostics.SourceHost.of(
          host.getName(),
          host.getIpAddress(),
          Optional.ofNullable(host.getCluster())
              .map(c -> new ApiClusterRef(c.getName(), c.getDisplayName())).orElse(null),
          host.getRackId());

      // These defaults are what a failed child reports: success false, with null status, counts
      // and stats.
      Boolean success = false;
      List<ReasonTestCount> srcHostReasonCountList = null;
      Status status = null;
      NetworkDiagnostics.SummaryStats summaryStats = null;
      // Now read diagnostics json result of child command
      if (child.success) {
        // Check success for command (is this is failure - We never saw results)
        try {
          NetworkDiagnostics.TargetHostsDiagnostics targetHostsDiagnostics = getTargetHostsDiagnostics(child.resultDataPath);
          Multiset<Reason> srcHostReasonCountMultiset = getReasonTestCountMultiset(targetHostsDiagnostics);
          srcHostReasonCountList = getReasonTestCountList(srcHostReasonCountMultiset);
          // This is added to the cluster-wide tally only after the file parsed, so failed source
          // hosts add no reasons to the summary status.
          allTargetHostsReasonCount.addAll(srcHostReasonCountMultiset);
          status = getStatusFromReasonTestCount(srcHostReasonCountMultiset);
          summaryStats = getSummaryStats(targetHostsDiagnostics);
          success = true;

          if (srcHostToTargetHostsDiagnosticsMap != null) {
            // The map is keyed by host name, so a second child on the same host overwrites the
            // first entry.
            srcHostToTargetHostsDiagnosticsMap.put(host.getName(), targetHostsDiagnostics);
          }

        } catch (Exception ex) {
          LOG.error("Failed retrieving/parsing result file {} for source host {}, exception {}", child.resultDataPath,
              host.getName(), ex.getMessage());
        }
      }
      NetworkDiagnostics nd = NetworkDiagnostics.of(srcHost, success /* success */, status, child.commandId,
          srcHostReasonCountList, summaryStats);
      ndList.add(nd);
    }

    return PerfInspectorCommandResult.of(
        PerfInspectorCommandResult.Summary.of(
            getStatusFromReasonTestCount(allTargetHostsReasonCount),
            getReasonTestCountList(allTargetHostsReasonCount)),
        PerfInspectorCommandResult.Details.of(ndList));
  }

  /**
   *  Helper for constructing summary, details and status (without targetHostsDiagnosticsMap).
   */
  private static PerfInspectorCommandResult prepareCommandResultHelper(List<ChildCmdResultParams> childCmdResultParamsList) {
    return prepareCommandResultHelper(childCmdResultParamsList, null);
  }

  /**
   * Parse child command result and populate command output field - details.
   * @return PerfInspectorCommandResult
   */
  private static PerfInspectorCommandResult prepareCommandResult(DbCommand command) {
    LOG.debug("Preparing command result");
    List<ChildCmdResultParams> childCmdResultParamsList = Lists.newArrayList();
    for (DbCommand child : command.getChildren()) {

      // The bandwidth server child produces no per-host result file, so it is left out of the
      // details.
      if (child.getName().equals("PerfInspectorBandwidthServer")) {
        continue;
      }

      Preconditions.checkNotNull(child.getHost());

      Boolean success = false;
      String filePath = null;
      // A child is treated as successful only if it succeeded and also recorded a result file;
      // otherwise it is listed without results.
      if (child.isSuccess() && child.getResultDataFilename() != null && child.getResultDataPath() != null) {
        success = true;
        filePath = child.getResultDataPath();
      }
      childCmdResultParamsList.add(ChildCmdResultParams.of(child.getHost(), child.getId(), filePath, success));
    }

    return prepareCommandResultHelper(childCmdResultParamsList);
  }

  /**
   * Writes perf inspector command result as json to temp output file (result data path).
   */
  private static void persistCommandResult(CmfEntityManager em, DbCommand command,
                                           PerfInspectorCommandResult result) {
    LOG.debug("Persisting command result");
    CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
    try {
      // The command id in the file name keeps each command's output file distinct.
      String fileName = String.format("perf_inspector_output_%d.json", command.getId());
      File resultFile = storage.getTempFile(em, command, fileName);
      try (OutputStream os = new FileOutputStream(resultFile)) {
        JsonUtil.writeValue(os, result, false);
      }
      // The result is registered only after the stream is closed, so the stored file is complete.
      storage.setCommandResult(em, command, fileName, "application/json", resultFile);
    } catch (IOException ioe) {
      // IO failures are rethrown unchecked as CommandException.
      throw new CommandException(ioe);
    }
  }


  /**
   * Prepare Perf Inspector command result from child command result files and persist it:
   * See persistCommandResult and prepareCommandResult for details.
   */
  public static void prepareAndPersistCommandResult(CmfEntityManager em, DbCommand command) {
    persistCommandResult(em, command, prepareCommandResult(command));
  }
}
