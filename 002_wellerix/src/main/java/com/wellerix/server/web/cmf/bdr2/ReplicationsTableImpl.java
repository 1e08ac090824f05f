/*
 * Writes the markup for the replications list page as Knockout-bound HTML, with every label taken
 * from `I18n.t` and escaped on output. `child_render_1` first writes two inline `text/html` script
 * templates, one for the run-status cell and one for its tooltip, then the table head, an
 * empty-state row and a client-side `foreach` that yields a data row and a message row per
 * schedule, and finally a pagination component. The actions cell is chosen once on the server from
 * the current user's global authorities: the full menu fragment, the read-only history link, or
 * nothing. The constructor applies optional-argument defaults before the base constructor runs.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

public class ReplicationsTableImpl
  extends com.wellerix.server.web.cmf.bdr2.ReplicationsBaseImpl
  implements ReplicationsTable.Intf
{
  /**
   * Only forwards to the base implementation's defaults on the same `ImplData` object and returns
   * it unchanged, so the constructor can pass the result straight to `super`. This class adds no
   * optional arguments of its own.
   */
  protected static ReplicationsTable.ImplData __jamon_setOptionalArguments(final ReplicationsTable.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.bdr2.ReplicationsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ReplicationsTableImpl(final org.jamon.TemplateManager p_templateManager,
                               final ReplicationsTable.ImplData p_implData)
  {
    // Wrapping the defaults call inside the `super(...)` argument is what lets it run before the
    // base constructor, because Java permits no statement ahead of `super`.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected void child_render_1(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // There are 11 header cells: checkbox, ID, name, type, source, destination, throughput,
    // progress, completed, next run, and an unlabelled actions column. Each data row also has 11
    // cells. The value is written as the `colspan` of the empty-state row and of every message
    // row, so both span the full width. Adding or removing a column needs this number changed too.
    int TOTAL_COLS = 11;
    // The run-status template has two branches. While a schedule is running, it shows the
    // estimated completion time from `lastRun().result`, or an "estimating" label when there is no
    // result yet. Otherwise it shows the last run's icon and a history link.
    jamonWriter.write(
      ("<script type=\"text/html\" id=\"template-runstatus-cell\">\n" +
        "    <!-- ko if: isRunning -->\n" +
        "      <!-- ko if: lastRun() -->\n" +
        "        <!-- ko if: lastRun().result -->\n" +
        "            <!-- ko with: lastRun().result -->\n" +
        "                <!-- ko if: $data.estimatedCompletionTime -->\n" +
        "                    ~ <span class=\"text-muted\" data-bind=\"formattedDate: estimatedCompletionTime,\n" +
        "                                   formattedDateMethod: 'humanizeDateTimeAdaptable'\"></span>\n" +
        "                <!-- /ko -->\n" +
        "            <!-- /ko -->\n" +
        "        <!-- /ko -->\n" +
        "        <!-- ko ifnot: lastRun().result -->\n" +
        "            "));
    // Localized text that lands in element content goes through HTML escaping before it reaches
    // the page.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.estimating")), jamonWriter);
    jamonWriter.write(
      ("\n" +
        "        <!-- /ko -->\n" +
        "      <!-- /ko -->\n" +
        "    <!-- /ko -->\n" +
        "    <!-- ko ifnot: isRunning() -->\n" +
        "\t    <!-- ko with: lastRun -->\n" +
        "\t        <!-- ko template: 'tmpl-icon-lastrun-result' --><!-- /ko -->\n" +
        "\t        <span class=\"runstatus-tooltip-container tooltip-trigger nowrap\">\n" +
        "\t            <a data-bind=\"href: $root.historyUrlForSchedule($parent, $data.id())\"><span\n" +
        "\t                data-bind=\"formattedDate: endTime, formattedDateMethod: 'humanizeDateTimeAdaptable',\n" +
        "\t                    tooltip: {\n" +
        "\t                        titleTemplate: 'template-runstatus-tooltip-content',\n" +
        "\t                        titleCssClass: 'runstatus-tooltip',\n" +
        "                          html: true,\n" +
        "\t                        placement: 'bottom',\n" +
        "\t                        container: '#' + "));
    // Writes the `generateIdFromSchedule` unit's output, with the default for its optional `data`
    // argument, directly after `'#' + `. This completes the tooltip `container` expression inside
    // the `data-bind` attribute.
    this.__jamon_innerUnit__generateIdFromSchedule(jamonWriter, this.__jamon__get_Method_Opt_data_default());
    jamonWriter.write(
      ("\n" +
        "\t                    }\"></span>\n" +
        "\t            </a>\n" +
        "\t        </span>\n" +
        "\t        <!-- ko template: 'template-format-dry-run-label' --><!-- /ko -->\n" +
        "\t    <!-- /ko -->\n" +
        "    <!-- /ko -->\n" +
        "    <!-- ko ifnot: lastRun() -->\n" +
        "        <i class=\"tiny cm-icon-status cm-icon-status-none\"></i>\n" +
        "        "));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.none")), jamonWriter);
    // The tooltip script's id must match the `titleTemplate` name used in the run-status cell
    // above, or the tooltip has no content.
    jamonWriter.write(
      ("\n" +
        "    <!-- /ko -->\n" +
        "</script>\n" +
        "\n" +
        "\n" +
        "<script type=\"text/html\" id=\"template-runstatus-tooltip-content\">\n" +
        "  <h4>"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.completed")), jamonWriter);
    jamonWriter.write("</h4>\n  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replicationHistory.started")), jamonWriter);
    jamonWriter.write(": <span data-bind=\"formattedDate: startTime\"></span><br>\n  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replicationHistory.ended")), jamonWriter);
    jamonWriter.write(
      (": <span data-bind=\"formattedDate: endTime\"></span><br>\n" +
        "</script>\n" +
        "\n" +
        "<!-- ko component: spinnerComponent --><!-- /ko -->\n" +
        "<table class=\"replications-table table\" data-bind=\"visible: !loading(), sortContext: $data, dataSource: 'schedulesCollectionFiltered', usePagination: true\">\n" +
        "    <thead>\n" +
        "        <tr>\n" +
        "            <th class=\"table-checkbox\" data-bind=\"if: hasSchedules\">\n" +
        "                <input type=\"checkbox\" title=\""));
    // This label sits inside a double-quoted `title` attribute, so it uses the stricter escaping
    // rather than the plain HTML escaping used for element text.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.selectAll")), jamonWriter);
    jamonWriter.write("\" data-bind=\"checked: $root.selectAllIsChecked\"/>\n            </th>\n            <th data-bind=\"sortableColumn: 'id'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.id")), jamonWriter);
    jamonWriter.write("</th>\n            <th data-bind=\"sortableColumn: 'displayName'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.type")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.source")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.destination")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.throughput")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.progress")), jamonWriter);
    jamonWriter.write("</th>\n            <th data-bind=\"sortableColumn: 'lastRunEndTime'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.completed")), jamonWriter);
    jamonWriter.write("</th>\n            <th data-bind=\"sortableColumn: 'nextRunTime'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.nextRun")), jamonWriter);
    // The empty-state row is visible only when `hasSchedules()` is false. Its `colspan` comes from
    // `TOTAL_COLS`, giving `colspan="11"`.
    jamonWriter.write("</th>\n            <th></th>\n        </tr>\n    </thead>\n    <tbody>\n        <tr data-bind=\"visible: !hasSchedules()\">\n            <td colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(TOTAL_COLS), jamonWriter);
    jamonWriter.write("\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.bdr.noReplicationsScheduled")), jamonWriter);
    jamonWriter.write(
      ("\n" +
        "            </td>\n" +
        "        </tr>\n" +
        "\n" +
        "        <!-- ko foreach: currentSchedulesDisplayed -->\n" +
        "        <tr class=\"data-row\" data-bind=\"css: statusClasses, attr : { id: "));
    // Each data row's `id` is produced by the same unit as the tooltip container selector above,
    // so `'#' + id` in a row's tooltip points at that row.
    this.__jamon_innerUnit__generateIdFromSchedule(jamonWriter, this.__jamon__get_Method_Opt_data_default());
    jamonWriter.write(
      (" }\">\n" +
        "            <td class=\"table-checkbox\">\n" +
        "                <input type=\"checkbox\" data-bind=\"checked: selected\"/>\n" +
        "            </td>\n" +
        "            <td data-bind=\"text: id\"></td>\n" +
        "            <td data-bind=\"text: displayName\"></td>\n" +
        "            <td class=\"type\" data-bind=\"formattedServiceType: args.type\"></td>\n" +
        "            <td class=\"source\" data-bind=\"css: { 'text-danger': invalidSource }\">\n" +
        "              <!-- ko template: {name: 'template-service-reference-multiline', data: args.sourceService} --><!-- /ko -->\n" +
        "              <i class=\"error fa fa-exclamation-circle\" data-bind=\"visible: invalidSource\" aria-hidden=\"true\" style=\"display:none\"></i>\n" +
        "            </td>\n" +
        "            <td class=\"destination\" data-bind=\"template: {name: 'template-service-reference-multiline', data: destination}\"></td>\n" +
        "            <td data-bind=\"text: throughput\"></td>\n" +
        "            <td class=\"run-status\">\n" +
        "                <!-- ko if: isRunning -->\n" +
        "                    <i aria-hidden=\"true\" class=\"cui-spinner cui-spinner-xs\"></i>\n" +
        "                    <!-- ko template: { if: $data.lastRun, name: 'template-replication-command-progress', data: lastRun } --> <!-- /ko -->\n" +
        "                <!-- /ko -->\n" +
        "            </td>\n" +
        "            <td data-bind=\"template: 'template-runstatus-cell'\"></td>\n" +
        "            <td data-bind=\"template: 'template-nextrun-cell'\"></td>\n" +
        "            <td class=\"actions\">\n" +
        "                "));
    // The authority check runs once on the server, and the chosen fragment is then repeated by the
    // client `foreach` for every row. A user with `AUTH_BDR_ADMIN` gets the full menu even if they
    // also hold `ROLE_USER`. A user with only `ROLE_USER` gets the history link. A user with
    // neither gets an empty actions cell.
    if (CurrentUser.hasGlobalAuthority("AUTH_BDR_ADMIN"))
    {
      jamonWriter.write("\n                    ");
      this.__jamon_innerUnit__actionsMenuFragment(jamonWriter);
      jamonWriter.write("\n                ");
    }
    else 
    {
      if (CurrentUser.hasGlobalAuthority("ROLE_USER"))
      {
        jamonWriter.write("\n                    ");
        this.__jamon_innerUnit__readonlyActionsFragment(jamonWriter);
        jamonWriter.write("\n                ");
      }
    }
    // A message row follows each data row inside the same `foreach`, takes the same
    // `statusClasses`, and spans all columns through `TOTAL_COLS`.
    jamonWriter.write("\n            </td>\n        </tr>\n        <tr class=\"message-row\" data-bind=\"css: statusClasses\">\n            <td colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(TOTAL_COLS), jamonWriter);
    jamonWriter.write(
      ("\">\n" +
        "              <dl class=\"dl-horizontal dl-condensed no-margin\">\n" +
        "                <dt>"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.message")), jamonWriter);
    // A non-empty `statusMessage` is shown through the `safeHTML` binding. An empty one is
    // replaced by a non-breaking-space placeholder, so the row keeps its height. The links section
    // below appears only while `hasRunningCommand` is true.
    jamonWriter.write(
      ("</dt>\n" +
        "                <dd>\n" +
        "                <!-- ko if: statusMessage -->\n" +
        "                    <span class=\"status-message\" data-bind=\"safeHTML: statusMessage\"></span>\n" +
        "                <!-- /ko -->\n" +
        "                <!-- ko ifnot: statusMessage -->\n" +
        "                    <span class=\"status-message no-data-avail\">&nbsp;</span>\n" +
        "                <!-- /ko -->\n" +
        "                </dd>\n" +
        "\n" +
        "                <!-- ko template: { name: 'template-objects-description' } --><!-- /ko -->\n" +
        "\n" +
        "                <!-- ko if: hasRunningCommand -->\n" +
        "                <dt>"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.links")), jamonWriter);
    jamonWriter.write("</dt>\n                <dd>\n                    <a class=\"btn btn-default btn-xs btn-mini\" href=\"#\" data-bind=\"click: $root.showCommandDetails\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.commandDetails")), jamonWriter);
    // The performance-report dropdown is written only when at least one report exists. Each menu
    // entry inside it is guarded again by its own flag, so for example a schedule with only a Hive
    // report shows a single item.
    jamonWriter.write("</a>\n                    <!-- ko if: hasHDFSPerfReport() || hasHivePerfReport() -->\n                    <div class=\"btn-group\">\n                        <a class=\"btn btn-default btn-xs btn-mini dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.commandPerfReports")), jamonWriter);
    jamonWriter.write(
      (" <span class=\"caret\"></span></a>\n" +
        "                        <ul class=\"dropdown-menu\">\n" +
        "                        <!-- ko if: hasHDFSPerfReport -->\n" +
        "                            <li><a href=\"#\" data-bind=\"click: $root.showHDFSPerfReport\">"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.commandHDFSPerfReport")), jamonWriter);
    jamonWriter.write("</a></li>\n                            <li><a href=\"#\" data-bind=\"click: $root.showHDFSFullPerfReport\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.commandHDFSFullPerfReport")), jamonWriter);
    jamonWriter.write(
      ("</a></li>\n" +
        "                        <!-- /ko -->\n" +
        "                        <!-- ko if: hasHivePerfReport -->\n" +
        "                            <li><a href=\"#\" data-bind=\"click: $root.showHivePerfReport\">"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.commandHivePerfReport")), jamonWriter);
    // This closes the per-schedule `foreach` and the table. The pagination component below is
    // bound to the same `paginator` that the table's `usePagination` relies on.
    jamonWriter.write(
      ("</a></li>\n" +
        "                        <!-- /ko -->\n" +
        "                        </ul>\n" +
        "                    </div>\n" +
        "                    <!-- /ko -->\n" +
        "                </dd>\n" +
        "                <!-- /ko -->\n" +
        "            </td>\n" +
        "        </tr>\n" +
        "        <!-- /ko -->\n" +
        "    </tbody>\n" +
        "</table>\n" +
        "<!-- ko component: { name: 'cui-pagination', params: { paginator: paginator } } --><!-- /ko -->\n"));
  }

  /**
   * Writes the admin dropdown for one schedule row. Edit is marked disabled when the source is
   * invalid. Dry run and run now are marked disabled while `status()` is `'running'`. Dry run,
   * diagnostic collection and the paused-based enable/disable toggle are left out for Hive-on-Tez
   * schedules.
   */
  private void __jamon_innerUnit__actionsMenuFragment(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter.write(
      ("<div class=\"btn-group pull-right\">\n" +
        "        <a href=\"#\" class=\"btn btn-link btn-sm\" data-toggle=\"dropdown\">\n" +
        "          <i aria-hidden=\"true\" class=\"fa fa-ellipsis-v fa-lg\"></i>\n" +
        "        </a>\n" +
        "        <ul class=\"dropdown-menu dropdown-menu-right\">\n" +
        "            <li><a data-bind=\"href: $root.historyUrlForSchedule($data)\">"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.showHistory")), jamonWriter);
    jamonWriter.write(
      ("</a></li>\n" +
        "            <li data-bind=\"css: { disabled: invalidSource }\">\n" +
        "                <a href=\"#\" data-bind=\"click: $root.editSchedule\">\n" +
        "                    "));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.editConfiguration")), jamonWriter);
    jamonWriter.write(
      ("\n" +
        "                </a>\n" +
        "            </li>\n" +
        "            <!-- ko ifnot: isHiveOnTezSchedule -->\n" +
        "            <li data-bind=\"css: { disabled: status() === 'running' }\">\n" +
        "                <a href=\"#\" data-bind=\"disable: status() === 'running', click: $root.startDryRunReplication\">"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.dryRun")), jamonWriter);
    jamonWriter.write(
      ("</a></li>\n" +
        "            <!-- /ko -->\n" +
        "            <li data-bind=\"css: { disabled: status() === 'running' }\">\n" +
        "                <a href=\"#\" data-bind=\"disable: status() === 'running', click: $root.startReplication\">"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.runNow")), jamonWriter);
    jamonWriter.write(
      ("</a></li>\n" +
        "            <!-- ko ifnot: isHiveOnTezSchedule -->\n" +
        "                <li data-bind=\"css: { disabled: !lastRun() }\">\n" +
        "                    <a href=\"#\" data-bind=\"click: $root.collectDiagnosticData\">"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.collectDiagnosticData")), jamonWriter);
    jamonWriter.write(
      ("</a>\n" +
        "                </li>\n" +
        "            <!-- /ko -->\n" +
        "            <!-- ko ifnot: isHiveOnTezSchedule -->\n" +
        "                <li data-bind=\"click: $root.togglePaused\">\n" +
        "                    <a href=\"#\" data-bind=\"visible: $data.paused()\">"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.enable")), jamonWriter);
    jamonWriter.write("</a>\n                    <a href=\"#\" data-bind=\"visible: !$data.paused()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.disable")), jamonWriter);
    // For Hive-on-Tez schedules, whether the toggle reads Enable or Disable depends on `status()`
    // equalling `'disabled-hive-on-tez'` rather than on `paused()`. Both variants call the same
    // `togglePaused` handler.
    jamonWriter.write(
      ("</a>\n" +
        "                </li>\n" +
        "            <!-- /ko -->\n" +
        "            <!-- ko if: isHiveOnTezSchedule -->\n" +
        "                <li data-bind=\"click: $root.togglePaused\">\n" +
        "                    <a href=\"#\" data-bind=\"visible: status() === 'disabled-hive-on-tez'\">"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.enable")), jamonWriter);
    jamonWriter.write("</a>\n                    <a href=\"#\" data-bind=\"visible: status() !== 'disabled-hive-on-tez'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.disable")), jamonWriter);
    // Delete is clickable only when the schedule is not running, and it asks for confirmation
    // through `confirmedClick`. While the schedule is running, a disabled item with no click
    // binding is shown instead.
    jamonWriter.write(
      ("</a>\n" +
        "                </li>\n" +
        "            <!-- /ko -->\n" +
        "            <li class=\"divider\"></li>\n" +
        "            <!-- ko ifnot: status() === 'running' -->\n" +
        "                <li><a href=\"#\" data-bind=\"confirmedClick: $root.deleteSchedule, confirmationMessage: '"));
    // The warning is inserted inside a single-quoted JS string within a double-quoted attribute,
    // so it is escaped for the JS string first and then strictly for the attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(escapeSingleQuotedJs(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.deleteScheduleWarning"))), jamonWriter);
    // The single quote closes the JS string opened before the warning text, and the double quote
    // closes the `data-bind` attribute.
    jamonWriter.write("'\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
    jamonWriter.write(
      ("</a></li>\n" +
        "            <!-- /ko -->\n" +
        "            <!-- ko if: status() === 'running' -->\n" +
        "                <li class=\"disabled\"><a href=\"#\">"));
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
    jamonWriter.write("</a></li>\n" +
      "            <!-- /ko -->\n" +
      "        </ul>\n" +
      "    </div>\n");
  }

  /**
   * Backslash-escapes text for use inside a single-quoted JS string.
   */
  private static String escapeSingleQuotedJs(final String p_text)
  {
    // Backslashes must be doubled before quotes are escaped. Done the other way, the backslash
    // added for `'` would itself be doubled: `'` becomes `\'` and then `\\'`, which ends the JS
    // string early. With this order, `it's` becomes `it\'s` and `a\b` becomes `a\\b`. `p_text`
    // must not be null, since `replace` is called on it directly.
    return p_text.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Read-only users get only the history link, bound to the same `historyUrlForSchedule($data)`
   * URL as the first item of the admin menu.
   */
  private void __jamon_innerUnit__readonlyActionsFragment(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<a class=\"btn btn-default btn-sm nowrap\" data-bind=\"href: $root.historyUrlForSchedule($data)\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.showHistory")), jamonWriter);
    jamonWriter.write("</a>\n");
  }
}
