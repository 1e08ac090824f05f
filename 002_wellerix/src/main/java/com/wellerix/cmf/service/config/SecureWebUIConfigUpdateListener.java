/*
 * Reacts to updates of the secure web UI parameter by discarding cached merged keytabs and
 * requesting that credentials be generated again. For each such change it clears the merged keytab
 * of every role in the changed service whose role type is listed by the param spec. Once all
 * changes are handled, it runs the global GenerateCredentials command if that command is
 * available.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureWebUIConfigUpdateListener implements ConfigUpdateListener {
  private static Logger LOG =
          LoggerFactory.getLogger(SecureWebUIConfigUpdateListener.class);
  private final ServiceDataProvider sdp;
  private final BooleanParamSpec secureWebUiParamSpec;

  public SecureWebUIConfigUpdateListener(ServiceDataProvider sdp) {
    // The default constructor listens for SecurityParams.SECURE_WEB_UI; the other constructor lets
    // a different boolean spec be watched.
    this(sdp, SecurityParams.SECURE_WEB_UI);
  }

  public SecureWebUIConfigUpdateListener(ServiceDataProvider sdp,
                                         BooleanParamSpec secureWebUiParamSpec) {
    this.sdp = sdp;
    this.secureWebUiParamSpec = secureWebUiParamSpec;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
                             Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    boolean generateCreds = false;
    for (ConfigChange secureWebUIConf : configChanges.get(secureWebUiParamSpec)) {
      DbService s = secureWebUIConf.getService();
      ServiceHandler sh = sdp.getServiceHandlerRegistry().get(s);
      for (RoleHandler rh : sh.getRoleHandlers()) {
        // Roles are matched against the spec's emit set, so role types the parameter does not
        // apply to keep their keytabs.
        if (secureWebUiParamSpec.getRoleTypesToEmitFor().contains(rh.getRoleTypeEnum())) {
          for (DbRole r : s.getRolesWithType(rh.getRoleName())) {
            r.setMergedKeytab(null);
          }
        }
      }
      // This is set for every change even when no role matched, so any change of this parameter
      // triggers regeneration.
      generateCreds = true;
    }
    if (generateCreds) {
      // This runs at most once per update: two changed services have both services' keytabs
      // cleared but start only one command.
      DbCommand cmd = CommandHelpers.executeGlobalCommandIfAvailable(
          "GenerateCredentials", Lists.newArrayList(), cmfEM,
          sdp.getServiceHandlerRegistry());
      // A null result means the command was not available, and nothing is logged.
      if (cmd != null) {
        LOG.info(String.format("Generating credentials (command %d) due to config update: %s",
                cmd.getId(),
                secureWebUiParamSpec.getTemplateName()));
      }
    }
  }
}
