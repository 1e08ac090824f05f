package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractSimpleRoleDiagnosticCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Helper for generating menu items for the actions of a role.
 */
public class RoleInstanceActionsMenuHelper extends CmMenuItemHelper {
  private static final String DATA_EVENT_CATEGORY = "Role Instance Actions Menu";

  /**
   * Creates a role instance actions menu helper for the given role.
   *
   * @param role the role
   * @param roleHandler the role handler for the given role
   * @param serviceHandler the service handler for the given role
   */
  public RoleInstanceActionsMenuHelper(DbRole role, RoleHandler roleHandler,
      ServiceHandler serviceHandler) {
    // The analytics category combines service type, role type and the constant, e.g. "HDFS
    // NAMENODE Role Instance Actions Menu".
    super(role.getService().getServiceType() + " " + role.getRoleType() + " " +
        DATA_EVENT_CATEGORY);

    addLink(EntityLinkHelper.getRolePrimaryExternalLink(role));

    addDivider();

    // Construct command links for the commands that change the role's state.
    for (RoleCommandHandler<?> command : roleHandler.getRoleCommands()) {
      // The first pass adds only non-internal commands that change role state.
      if (!command.isInternal() && command.changesRoleState()) {
        addRoleCommand(role, command);
      }
    }

    if (CurrentUser.hasAuthorityForRole(role, "AUTH_MAINTENANCE_MODE")) {
      // Add the maintenance mode option for the role.
      addDivider();
      addLink(EntityLinkHelper.getMaintenanceModeLink(role));
    }

    addDivider();

    // Construct command links for all the other non-diagnostic role commands
    for (RoleCommandHandler<?> command : roleHandler.getRoleCommands()) {
      // The second pass adds the remaining non-internal, non-diagnostic commands.
      if (!command.isInternal() && !command.changesRoleState() &&
          !(command instanceof AbstractSimpleRoleDiagnosticCommand)) {
        addRoleCommand(role, command);
      }
    }

    // The HA link is offered only to users with ROLE_ADMIN for this role.
    if (CurrentUser.hasAuthorityForRole(role, "ROLE_ADMIN")) {
      addDivider();
      addHALink(role, roleHandler, serviceHandler);
    }

    addDivider();

    // Construct command links for all the diagnostic role commands
    for (RoleCommandHandler<?> command : roleHandler.getRoleCommands()) {
      // The third pass adds diagnostic commands with no isInternal check, unlike the first two
      // passes.
      if (command instanceof AbstractSimpleRoleDiagnosticCommand) {
        addRoleCommand(role, command);
      }
    }
  }

  private void addHALink(DbRole role, RoleHandler roleHandler, ServiceHandler serviceHandler) {
    if ("HDFS".equals(role.getService().getServiceType())) {
      // The cast below relies on the role handler of an HDFS NameNode being a NameNodeRoleHandler.
      if (HdfsServiceHandler.RoleNames.NAMENODE.name().equals(role.getRoleType())) {
        NameNodeRoleHandler nnRoleHandler = (NameNodeRoleHandler)roleHandler;
        Map<String, ?> parameters = ImmutableMap.of("roleId", role.getId());
        String url;
        String text;
        // A role that has an HA partner gets a disable link; one without a partner gets an enable
        // link.
        if (nnRoleHandler.getHAPartner(role) != null) {
          url = CmfPath.AddRoleWizard2.buildDisableHAUrl(role.getService(), "index", parameters);
          text = I18n.t("label.disableHA");
        } else {
          url = CmfPath.AddRoleWizard2.buildEnableHAUrl(role.getService(), "index", parameters);
          text = I18n.t("label.enableHA");
        }
        Link link = new Link(text, url);
        addLink(link);
      }
    }
  }

}
