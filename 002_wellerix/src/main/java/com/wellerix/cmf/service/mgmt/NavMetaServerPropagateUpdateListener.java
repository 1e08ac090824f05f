/*
 * Reacts to changes of NAVIGATORMETASERVER roles by pushing fresh configuration to running roles
 * that consume the lineage client properties file. The base listener is built with that role
 * type's name, so onRoleTypeUpdate is called for changes to that role type. It ignores plain
 * UPDATE changes and otherwise scans every role.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.EntityChange;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RoleTypeUpdateListener;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes running roles that use navigator.lineage.client.properties when a
 * Navigator Metadata Server role changes in any way other than an update.
 */
public class NavMetaServerPropagateUpdateListener
    extends RoleTypeUpdateListener {
  private static final Logger LOG = LoggerFactory.getLogger(
      NavMetaServerPropagateUpdateListener.class);
  private final ServiceDataProvider sdp;

  public NavMetaServerPropagateUpdateListener(ServiceDataProvider sdp) {
    super(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
    this.sdp = sdp;
  }

  /**
   * Walks every role the entity manager knows, not just those in one service, and refreshes only
   * daemon roles whose handler lists the lineage client file as refreshable.
   */
  private void propagateUpdate(CmfEntityManager cmfEM) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    HeartbeatRequester hbRequestor = sdp.getHeartbeatRequester();

    for (DbRole role : cmfEM.findAllRoles()) {
      RoleHandler rh = shr.getRoleHandler(role);
      if (!(rh instanceof DaemonRoleHandler)) {
        continue;
      }
      List<String> configFiles = ((DaemonRoleHandler)rh).getRefreshableConfigFiles();
      for (String configFile : configFiles) {
        // Refresh navigator.lineage.client.properties
        if ("navigator.lineage.client.properties".equals(configFile)) {
          try {
            // Each matching role is refreshed on its own, so a failure for one role is logged and
            // the scan continues with the rest.
            RefreshConfigListener.refreshRunningProcesses(cmfEM,
                (DaemonRoleHandler)rh,
                ImmutableSet.of(role),
                RefreshConfigListener.Refreshable.CONFIGS,
                hbRequestor);
          } catch (Exception e) {
            LOG.warn(String.format("Unable to update config for role %s",
                role.getName()), e);
          }
        }
      }
    }
  }

  @Override
  protected void onRoleTypeUpdate(CmfEntityManager cmfEM,
      RoleChange roleChange) {

    // Any change type other than UPDATE triggers a full scan.
    if (roleChange.getChangeType() == EntityChange.ChangeType.UPDATE) {
      return;
    }

    propagateUpdate(cmfEM);
  }
}
