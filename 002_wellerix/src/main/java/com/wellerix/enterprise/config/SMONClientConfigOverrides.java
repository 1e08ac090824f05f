package com.wellerix.enterprise.config;

import com.google.common.collect.ImmutableMap;
import com.wellerix.cmon.kaiser.SubjectType;

import java.util.Map;

/**
 * The client settings that the Service Monitor lays over a service's client
 * configuration when it talks to the service. They make its clients give up
 * quickly, so one service that does not answer does not hold up the
 * monitoring of the others. The default of a service's
 * "smon_client_config_overrides" safety valve, as a Hadoop XML snippet.
 */
public class SMONClientConfigOverrides {

  /** Hadoop IPC clients: one connection attempt, also on timeouts. */
  private static final ImmutableMap<String, String> IPC_OVERRIDES =
      ImmutableMap.of(
          "ipc.client.connect.max.retries", "1",
          "ipc.client.connect.max.retries.on.timeouts", "1",
          "ipc.client.connect.timeout", "10000");

  /** HBase clients: one retry, short RPC and ZooKeeper timeouts, no ZooKeeper retries. */
  private static final ImmutableMap<String, String> HBASE_OVERRIDES =
      ImmutableMap.of(
          "hbase.client.retries.number", "1",
          "hbase.rpc.timeout", "10000",
          "zookeeper.session.timeout", "30000",
          "zookeeper.recovery.retry", "0");

  private static final ImmutableMap<String, ImmutableMap<String, String>> BY_SERVICE_TYPE =
      ImmutableMap.of(
          "HBASE", HBASE_OVERRIDES,
          "MAPREDUCE", IPC_OVERRIDES,
          "YARN", IPC_OVERRIDES);

  private SMONClientConfigOverrides() {
  }

  /**
   * The default overrides for a service subject type, as a series of
   * property elements; empty for a service that has none.
   */
  public static String getDefaultOverridesForSubject(SubjectType subjectType) {
    Map<String, String> overrides = BY_SERVICE_TYPE.get(subjectType.getAssociatedServiceType());
    if (overrides == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : overrides.entrySet()) {
      sb.append("<property>\n")
          .append("  <name>").append(e.getKey()).append("</name>\n")
          .append("  <value>").append(e.getValue()).append("</value>\n")
          .append("</property>\n");
    }
    return sb.toString();
  }
}
