/*
 * Reacts to changes of Hue's auth backend where either the old or the new value is the Knox SPNEGO
 * backend. For each such change it clears the merged keytab of every role in the changed service
 * whose type matches the handler's role name. Once all changes are processed, it runs the global
 * GenerateCredentials command so the keytabs are created again. Nothing happens when the service
 * has no roles of that type.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener for changes of the Hue auth backend to or from the KnoxSpnegoDjangoBackend.
 * Clears the merged keytabs of the handler's roles and triggers a generate credentials,
 * so that the keytabs are recreated.
 */
public class HueKnoxSpnegoSecurityListener implements ConfigUpdateListener {

  private static Logger LOG = LoggerFactory.getLogger(HueKnoxSpnegoSecurityListener.class);

  /**
   * Supplies the role type whose keytabs are cleared, so one listener instance covers one kind of
   * Hue role.
   */
  private final BaseHueRoleHandler rh;
  private final ServiceDataProvider sdp;

  public HueKnoxSpnegoSecurityListener(ServiceDataProvider sdp,  BaseHueRoleHandler rh) {
    this.rh = rh;
    this.sdp = sdp;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    boolean generateCreds = false;
    for (ConfigChange backendConf : configChanges.get(HueParams.AUTH_BACKEND)) {
      String oldValue = backendConf.getOldValue();
      String newValue = backendConf.getNewValue();
      // Matching either side covers switching to the backend and switching away from it; a change
      // between two other backends is ignored.
      if ("desktop.auth.backend.KnoxSpnegoDjangoBackend".equals(oldValue)
          || "desktop.auth.backend.KnoxSpnegoDjangoBackend".equals(newValue)) {
        DbService s = backendConf.getService();
        Set<DbRole> restServers = s.getRolesWithType(rh.getRoleName());
        if (!restServers.isEmpty()) {
          for (DbRole r : s.getRolesWithType(rh.getRoleName())) {
            r.setMergedKeytab(null);
          }
          generateCreds = true;
        }
      }
    }
    // The flag makes credentials generate once per update, even when several changes matched.
    if (generateCreds) {
      DbCommand cmd = CommandHelpers.executeGlobalCommandIfAvailable(
          "GenerateCredentials", Lists.newArrayList(), cmfEM, sdp.getServiceHandlerRegistry());
      // A null command means nothing was started, so nothing is logged.
      if (cmd != null) {
        LOG.info(String.format("Generating credentials (command %d) due to config update: %s",
            cmd.getId(), HueParams.AUTH_BACKEND.getTemplateName()));
      }
    }
  }
}
