/*
 * Disables Oozie Server high availability: the inherited ZooKeeper-based disable wizard is set up
 * for the OOZIE_SERVER role type. The final step passes the master role ID chosen earlier in the
 * wizard as the only argument of the DisableOozieHA service command.
 */
package com.wellerix.server.web.cmf.wizard.service.oozie;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.wizard.service.DisableZKBasedHAWizard;

import javax.servlet.http.HttpSession;

/**
 * Wizard to disable Oozie Server High Availability.
 */
public class DisableOozieHAWizard extends DisableZKBasedHAWizard {

  public DisableOozieHAWizard(ServiceHandlerRegistry shr,
                           OperationsManager opsManager,
                           AutoConfigComparator cmp) {
    super(shr, opsManager, cmp, OozieServiceHandler.RoleNames.OOZIE_SERVER
                                                   .name());
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session,
                                   CmfEntityManager cmfEM,
                                   DbService service) {
    DisableHAWizardState state = getWizardState(session, service);

    // The role ID comes from wizard state kept in the HTTP session by earlier pages, and
    // SvcCmdArgs.of wraps it alone. The command name string must match a command the service
    // accepts.
    String roleIdForMaster = state.getRoleIdForMaster();
    SvcCmdArgs args = SvcCmdArgs.of(roleIdForMaster);
    return opsManager.executeServiceCmd(cmfEM, service, "DisableOozieHA",
        args);
  }
}
