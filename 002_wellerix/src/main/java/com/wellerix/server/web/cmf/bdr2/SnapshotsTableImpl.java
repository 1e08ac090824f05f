/*
 * Renders the snapshot-policy table as HTML with Knockout bindings. It first writes four
 * client-side script templates, then a table whose rows Knockout repeats over
 * policiesCollection.filtered, filling each row from the policy's schedule through those
 * templates. Every visible label comes from I18n.t and is HTML-escaped as it is written. The
 * server decides only one thing per render: whether the row actions menu is included, based on the
 * current user's global authority. Everything else is resolved in the browser, and
 * optional-argument defaults come entirely from ReplicationsBaseImpl.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;

public class SnapshotsTableImpl
  extends com.wellerix.server.web.cmf.bdr2.ReplicationsBaseImpl
  implements com.wellerix.server.web.cmf.bdr2.SnapshotsTable.Intf
{
  /**
   * Adds no optional arguments of its own, so it only lets ReplicationsBaseImpl fill in its
   * defaults and hands the same ImplData back for use in the constructor.
   */
  protected static SnapshotsTable.ImplData __jamon_setOptionalArguments(SnapshotsTable.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.bdr2.ReplicationsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public SnapshotsTableImpl(TemplateManager p_templateManager, SnapshotsTable.ImplData p_implData)
  {
    // Defaults must be applied inside the super call, before any superclass constructor reads
    // values out of the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  /**
   * Writes the body markup that goes into the inherited page layout. The script blocks come first
   * because the table's template bindings look them up by id, so renaming an id without changing
   * its name in the bindings leaves that cell empty.
   */
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // Each objects template id ends with a policy type, so the table can pick one by appending
    // type(). The lastrun template shows the end time of a finished command as a link that opens
    // history focused on the parent policy.
    jamonWriter.write("<script type=\"text/html\" id=\"tmpl-snapshot-policy-objects-HDFS\">\n  <ol class=\"ordered-link-list list-unstyled unstyled\" data-bind=\"foreach: hdfsArguments.pathPatterns\">\n    <li data-bind=\"text: $data\"></li>\n  </ol>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-snapshot-policy-objects-HBASE\">\n  <ol class=\"ordered-link-list list-unstyled unstyled\" data-bind=\"foreach: hbaseArguments.tableRegExps\">\n    <li data-bind=\"text: $data\"></li>\n  </ol>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-snapshot-policy-lastrun\">\n    <!-- ko if: isFinished -->\n        <!-- ko template: 'tmpl-icon-lastrun-result' --><!-- /ko -->\n        <a href=\"#\" data-bind=\"click: function() { $root.showHistoryLastCommandFocused($parent); }\">\n            <span data-bind=\"formattedDate: endTime, formattedDateMethod: 'humanizeDateTimeAdaptable'\"></span>\n        </a>\n    <!-- /ko -->\n    <!-- ko ifnot: isFinished -->\n        <i class=\"tiny cm-icon-status cm-icon-status-none\"></i>\n        ");
    // Shown with a neutral status icon when the last command has not finished.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.none")), jamonWriter);
    // A paused schedule shows only the disabled label and hides all frequency labels.
    jamonWriter.write("\n    <!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-snapshot-policy-schedule-types\">\n    <!-- ko if: paused -->\n        <span class=\"text-muted\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.state.disabled")), jamonWriter);
    // Each frequency flag is checked on its own, so a schedule with both hourly and daily enabled
    // shows two labels; the trailing br keeps them on separate lines.
    jamonWriter.write("</span>\n    <!-- /ko -->\n    <!-- ko ifnot: paused -->\n        <span data-bind=\"if: hourlyEnabled\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hourly")), jamonWriter);
    jamonWriter.write("<br></span>\n        <span data-bind=\"if: dailyEnabled\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.daily")), jamonWriter);
    jamonWriter.write("<br></span>\n        <span data-bind=\"if: weeklyEnabled\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.weekly")), jamonWriter);
    jamonWriter.write("<br></span>\n        <span data-bind=\"if: monthlyEnabled\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.monthly")), jamonWriter);
    jamonWriter.write("<br></span>\n        <span data-bind=\"if: yearlyEnabled\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.yearly")), jamonWriter);
    jamonWriter.write("</span>\n    <!-- /ko -->\n</script>\n\n<table class=\"snapshots-table table\">\n    <thead>\n        <tr>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.replication.policyName")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cluster")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.objects")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.replication.lastRun")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.replication.snapshotSchedule")), jamonWriter);
    // The objects cell builds the template name from the row type: type() "HBASE" selects
    // tmpl-snapshot-policy-objects-HBASE and reads hbaseArguments.tableRegExps from schedule. The
    // last-run cell shows a spinner and the running label while the schedule is active, otherwise
    // the lastrun template bound to schedule.lastCommand.
    jamonWriter.write("</th>\n            <th></th>\n        </tr>\n    </thead>\n    <tbody>\n        <!-- ko foreach: policiesCollection.filtered -->\n        <tr class=\"data-row\" data-bind=\"css: statusClasses\">\n            <td data-bind=\"text: name\"></td>\n            <td data-bind=\"text: source().clusterDisplayName\"></td>\n            <td data-bind=\"text: source().serviceDisplayName\"></td>\n            <td class=\"objects\" data-bind=\"template: {name: 'tmpl-snapshot-policy-objects-'+$data.type(), data: schedule}\"></td>\n            <td class=\"lastrun\">\n                <!-- ko if: schedule.isActive -->\n                <i aria-hidden=\"true\" class=\"cui-spinner cui-spinner-xs\"></i>\n                ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.running")), jamonWriter);
    jamonWriter.write("\n                <!-- /ko -->\n                <!-- ko template: {ifnot: schedule.isActive, name: 'tmpl-snapshot-policy-lastrun', data: schedule.lastCommand} --><!-- /ko -->\n            </td>\n            <td class=\"schedule-types\" data-bind=\"template: {name: 'tmpl-snapshot-policy-schedule-types', data: schedule}\"></td>\n            <td class=\"actions\">\n                ");
    // The check runs once on the server while the row template is written, and Knockout then
    // copies that template for every policy, so either every row gets the menu or none does.
    if (CurrentUser.hasGlobalAuthority("AUTH_BDR_ADMIN"))
    {
      jamonWriter.write("\n                    ");
      
      __jamon_innerUnit__actionsMenuFragment(jamonWriter);
      
      jamonWriter.write("\n                ");
    }
    jamonWriter.write("\n            </td>\n        </tr>\n        <!-- /ko -->\n    </tbody>\n</table>\n");
  }
  
  /**
   * Writes the dropdown of row actions. Each click binding calls a handler on the Knockout root
   * view model, which receives the row's policy as its data.
   */
  private void __jamon_innerUnit__actionsMenuFragment(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"btn-group pull-right\">\n        <a href=\"#\" class=\"btn btn-link btn-sm\" data-toggle=\"dropdown\">\n          <i aria-hidden=\"true\" class=\"fa fa-ellipsis-v fa-lg\"></i>\n        </a>\n        <ul class=\"dropdown-menu\">\n            <li><a href=\"#\" data-bind=\"click: $root.showHistory\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.replication.showHistory")), jamonWriter);
    jamonWriter.write("</a></li>\n            <li><a href=\"#\" data-bind=\"click: $root.editPolicy\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.editConfiguration")), jamonWriter);
    // The click binding sits on the list item, so either anchor toggles the pause state; the
    // visible bindings show Enable for a paused schedule and Disable otherwise.
    jamonWriter.write("</a></li>\n            <li data-bind=\"click: $root.togglePaused\">\n                <a href=\"#\" data-bind=\"visible: schedule.paused\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.enable")), jamonWriter);
    jamonWriter.write("</a>\n                <a href=\"#\" data-bind=\"visible: !schedule.paused()\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.disable")), jamonWriter);
    // The divider sets Delete apart from the other actions.
    jamonWriter.write("</a>\n            </li>\n            <li class=\"divider\"></li>\n            <li><a href=\"#\" data-bind=\"click: $root.deletePolicy\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
    jamonWriter.write("</a></li>\n        </ul>\n    </div>\n");
  }
}
