/*
 * Renders, through Knockout bindings, the run-history table of a replication schedule, with one
 * data row per run, a details row per run that shows only while that run is expanded, and a
 * pagination control under the table. The constructor applies argument defaults through the static
 * helper before the base class sees the data. The base template then calls child_render_1 to write
 * this table into its own layout. Header and label texts come from I18n and are HTML-escaped. All
 * row content is bound on the client to the paginator `history`.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

/**
 * Renders the run history of one replication schedule: a row per run (start time, outcome,
 * duration, result message) that opens onto the run's details, with a link to the run's command,
 * and pagination. The rows are bound to the page's history of the schedule.
 */
public class ReplicationHistoryTableImpl
  extends ReplicationsBaseImpl
  implements ReplicationHistoryTable.Intf
{
  /**
   * Adds no defaults of its own and only runs the base class's defaults. It returns the same
   * object, so the call can sit inside the super(...) argument.
   */
  protected static ReplicationHistoryTable.ImplData __jamon_setOptionalArguments(ReplicationHistoryTable.ImplData p_implData)
  {
    ReplicationsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ReplicationHistoryTableImpl(TemplateManager p_templateManager, ReplicationHistoryTable.ImplData p_implData)
  {
    // Java requires super(...) to come first, so the defaults are applied inside its argument. The
    // base constructor therefore already reads the completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  /**
   * Hook that the base layout calls to place this template's body.
   */
  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    // The details row spans the four columns of the data row.
    final String totalCols = "4";
    // The loading overlay shows only while a fetch runs and rows are already present. During the
    // first load of an empty history the table therefore stays unshaded.
    jamonWriter.write("<table class=\"replication-history-table table table-condensed cui-overlay-container\" data-bind=\"css: { 'cui-loading-overlay': history.fetching() && !history.isEmpty() }\">\n    <thead>\n        <tr>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.startedAt")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.outcome")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.duration")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.message")), jamonWriter);
    // Each run renders as a data row followed by an optional details row. The data row gets the
    // class `failed` when success() is false, and its chevron flips to down while showDetails is
    // true. Clicking the chevron calls the parent view model's toggleShowDetails with this run.
    jamonWriter.write("</th>\n        </tr>\n    </thead>\n    <tbody data-bind=\"foreach: history.currentItems\">\n        <tr class=\"history data-row\" data-bind=\"css: { failed: !success() }, attr: {id: id}\">\n            <td class=\"nowrap\">\n                <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': showDetails}, click: $parent.toggleShowDetails\"></i>\n                <span data-bind=\"formattedDate: startTime\"></span>\n            </td>\n            <td class=\"outcome\">\n                <!-- ko if: success -->");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.successful")), jamonWriter);
    jamonWriter.write("<!-- /ko -->\n                <!-- ko ifnot: success -->");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.failed")), jamonWriter);
    // The outcome cell shows exactly one of the two labels, since `if` and `ifnot` test the same
    // success value.
    jamonWriter.write("<!-- /ko -->\n            </td>\n            <td><span data-bind=\"text: duration().humanize()\"></span></td>\n            <td><span class=\"status-message\" data-bind=\"text: resultMessage\"></span></td>\n        </tr>\n        <!-- ko if: showDetails -->\n        <tr class=\"message-row\">\n            <td colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(totalCols), jamonWriter);
    jamonWriter.write("\">\n                <dl class=\"dl-horizontal dl-condensed no-margin\">\n                    <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.replication.commandDetails")), jamonWriter);
    // The link target is computed per run by the root view model and opens in a new window.
    jamonWriter.write("</dt>\n                    <dd><a target=\"_blank\" data-bind=\"href: $root.getCommandDetailsUrl($data)\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.view")), jamonWriter);
    // The pagination component is bound to the same `history` object that supplies currentItems.
    // Paging therefore changes which rows the foreach renders.
    jamonWriter.write("</a></dd>\n                </dl>\n            </td>\n        </tr>\n        <!-- /ko -->\n    </tbody>\n</table>\n<!-- ko component: { name: 'cui-pagination', params: { paginator: history } } --><!-- /ko -->\n");
  }
}
