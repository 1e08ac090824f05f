/*
 * Reacts to changes of the Hue authentication backend setting. When a change moves to or away from
 * the SPNEGO backend, it clears the merged keytab of every role of this handler's role type in
 * that service. If any roles were cleared, it runs the global GenerateCredentials command, once
 * per update batch rather than once per change.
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

public class HueSpnegoSecurityListener implements ConfigUpdateListener {

  private static Logger LOG =
      LoggerFactory.getLogger(HueSpnegoSecurityListener.class);

  private final BaseHueRoleHandler rh;
  private final ServiceDataProvider sdp;

  public HueSpnegoSecurityListener(ServiceDataProvider sdp, BaseHueRoleHandler rh) {
    this.rh = rh;
    this.sdp = sdp;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> configChanges) {

    // Set by any qualifying change so that credentials are generated at most once per call.
    boolean generateCreds = false;

    for (ConfigChange backendConf : configChanges.get(HueParams.AUTH_BACKEND)) {
      // A change counts when either the old or the new value is the SPNEGO backend, so both
      // turning SPNEGO on and turning it off trigger the work.
      boolean isSpnegoConfigured =
          "desktop.auth.backend.SpnegoDjangoBackend".equals(backendConf
              .getOldValue())
              || "desktop.auth.backend.SpnegoDjangoBackend".equals(backendConf
                  .getNewValue());
      if (!isSpnegoConfigured) {
        continue;
      }

      DbService s = backendConf.getService();

      // Only roles of the type named by the wrapped role handler are affected; a service with none
      // of them does not trigger generation.
      Set<DbRole> restServers = s.getRolesWithType(rh.getRoleName());
      if (!restServers.isEmpty()) {
        for (DbRole r : s.getRolesWithType(rh.getRoleName())) {
          // A null merged keytab marks the role's credentials for regeneration.
          r.setMergedKeytab(null);
        }
        generateCreds = true;
      }
    }

    if (generateCreds) {
      DbCommand cmd =
          CommandHelpers.executeGlobalCommandIfAvailable(
              "GenerateCredentials", Lists.newArrayList(), cmfEM,
                  sdp.getServiceHandlerRegistry());
      // A null command means GenerateCredentials was not available, and then nothing is logged.
      if (cmd != null) {
        LOG.info(String
            .format(
                "Generating credentials (command %d) due to config update: %s",
                cmd.getId(), HueParams.AUTH_BACKEND.getTemplateName()));
      }
    }
  }
}
