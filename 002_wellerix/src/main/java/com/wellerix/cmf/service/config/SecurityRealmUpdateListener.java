/*
 * Reacts to an actual change of the SCM security realm. It clears every role's merged keytab and
 * deletes all stored credentials. Then, only if at least one service requires credentials, it
 * starts the global GenerateCredentials command. Updates that don't touch the realm, or that set
 * it to the same value, do nothing.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityRealmUpdateListener implements ConfigUpdateListener {

  private static Logger LOG = LoggerFactory.getLogger(SecurityRealmUpdateListener.class);


  private final ServiceHandlerRegistry shr;
  private final OperationsManager om;

  public SecurityRealmUpdateListener(ServiceHandlerRegistry shr, OperationsManager om) {
    this.shr = shr;
    this.om = om;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> configChanges) {

    if (!configChanges.containsKey(ScmParams.SECURITY_REALM)) {
      // no SECURITY_REALM param changes
      return;
    }

    boolean realmChange = false;
    // Objects.equal treats two nulls as equal, so a null-to-null entry is not a change; one
    // differing entry is enough.
    for (ConfigChange cc : configChanges.get(ScmParams.SECURITY_REALM)) {
      if (!Objects.equal(cc.getOldValue(), cc.getNewValue())) {
        realmChange = true;
        break;
      }
    }

    if (!realmChange) {
      // SECURITY_REALM value unchanged
      return;
    }

    // Runs before credentials are deleted, so that no role keeps a merged keytab built from the
    // deleted credentials.
    for (DbRole r : cmfEM.findAllRoles()) {
      r.setMergedKeytab(null);
    }
    om.deleteCredentials(cmfEM, cmfEM.findAllCredentials());

    boolean anySecure = false;
    // Stops at the first service whose handler reports that it requires credentials.
    for (DbService s : cmfEM.findAllServices()) {
      if (shr.get(s).requiresCredentials(cmfEM, s)) {
        anySecure = true;
        break;
      }
    }

    // Credentials stay deleted and nothing is regenerated when no service needs them.
    if (!anySecure) {
      return;
    }

    DbCommand cmd =
        CommandHelpers.executeGlobalCommandIfAvailable(
            "GenerateCredentials", Lists.newArrayList(), cmfEM, shr);
    // A null result means the command was not available, so nothing is logged.
    if (cmd != null) {
      LOG.info(String.format("Generating credentials (command %d) due to config update: %s",
          cmd.getId(), ScmParams.SECURITY_REALM.getTemplateName()));
    }
  }
}
