/*
 * Watches role changes and, for each ZooKeeper service outside a proxy cluster that gains newly
 * created SERVER roles, runs the ZkAutoInit command once with those roles. The constructor
 * registers the listener with the OperationsManager. Each update batch is filtered, the matching
 * roles are grouped by service in a multimap, and then one command per service is issued through
 * the ServiceHandlerRegistry.
 */
package com.wellerix.cmf.service.zookeeper.components;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.EntityChange;
import com.wellerix.cmf.service.EntityUpdateListener;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs the ZooKeeper auto-init command for newly created ZooKeeper servers
 * outside of proxy clusters.
 */
@Component
public class ZkServerInitListener implements EntityUpdateListener<RoleChange> {

  private final ServiceHandlerRegistry shr;

  @Autowired
  public ZkServerInitListener(ServiceHandlerRegistry shr, OperationsManager om) {
    this.shr = shr;
    om.addRoleUpdateListener(this);
  }

  @Override
  public void onEntityUpdate(CmfEntityManager cmfEM, List<RoleChange> roleChanges) {
    // The multimap is set-backed, so a service that shows up in several changes keeps one key, and
    // a repeated role for the same service is stored once.
    Multimap<DbService, DbRole> newServers = HashMultimap.create();
    for (RoleChange rc : roleChanges) {
      DbService zk = rc.getService();
      if ("ZOOKEEPER".equals(zk.getServiceType()) &&
          rc.getChangeType() == EntityChange.ChangeType.CREATE &&
          rc.getRoleType().equals(ZooKeeperServiceHandler.RoleNames.SERVER.name()) &&
          !zk.getCluster().isProxy()) {
        newServers.put(zk, cmfEM.findRoleByName(rc.getRoleName()));
      }
    }
    // Example: a batch that creates three servers in one ZooKeeper service and one server in
    // another issues two commands, with three roles and one role as arguments.
    for (DbService s : newServers.keySet()) {
      shr.executeCommand(s, "ZkAutoInit", SvcCmdArgs.of(newServers.get(s)));
    }
  }
}
