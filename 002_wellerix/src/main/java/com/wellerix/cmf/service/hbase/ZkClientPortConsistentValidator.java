/*
 * Raises an error when the ZooKeeper servers behind an HBase role's service do not all share one
 * client port, and returns a passing check otherwise. It resolves the ZooKeeper service from the
 * HBase service's configuration, asks that service's handler for its quorum peers, and compares
 * each peer's port with the one seen before it.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.zookeeper.ZkQuorumPeer;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Validates that all ZK servers used by an HBase service use the same client
 * port.
 */
public class ZkClientPortConsistentValidator extends AbstractValidator {

  public ZkClientPortConsistentValidator() {
    super(false, "hbase_consistent_zookeeper_client_port_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry srh, ValidationContext context) {
    // Runs only for role-level contexts; without a role there is no HBase service to inspect, so
    // nothing is reported.
    if (context.getRole() == null) {
      return Collections.emptyList();
    }

    DbService hbaseService = context.getRole().getService();
    DbService zookeeperService;

    try {
      zookeeperService = HbaseParams.ZOOKEEPER.extractFromStringMap(
          hbaseService.getServiceConfigsMap(), hbaseService.getServiceVersion());
      // A missing dependency or an unparsable config both produce no result rather than an error.
      if (zookeeperService == null) {
        return Collections.emptyList();
      }
    } catch (ParamParseException e) {
      return Collections.emptyList();
    }

    // The cast relies on the registry returning a ZooKeeperServiceHandler for a ZooKeeper service.
    ZooKeeperServiceHandler zksh = (ZooKeeperServiceHandler) srh.get(zookeeperService);

    Set<ZkQuorumPeer> peers = zksh.getQuorumPeers(zookeeperService);

    // -1 marks that no port has been seen yet, so the first peer only records its port.
    int clientPort = -1;
    for (ZkQuorumPeer p : peers) {
      // Comparing each peer with the previous one is enough, since matching neighbours means all
      // match. For ports 2181, 2181, 2182 the error comes at the third peer.
      if (clientPort != -1 && p.getClientPort() != clientPort) {
        return Collections.singleton(Validation.error(context,
            MessageWithArgs.of("ZooKeeper servers must use consistent client ports")));
      }
      clientPort = p.getClientPort().intValue();
    }

    // An empty peer set also reaches this passing check.
    return Collections.singleton(Validation.check(context,
        MessageWithArgs.of("All ZooKeeper client ports were consistent.")));
  }

}
