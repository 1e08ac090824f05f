/*
 * Two triggers feed one action. onRoleTypeUpdate fires for publisher roles being added or removed,
 * onConfigUpdate fires for changes to the port or TLS setting, and both call propagateUpdate. That
 * method walks every role, keeps those whose daemon handler can refresh one of the two client
 * files, and has each running process reload its configs. Nothing is cached between calls, so each
 * run rereads all roles.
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
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the client files that carry the Telemetry Publisher's URL (navigator.client.properties
 * and telepub.client.properties) on running roles, when a Telemetry Publisher role is added or
 * removed, or when its port or TLS setting, which make up the URL, change.
 */
public class TelemetryPublisherPropagateUpdateListener extends RoleTypeUpdateListener
    implements ConfigUpdateListener {

  private static final Logger LOG =
      LoggerFactory.getLogger(TelemetryPublisherPropagateUpdateListener.class);

  /**
   * Compared with each handler's refreshable files; sharing one name is enough for a role to be
   * refreshed.
   */
  private static final Set<String> FILES_WITH_URL =
      ImmutableSet.of("navigator.client.properties", "telepub.client.properties");

  /**
   * The config keys that start a refresh; a change set without either of them returns early.
   */
  private static final Set<ParamSpec<?>> URL_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      MgmtParams.TELEMETRYPUBLISHER_SERVER_PORT, MgmtParams.TELEMETRYPUBLISHER_SSL_ENABLED);

  private final ServiceDataProvider sdp;

  public TelemetryPublisherPropagateUpdateListener(ServiceDataProvider sdp) {
    super(MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());
    this.sdp = sdp;
  }

  private void propagateUpdate(CmfEntityManager cmfEM) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    HeartbeatRequester hbRequestor = sdp.getHeartbeatRequester();
    for (DbRole role : cmfEM.findAllRoles()) {
      RoleHandler rh = shr.getRoleHandler(role);
      // Roles without a DaemonRoleHandler have no refreshable file list to test, so they are
      // skipped.
      if (!(rh instanceof DaemonRoleHandler)) {
        continue;
      }
      DaemonRoleHandler drh = (DaemonRoleHandler) rh;
      // Once per role, however many of the files it has.
      if (Collections.disjoint(drh.getRefreshableConfigFiles(), FILES_WITH_URL)) {
        continue;
      }
      try {
        // Refreshes only this role and only its configs. A failure is logged and the loop moves
        // on, so one failing role does not stop the rest.
        RefreshConfigListener.refreshRunningProcesses(cmfEM, drh, ImmutableSet.of(role),
            RefreshConfigListener.Refreshable.CONFIGS, hbRequestor);
      } catch (Exception e) {
        LOG.warn(String.format("Unable to update config for role %s", role.getName()), e);
      }
    }
  }

  @Override
  protected void onRoleTypeUpdate(CmfEntityManager cmfEM, RoleChange roleChange) {
    // A plain UPDATE leaves the set of publisher roles unchanged, and port or TLS edits arrive
    // through onConfigUpdate instead, so only other change types refresh here.
    if (roleChange.getChangeType() == EntityChange.ChangeType.UPDATE) {
      return;
    }
    propagateUpdate(cmfEM);
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    // Example: a change set holding only the heap size has an empty intersection and returns. One
    // holding the port, with or without other keys, triggers a refresh.
    if (Sets.intersection(configChanges.keySet(), URL_PARAMS).isEmpty()) {
      return;
    }
    propagateUpdate(cmfEM);
  }
}
