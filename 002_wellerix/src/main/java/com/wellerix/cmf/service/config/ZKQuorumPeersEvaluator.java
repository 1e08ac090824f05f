/*
 * Produces ZooKeeper connection configs, with peers sorted by server id so the output order is
 * stable. When the service being configured is ZooKeeper itself, it emits one server.<id> entry
 * per peer, giving its host, quorum port and election port. For any other service, ZooKeeper is
 * found through the dependency chain. The peers then go out either as one host:port list, or as a
 * host list plus a separate client port property. Property names are looked up by release in range
 * maps; the String constructors wrap a single name across all service versions.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.zookeeper.ZkQuorumPeer;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Generates the quorum peer connectivity configs for clients.
 */
public class ZKQuorumPeersEvaluator extends AbstractConfigEvaluator {
  /**
   * Null means each port is written next to its host; non-null selects, by service version, the
   * name of the separate client port property.
   */
  private final RangeMap<Release, String> clientPortPropertyName;
  /**
   * When true, peers with TLS enabled contribute their secure client port instead of the plain
   * one.
   */
  private final boolean provideSSLClientPort;

  /**
   * When clientPortPropertyName is null, the client port is appended to each
   * host (host:clientPort). Otherwise the hosts are emitted as a comma
   * separated list and the client port as a separate property.
   */
  public ZKQuorumPeersEvaluator(
      final RangeMap<Release, String> quorumPeersPropertyName,
      final RangeMap<Release, String> clientPortPropertyName,
      final boolean provideSSLClientPort) {
    super(null, quorumPeersPropertyName);
    this.clientPortPropertyName = clientPortPropertyName;
    this.provideSSLClientPort = provideSSLClientPort;
  }

  /**
   * Uses the given property names for all service versions.
   */
  public ZKQuorumPeersEvaluator(
      final String quorumPeersPropertyName,
      final String clientPortPropertyName,
      final boolean provideSSLClientPort) {
    // A null name stays null rather than being wrapped in a range map.
    super(null,
        (null == quorumPeersPropertyName)
            ? null
            : ImmutableRangeMap.of(
                Constants.SERVICE_ALL_VERSIONS_RANGE, quorumPeersPropertyName));
    this.clientPortPropertyName =
        null == clientPortPropertyName
            ? null
            : ImmutableRangeMap.of(
                Constants.SERVICE_ALL_VERSIONS_RANGE, clientPortPropertyName);
    this.provideSSLClientPort = provideSSLClientPort;
  }

  public ZKQuorumPeersEvaluator(
      final RangeMap<Release, String> quorumPeersPropertyName,
      final RangeMap<Release, String> clientPortPropertyName) {
    this(quorumPeersPropertyName, clientPortPropertyName, false);
  }

  public ZKQuorumPeersEvaluator(
      final String quorumPeersPropertyName,
      final String clientPortPropertyName) {
    this(quorumPeersPropertyName, clientPortPropertyName, false);
  }

  /**
   * One property name and no separate port property, so ports are written inline.
   */
  public ZKQuorumPeersEvaluator(final String propertyName) {
    this(propertyName, (String) null);
  }

  public ZKQuorumPeersEvaluator(final String propertyName, final boolean provideSSLClientPort) {
    this(propertyName, (String) null, provideSSLClientPort);
  }

  public ZKQuorumPeersEvaluator() {
    this((String) null, (String) null);
  }

  /**
   * Sorting by server id keeps the emitted host list and server entries in a fixed order across
   * runs.
   */
  private static final Comparator<ZkQuorumPeer> COMPARATOR =
      new Comparator<ZkQuorumPeer>() {
        @Override
        public int compare(ZkQuorumPeer o1, ZkQuorumPeer o2) {
          return o1.getServerId().compareTo(o2.getServerId());
        }
      };

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs,
      String propertyName) throws ConfigGenException {

    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();

    // check if passed in service is ZooKeeper. If so just use its peers.
    // Else use the ServiceHandler registry to find the ZooKeeper service.
    DbService zkService;
    boolean generateFullConfigs = false;
    // Only a ZooKeeper service gets the full server.<id> entries; propertyName and
    // clientPortPropertyName are not used on that path.
    if (service.getServiceType().equals("ZOOKEEPER")) {
      zkService = service;
      generateFullConfigs = true;
    } else {
      zkService = DependencyUtils.getDependencyTypeFromChain(service,
          sdp.getServiceHandlerRegistry(),
          CmfEntityManager.currentCmfEntityManager(),
          "ZOOKEEPER");
    }

    ZooKeeperServiceHandler zksh =
        (ZooKeeperServiceHandler) sdp.getServiceHandlerRegistry().get(zkService);

    List<ZkQuorumPeer> sortedPeers = Lists.newArrayList(
        zksh.getQuorumPeers(zkService));
    // Sorts a copy, leaving the collection returned by the handler untouched.
    Collections.sort(sortedPeers, COMPARATOR);

    if (generateFullConfigs) {
      for (ZkQuorumPeer peer : sortedPeers) {
        evaluatedConfigs.add(new EvaluatedConfig(getQuorumPeerPropertyName(peer),
            getQuorumPeerPropertyValue(peer)));
      }
    } else {
      if (clientPortPropertyName == null) {
        // Throws IllegalArgumentException when the property name is null or empty.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(propertyName));
        List<String> zkHosts = Lists.newArrayList();
        for (ZkQuorumPeer qp : sortedPeers) {
          final Long clientPort =
              provideSSLClientPort && qp.isTlsEnabled() ? qp.getSecureClientPort() : qp.getClientPort();
          // For example, peers h1 on port 2181 and h2 on port 2182 produce "h1:2181,h2:2182".
          zkHosts.add(String.format("%s:%d", qp.getHostName(), clientPort));
        }
        evaluatedConfigs.add(new EvaluatedConfig(propertyName, Joiner.on(",").join(zkHosts)));
      } else {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(propertyName));
        List<String> zkHosts = Lists.newArrayList();
        // Starts from ZooKeeper's default client port for its version, which is what is emitted
        // when there are no peers. Each loop pass overwrites it, so the last peer in id order
        // wins. For example, h1:2181 and h2:2182 give hosts "h1,h2" and port "2182".
        String clientPort = ZooKeeperParams.CLIENT_PORT.toConfigFileString(
            ZooKeeperParams.CLIENT_PORT.getDefaultValue(
                zkService.getServiceVersion()));
        for (ZkQuorumPeer qp: sortedPeers) {
          zkHosts.add(qp.getHostName());
          final Long clientPortValue =
              provideSSLClientPort && qp.isTlsEnabled() ? qp.getSecureClientPort() : qp.getClientPort();
          clientPort = ZooKeeperParams.CLIENT_PORT.toConfigFileString(clientPortValue);
        }
        evaluatedConfigs.add(
            new EvaluatedConfig(propertyName, Joiner.on(",").join(zkHosts)));
        // The port property name is resolved with the dependent service's version, not
        // ZooKeeper's.
        evaluatedConfigs.add(
            new EvaluatedConfig(clientPortPropertyName.get(service.getServiceVersion()),
                clientPort)
        );
      }
    }

    return evaluatedConfigs;
  }

  @VisibleForTesting
  String getQuorumPeerPropertyName(ZkQuorumPeer peer) {
    // For example, server id 3 gives "server.3".
    return String.format("server.%d", peer.getServerId());
  }

  @VisibleForTesting
  String getQuorumPeerPropertyValue(ZkQuorumPeer peer) {
    // For example, host h1 with quorum port 2888 and election port 3888 gives "h1:2888:3888".
    return String.format("%s:%d:%d", peer.getHostName(),
        peer.getQuorumPort(),
        peer.getElectionPort());
  }

}
