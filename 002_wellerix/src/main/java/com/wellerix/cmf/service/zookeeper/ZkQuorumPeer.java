package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.model.DbRole;
import com.google.common.annotations.VisibleForTesting;

/**
 * One ZooKeeper server role of a quorum, with the ids and ports read from its configuration. A
 * value that is not set (a role that has no server id yet, a port the release lacks) stays null.
 */
public class ZkQuorumPeer {
  private final DbRole role;
  private final Long serverId;
  private final Long clientPort;
  private final Long secureClientPort;
  private final Long quorumPort;
  private final Long electionPort;
  private final boolean tlsEnabled;

  public ZkQuorumPeer(DbRole role, Long serverId, Long clientPort, Long secureClientPort,
      Long quorumPort, Long electionPort, Boolean tlsEnabled) {
    this.role = role;
    this.serverId = serverId;
    this.clientPort = clientPort;
    this.secureClientPort = secureClientPort;
    this.quorumPort = quorumPort;
    this.electionPort = electionPort;
    this.tlsEnabled = Boolean.TRUE.equals(tlsEnabled);
  }

  @VisibleForTesting
  public ZkQuorumPeer(DbRole role, long serverId, long clientPort, long secureClientPort,
      long quorumPort, long electionPort, boolean tlsEnabled) {
    this(role, Long.valueOf(serverId), Long.valueOf(clientPort), Long.valueOf(secureClientPort),
        Long.valueOf(quorumPort), Long.valueOf(electionPort), Boolean.valueOf(tlsEnabled));
  }

  /** The name of the host the server runs on. */
  public String getHostName() {
    return role.getHost().getName();
  }

  public Long getServerId() {
    return serverId;
  }

  public Long getClientPort() {
    return clientPort;
  }

  public Long getSecureClientPort() {
    return secureClientPort;
  }

  public Long getQuorumPort() {
    return quorumPort;
  }

  public Long getElectionPort() {
    return electionPort;
  }

  /** Whether the server serves TLS on its secure client port. */
  public boolean isTlsEnabled() {
    return tlsEnabled;
  }
}
