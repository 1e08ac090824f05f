/*
 * Renders a modal dialog that summarizes role status and health for one service. The body holds
 * health-check summary lists and an empty instances table, the title is a localized label, and the
 * footer holds a link to the service details page plus a script that hands role data to
 * client-side code. Arguments arrive in an ImplData. Optional ones the caller left unset get
 * defaults before the base dialog class sees them, and the constructor then copies all of them
 * into final fields. The two filter strings drive both the query string of the footer link and a
 * RoleInstanceJSONGenerator, which builds the roles and health-test JSON embedded in the script.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.RoleHealthAndState;
import com.wellerix.server.web.cmf.RoleInstanceJSONGenerator;
import com.wellerix.server.web.cmf.UserSettingsEnum;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jamon.TemplateManager;

public class ServiceStatusHealthTablePopupImpl extends ModalDialogBaseImpl
        implements ServiceStatusHealthTablePopup.Intf {

    /**
     * Element id of the dialog; it is "serviceStatusHealthTablePopup" unless the caller sets
     * another.
     */
    private final String id;
    /**
     * CSS class for the dialog; it defaults to "modal-medium".
     */
    private final String dialogClass;
    private final DbService service;
    private final ServiceHandler serviceHandler;
    /**
     * Source of the role list; when it holds no roles the footer writes only a newline.
     */
    private final RoleHealthAndState roleHealthAndState;
    /**
     * Per-user settings, read once in the footer for the entry stored under the popup table
     * setting key.
     */
    private final Map<String, String> userSettings;

    /**
     * Optional filter, null by default. A non-null value adds the intro paragraph, and a non-blank
     * value is copied into both the link query string and the JSON generator.
     */
    private final String filterRoleType;
    /**
     * Optional count shown next to the role type; the footer builds a custom title only when it is
     * non-null.
     */
    private final Integer roleCount;
    private final String filterDisplayStatus;

    
    /**
     * Fills in defaults only for arguments the caller did not set, as tracked by the
     * __IsNotDefault flags, and then lets the base dialog apply its own defaults to the same
     * object. It runs inside the super call, so the defaults exist before the constructor reads
     * any field.
     */
    protected static ServiceStatusHealthTablePopup.ImplData __jamon_setOptionalArguments(final ServiceStatusHealthTablePopup.ImplData p_implData)
    {
      if(! p_implData.getId__IsNotDefault())
      {
        p_implData.setId("serviceStatusHealthTablePopup");
      }
      if(! p_implData.getDialogClass__IsNotDefault())
      {
        p_implData.setDialogClass("modal-medium");
      }
      if(! p_implData.getFilterRoleType__IsNotDefault())
      {
        p_implData.setFilterRoleType(null);
      }
      if(! p_implData.getRoleCount__IsNotDefault())
      {
        p_implData.setRoleCount(null);
      }
      if(! p_implData.getFilterDisplayStatus__IsNotDefault())
      {
        p_implData.setFilterDisplayStatus(null);
      }
      ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
      return p_implData;
    }
    
    
    public ServiceStatusHealthTablePopupImpl(final TemplateManager p_templateManager, final ServiceStatusHealthTablePopup.ImplData p_implData)
    {
      super(p_templateManager, __jamon_setOptionalArguments(p_implData));
      id = p_implData.getId();
      dialogClass = p_implData.getDialogClass();
      service = p_implData.getService();
      serviceHandler = p_implData.getServiceHandler();
      roleHealthAndState = p_implData.getRoleHealthAndState();
      userSettings = p_implData.getUserSettings();
      filterRoleType = p_implData.getFilterRoleType();
      roleCount = p_implData.getRoleCount();
      filterDisplayStatus = p_implData.getFilterDisplayStatus();
    }
 

    @Override
    protected void child_render_1(final Writer jamonWriter)
      throws IOException
    {
          // The summary sentence needs the role type; roleCount is passed alongside it unchanged
          // and may still be null here.
          if (filterRoleType != null) {
          jamonWriter.write("\n<p>");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.statusAndHealthSummaryBreakdown", Humanize.humanizeRoleTypeWithCount(filterRoleType, roleCount))), jamonWriter);
          jamonWriter.write("</p>\n");
              }
          // The list markup is driven by data-bind attributes, so getSummary,
          // currentHealthCheckFilter, filterByHealthCheckRoles and removeFilter must exist on the
          // client-side binding root.
          jamonWriter.write("\n<ul data-bind=\"foreach: getSummary()\">\n    <li>\n        <b data-bind=\"text: displayName, attr: { title: description }\"></b>: <ol data-bind=\"foreach: stats\" class=\"orderedHealthChecks\">\n            <li data-bind=\"css: { currentFilter: $root.currentHealthCheckFilter() === $data }\">\n                <a href=\"#\" data-bind=\"click: $root.filterByHealthCheckRoles, html:html\"></a>\n                <a href=\"#\" class=\"icon-remove\" title=\"");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.removeFilter")), jamonWriter);
          jamonWriter.write("\"\n                    data-bind=\"visible: $root.currentHealthCheckFilter() === $data, click: $root.removeFilter\"></a>\n            </li>\n        </ol>\n    </li>\n</ul>\n<table class=\"DataTable\" id=\"ServiceStatusPopupInstancesTable\">\n    <thead>\n        ");
           // These header flags match the options passed to the script in the footer (no
           // maintenance, commission state, checkbox or rack columns), so header, filter row and
           // rows keep the same columns.
           InstancesTableHeader instancesTableHeader0 = new InstancesTableHeader (getTemplateManager());
          instancesTableHeader0.setShowMM(false);
          instancesTableHeader0.setShowCommissionState(false);
          instancesTableHeader0.setCheckboxes(false);
          instancesTableHeader0.setShowRacks(false);
          instancesTableHeader0.renderNoFlush(jamonWriter);
          jamonWriter.write("\n\n        ");
           InstancesTableFilterRow instancesTableFilterRow1 = new InstancesTableFilterRow (getTemplateManager());
          instancesTableFilterRow1.setShowRacks(false);
          instancesTableFilterRow1.setShowCommissionState(false);
          instancesTableFilterRow1.setCheckboxes(false);
          instancesTableFilterRow1.setServiceHandler(serviceHandler);
          // The filter row is emitted hidden. The tbody is left empty, and the table id matches
          // the tableId passed to the footer script together with the role data.
          instancesTableFilterRow1.setClasses("hidden");
          instancesTableFilterRow1.setShowMM(false);
          instancesTableFilterRow1.renderNoFlush(jamonWriter);
          jamonWriter.write("\n    </thead>\n    <tbody>\n    </tbody>\n</table>\n\n");
        }

    @Override
    protected void __jamon_innerUnit__title(final Writer jamonWriter)
      throws IOException
    {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.statusSummary")), jamonWriter);
      jamonWriter.write("\n");
    }

    @Override
    protected void __jamon_innerUnit__footer(final Writer jamonWriter)
      throws IOException
    {
      // Query string for the continue link, built alongside the generator filters. For example,
      // role type "A" with status "B" gives "?filterRoleType=A&filterDisplayStatus=B". With
      // neither filter set the string stays empty and the link has no query.
      String urlParams = "";
      {
        // The generator is configured with the same filters before generateJSON and
        // generateHealthTestSummary are called on it below.
        RoleInstanceJSONGenerator generator = new RoleInstanceJSONGenerator();
        generator.setShowRack(false);
    
        if (StringUtils.isNotBlank(filterRoleType)) {
          generator.setFilterRoleType(filterRoleType);
          urlParams += "filterRoleType=" + filterRoleType;
        }
        if (StringUtils.isNotBlank(filterDisplayStatus)) {
          generator.setFilterDisplayStatus(filterDisplayStatus);
          urlParams += "&filterDisplayStatus=" + filterDisplayStatus;
        }
        if (urlParams.length() > 0) {
          urlParams = "?" + urlParams;
        }
      // With no roles, neither the link nor the script is written, so the client-side popup is
      // never set up.
      if (roleHealthAndState.getRoles().size() > 0) {
          jamonWriter.write("\n");
              String title = null;
          // A custom title needs all three values; otherwise title stays null and the title option
          // is left out of the script. DisplayStatus.valueOf throws IllegalArgumentException when
          // the filter string names no enum constant.
          if (roleCount != null && filterRoleType != null && StringUtils.isNotBlank(filterDisplayStatus)) {
            DisplayStatus displayStatus = DisplayStatus.valueOf(filterDisplayStatus);
            title = I18n.t("label.status.roleStatus", Humanize.humanizeRoleTypeWithCount(filterRoleType, roleCount), I18n.t(displayStatus.resourceId));
          }
          String settingsKey =
              UserSettingsEnum.SCM_STATUS_HEALTH_POPUP_TABLE.toString();
          // This is null when the user has no stored entry under this key.
          String settingsJson = userSettings.get(settingsKey);
          jamonWriter.write("<p class=\"alignRight currentModeOnly\"><a class=\"btn\" href=\"");
              // STRICT_HTML escaping is used because the value sits inside an href attribute.
              org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.DETAILS, service) + urlParams), jamonWriter);
          jamonWriter.write("\" id=\"continueToInstances\">");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continueToInstances")), jamonWriter);
          jamonWriter.write("</a></p>\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/include/ServiceStatusHealthTablePopup\"\n], function(ServiceStatusHealthTablePopup) {\n    jQuery(function($){\n        var options = {\n            ");
              if (StringUtils.isNotBlank(title)) {
          jamonWriter.write("\n            title: '");
              org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( title), jamonWriter);
          jamonWriter.write("',\n            ");
              }
          jamonWriter.write("\n            tableId: 'ServiceStatusPopupInstancesTable',\n            checkboxes : false,\n            filter : true,\n            showRacks: false,\n            showConfigGroup: false,\n            showMM: false,\n            showCommissionState: false,\n            showDisplayStatus: true,\n            showRoleState: false,\n            showHealth: false,\n            roles: ");
              // The generated JSON is written as a bare script expression with HTML escaping. In
              // contrast, title and the settings values sit inside quotes and get JavaScript
              // escaping.
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( generator.generateJSON(roleHealthAndState)), jamonWriter);
          jamonWriter.write(",\n            healthTestSummary: ");
              org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( generator.generateHealthTestSummary(roleHealthAndState)), jamonWriter);
          jamonWriter.write(",\n            settingsJson: \"");
              org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( settingsJson), jamonWriter);
          jamonWriter.write("\",\n            settingsKey: \"");
              org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( settingsKey), jamonWriter);
          jamonWriter.write("\",\n            settingsDefault: {\n                pageLength: 10\n            }\n        };\n        var serviceStatusHealthTablePopup = new ServiceStatusHealthTablePopup(options);\n    });\n});\n</script>\n");
        }
      }
      jamonWriter.write("\n");
    }
}
