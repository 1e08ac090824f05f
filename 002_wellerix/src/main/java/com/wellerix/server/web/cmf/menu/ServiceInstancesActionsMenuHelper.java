/*
 * Builds the actions menu for a service's instances page, where each entry submits its enclosing
 * form with a command or action name. Entries are added in a fixed order: the state-changing
 * service commands the user may run, with a rolling-restart entry after a restart command, then
 * maintenance mode enter and exit, then Delete.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;

/**
 * Menu for the service's instances page. This has actions that
 * may apply to multiple roles.
 */
public class ServiceInstancesActionsMenuHelper extends CmMenuItemHelper {

  private static final String DATA_EVENT_CATEGORY =
    "Service Instances Actions Menu";

  public ServiceInstancesActionsMenuHelper(DbService service,
      ServiceHandler serviceHandler) {
    super(I18n.t("label.actionsForSelected"), DATA_EVENT_CATEGORY);

    // All service commands that change role state, but only when
    // the current user has the needed authority.
    for (ServiceCommandHandler<?> cmd : serviceHandler.getServiceCommands()) {
      if (!cmd.isInternal() && cmd.changesRoleState() &&
          CurrentUser.hasAuthorityForService(service, cmd.getAuthority())) {
        // The attributes make this item submit its ancestor form under the field name "command",
        // with the command's name as the value.
        addCommand(cmd, null, null,
            ImmutableMap.of("data-form-direction", "ancestor", "name",
                            "command", "value", cmd.getName()));
      }

      // This check runs for every restart-purpose command, even one skipped above, so the
      // rolling-restart entry depends only on that command existing and on the user holding its
      // authority.
      if (cmd.getPurpose() == CommandPurpose.RESTART) {
        CommandHandler ch = serviceHandler
            .getServiceCommand(CommandPurpose.ROLLING_RESTART);
        if (ch != null && CurrentUser.hasAuthorityForService(service , ch.getAuthority())) {
          addAjaxFormLink(
              "Rolling Restart",
              serviceHandler
                  .getServiceCommand(CommandPurpose.ROLLING_RESTART)
                  .getDisplayName());
        }
      }
    }

    if (CurrentUser.hasAuthorityForService(service,
                                           "AUTH_MAINTENANCE_MODE")) {
        addDivider();
        addAjaxFormLink("maintenanceModeEnter", "label.maintenanceMode.enter");
        addAjaxFormLink("maintenanceModeExit", "label.maintenanceMode.exit");
    }

    // A single role handler whose add/remove authority the user holds is enough; the loop stops at
    // the first match, and a service with no role handlers gets no Delete entry.
    boolean canDeleteRoles = false;
    for (RoleHandler rh : serviceHandler.getRoleHandlers()) {
      if (CurrentUser.hasAuthorityForService(service, rh.getAuthorityForAddRemove())) {
        canDeleteRoles = true;
        break;
      }
    }
    if (canDeleteRoles) {
      addDivider();
      addAjaxFormLink("Delete", "label.delete");
    }
  }

  /**
   * The value is submitted as the form's "action" field, and the key is translated for the label.
   */
  private void addAjaxFormLink(String value, String key) {
    Link link =
        new AjaxLink(I18n.t(key), null);
        link.setAttr("data-form-direction", "ancestor");
        link.setAttr("name", "action");
        link.setAttr("value", value);
    addLink(link);
  }

}
