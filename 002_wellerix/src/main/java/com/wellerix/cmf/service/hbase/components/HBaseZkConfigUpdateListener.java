package com.wellerix.cmf.service.hbase.components;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Multimap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers itself with the operations manager on construction and raises ZooKeeper max session
 * timeouts so they are at least the HBase session timeout whenever an HBase service's ZooKeeper
 * dependency changes.
 */
@Component
public class HBaseZkConfigUpdateListener implements ConfigUpdateListener {

  private static final NumericParamSpec ZK_TIMEOUT = ZooKeeperParams.MAX_SESSION_TIMEOUT;
  private static Logger LOG = LoggerFactory.getLogger(HBaseZkConfigUpdateListener.class);

  private final ServiceDataProvider sdp;

  @Autowired
  public HBaseZkConfigUpdateListener(ServiceDataProvider sdp, OperationsManager om) {
    this.sdp = sdp;
    om.addConfigUpdateListener(this);
  }

  @Override
  public void onConfigUpdate(CmfEntityManager em, Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {

    // If the dependency on zookeeper was changed to a different zookeeper.
    if (!changedConfigs.keySet().contains((HbaseParams.ZOOKEEPER))) {
      return;
    }
    // A single update may change the dependency on several HBase services; each one is handled
    // separately.
    for (ConfigChange configChange : changedConfigs.get(HbaseParams.ZOOKEEPER)) {
      DbService hb = configChange.getService();

      Long hbTimeout;
      try {
        // Extract the HBase ZkSessionTimeout from the HBase service
        hbTimeout =
            HbaseParams.ZOOKEEPER_SESSION_TIMEOUT.extractFromStringMap(
                hb.getServiceConfigsMap(), hb.getServiceVersion());
      } catch (ParamParseException e) {
        LOG.error("Unable to extract HBase ZooKeeper session timeout ", e);
        // A failure aborts the whole update, including any HBase services still unprocessed.
        return;
      }

      // Now get the dependent ZK service
      String zkName = configChange.getNewValue();
      DbService zk = em.findServiceByName(zkName);

      if (zk == null) {
        LOG.warn(String.format("HBase service %s has a non existent dependent ZK service %s",
            hb.getName(), zkName));
        return;
      }

      // Try the role overrides first.
      int roleOverride = 0;
      for (DbRole zkServer : zk.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name())) {
        DbConfig override = zkServer.getConfig(ZK_TIMEOUT.getTemplateName());

        // If this role has an override set at role scope
        if (override != null && override.getConfigScope() == Enums.ConfigScope.ROLE) {
          Long val;
          try {
            val = ZK_TIMEOUT.extract(override.getValueCoercingNull(), zk.getServiceVersion());
          } catch (ParamParseException e) {
            LOG.error("Unable to extract ZooKeeper maxSessionTimeout ", e);
            continue;
          }
          // Timeouts are only ever raised, never lowered.
          if (val < hbTimeout) {
            sdp.getOperationsManager().setConfig(em, ZK_TIMEOUT, hbTimeout, zk, zkServer, null, null, null);
          }
          // Counted even when no change was needed, so the group pass below is skipped only when
          // every server carries its own override.
          ++roleOverride; // Increment the number of role overrides
        }
      }

      // When some servers have overrides, groups are still raised, even though those groups may
      // also cover servers that already have overrides.
      if (roleOverride == zk.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name()).size()) {
        // All the roles have a role config override, we need to proceed no further
        return;
      }

      // Some roles use their group's value, so check the role config groups
      for (DbRoleConfigGroup group : zk.getRoleConfigGroups()) {
        Long zkRoleTypeTimeout;

        // If this is not one of the ZK_SERVER type role config groups, skip this iteration
        if (!group.getRoleType().equals(ZooKeeperServiceHandler.RoleNames.SERVER.name())) {
          continue;
        }

        zkRoleTypeTimeout = getRoleConfigGroupTimeout(zk, group);
        // If the role type timeout exists, but is lower than the timeout
        if (zkRoleTypeTimeout != null && zkRoleTypeTimeout < hbTimeout) {
          sdp.getOperationsManager().setConfig(em, ZK_TIMEOUT, hbTimeout,
              zk, null, group, null, null, Enums.ConfigUpdateContext.AUTO_CONFIG);
        }
      }

    }
  }

  /**
   * Returns a Long value of the ZK maxSessionTimeout for a given RoleConfigGroup
   * @param zk The zookeeper service to look at
   * @param group The role configgroup to extract the timeout from
   * @return A Long corresponding to the timeout, or null if the extraction failed
   */
  private Long getRoleConfigGroupTimeout(DbService zk, DbRoleConfigGroup group) {
    try {
      Map<String, String> cfgs = zk.getServiceConfigsMap(group);
      return ZK_TIMEOUT.extractFromStringMap(cfgs, zk.getServiceVersion());
    } catch (ParamParseException e) {
      LOG.error("Unable to extract ZooKeeper maxSessionTimeout ", e);
    }
    return null;
  }
}
