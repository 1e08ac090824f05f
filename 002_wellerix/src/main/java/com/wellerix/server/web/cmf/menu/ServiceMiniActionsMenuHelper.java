package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableSet;

/**
 * This menu has the main actions and important pages of a service.
 */
public class ServiceMiniActionsMenuHelper extends CmMenuItemHelper {

  private static final String DATA_EVENT_CATEGORY =
    "Service Mini Actions Menu";

  public ServiceMiniActionsMenuHelper(DbService service,
      ServiceHandler serviceHandler) {
    // Without a label, the category string serves as the menu id.
    super(DATA_EVENT_CATEGORY);
    populateMenuItems(service, serviceHandler);
  }

  public ServiceMiniActionsMenuHelper(DbService service,
      ServiceHandler serviceHandler, String menuLabel) {
    super(menuLabel, DATA_EVENT_CATEGORY);
    populateMenuItems(service, serviceHandler);
  }

  private void populateMenuItems(DbService service,
      ServiceHandler serviceHandler) {

    // Add the name of the service as a label
    addLabel(I18n.t("label.nameAndActions", service.getDisplayName()));
    addDivider();

    // Add start, stop and restart service commands
    for (ServiceCommandHandler<?> command : serviceHandler.getServiceCommands()) {
      // Every command goes to addMainServiceCommand, which keeps only start, stop and restart that
      // are not internal.
      addMainServiceCommand(service, command);
      // Runs even for an internal restart that was not added.
      if (command.getPurpose() == CommandPurpose.RESTART) {
        // We have already enabled the standard restart command. Now enable the
        // rolling restart option
        addRollingRestartIfApplicable(service, serviceHandler);
      }
    }

    addImportantPages(service, serviceHandler);

    // Add role options
    addAddRolesWizard(service, serviceHandler);

    // Here rename and delete need the service's add/remove authority, not ROLE_ADMIN as in the
    // full actions menu.
    if (CurrentUser.hasAuthorityForService(service,
                                           serviceHandler.getAuthorityForAddRemove()) && serviceHandler.isRenameServiceApplicable()) {
      addDivider();
      addLink(EntityLinkHelper.getRenameServiceLink(service));
    }
    if (CurrentUser.hasAuthorityForService(service,
                                           serviceHandler.getAuthorityForAddRemove()) && serviceHandler.isDeleteServiceApplicable()) {
      addDivider();
      addLink(EntityLinkHelper.getDeleteServiceLink(service));
    }
    // Only the MGMT service gets the maintenance mode status link.
    if (CurrentUser.hasAuthorityForService(service,
                                           "AUTH_MAINTENANCE_MODE") &&
        "MGMT".equals(service.getServiceType())) {
      addDivider();
      addLink(EntityLinkHelper.getMaintenanceModeStatusLink(service));
    }
  }

  private void addMainServiceCommand(DbService service,
                                     ServiceCommandHandler<?> command) {
    CommandPurpose purpose = command.getPurpose();
    boolean isMainCommand =
      (purpose == CommandPurpose.START ||
       purpose == CommandPurpose.STOP ||
       purpose == CommandPurpose.RESTART);
    if (!command.isInternal() && isMainCommand) {
      addServiceCommand(service, command);
    }
  }

  /**
   * Add important pages like Instances, Configuration, Queries, etc. which
   * do not fall into the "actions" category. A divider is added before the
   * links if any page is shown.
   *
   * @param service this service
   * @param serviceHandler service handler
   */
  protected final void addImportantPages(DbService service,
                                         ServiceHandler serviceHandler) {

    // Decide whether or not each page should be shown
    boolean showConfig =
      CurrentUser.hasAuthorityForService(service, "AUTH_SERVICE_CONFIG");
    // Showing Instances counts add-role rights or either role-level operation authority.
    boolean showInstances =
      canAddRoles(service, serviceHandler) || CurrentUser.hasAnyAuthorityForService(service,
              ImmutableSet.of("AUTH_DECOMMISSION_OTHER", "AUTH_POWER_OPS"));
    boolean showImpalaQueries = service.getServiceType().equals("IMPALA");
    boolean showYARNApps = service.getServiceType().equals("YARN");

    // Prevent certain pages from being shown for some service types
    showConfig = showConfig && !"DATA_CONTEXT_CONNECTOR".equals(service.getServiceType());

    // Add divider if some page is being shown
    if (showConfig || showInstances || showImpalaQueries || showYARNApps) {
      addDivider();
    }

    // Add links if necessary
    if (showInstances && !serviceHandler.getRoleHandlers().isEmpty()) {
      addLink(new Link(I18n.t("label.instances"), CmfPath.to(CmfPath.Type.DETAILS, service)));
    }
    if (showConfig) {
      addLink(new Link(I18n.t("label.configuration"), CmfPath.to(CmfPath.Type.CONFIG, service)));
    }
    if (showImpalaQueries) {
      addLink(new Link(I18n.t("label.queries"), CmfPath.to(CmfPath.Type.QUERIES, service)));
    }
    if (showYARNApps) {
      addLink(new Link(I18n.t("label.applications"), CmfPath.to(CmfPath.Type.APPLICATIONS, service)));
    }
  }

}
