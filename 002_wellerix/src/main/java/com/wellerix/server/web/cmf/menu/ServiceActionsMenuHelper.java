package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.datacollection.ImpalaRoleDiagCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractSimpleRoleDiagnosticCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.csd.components.DynamicOneOffRoleCommand;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.include.ServiceHealthHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;

import java.util.List;

/**
 * This is a drop down menu meant to be used for adding context sensitive
 * actions for a service. The menu will include:
 * <ul>
 * <li>Service wide commands, both those that change role state and those
 * that do not</li>
 * <li>An "Add Role" link if the service supports dynamically adding roles</li>
 * <li>Rename, delete and maintenance mode links where applicable</li>
 * <li>Commands of singleton roles that do not change role state</li>
 * <li>A client configuration download link if available</li>
 * </ul>
 */
public class ServiceActionsMenuHelper extends CmMenuItemHelper {

  private static final String DATA_EVENT_CATEGORY = "Service Actions Menu";

  /**
   * The menu id joins the service type and the category, e.g. "HDFS Service Actions Menu", so each
   * service type gets its own id.
   */
  public ServiceActionsMenuHelper(DbService service,
      ServiceHandler serviceHandler, List<String> roleTypes,
      boolean hasClientConfig, boolean isClientConfigAvailable) {
    // the menu has to have an id
    super(service.getServiceType() + " " + DATA_EVENT_CATEGORY);

    // Computed once and reused to gate rename, delete and the extra health links below.
    boolean hasAdmin =
      CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");

    // Add service wide commands
    for (ServiceCommandHandler<?> command : serviceHandler.getServiceCommands()) {
      // Only commands that change role state on every role instance go in this first group; the
      // ones that leave role state alone are added in their own group further down.
      if (!command.isInternal() && command.changesRoleState()
          && command.isApplicableToAllRoleInstances()) {
        addServiceCommand(service, command);
        // Rolling restart is offered right after the plain restart it goes with, so it only shows
        // up when a restart command passed the filter above.
        if (command.getPurpose() == CommandPurpose.RESTART) {
          addRollingRestartIfApplicable(service, serviceHandler);
        }
      }
    }

    // Enable the add roles link (divider is added internally)
    addAddRolesWizard(service, serviceHandler);

    // Add links to other service-wide actions. However, restrict admin
    // operations only to admins. Collectively, this group
    // of actions is separated from the first group using a divider.
    if (hasAdmin && serviceHandler.isRenameServiceApplicable()) {
      // Each admin action gets its own divider before it, so if none applies, no divider is added.
      addDivider();
      addLink(EntityLinkHelper.getRenameServiceLink(service));
    }

    if (hasAdmin && serviceHandler.isDeleteServiceApplicable()) {
      addDivider();
      addLink(EntityLinkHelper.getDeleteServiceLink(service));
    }

    // Maintenance mode needs its own authority, not admin, and only services of a monitored type
    // offer it.
    if (CurrentUser.hasAuthorityForService(service,
                                           "AUTH_MAINTENANCE_MODE") &&
        SubjectType.isMonitoredServiceType(service.getServiceType())) {
      addDivider();
      addLink(EntityLinkHelper.getMaintenanceModeLink(service));
    }

    // Separate the role-specific commands
    addDivider();

    // Only add role commands when there is a single role of that type
    for (String roleType : roleTypes) {
      RoleHandler roleHandler = serviceHandler.getRoleHandler(roleType);
      // Role commands are tied to one role, so they only make sense here when the type is a
      // singleton. A singleton type with no role yet gets nothing, because the null check skips
      // it.
      if (roleHandler.isSingleton()) {
        DbRole role = service.getSingleRoleWithType(roleType);
        if (role != null) {
          for (RoleCommandHandler<?> command : roleHandler.getRoleCommands()) {
            // Only commands that leave role state alone are listed. Start, stop and the like for
            // that role belong on the role's own menu.
            if (!command.isInternal() && !command.changesRoleState()) {
              // One-off and diagnostic role commands are left out of this menu
              if (!(command instanceof DynamicOneOffRoleCommand)
                  && !(command instanceof AbstractSimpleRoleDiagnosticCommand)
                  && !(command instanceof ImpalaRoleDiagCommand)) {
                addRoleCommand(role, command);
              }
            }
          }
        }
      }
    }

    // Add all service-wide commands that do not change role state
    addDivider();
    // This is the second pass over the same service commands, taking exactly the complement of the
    // state-changing filter. A command can still be missed by both passes if it changes state but
    // does not apply to all role instances.
    for (ServiceCommandHandler<?> command : serviceHandler.getServiceCommands()) {
      if (!command.isInternal() && !command.changesRoleState()) {
        addServiceCommand(service, command);
      }
    }

    // Add client config link if applicable.
    if (hasClientConfig && isClientConfigAvailable) {
      addDivider();
      addClientConfigLink(service);
    }

    // The divider is added even when getExtraLinks returns nothing.
    if (hasAdmin) {
      addDivider();
      for (Link link : ServiceHealthHelper.getExtraLinks(service, serviceHandler)) {
        addLink(link);
      }
    }
  }

  /**
   * Builds the download link, with help text as its title tooltip.
   */
  private void addClientConfigLink(DbService service) {
    String text = I18n.t("label.service.clientConfig.download");
    String url = CmfPath.to(CmfPath.Type.CLIENT_CONFIG, service);
    Link link = new Link(text, url);
    link.setTitle(I18n.t("label.service.clientConfig.download.help"));
    addLink(link);
  }

}
