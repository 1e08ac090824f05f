/*
 * Disables JobTracker high availability: the inherited ZooKeeper-based disable wizard is set up
 * for the JOBTRACKER role type. Its final step sends the master role ID kept in the wizard state
 * as the sole argument of the DisableJTHA service command.
 */
package com.wellerix.server.web.cmf.wizard.service.mapreduce;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.wizard.service.DisableZKBasedHAWizard;

import javax.servlet.http.HttpSession;

/**
 * Wizard to disable Job Tracker High Availability.
 */
public class DisableJTHAWizard extends DisableZKBasedHAWizard {

  public DisableJTHAWizard(ServiceHandlerRegistry shr,
      OperationsManager opsManager, AutoConfigComparator cmp) {
    super(shr, opsManager, cmp, MapReduceServiceHandler.RoleNames.JOBTRACKER
        .name());
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session,
      CmfEntityManager cmfEM, DbService service) {
    DisableHAWizardState state = getWizardState(session, service);

    // The master role ID is read from wizard state held in the HTTP session and filled by earlier
    // wizard steps. It is wrapped as the command's single argument.
    String roleIdForMaster = state.getRoleIdForMaster();
    SvcCmdArgs args = SvcCmdArgs.of(roleIdForMaster);
    return opsManager.executeServiceCmd(cmfEM, service, "DisableJTHA", args);
  }
}
