/*
 * Disables ResourceManager HA through the shared disable-wizard flow for the RESOURCEMANAGER role
 * type. The final step takes the master role ID stored in the session's wizard state and issues
 * the DisableRMHA service command with it.
 */
package com.wellerix.server.web.cmf.wizard.service.yarn;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.wizard.service.DisableZKBasedHAWizard;

import javax.servlet.http.HttpSession;

/**
 * Wizard to disable RM HA.
 */
public class DisableRMHAWizard extends DisableZKBasedHAWizard {

  public DisableRMHAWizard(ServiceHandlerRegistry shr,
      OperationsManager opsManager, AutoConfigComparator cmp) {
    super(shr, opsManager, cmp, YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session, CmfEntityManager cmfEM,
      DbService service) {
    DisableHAWizardState state = getWizardState(session, service);
    String roleIdForMaster = state.getRoleIdForMaster();
    // Unlike the Sentry disable wizard, the role ID is passed on as a string, so no numeric
    // parsing happens here.
    SvcCmdArgs args = SvcCmdArgs.of(roleIdForMaster);

    return opsManager.executeServiceCmd(cmfEM, service, "DisableRMHA", args);
  }
}
