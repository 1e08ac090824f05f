/*
 * Reacts to Navigator roles being added or removed by refreshing the configs of running processes
 * for each role whose config spec generates navigator.client.properties. For each role in the
 * entity manager, the listener looks up the role handler and scans its generators for that output
 * file name. On a match it requests a CONFIGS refresh for that single role through the heartbeat
 * requester.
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
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.google.common.collect.ImmutableSet;

/**
 * Listener that refreshes the configuration of roles generating
 * navigator.client.properties when a Navigator role is added or removed.
 */
public class NavigatorCreateDeleteListener
        extends RoleTypeUpdateListener {

    private final ServiceDataProvider sdp;

    public NavigatorCreateDeleteListener(ServiceDataProvider sdp) {
        // The listener is registered for the Navigator role type only, so changes to other role
        // types never reach onRoleTypeUpdate.
        super(MgmtServiceHandler.RoleNames.NAVIGATOR.name());
        this.sdp = sdp;
    }

    @Override
    protected void onRoleTypeUpdate(CmfEntityManager cmfEM, RoleChange roleChange) {
        // Updates are ignored; only creation and deletion reach the refresh below.
        if (roleChange.getChangeType() == EntityChange.ChangeType.UPDATE) {
            return;
        }

        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        HeartbeatRequester hbRequestor = sdp.getHeartbeatRequester();
        // Every role is scanned, whatever its service or cluster.
        for (DbRole role : cmfEM.findAllRoles()) {
            RoleHandler rh = shr.getRoleHandler(role);
            for (ConfigFileGenerator generator : rh.getConfigSpec().getAllGenerators()) {
                if ("navigator.client.properties".equals(generator.getOutputFileName())) {
                    // Only this one role is refreshed, and only its configs.
                    RefreshConfigListener.refreshRunningProcesses(cmfEM,
                            (DaemonRoleHandler) rh, ImmutableSet.of(role),
                            RefreshConfigListener.Refreshable.CONFIGS,
                            hbRequestor
                    );
                    // Stopping at the first matching generator means each role is refreshed at
                    // most once per change.
                    break;
                }
            }
        }
    }

}
