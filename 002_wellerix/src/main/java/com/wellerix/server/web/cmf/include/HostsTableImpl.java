/*
 * Renders the hosts listing as an HTML table header plus an inline script that fills and drives
 * the table in the browser. The constructor first fills in any optional arguments the caller left
 * unset, then copies all arguments into final fields. renderNoFlush combines those fields with the
 * current user's admin flag and the saved user settings. With no hosts it writes only a localized
 * message; otherwise it writes a header row, an optional filter row whose cells line up one-to-one
 * with the header cells, and an empty tbody. Host rows are never written as HTML: they reach the
 * script's options as JSON from HostJSONGenerator, along with the display flags and table
 * settings.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.Enums;
import com.wellerix.server.web.cmf.HeartbeatDuration;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.cmf.HostJSONGenerator;
import com.wellerix.server.web.cmf.UserSettingsEnum;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.DataTableJS;

import java.util.List;
import java.util.Map;

/**
 * Implements the HostsTable template's rendering interface; each instance holds one set of
 * arguments and writes them out through renderNoFlush.
 */
public class HostsTableImpl extends
        org.jamon.AbstractTemplateImpl implements HostsTable.Intf {
    /**
     * Source of the host list. getHosts() decides whether a table is drawn and whether the script
     * body is written, and the whole object is passed to HostJSONGenerator to build the row data.
     */
    private final HostHealthAndState hostHealthAndState;
    /**
     * Saved per-user settings keyed by setting name; only the entry under
     * UserSettingsEnum.SCM_HOSTS_TABLE is read, and a missing entry leaves settingsJson null.
     */
    private final Map<String, String> userSettings;
    /**
     * Supplies the cluster filter options, in list order; it is read only when the filter row is
     * drawn.
     */
    private final List<DbCluster> allClusters;
    /**
     * Supplies the role filter options, in list order; it is read only when the filter row is
     * drawn.
     */
    private final List<String> allRoleTypes;
    /**
     * Passed only to the script options; the Roles header column is written whatever its value.
     */
    private final boolean showRoles;
    /**
     * Requested checkbox column; it takes effect only for admins (see showCheckboxes in
     * renderNoFlush).
     */
    private final boolean checkboxes;
    private final boolean addLinks;
    /**
     * Written into the script options as a quoted JavaScript string; defaults to the empty string.
     */
    private final String columnGroup;
    /**
     * Requested filter row; the row is still left out when there are no hosts.
     */
    private final boolean filter;
    private final boolean enablePagination;
    private final boolean showClusterColumn;
    /**
     * Initial number of rows per page, sent to the script as settingsDefault.pageLength; it is 25
     * unless the caller sets it.
     */
    private final int pageLength;
    /**
     * Fills in each optional argument whose not-default flag is unset, then returns the same
     * ImplData it was given. showRoles, addLinks, filter, enablePagination and showClusterColumn
     * become true, checkboxes becomes false, columnGroup becomes empty and pageLength becomes 25.
     * An argument the caller set explicitly is kept, even when it equals the default.
     */
    protected static com.wellerix.server.web.cmf.include.HostsTable.ImplData __jamon_setOptionalArguments(
            com.wellerix.server.web.cmf.include.HostsTable.ImplData p_implData) {
        if (!p_implData.getShowRoles__IsNotDefault()) {
            p_implData.setShowRoles(true);
        }
        if (!p_implData.getCheckboxes__IsNotDefault()) {
            p_implData.setCheckboxes(false);
        }
        if (!p_implData.getAddLinks__IsNotDefault()) {
            p_implData.setAddLinks(true);
        }
        if (!p_implData.getColumnGroup__IsNotDefault()) {
            p_implData.setColumnGroup("");
        }
        if (!p_implData.getFilter__IsNotDefault()) {
            p_implData.setFilter(true);
        }
        if (!p_implData.getEnablePagination__IsNotDefault()) {
            p_implData.setEnablePagination(true);
        }
        if (!p_implData.getShowClusterColumn__IsNotDefault()) {
            p_implData.setShowClusterColumn(true);
        }
        if (!p_implData.getPageLength__IsNotDefault()) {
            p_implData.setPageLength(25);
        }
        return p_implData;
    }
    public HostsTableImpl(org.jamon.TemplateManager p_templateManager,
            com.wellerix.server.web.cmf.include.HostsTable.ImplData p_implData) {
        // Defaults are applied inside the super call, before the getters below run. Because the
        // method changes p_implData in place, the fields copy the defaulted values; for example,
        // an unset pageLength is read back as 25.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        hostHealthAndState = p_implData.getHostHealthAndState();
        userSettings = p_implData.getUserSettings();
        allClusters = p_implData.getAllClusters();
        allRoleTypes = p_implData.getAllRoleTypes();
        showRoles = p_implData.getShowRoles();
        checkboxes = p_implData.getCheckboxes();
        addLinks = p_implData.getAddLinks();
        columnGroup = p_implData.getColumnGroup();
        filter = p_implData.getFilter();
        enablePagination = p_implData.getEnablePagination();
        showClusterColumn = p_implData.getShowClusterColumn();
        pageLength = p_implData.getPageLength();
    }
    @Override public void renderNoFlush(final java.io.Writer jamonWriter)
            throws java.io.IOException
    {
        // Checkboxes appear only when requested and the current user is an admin. A non-admin
        // asking for checkboxes gets false here, and the same false value is sent to the script
        // options.
        boolean showCheckboxes = checkboxes && CurrentUser.isAdmin();
        // The filter row is dropped whenever the host list is empty, even if filter is true.
        boolean showFilters = filter && !hostHealthAndState.getHosts().isEmpty();
        // Always true; it is sent to the script as showMM.
        boolean showMM = true;
        boolean showClusters = showClusterColumn;
        // The same key is used to look up the saved settings and is sent to the script as
        // settingsKey, so the client refers to the entry that was read here.
        String settingsKey = UserSettingsEnum.SCM_HOSTS_TABLE.toString();
        String settingsJson = userSettings.get(settingsKey);
        jamonWriter.write("\n");
        // With no hosts, only a localized message is written: no table element exists, and the
        // script block further down stays empty.
        if (hostHealthAndState.getHosts().isEmpty())
        {
            jamonWriter.write("    <p>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noHostsFound")), jamonWriter);
            jamonWriter.write("</p>\n");
        } else
        {
            jamonWriter.write("<table class=\"DataTable\" id=\"HostsTable\">\n    <thead>\n        <tr>\n            ");
            // The first column is always written, either as a visible select-all checkbox or as a
            // hidden empty cell. The header therefore has 16 cells in both cases, and later column
            // positions do not depend on the user's role.
            if (showCheckboxes) {
                jamonWriter.write("\n                <th class=\"widthMin\">\n                    <label>\n                    <input type=\"checkbox\" title=\"");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.selectAllRows")), jamonWriter);
                jamonWriter.write("\" class=\"checkAll\" />\n                    </label>\n                </th>\n            ");
            } else {
                jamonWriter.write("\n                <th class=\"hidden\"></th>\n            ");
            }
            // The Cluster and Roles headers are written unconditionally; showClusterColumn and
            // showRoles only reach the script options.
            jamonWriter.write("\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.ip")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rack")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cdhVersion")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cluster")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roles")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th class=\"hostHealth\"><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.status")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div class=\"alignRight\">");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.lastHeartbeat")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.numCores")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.loadAverage")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.diskUsage")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.physicalMemory")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div>");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.swapSpace")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div class=\"alignCenter\">");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.maintenanceMode")), jamonWriter);
            jamonWriter.write("</div></th>\n            <th><div class=\"alignCenter\">");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.commissionState")), jamonWriter);
            jamonWriter.write("</div></th>\n        </tr>\n        ");
            // The filter row has one cell per header cell in the same order, 16 in all, so each
            // filter sits under its column. Adding, removing or reordering a header column needs
            // the same change here to keep the two rows aligned.
            if (showFilters) {
                jamonWriter.write("\n        <tr class=\"cmfTableFilterRow\">\n            ");
                // Mirrors the header's first cell so that the cell counts of the two rows still
                // match.
                if (showCheckboxes) {
                    jamonWriter.write("\n                <th class=\"noSort\">&nbsp;</th>\n            ");
                } else {
                    jamonWriter.write("\n                <th class=\"hidden\"></th>\n            ");
                }
                // Placeholder text sits inside a quoted attribute and is written with STRICT_HTML;
                // text between tags uses HTML escaping.
                jamonWriter.write("\n            <th><label><input class=\"input-small filter\" id=\"filterName\" type=\"text\" placeholder=\"");
                org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.anyName")), jamonWriter);
                jamonWriter.write("\"></label></th>\n            <th><label><input class=\"input-small filter\" id=\"filterIp\" type=\"text\" placeholder=\"");
                org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.anyIp")), jamonWriter);
                jamonWriter.write("\"></label></th>\n            <th><label><input class=\"input-small filter\" id=\"filterRack\" type=\"text\" placeholder=\"");
                org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.anyRack")), jamonWriter);
                jamonWriter.write("\"></label></th>\n            <th>\n                <label>\n                <select class=\"input-small filter\" id=\"filterCDHVersion\">\n                    <option value=\"\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
                jamonWriter.write("</option>\n                    ");
                // Writes one option per HostCDHVersion constant. The label key comes from the
                // lower-cased constant name; for example, a constant FOO looks up
                // label.cdhVersion.foo. The localized label is used as both the option value and
                // its text, so the filter compares against the displayed label rather than the
                // constant.
                for (Enums.HostCDHVersion cdhVersion : Enums.HostCDHVersion.values()) {
                    jamonWriter.write("\n                        ");
                    String cdhVersionLabel = I18n.t("label.cdhVersion." + cdhVersion.name().toLowerCase());
                    jamonWriter.write("<option value=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( cdhVersionLabel), jamonWriter);
                    jamonWriter.write("\">");
                    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cdhVersionLabel), jamonWriter);
                    jamonWriter.write("</option>\n                    ");
                }
                jamonWriter.write("\n                </select>\n                </label>\n            </th>\n            <th>\n                <label>\n                <select class=\"input-small filter\" id=\"filterCluster\">\n                    <option value=\"\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
                jamonWriter.write("</option>\n                    ");
                // Each cluster option uses the cluster name as both its value and its text.
                for (DbCluster cluster : allClusters) {
                    jamonWriter.write("\n                        <option value=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getName()), jamonWriter);
                    jamonWriter.write("\">");
                    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getName()), jamonWriter);
                    jamonWriter.write("</option>\n                    ");
                }
                // A fixed extra option follows all cluster options, with value __orphan__ and the
                // label.none text.
                jamonWriter.write("\n                    <option value=\"__orphan__\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.none")), jamonWriter);
                jamonWriter.write("</option>\n                </select>\n                </label>\n            </th>\n            <th>\n                <label>\n                <select class=\"input-medium filter\" id=\"filterRoles\">\n                    <option value=\"\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
                jamonWriter.write("</option>\n                    ");
                // Role types are listed as given, in list order, without localization.
                for (String roleType : allRoleTypes) {
                    jamonWriter.write("\n                        <option value=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleType), jamonWriter);
                    jamonWriter.write("\">");
                    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleType), jamonWriter);
                    jamonWriter.write("</option>\n                    ");
                }
                jamonWriter.write("\n                </select>\n                </label>\n            </th>\n            <th class=\"hostHealth\">\n                <label>\n                <select class=\"input-medium filter\" id=\"filterHostDisplayStatus\">\n                    <option value=\"\">");
                org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
                jamonWriter.write("</option>\n                    ");
                // The option value is the status's toString() with Status appended; for example, a
                // status whose toString() is GOOD gives GOODStatus. The option text is the
                // localized string for the status's resourceId.
                for (DisplayStatus displayStatusValue : DisplayStatus.values()) {
                    jamonWriter.write("\n                        <option value=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( displayStatusValue.toString()), jamonWriter);
                    jamonWriter.write("Status\">");
                    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t(displayStatusValue.resourceId)), jamonWriter);
                    jamonWriter.write("</option>\n                    ");
                }
                jamonWriter.write("\n                </select>\n                </label>\n            </th>\n            <th>\n                <div class=\"alignRight\">\n                <select class=\"input-medium filter\" id=\"filterHBeat\">\n                    <option value=\"\">");
                org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
                jamonWriter.write("</option>\n                    ");
                // The value and the label key both come from the duration's string form: a
                // duration whose toString() is X gets value X and its text from label.heartbeat.X.
                for (HeartbeatDuration duration : HeartbeatDuration.values()) {
                    jamonWriter.write("\n                    <option value=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( duration), jamonWriter);
                    jamonWriter.write("\">");
                    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.heartbeat." + duration)), jamonWriter);
                    jamonWriter.write("</option>\n                    ");
                }
                jamonWriter.write("\n                </select>\n                </div>\n            </th>\n            <th>\n                <label>\n                <input type=\"text\" class=\"input-mini filter\" id=\"filterNumCores\" placeholder=\"");
                org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.anyNumCores")), jamonWriter);
                jamonWriter.write("\">\n                </label>\n            </th>\n            <th>\n                <label>\n                <input type=\"text\" class=\"input-small filter\" id=\"filterLoad\" placeholder=\"");
                org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.anyLoadAverage")), jamonWriter);
                // The disk usage, physical memory and swap selects share the fixed values High,
                // Med and Low with the same three localized labels; an empty value stands for all.
                jamonWriter.write("\">\n                </label>\n            </th>\n            <th>\n                <label>\n                <select class=\"input-small filter\" name=\"filterDiskUsage\" id=\"filterDiskUsage\">\n                    <option value=\"\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"High\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.highUsage")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"Med\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.medUsage")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"Low\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.lowUsage")), jamonWriter);
                jamonWriter.write("</option>\n                </select>\n                </label>\n            </th>\n            <th>\n                <label>\n                <select class=\"input-small filter\" id=\"filterPMem\">\n                    <option value=\"\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"High\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.highUsage")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"Med\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.medUsage")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"Low\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.lowUsage")), jamonWriter);
                jamonWriter.write("</option>\n                </select>\n                </label>\n            </th>\n            <th>\n                <label>\n                <select class=\"input-small filter\" id=\"filterVMem\">\n                    <option value=\"\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"High\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.highUsage")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"Med\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.medUsage")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"Low\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.lowUsage")), jamonWriter);
                // Fixed yes and no values with localized labels; the empty value stands for all.
                jamonWriter.write("</option>\n                </select>\n                </label>\n            </th>\n            <th>\n                <div class=\"alignCenter\">\n                <select class=\"input-mini filter\" id=\"filterMM\">\n                    <option value=\"\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"yes\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.yes")), jamonWriter);
                jamonWriter.write("</option>\n                    <option value=\"no\">");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.no")), jamonWriter);
                jamonWriter.write("</option>\n                </select>\n                </div>\n            </th>\n            <th>\n                <div class=\"alignCenter\">\n                ");
                // The commission-state cell is delegated to the CommissionStateFilter template. It
                // shares this template manager and writes straight into the same writer, so its
                // markup lands inside this cell.
                CommissionStateFilter commissionStateFilter = new CommissionStateFilter(
                    getTemplateManager());
                  commissionStateFilter.renderNoFlush(jamonWriter);
                jamonWriter.write("\n                </div>\n            </th>\n        </tr>\n        ");
            }
            // The tbody is left empty; the rows come from the hosts JSON in the script options.
            jamonWriter.write("\n    </thead>\n    <tbody>\n    </tbody>\n</table>\n");
        }
        jamonWriter.write("\n\n");
        // DataTableJS is rendered in both branches, including the case where only the no-hosts
        // message was written.
        DataTableJS dataTableJS = new DataTableJS(
            getTemplateManager());
          dataTableJS.renderNoFlush(jamonWriter);
        jamonWriter.write("\n\n<script type=\"text/javascript\">\n");
        // Mirrors the table branch: the script body is written only when the table was drawn, and
        // otherwise the script element is empty.
        if (hostHealthAndState.getHosts().size() > 0) {
            // In the browser, the query string after the first ? is parsed into vars. If the URL
            // has no ?, indexOf returns -1, so slice(0) passes the whole URL to Util.unparam.
            // After the table is built, applyFilters(vars) applies those parsed values.
            jamonWriter.write("\nrequire([\n    \"cloudera/Util\",\n    \"cloudera/cmf/page/HostsTable\"\n], function(Util, HostsTable) {\n    jQuery(function($){\n        var href = window.location.href;\n        var vars = Util.unparam(href.slice(href.indexOf('?') + 1));\n\n        var options = {\n            checkboxes : ");
            // Booleans are printed as bare literals, true or false, so they become JavaScript
            // values rather than strings.
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showCheckboxes), jamonWriter);
            jamonWriter.write(",\n            showMM : ");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showMM), jamonWriter);
            jamonWriter.write(",\n            showClusters : ");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showClusters), jamonWriter);
            jamonWriter.write(",\n            showRoles: ");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showRoles), jamonWriter);
            jamonWriter.write(",\n            addLinks : ");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( addLinks), jamonWriter);
            jamonWriter.write(",\n            filter : ");
            // The script receives showFilters, the effective value, not the raw filter argument.
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( showFilters), jamonWriter);
            jamonWriter.write(",\n            hosts : ");
            // The hosts JSON is written unquoted, so it becomes a literal inside the options
            // object.
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( new HostJSONGenerator().generateJSON(hostHealthAndState)), jamonWriter);
            // settingsJson, settingsKey and columnGroup are placed between double quotes and
            // JAVASCRIPT-escaped, so any quotes or backslashes they contain stay inside the string
            // literal.
            jamonWriter.write(",\n            settingsJson: \"");
            org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( settingsJson), jamonWriter);
            jamonWriter.write("\",\n            settingsKey: \"");
            org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( settingsKey), jamonWriter);
            jamonWriter.write("\",\n            columnGroup: \"");
            org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( columnGroup), jamonWriter);
            jamonWriter.write("\",\n            enablePagination: ");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( enablePagination), jamonWriter);
            // pageLength is nested under settingsDefault; with the default, this writes
            // settingsDefault: { pageLength: 25 }.
            jamonWriter.write(",\n            settingsDefault: {\n                pageLength: ");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( pageLength), jamonWriter);
            jamonWriter.write("\n            }\n        };\n        var table = new HostsTable(options);\n        table.applyFilters(vars);\n    });\n});\n");
        }
        jamonWriter.write("\n</script>\n");
    }
}
