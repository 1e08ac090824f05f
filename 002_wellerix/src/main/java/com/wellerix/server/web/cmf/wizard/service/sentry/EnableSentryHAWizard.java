/*
 * Enables Sentry HA through the shared enable-wizard flow. The constructor requires at least two
 * Sentry server roles and names the ZOOKEEPER parameter. The final step reads the wizard state
 * from the session and issues the EnableSentryHA command with one new host and the service ID
 * chosen for auto failover.
 */
package com.wellerix.server.web.cmf.wizard.service.sentry;

import com.wellerix.cmf.command.EnableSentryHaCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.EnableZKBasedHAWizard;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Wizard to enable Sentry HA.
 */
public class EnableSentryHAWizard extends EnableZKBasedHAWizard {

  /**
   * Package-visible so DisableSentryHAWizard targets the same role type as this wizard.
   */
  static final String ROLE_TYPE = SentryServiceHandler.RoleNames.SENTRY_SERVER.name();

  public EnableSentryHAWizard(ServiceHandlerRegistry shr,
      OperationsManager opsManager, AutoConfigComparator cmp) {
    super(shr, opsManager, cmp,
        ImmutableMap.of(ROLE_TYPE, new WizardRoleAssignmentData.RoleTypeLimits().atLeast(2)),
        SentryParams.ZOOKEEPER);
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session, CmfEntityManager cmfEM,
      DbService service) {
    EnableHAWizardState state = getWizardState(session, service);

    EnableSentryHaCmdArgs args = new EnableSentryHaCmdArgs();

    Set<String> hostIds = state.getAssignedHostIdsByServiceRoleType(cmfEM,
        service.getServiceType(), ROLE_TYPE);
    // Gives a clear error when no host is assigned. getOnlyElement then still throws
    // IllegalArgumentException if the set holds more than one host ID, so the command always
    // carries exactly one new host.
    Preconditions.checkState(!hostIds.isEmpty(), "No host selected");
    args.setNewSentryHostId(Iterables.getOnlyElement(hostIds));
    args.setZkServiceId(state.getZkForAutoFailoverId());

    return opsManager.executeServiceCmd(cmfEM, service, "EnableSentryHA", args);
  }

}
