/*
 * Disables Sentry HA through the shared disable-wizard flow, reusing the Sentry server role type
 * from EnableSentryHAWizard. Its final step issues the DisableSentryHA service command for the
 * master role recorded in the session's wizard state.
 */
package com.wellerix.server.web.cmf.wizard.service.sentry;

import com.wellerix.cmf.command.DisableSentryHaCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.wizard.service.DisableZKBasedHAWizard;

import javax.servlet.http.HttpSession;

/**
 * Wizard to disable Sentry HA.
 */
public class DisableSentryHAWizard extends DisableZKBasedHAWizard {

  public DisableSentryHAWizard(ServiceHandlerRegistry shr,
      OperationsManager opsManager, AutoConfigComparator cmp) {
    super(shr, opsManager, cmp, EnableSentryHAWizard.ROLE_TYPE);
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session, CmfEntityManager cmfEM,
      DbService service) {
    DisableHAWizardState state = getWizardState(session, service);

    DisableSentryHaCmdArgs args = new DisableSentryHaCmdArgs();
    // The master role ID is held as a string; Long.valueOf throws NumberFormatException if it is
    // null or not a number, before any command is issued.
    args.setActiveSentryRoleId(Long.valueOf(state.getRoleIdForMaster()));

    return opsManager.executeServiceCmd(cmfEM, service, "DisableSentryHA", args);
  }

}
