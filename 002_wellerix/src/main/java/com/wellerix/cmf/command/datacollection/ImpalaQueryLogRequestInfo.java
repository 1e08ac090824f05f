package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.server.cmf.log.LogInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains host and host service specific information for Impalad query logs 
 * retrieval from the Agent. There is one ImpalaQueryLogRequestInfo per host.
 * The same host may have multiple Impalads using the same
 * directory and potentially multiple Impalads using different directories.
 */
public class ImpalaQueryLogRequestInfo {
  /**
   * Only the id is kept so the host can be loaded again in a later entity-manager session.
   */
  private final long hostId;
  /**
   * There is a one to one mapping between LogInfo and Impala Role 
   * (the Impala role is the IMPALAD type).
   */
  private final Set<LogInfo> impalaDaemonLogInfos;
  private final long maxBytesToCollect;
  // store host name for logging purposes.
  private final String hostName;

  /**
   * At least one Impala daemon log entry is required; fromHosts only builds instances for hosts
   * that have one.
   */
  public ImpalaQueryLogRequestInfo(DbHost host, Set<LogInfo> impalaDaemonLogInfos,
      long maxBytesToCollect) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(impalaDaemonLogInfos);
    Preconditions.checkState(!impalaDaemonLogInfos.isEmpty());
    this.hostId = host.getId();
    this.hostName = host.getName();
    // The set is stored as given, so later changes by the caller show up here.
    this.impalaDaemonLogInfos = impalaDaemonLogInfos;
    this.maxBytesToCollect = maxBytesToCollect;
  }

  public long getHost() {
    return hostId;
  }

  public String getHostName() {
    return hostName;
  }

  public long getMaxBytesToCollect() {
    return maxBytesToCollect;
  }

  /**
   * Returns Impalad log information for the Impalads hosted on this host.
   */
  public Set<LogInfo> getImpalaDaemonLogInfo() {
    return impalaDaemonLogInfos;
  }

  /**
   * Generates log download request info based on Impala Daemon locations.
   */
  public static Collection<ImpalaQueryLogRequestInfo> fromHosts(
      Map<DbHost, Set<LogInfo>> logSearchParams, long totalMaxByteCap,
      long perHostByteCap) {
    Preconditions.checkNotNull(logSearchParams);
    Preconditions.checkNotNull(totalMaxByteCap >= 0);
    Preconditions.checkNotNull(perHostByteCap >= 0);
    // This counts daemons across all hosts, and the total cap is divided by that count.
    int impalaDaemons = 0;
    // We cannot be sure about the order of the entries so we're using this 
    // map to group impalad log dirs on each host. 
    Map<DbHost, Set<LogInfo>> impalaDaemonLogInfo = Maps.newHashMap();
    for (Map.Entry<DbHost, Set<LogInfo>> entry:
         logSearchParams.entrySet()) {
      Set<LogInfo> hostImpalaDaemonLogInfo = Sets.newHashSet();
      for (LogInfo info: entry.getValue()) {
        // Only IMPALAD roles count. Other Impala roles in the set are dropped, and a host left
        // with none gets no request.
        if (ImpalaServiceHandler.RoleNames.IMPALAD.toString().equals(info.getRoleType())) {
          hostImpalaDaemonLogInfo.add(info);
          impalaDaemons++;
        }
      }
      if (!hostImpalaDaemonLogInfo.isEmpty()) {
        impalaDaemonLogInfo.put(entry.getKey(), hostImpalaDaemonLogInfo);
      }
    }

    List<ImpalaQueryLogRequestInfo> requesters = Lists.newArrayList();

    // If there are no daemons, the limit stays 0 and the list below comes back empty.
    long perHostByteLimit = 0;
    if (impalaDaemons > 0) {
      // The result is the per-daemon share of the total, capped by perHostByteCap. For example, a
      // total of 100 MB over 4 daemons with a 20 MB cap gives min(25, 20) = 20 MB.
      perHostByteLimit = Math.min(totalMaxByteCap/impalaDaemons, perHostByteCap);
    }
    for (Map.Entry<DbHost, Set<LogInfo>> entry:
           impalaDaemonLogInfo.entrySet()) {
      requesters.add(new ImpalaQueryLogRequestInfo(entry.getKey(),
          entry.getValue(), perHostByteLimit));
    }
    // The order of the returned list follows HashMap iteration, so it is not fixed.
    return requesters;
  }

  /**
   * Computes the maximum bytes that the Agents should consume.
   */
  public static long computeAgentMaxByteCap(long maxByteCap,
      Collection<DbHost> hosts, Map<DbHost, Set<LogInfo>> logSearchParams) {
    Preconditions.checkNotNull(hosts);
    Preconditions.checkNotNull(logSearchParams);
    // Only IMPALAD entries are counted, the same filter fromHosts uses.
    int impalaDaemons = 0;
    for (Set<LogInfo> logInfos: logSearchParams.values()) {
      for (LogInfo info: logInfos) {
        if (ImpalaServiceHandler.RoleNames.IMPALAD.toString().equals(info.getRoleType()))
          impalaDaemons++;
      }
    }
    // agentRatio will be the ratio of agent hosts to total hosts. In the worst
    // case each host is running an Impalad.
    double agentRatio = (double) hosts.size() / (double) (hosts.size() +
        impalaDaemons);
    // Agent bytes should be half the maximum byte cap at the least.
    if (agentRatio >= 0.5) {
      // The ratio is at most 1, so the result never goes above maxByteCap. For example, 3 hosts
      // and 1 daemon give 3/4, so 75 of a 100 cap.
      return (long) (maxByteCap * agentRatio);
    } else {
      // With more daemons than hosts the agents get half. For example, 2 hosts and 4 daemons give
      // a ratio of 1/3, so 50 of a 100 cap.
      return maxByteCap / 2;
    }
  }

  /**
   * Computes the maximum bytes that Impala should consume.
   */
  public static long computeImpalaMaxByteCap(long maxByteCap,
      Collection<DbHost> hosts, Map<DbHost, Set<LogInfo>> logSearchParams) {
    // Impala gets whatever the agents do not take, so the two shares always add up to maxByteCap.
    return maxByteCap - computeAgentMaxByteCap(maxByteCap, hosts,
        logSearchParams);
  }
}
