/*
 * Regenerates and pushes configs for roles whose refreshable config files include
 * navigator.client.properties or cloudera-navigator.properties. It is triggered in two ways: as a
 * role type listener for the NAVIGATOR role on any change other than an update, and as a config
 * listener when the PII masking regex param is among the changed params. Both routes call
 * propagateUpdate. That method walks every role in the entity manager, skips roles without a
 * daemon handler, and asks RefreshConfigListener to refresh that one role's configs, using the
 * registry and heartbeat requester from the shared ServiceDataProvider.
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

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for updates to roles or configs that require role config files to be regenerated.
 */
public class NavigatorPropagateUpdateListener extends RoleTypeUpdateListener implements
    ConfigUpdateListener {

  private static final Logger LOG =
      LoggerFactory.getLogger(NavigatorPropagateUpdateListener.class);

  /**
   * Supplies the handler registry and heartbeat requester, which are fetched from it again on each
   * propagation.
   */
  private final ServiceDataProvider sdp;

  public NavigatorPropagateUpdateListener(ServiceDataProvider sdp) {
    super(MgmtServiceHandler.RoleNames.NAVIGATOR.name());
    this.sdp = sdp;
  }

  private void propagateUpdate(CmfEntityManager cmfEM) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    HeartbeatRequester hbRequestor = sdp.getHeartbeatRequester();

    // For all roles with generated config files, find the list of files
    // that are refreshable. If any of them are navigator client or navigator
    // properties files, then re-generate and push configs.
    for (DbRole role : cmfEM.findAllRoles()) {
      RoleHandler rh = shr.getRoleHandler(role);
      if (!(rh instanceof DaemonRoleHandler)) {
        continue;
      }
      List<String> configFiles = ((DaemonRoleHandler) rh).getRefreshableConfigFiles();
      // A role that lists both files is refreshed once per matching file, because the refresh call
      // sits inside the file loop.
      for (String configFile : configFiles) {
        // Regenerate navigator client and navigator properties.
        if (!"navigator.client.properties".equals(configFile) &&
            !"cloudera-navigator.properties".equals(configFile)) {
          continue;
        }
        // Failures are logged per role and not rethrown, so one failing role does not stop the
        // scan of the remaining roles.
        try {
          RefreshConfigListener.refreshRunningProcesses(cmfEM,
              (DaemonRoleHandler) rh,
              ImmutableSet.of(role),
              RefreshConfigListener.Refreshable.CONFIGS, hbRequestor);

        } catch (Exception ex) {
          LOG.warn(String.format("Unable to update config for role %s", role.getName()),
              ex);
        }
      }
    }
  }

  @Override
  protected void onRoleTypeUpdate(CmfEntityManager cmfEM, RoleChange roleChange) {
    // Plain updates are ignored; any other change type triggers a full propagation.
    if (roleChange.getChangeType() == EntityChange.ChangeType.UPDATE) {
      return;
    }
    propagateUpdate(cmfEM);
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    // Only the PII masking regex matters here; a batch that changes other params along with it
    // still triggers one full propagation.
    if (!configChanges.keySet().contains(MgmtParams.NAVIGATOR_PII_MASKING_REGEX)) {
      return;
    }
    propagateUpdate(cmfEM);
  }
}
