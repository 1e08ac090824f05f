/*
 * Renders a server-side HTML table of monitored contexts. The header row holds every column of
 * every category, and the body has one row per context from the model's root reports, with each
 * cell drawn by ContextColumn. When there are no contexts, the body is a single message cell with
 * a time-range expander. Columns missing from visibleColumnNames are still emitted but carry a
 * hidden class, so the client can reveal them without another request. Pagination and a script are
 * written below the table; the script handles selection events, the column-filter icon and the
 * add-to-chart icons.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.Paginator;
import com.wellerix.cmon.display.Column;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.Pagination;
import com.wellerix.server.web.cmon.ContextTableModel;
import com.wellerix.server.web.cmon.JobDetailGatekeeper;
import com.wellerix.server.web.cmon.JobSummaryModel;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TimeRangeExpand;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ContextTreeTableImpl
    extends AbstractTemplateImpl
    implements ContextTreeTable.Intf
{
    /**
     * All fields are copied from ImplData in the constructor; the render methods only read them.
     */
    private final DbService service;
    private final ContextTableModel model;
    private final Map<String, List<Column>> allColumnsByCategory;
    private final List<String> visibleColumnNames;
    private final String sortColumn;
    private final String sortDirection;
    private final Paginator.PageDescriptor pageDescriptor;
    private final CMONSchema.MetricContextEnum contextEnum;
    private final String tableId;
    private final JobDetailGatekeeper gatekeeper;

    /**
     * No optional arguments exist, so nothing is defaulted here.
     */
    protected static ContextTreeTable.ImplData __jamon_setOptionalArguments(ContextTreeTable.ImplData p_implData)
    {
        return p_implData;
    }

    public ContextTreeTableImpl(TemplateManager p_manager, ContextTreeTable.ImplData p_implData)
    {
        super(p_manager, __jamon_setOptionalArguments(p_implData));
        service = p_implData.getService();
        model = p_implData.getModel();
        allColumnsByCategory = p_implData.getAllColumnsByCategory();
        visibleColumnNames = p_implData.getVisibleColumnNames();
        sortColumn = p_implData.getSortColumn();
        sortDirection = p_implData.getSortDirection();
        pageDescriptor = p_implData.getPageDescriptor();
        contextEnum = p_implData.getContextEnum();
        tableId = p_implData.getTableId();
        gatekeeper = p_implData.getGatekeeper();
    }

    public void renderNoFlush(final Writer jamonWriter)
        throws IOException
    {
      jamonWriter.write(
                                "<table id=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(tableId), jamonWriter);
      jamonWriter.write(
                                "\" class=\"DataTable\">\n  <thead>\n    <tr>\n        <th class=\"widthMin\" ");
        // ACTIVITY rows start with two leading cells (action menu and chart icon), so the first
        // header spans two columns; other kinds have one empty leading cell.
        if (contextEnum == CMONSchema.MetricContextEnum.ACTIVITY) {
      jamonWriter.write(
                                "colspan=\"2\"");
        }
      jamonWriter.write(
                                ">\n            <i class=\"column_filter16x16\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.selectColumnsToDisplay")), jamonWriter);
      jamonWriter.write(
                                "\"></i>\n        </th>\n\n    ");
     // Header cells follow the map's iteration order; the body loop further down iterates the same
     // map, which keeps each header aligned with its cells.
     for (Map.Entry<String, List<Column>> entry: allColumnsByCategory.entrySet()){
      jamonWriter.write(
                                    "\n        ");
         for (Column column : entry.getValue()){
      jamonWriter.write(
                                    "\n        ");
            String columnName = column.getColumnName();
      jamonWriter.write(
                                    "<th  name=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(columnName), jamonWriter);
      jamonWriter.write(
                                    "\"\n            data-category=\"");
    // The category label is translated from the key "message.metrics.category." plus the map key.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.metrics.category." + entry.getKey())), jamonWriter);
      jamonWriter.write(
                                    "\"\n            class=\"wrap ");
    // The column name doubles as a CSS class, and each body cell carries the same class, so client
    // code can toggle a whole column by class.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(columnName), jamonWriter);
      jamonWriter.write(
                                    "\n                ");
            if (!visibleColumnNames.contains(columnName)){
      jamonWriter.write(
                                    " hidden");
            }
      jamonWriter.write(
                                    "\n                ");
            // Only the column whose name equals sortColumn gets sortDirection as its class, and
            // every other column gets "sorting". A null sortColumn never matches, so no column is
            // marked.
            if (columnName.equals(sortColumn)) {
      jamonWriter.write(
                                    " ");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(sortDirection), jamonWriter);
            } else {
      jamonWriter.write(
                                    " sorting");
            }
      jamonWriter.write(
                                    "\"\n            ><div class=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(column.getTextAlignment()), jamonWriter);
      jamonWriter.write(
                                    "\">");
    Escaping.HTML.write(StandardEmitter.valueOf(column.getDisplayName()), jamonWriter);
      jamonWriter.write(
                                    "</div></th>\n        ");
          }
      jamonWriter.write(
                                    "\n    ");
        }
      jamonWriter.write(
                                    "\n    </tr>\n</thead>\n<tbody>\n");
        // A null list and an empty list both take the no-results branch below.
        List<NozzleIPCWrapper.DisplayContext> jobs = model.getRootReports().getContexts();
     if (jobs != null && jobs.size() > 0){
      jamonWriter.write(
                                "\n");
         for (NozzleIPCWrapper.DisplayContext context : jobs){
      jamonWriter.write(
                                    "\n    <tr>\n        ");
            // One JobSummaryModel per row supplies the ids, names and type used by the action menu
            // and the chart icon.
            JobSummaryModel job = new JobSummaryModel(model.getServiceId(), context);
            // Decided once per row; it controls both the action menu and whether each cell links
            // to the details page.
            final boolean isDetailAllowed = gatekeeper.isDetailAllowed(context);
            if (contextEnum == CMONSchema.MetricContextEnum.ACTIVITY) {
      jamonWriter.write(
                                    "\n        <td class=\"widthMin\">\n            ");
               if (isDetailAllowed) {
      jamonWriter.write(
                                "\n                ");
__jamon_innerUnit__renderActionMenu(jamonWriter, job);
      jamonWriter.write(
                                    "\n            ");
                }
      jamonWriter.write(
                                    "\n        </td>\n        <td class=\"widthMin\">\n            <span class=\"icon-picture showChart\" style=\"cursor: pointer\"\n            data-id=\"");
    // These data attributes are what the showChart click handler in the script reads to build the
    // context it publishes with addContext.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(job.getJobId()), jamonWriter);
      jamonWriter.write(
                                    "\"\n            data-name=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(job.getJobName()), jamonWriter);
      jamonWriter.write(
                                    "\"\n            data-type=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(job.getJobType()), jamonWriter);
      jamonWriter.write(
                                    "\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.addToChart")), jamonWriter);
      jamonWriter.write(
                                    "\"></span>\n        </td>\n        ");
            } else {
      jamonWriter.write(
                                    "\n        <td></td>\n        ");
            }
      jamonWriter.write(
                                    "\n\n    ");
         for (Map.Entry<String, List<Column>> entry : allColumnsByCategory.entrySet()) {
      jamonWriter.write(
                                    "\n        ");
            for (Column column : entry.getValue()) {
      jamonWriter.write(
                                    "\n        ");
               String columnName = column.getColumnName();
      jamonWriter.write(
                                    "<td class=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(columnName), jamonWriter);
      jamonWriter.write(
                                    "\n            ");
               if(!visibleColumnNames.contains(columnName)) {
      jamonWriter.write(
                                    " hidden");
               }
      jamonWriter.write(
                                    "\n            ");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(column.getTextAlignment()), jamonWriter);
      jamonWriter.write(
                                    "\">\n            ");
               // A fresh ContextColumn is used for each cell, and the details-link flag has to be
               // set before renderNoFlush is called.
               ContextColumn function = new ContextColumn(getTemplateManager());
               function.setShowLinkToDetails(isDetailAllowed);
               function.renderNoFlush(jamonWriter, service, column, context, contextEnum, true);
      jamonWriter.write(
                                    "\n        </td>\n        ");
            }
      jamonWriter.write(
                                    "\n    ");
         }
      jamonWriter.write(
                                    "\n    </tr>\n");
        }
      jamonWriter.write(
                                    "\n");
      } else {
      jamonWriter.write(
                                "\n    ");
            // The colspan is the total number of columns over all categories; for example,
            // categories holding 3 and 4 columns give 7.
            int columnCount = 0;
            for (Map.Entry<String, List<Column>> entry: allColumnsByCategory.entrySet()) {
                columnCount += entry.getValue().size();
            }
      jamonWriter.write(
                                "<td colspan=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(columnCount), jamonWriter);
      jamonWriter.write(
                                "\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noResultsFoundWithinRange")), jamonWriter);
      jamonWriter.write(
                                " ");
// A time-range expander follows the no-results message inside the same cell.
TimeRangeExpand timeRangeExpand = new TimeRangeExpand(getTemplateManager()); timeRangeExpand.renderNoFlush(jamonWriter);
      jamonWriter.write(
                                "</td>\n");
      }
      jamonWriter.write(
                                "\n</tbody>\n</table>\n\n");
// The offset passed to Pagination is page size times page number: a page size of 25 and page
// number 2 give 50. The container id matches the div written by ContextTreeTableAjaxImpl.
Pagination pagination = new Pagination(getTemplateManager()); pagination.renderNoFlush(jamonWriter, model.getRootReports().getContexts(), pageDescriptor.getPageSize() * pageDescriptor.getPageNumber(), pageDescriptor.getPageSize(), "activityTableContainer", false); jamonWriter.write("\n\n");
      jamonWriter.write(
                                "<script type=\"text/javascript\">\nrequire([\n    \"cloudera/layout/AutoOverFlow3\"\n], function(AutoOverFlow3) {\n    jQuery(function($, undefined){\n        /**\n         * Show/Hide the chart icon for all the specified contexts;\n         */\n        var onContextSelectionToggle = function(contexts, show) {\n            var i, $contextTable = $(\"#");
    // The table id sits inside a script string used as a jQuery id selector, hence the JavaScript
    // escaping.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(tableId), jamonWriter);
      // The script subscribes to contextSelectionAdded and contextSelectionRemoved, then publishes
      // contextTreeTableUpdated so a listener can replay the current selection. A click on the
      // column-filter icon forwards to #activityColumnFilter. A click on a chart icon publishes
      // addContext with the icon's id, name and activity type and the type ACTIVITY. The click
      // handlers look up elements under the #activityTable selector.
      jamonWriter.write(
                                "\");\n            for (i = 0; i < contexts.length; i += 1) {\n                var context = contexts[i];\n                var $showChartIcon = $contextTable.find(\"[data-id=\" + context.id + \"]\");\n            }\n        };\n\n        /**\n         * Hides all those show chart icons that have been added.\n         */\n        var onContextSelectionAdded = function(contexts) {\n            // we want to hide the icon if the selection\n            // has been added before.\n            onContextSelectionToggle(contexts, false);\n        };\n\n        /**\n         * Show all those show chart icons that have been removed.\n         */\n        var onContextSelectionRemoved = function(contexts) {\n            // we want to show the icon again.\n            onContextSelectionToggle(contexts, true);\n        };\n\n        jQuery.subscribe(\"contextSelectionAdded\", onContextSelectionAdded);\n        jQuery.subscribe(\"contextSelectionRemoved\", onContextSelectionRemoved);\n\n        // Notify someone that we have a new table.\n        // The recepient should call onContextSelectionAdded.\n        jQuery.publish('contextTreeTableUpdated');\n\n        $(\"#activityTable .column_filter16x16\").click(function(event){\n            $(\"#activityColumnFilter\").trigger(\"click\");\n        });\n\n        $(\"#activityTable .showChart\").click(function(event){\n            var $target = $(event.target);\n            if ($target.is(\".showChart\") || $target.is(\".icon-picture\")) {\n                var id = $target.attr('data-id');\n                var name = $target.attr('data-name');\n                var activityType = $target.attr('data-type');\n                var context = {id: id, name: name, type: \"ACTIVITY\", activityType: activityType};\n                jQuery.publish('addContext', [context]);\n                event.preventDefault();\n            }\n        });\n        $(\"#activityTableContainer\").AutoOverFlow3({parentsUntil: \"#activityTablePane\"});\n    });\n});\n</script>\n\n");
    }

    /**
     * Builds the dropdown for one ACTIVITY row: view tabs first as plain links, then a divider and
     * the action tabs as AjaxLink links. Both sets depend on the job type and link through
     * CmfPath.to with the service and job. Labels are translated from "label." plus the tab's
     * value.
     */
    protected void __jamon_innerUnit__renderActionMenu(final Writer jamonWriter, JobSummaryModel job)
        throws IOException
    {
        // The job's type string is converted with ActivityType.valueOf to pick which view tabs and
        // action tabs apply.
        Map<CmfPath.Type, String> roTabs = CmfPath.getViewTabsForActivities(CMONSchema.ActivityType.valueOf(job.getJobType()));
        Map<CmfPath.Type, String> actionTabs = CmfPath.getActionTabsForActivities(CMONSchema.ActivityType.valueOf(job.getJobType()));
      jamonWriter.write(
                                    "<div class=\"inlineBlock\">\n<div class=\"btn-group inline actionsMenu\">\n    <a class=\"dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n        <i class='caret valignMiddle'></i>\n    </a>\n    <ul class=\"dropdown-menu\">\n");
             for (Map.Entry<CmfPath.Type, String> entry : roTabs.entrySet()) {
      jamonWriter.write(
                                    "\n        <li><a href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.to(entry.getKey(), service, job)), jamonWriter);
      jamonWriter.write(
                                    "\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label." + entry.getValue())), jamonWriter);
      jamonWriter.write(
                                    "</a></li>\n");
        }
      jamonWriter.write(
                                    "\n\n");
             // The divider and action links appear only when at least one action tab exists, so a
             // menu with view links alone has no trailing divider.
             if (!actionTabs.isEmpty()) {
      jamonWriter.write(
                                    "\n        <li class=\"divider\"><hr/></li>\n    ");
                 for (Map.Entry<CmfPath.Type, String> entry : actionTabs.entrySet()) {
      jamonWriter.write(
                                    "\n        <li><a class=\"AjaxLink\" href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.to(entry.getKey(), service, job)), jamonWriter);
      jamonWriter.write(
                                    "\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label." + entry.getValue())), jamonWriter);
      jamonWriter.write(
                                    "</a></li>\n    ");
                 }
      jamonWriter.write(
                                    "\n");
             }
      jamonWriter.write(
                                    "\n    </ul>\n</div>\n</div>\n\n");
    }

}
