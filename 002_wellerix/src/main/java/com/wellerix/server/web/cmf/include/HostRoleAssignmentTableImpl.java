/*
 * Renders the host role assignment table as HTML followed by a script block that hands the host
 * data to a client-side module. The constructor fills in the showNameserviceCol default, then
 * copies the template arguments out of ImplData. renderNoFlush writes the colgroup, a header row
 * and a filter row, then a body, the DataTableJS unit and the options script. Cells in all three
 * rows follow one positional order: hostname, IP, rack, status, one per assignment column,
 * optional nameservice, roles. Host rows are never written as markup; when hosts exist they appear
 * only as JSON inside the options object.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.cmf.HostRoleAssignmentTableColumn;
import com.wellerix.server.web.cmf.HostRolesJSONGenerator;
import com.wellerix.server.web.cmf.UserSettingsEnum;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.DataTableJS;

import java.util.List;
import java.util.Map;

public class HostRoleAssignmentTableImpl extends
    org.jamon.AbstractTemplateImpl
    implements HostRoleAssignmentTable.Intf
{
  private final ServiceHandlerRegistry shr;
  private final Map<DbHost, List<DbRole>> rolesByHost;
  private final HostHealthAndState hostHealthAndState;
  private final Map<String, String> userSettings;
  private final String nameservice;
  private final List<HostRoleAssignmentTableColumn> assignmentCols;
  private final boolean enableHA;
  private final boolean showNameserviceCol;
  
  /**
   * Sets showNameserviceCol to true by default.
   */
  protected static HostRoleAssignmentTable.ImplData __jamon_setOptionalArguments(HostRoleAssignmentTable.ImplData data)
  {
    // Runs inside the super(...) argument, so the default is already in data before the
    // constructor copies fields. A caller who explicitly set false has the IsNotDefault flag
    // raised and keeps false.
    if (!data.getShowNameserviceCol__IsNotDefault()) {
      data.setShowNameserviceCol(true);
    }
    return data;
  }

  public HostRoleAssignmentTableImpl(org.jamon.TemplateManager manager, HostRoleAssignmentTable.ImplData data)
  {
    // Defaulting happens inside the super argument, so it precedes both the superclass constructor
    // and the field copies below.
    super(manager, __jamon_setOptionalArguments(data));
    this.shr = data.getShr();
    this.rolesByHost = data.getRolesByHost();
    this.hostHealthAndState = data.getHostHealthAndState();
    this.userSettings = data.getUserSettings();
    this.nameservice = data.getNameservice();
    this.assignmentCols = data.getAssignmentCols();
    this.enableHA = data.getEnableHA();
    this.showNameserviceCol = data.getShowNameserviceCol();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The same string is written as the table element's id and later as options.tableId.
    String tableId = "assignmentTable";
    // Used only as the colspan of the no-hosts row; for example, three assignment columns give 6 +
    // 3 = 9.
    int cols = 6 + assignmentCols.size();  // hostname, IP, rack, status, nameservice and roles columns.
    // The enum's string is both the lookup key into userSettings and the settingsKey handed to the
    // script. Whatever the map holds for it, including nothing, is passed on as settingsJson.
    String settingsKey = UserSettingsEnum.SCM_HOST_ROLE_ASSIGNMENT_TABLE.toString();
    String settingsJson = userSettings.get(settingsKey);
    jamonWriter.write("<table class=\"DataTable DependenciesTable\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableId), jamonWriter);
    jamonWriter.write("\">\n    <colgroup>\n        <col class=\"alignLeft\"/>\n        <col class=\"alignLeft\"/>\n        <col class=\"alignLeft\"/>\n        <col class=\"alignCenter\"/>\n        ");
    // One centered col per assignment column, matching the header and filter loops below so cells
    // line up by position.
    for (int i = 0; i < assignmentCols.size(); i++) {
      jamonWriter.write("\n            <col class=\"alignCenter\"/>\n        ");
    }
    jamonWriter.write("\n        ");
    // The nameservice col, header and filter cell are skipped when showNameserviceCol is false.
    if (showNameserviceCol) {
      jamonWriter.write("\n            <col class=\"alignLeft\"/>\n        ");
    }
    jamonWriter.write("\n        <col class=\"alignLeft\"/>\n    </colgroup>\n    <thead>\n        <tr>\n            <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hostname")), jamonWriter);
    jamonWriter.write("</div></th>\n            <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ip")), jamonWriter);
    jamonWriter.write("</div></th>\n            <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rack")), jamonWriter);
    jamonWriter.write("</div></th>\n            <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
    jamonWriter.write("</div></th>\n            ");
    // Headers use each column's display name in list order. The same list is serialized into
    // options.columns later, so both share that order.
    for (HostRoleAssignmentTableColumn col : assignmentCols) {
      jamonWriter.write("\n                <th><div class=\"alignCenter\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(col.getDisplayName()), jamonWriter);
      jamonWriter.write("</div></th>\n            ");
    }
    jamonWriter.write("\n            ");
    if (showNameserviceCol) {
      jamonWriter.write("\n                <th><div>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.nameservice")), jamonWriter);
      jamonWriter.write("</div></th>\n            ");
    }
    jamonWriter.write("\n            <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rolesCurrentAssignedToHost")), jamonWriter);
    jamonWriter.write("</div></th>\n        </tr>\n        <tr class=\"cmfTableFilterRow\">\n            <th><label><input class=\"input-small filter\" id=\"filterName\" type=\"text\" placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.anyName")), jamonWriter);
    jamonWriter.write("\"></label></th>\n            <th><label><input class=\"input-small filter\" id=\"filterIp\" type=\"text\" placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.anyIp")), jamonWriter);
    jamonWriter.write("\"></label></th>\n            <th><label><input class=\"input-small filter\" id=\"filterRack\" type=\"text\" placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.anyRack")), jamonWriter);
    jamonWriter.write("\"></label></th>\n            <th class=\"hostHealth\">\n                <label>\n                <select class=\"input-medium filter\" id=\"filterHostDisplayStatus\">\n                    <option value=\"\">");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.all")), jamonWriter);
    jamonWriter.write("</option>\n                    ");
    // One option per DisplayStatus constant. Its value is the constant's string plus the suffix
    // Status, and its text is the translated resourceId. The empty-value option just above,
    // labelled label.all, comes first.
    for (DisplayStatus displayStatusValue : DisplayStatus.values())
    {
      jamonWriter.write("\n                        <option value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(displayStatusValue.toString()), jamonWriter);
      jamonWriter.write("Status\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(displayStatusValue.resourceId)), jamonWriter);
      jamonWriter.write("</option>\n                    ");
    }
    jamonWriter.write("\n                </select>\n                </label>\n            </th>\n            ");
    // Assignment columns get empty filter cells so the nameservice and roles filters keep their
    // positions.
    for (int i = 0; i < assignmentCols.size(); i++) {
      jamonWriter.write("\n                <th></th>\n            ");
    }
    if (showNameserviceCol) {
      jamonWriter.write("\n            <th><label><input class=\"filter\" id=\"filterNameservices\" type=\"text\" placeholder=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.any")), jamonWriter);
      jamonWriter.write("\"></label></th>");
    }
    jamonWriter.write("\n            <th><label><input class=\"filter\" id=\"filterOtherRoles\" type=\"text\" placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.roles")), jamonWriter);
    jamonWriter.write("\"></label></th>\n            \n        </tr>\n    </thead>\n    <tbody>\n        ");
    // With no hosts, the body holds a single message row spanning cols; otherwise tbody is left
    // empty here.
    if (rolesByHost.isEmpty())
    {
      jamonWriter.write("\n            <tr>\n                <td colspan=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(cols), jamonWriter);
      jamonWriter.write("\">\n                    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.noHostsFound")), jamonWriter);
      jamonWriter.write("\n                </td>\n            </tr>\n        ");
    }
    jamonWriter.write("\n    </tbody>\n</table>\n");
{
  // DataTableJS is rendered with this template's manager on the same writer, between the table and
  // the script, whether or not hosts exist.
  DataTableJS __jamon_innerUnit__dataTable = new DataTableJS(getTemplateManager());
  __jamon_innerUnit__dataTable.renderNoFlush(jamonWriter);
}
    jamonWriter.write("\n<script type=\"text/javascript\">\n");
    // The script element is always written, but its body only when hosts exist, so an empty table
    // gets an empty script block and no module call.
    if (!rolesByHost.isEmpty())
    {
      jamonWriter.write("\nrequire([\n    \"cloudera/cmf/include/HostRoleAssignmentTable\"\n], function(HostRoleAssignmentTable) {\n    jQuery(function($) {\n    ");
      // The generator gets the registry and the host-to-roles map; the JSON it builds with
      // hostHealthAndState becomes options.assignments.
      HostRolesJSONGenerator roleGen = new HostRolesJSONGenerator(shr, rolesByHost);
      jamonWriter.write("var options = {\n        tableId : \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(tableId), jamonWriter);
      jamonWriter.write("\",\n        assignments : ");
      // NONE escaping writes the generated JSON as-is so it is read as a JavaScript literal.
      // String values elsewhere use JAVASCRIPT escaping inside quotes.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(roleGen.generateJSON(hostHealthAndState)), jamonWriter);
      jamonWriter.write(",\n        columns : ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(JsonUtil.valueAsString(assignmentCols)), jamonWriter);
      jamonWriter.write(",\n        enableHA : ");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(enableHA), jamonWriter);
      jamonWriter.write(",\n        nameservice : ");
      // A null nameservice becomes the bare JavaScript null rather than a quoted string.
      if (nameservice != null) {
        jamonWriter.write("\"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(nameservice), jamonWriter);
        jamonWriter.write("\"");
      } else {
        jamonWriter.write("null");
      }
      jamonWriter.write(",\n        settingsJson : \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(settingsJson), jamonWriter);
      jamonWriter.write("\",\n        settingsKey : \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(settingsKey), jamonWriter);
      // The pageLength default of 10 is fixed here, not taken from any argument.
      jamonWriter.write("\",\n        settingsDefault : {\n            pageLength: 10\n        },\n        showNameserviceCol : ");
      // The same flag that decided whether the nameservice cells were written is passed to the
      // script, alongside columns.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(showNameserviceCol), jamonWriter);
      jamonWriter.write("\n    };\n    var page = new HostRoleAssignmentTable(options);\n    });\n});\n");
    }
    jamonWriter.write("\n</script>\n");
  }

}
