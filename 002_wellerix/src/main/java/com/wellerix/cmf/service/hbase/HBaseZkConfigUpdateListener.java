package com.wellerix.cmf.service.hbase;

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
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.google.common.base.Objects;
import com.google.common.collect.Multimap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for updates of the ZooKeeper service hbase depends on. Used to raise
 * the <code>maxSessionTimeout</code> of the ZooKeeper servers to at least
 * hbase's ZooKeeper session timeout.
 */
public class HBaseZkConfigUpdateListener implements ConfigUpdateListener {
  private static final NumericParamSpec ZK_TIMEOUT =
      ZooKeeperParams.MAX_SESSION_TIMEOUT;

  private static Logger LOG = LoggerFactory.getLogger(
      HBaseZkConfigUpdateListener.class);
  private final ServiceDataProvider sdp;
  private final HbaseServiceHandler sh;

  public HBaseZkConfigUpdateListener(ServiceDataProvider sdp,
      HbaseServiceHandler sh) {
    this.sdp = sdp;
    this.sh = sh;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager em,
      Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {
    // Exit if this change did not change ZooKeeper.
    if (!changedConfigs.keySet().contains(HbaseParams.ZOOKEEPER)) {
      return;
    }
    // Process all ZooKeeper dependency changes
    for (ConfigChange configChange :
        changedConfigs.get(HbaseParams.ZOOKEEPER)) {
      DbService hb = configChange.getService();
      // A version mismatch returns from the whole method, so any later ZooKeeper changes in the
      // same batch are not processed either.
      if (!Objects.equal(hb.getServiceVersion(), sh.getServiceVersion())) {
        // Only handle services matching this handler's version.
        return;
      }
      Long hbTimeout;
      try {
        hbTimeout = HbaseParams.ZOOKEEPER_SESSION_TIMEOUT.extractFromStringMap(
            hb.getServiceConfigsMap(), hb.getServiceVersion());
      } catch (ParamParseException e) {
        LOG.error("Unable to extract HBase ZooKeeper session timeout ", e);
        return;
      }
      String zkName = configChange.getNewValue();
      DbService zk = em.findServiceByName(zkName);
      if (zk == null) {
        LOG.warn(String.format("HBase service %s has a non existent dependent ZK service %s",
            hb.getName(), zkName));
        return;
      }
      // Counts SERVER roles with a role-scoped timeout override, including those already high
      // enough. If every server has one, group defaults cannot take effect and are left untouched.
      int roleOverride = 0;
      for (DbRole zkServer :
          zk.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name())) {
        DbConfig override = zkServer.getConfig(ZK_TIMEOUT.getTemplateName());
        if (override != null && override.getConfigScope() == Enums.ConfigScope.ROLE) {
          Long val;
          try {
            val = ZK_TIMEOUT.extract(override.getValueCoercingNull(),
                zk.getServiceVersion());
          } catch (ParamParseException e) {
            LOG.error("Unable to extract ZooKeeper maxSessionTimeout ", e);
            continue;
          }
          // if it is less than the hbTimeout then set it to hbTimeout
          // otherwise, leave it alone
          if (val < hbTimeout) {
            sdp.getOperationsManager().setConfig(em, ZK_TIMEOUT, hbTimeout, zk, zkServer,
               null, null, null);
          }
          roleOverride++;
        }
      }
      // If every server has an override, then exit
      if (roleOverride == zk.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name()).size()) {
        return;
      }
      // Iterate through the role config groups - if the timeout is
      // smaller than hbase's zookeeper.session.timeout, update it to
      // hbase's.
      for (DbRoleConfigGroup group : zk.getRoleConfigGroups()) {
        if (!group.getRoleType().equals(ZooKeeperServiceHandler.RoleNames.SERVER.name())) {
          // skip this group - it is not for the ZooKeeper servers.
          continue;
        }
        // skip groups whose timeout could not be read
        Long zkRoleTypeTimeout = getRoleConfigGroupTimeout(zk, group);
        if (zkRoleTypeTimeout == null) {
          continue;
        }
        if (zkRoleTypeTimeout < hbTimeout) {
          sdp.getOperationsManager().setConfig(em, ZK_TIMEOUT, hbTimeout, zk, null,
              group, null, null);
        }
      }
    }
  }

  /**
   * Returns null when the group's value cannot be parsed, so the caller skips that group instead
   * of overwriting it.
   */
  private Long getRoleConfigGroupTimeout(DbService zk,
      DbRoleConfigGroup group) {
    try {
      Map<String, String> cfgs = zk.getServiceConfigsMap(group);
      return ZK_TIMEOUT.extractFromStringMap(cfgs, zk.getServiceVersion());
    } catch (ParamParseException e) {
      LOG.error("Unable to extract ZooKeeper maxSessionTimeout ", e);
    }
    return null;
  }
}
