package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.server.common.ConnectionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages http requests from cmf to agents for host diagnostic data.
 */
public class AgentLogRequester {
  private static final Logger LOG =
      LoggerFactory.getLogger(AgentLogRequester.class);

  private DbHost host;
  private long maxBytesToCollect;

  public AgentLogRequester(DbHost host, long maxBytesToCollect) {
    this.host = host;
    this.maxBytesToCollect = maxBytesToCollect;
  }

  public InputStream getLogInputStream(String topLevelDir)
      throws IOException {
    DbHostHeartbeat hb = host.getHeartbeat();

    // Without a heartbeat status there is no agent URL to query, so this returns null and does not
    // throw.
    if (hb == null || hb.getHostStatus() == null) {
      String msg =
          "No heartbeat for host " + host + ". Cannot make request for " +
              "agent logs.";
      LOG.warn(msg);
      return null;
    }

    LOG.info("Requesting " + maxBytesToCollect + " bytes of agent log data " +
        "from {}", host);
    String agentUrl = hb.getHostStatus().getAgentUrl().toString();
    // The agent URL is used as the base with no separator added, so it must already end with a
    // slash. topLevelDir is appended without URL encoding.
    String queryUrl =
        agentUrl + "compressed_agent_logs?max_bytes=" + maxBytesToCollect +
            "&top_level_dir=" + topLevelDir;

    URL url = new URL(queryUrl);
    return ConnectionUtils.readAgentUrlWithTimeouts(url, hb);
  }

  public DbHost getHost() {
    return host;
  }

  /**
   * Retrieves how many bytes this AgentLogRequester is configured to
   * collect from the agent.
   * @return maxBytesToCollect
   */
  @VisibleForTesting
  long getMaxBytesToCollect() {
    return maxBytesToCollect;
  }

  /**
   * Produces a collection of AgentLogRequesters given a collection of hosts.
   *
   * AgentLogRequester instances will request a fraction of the maximum bytes
   * that should be collected from logs on hosts. This limit will be
   * min(maxByteCap / # hosts, perAgentByteCap) bytes of logs
   * from each host.
   *
   * @param hosts The hosts to request agent logs from.
   * @param maxByteCap The total number of bytes that should be collected.
   * @param perAgentByteCap The maximum number of bytes that should be
   *                        collected from a single agent. Even if
   *                        maxByteCap is greater than the number of hosts
   *                        times this value, only perAgentByteCap * numHosts
   *                        total bytes should be collected.
   * @return one requester per host
   */
  public static Collection<AgentLogRequester> fromHosts(
      Collection<DbHost> hosts, long maxByteCap, long perAgentByteCap) {
    List<AgentLogRequester>
        agentLogRequesters = Lists.newArrayList();

    // An empty host list gives no requesters, and the zero here is never used.
    long perAgentMaxBytes = 0;
    if (hosts.size() != 0) {
      // Integer division rounds down. For example, a 100-byte cap over 3 hosts with a per-agent
      // cap of 50 gives min(33, 50) = 33 bytes each.
      perAgentMaxBytes = Math.min(maxByteCap/hosts.size(), perAgentByteCap);
    }

    for (DbHost host : hosts) {
      agentLogRequesters.add(new AgentLogRequester(host, perAgentMaxBytes));
    }

    return agentLogRequesters;
  }
}
