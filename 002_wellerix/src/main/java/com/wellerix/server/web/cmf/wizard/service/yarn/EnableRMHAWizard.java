/*
 * Enables ResourceManager HA through the shared enable-wizard flow, limiting ResourceManager roles
 * with RoleTypeLimits(2, 2) and naming the ZOOKEEPER parameter. The final step turns the session's
 * wizard state into EnableRMHA command arguments, holding one new host and the auto-failover
 * service ID, then issues the command.
 */
package com.wellerix.server.web.cmf.wizard.service.yarn;

import com.wellerix.cmf.command.EnableRmHaCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.EnableZKBasedHAWizard;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Wizard to enable RM HA.
 */
public class EnableRMHAWizard extends EnableZKBasedHAWizard {

  private static final String MASTER_ROLE_TYPE =
      YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();

  public EnableRMHAWizard(ServiceHandlerRegistry shr,
      OperationsManager opsManager, AutoConfigComparator cmp) {
    super(shr, opsManager, cmp,
        ImmutableMap.of(MASTER_ROLE_TYPE, new WizardRoleAssignmentData.RoleTypeLimits(2, 2)),
        YarnParams.ZOOKEEPER);
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session, CmfEntityManager cmfEM,
      DbService service) {
    EnableHAWizardState state = getWizardState(session, service);
    EnableRmHaCmdArgs args = new EnableRmHaCmdArgs();

    Set<String> hosts = state.getAssignedHostIdsByServiceRoleType(cmfEM,
        service.getServiceType(), MASTER_ROLE_TYPE);
    // There is no emptiness check here: getOnlyElement throws NoSuchElementException for an empty
    // set and IllegalArgumentException for more than one host. The command is therefore issued
    // only with exactly one.
    args.setNewRmHostId(Iterables.getOnlyElement(hosts));
    args.setZkIdForAutoFailover(state.getZkForAutoFailoverId());
    DbCommand cmd = opsManager.executeServiceCmd(cmfEM,
          service, "EnableRMHA", args);
    return cmd;
  }

}
