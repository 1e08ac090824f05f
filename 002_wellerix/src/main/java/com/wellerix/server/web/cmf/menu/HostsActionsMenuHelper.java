/*
 * Builds the "actions for selected" dropdown for the hosts list: each entry is an AJAX link that
 * submits the form matched by #hostsForm, and dividers split the entries into groups.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;

public class HostsActionsMenuHelper extends CmMenuItemHelper {
  public HostsActionsMenuHelper() {
    super(I18n.t("label.actionsForSelected"), "icon-list-alt");
    addAjaxFormLink("Set Rack", "label.assignRack");
    addAjaxFormLink("Delete", "label.delete");
    addAjaxFormLink("removeFromCluster", "label.removeFromCluster");

    addDivider();
    addAjaxFormLink("Decommission", "label.decommission");
    addAjaxFormLink("Recommission", "label.recommission");

    addAjaxFormLink("applyTemplate", "label.applyHostTemplate");

    addDivider();
    addAjaxFormLink("Start Roles", "label.hostsStartRoles");
    addAjaxFormLink("Stop Roles", "label.hostsStopRoles");

    addDivider();
    addAjaxFormLink("maintenanceModeEnter", "label.maintenanceMode.enter");
    addAjaxFormLink("maintenanceModeExit", "label.maintenanceMode.exit");

  }

  private void addAjaxFormLink(String value, String key) {
    Link link = new AjaxLink(I18n.t(key), null);
    // The link submits as a field named action whose value is the fixed first argument, while only
    // the visible label comes from the I18n key.
    link.setAttr("data-form-selector", "#hostsForm");
    link.setAttr("name", "action");
    link.setAttr("value", value);
    addLink(link);
  }
}
