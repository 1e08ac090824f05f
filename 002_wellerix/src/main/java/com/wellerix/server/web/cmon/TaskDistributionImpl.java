/*
 * Implementation of the task distribution template. The constructor first applies the
 * optional-argument defaults and then copies every argument from ImplData into final fields. It
 * overrides child_render_4 from ActivityBaseImpl to write the page body: a heading, the page
 * table, a script that starts the client-side TaskDistribution module with the job id and query,
 * and the data-table script include. renderPage lays out the query selector, the heatmap and the
 * task tracker table, and title writes the page title.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.server.web.common.I18n;

import java.util.List;

public class TaskDistributionImpl
  extends com.wellerix.server.web.cmon.ActivityBaseImpl
  implements com.wellerix.server.web.cmon.TaskDistribution.Intf
{

  /**
   * Sets selectedTab to TASK_DISTRIBUTION only when the caller left it unset, then lets
   * ActivityBaseImpl apply its own defaults; it changes and returns the same ImplData object.
   */
  protected static com.wellerix.server.web.cmon.TaskDistribution.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmon.TaskDistribution.ImplData p_implData)
  {
    if (!p_implData.getSelectedTab__IsNotDefault())
    {
      p_implData.setSelectedTab(com.wellerix.server.web.cmf.CmfPath.Type.TASK_DISTRIBUTION);
    }
    com.wellerix.server.web.cmon.ActivityBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;

  }

  private final com.wellerix.server.web.cmf.CmfPath.Type selectedTab;
  private final JobSummaryModel jobSummary;
  private final TaskDistributionModel model;
  private final TaskTrackerTableController.CannedQuery[] possibleQueries;
  private final TaskTrackerTableController.CannedQuery query;
  private final HeatmapModel heatmapModel;
  private final List<String> rowLabels;
  private final List<String> columnLabels;
  private final int maximum;

  public TaskDistributionImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmon.TaskDistribution.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so the parent constructor and the copies below
    // both see them; selectedTab is TASK_DISTRIBUTION here unless the caller set it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedTab = p_implData.getSelectedTab();
    jobSummary = p_implData.getJobSummary();
    model = p_implData.getModel();
    possibleQueries = p_implData.getPossibleQueries();
    query = p_implData.getQuery();
    heatmapModel = p_implData.getHeatmapModel();
    rowLabels = p_implData.getRowLabels();
    columnLabels = p_implData.getColumnLabels();
    maximum = p_implData.getMaximum();
  }

  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Each dynamic value is escaped for where it lands: HTML for text, JAVASCRIPT inside the
    // script's string literals, and STRICT_HTML in the link attribute.
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
            I18n.t("label.taskDistribution")
            ), jamonWriter);
    jamonWriter.write("</h2>\n");
{
    __jamon_innerUnit__renderPage(jamonWriter, model);
  }
{
    // The container selectors further down must match the element ids that renderPage writes;
    // changing one side alone leaves the module unable to find its elements.
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmon/page/TaskDistribution\"\n], function(TaskDistribution) {\n\n    jQuery(function($){\n        var options = {\n            jobId: \"");
    // The job id comes from the model's job summary, not from the jobSummary argument.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(
            model.getJobSummaryModel().getJobId()
            ), jamonWriter);
    jamonWriter.write("\",\n            query: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(
            model.getQuery()
            ), jamonWriter);
    jamonWriter.write("\",\n            tableUrl: \"/cmf/monitor/taskTrackerTable\",\n            tableContainer: \"#taskTrackerTableContainer\",\n            heatmapContainer: \"#heatmapContainer\"\n        };\n        var module = new TaskDistribution(options);\n    });\n});\n</script>\n");
  }
{
    com.wellerix.server.web.common.include.DataTableJS __jamon__var_157 = new com.wellerix.server.web.common.include.DataTableJS(getTemplateManager());
    __jamon__var_157.renderNoFlush(jamonWriter);
  }
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__renderQuerySelection(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"toolbar\">\n<div class=\"btn-group\">\n  <a class=\"btn dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n    ");
     // The button text is the label of each query whose toString equals the current query's; if
     // none matches, the button shows only the caret.
     for (com.wellerix.server.web.cmon.TaskTrackerTableController.CannedQuery q : possibleQueries) { 
    jamonWriter.write("\n        ");
     if (q.toString().equals(query.toString())) { 
    // Label keys come from the lowercased name, so a query whose toString is FOO uses
    // label.taskDistribution.cannedQuery.foo.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
            I18n.t("label.taskDistribution.cannedQuery." + q.toString().toLowerCase())
            ), jamonWriter);
     } 
    jamonWriter.write("\n    ");
     } 
    jamonWriter.write("\n    <span class=\"caret\"></span>\n  </a>\n  <ul class=\"dropdown-menu\">\n    ");
     for (com.wellerix.server.web.cmon.TaskTrackerTableController.CannedQuery q : possibleQueries) { 
    // Each menu item points at the same page with the query name as the query parameter.
    jamonWriter.write("\n    <li><a href=\"?query=");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(
            q.toString()
            ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
            I18n.t("label.taskDistribution.cannedQuery." + q.toString().toLowerCase())
            ), jamonWriter);
    jamonWriter.write("</a></li>\n    ");
     } 
    jamonWriter.write("\n  </ul>\n</div>\n</div>\n");
  }

  protected void __jamon_innerUnit__renderPage(final java.io.Writer jamonWriter, TaskDistributionModel model)
    throws java.io.IOException
  {
    // The first row spans both columns for the query selector; the second puts the heatmap beside
    // the task tracker table.
    jamonWriter.write("<table class=\"width1of1\">\n    <tr>\n        <td colspan=\"2\">");
{
    __jamon_innerUnit__renderQuerySelection(jamonWriter);
  }
    jamonWriter.write("</td>\n    <tr>\n        <td id=\"heatmapContainer\">");
{
    com.wellerix.server.web.cmon.HeatmapTable __jamon__var_158 = new com.wellerix.server.web.cmon.HeatmapTable(getTemplateManager());
    // The heatmap reads the fields copied from ImplData, not the model parameter.
    __jamon__var_158.renderNoFlush(jamonWriter, heatmapModel, rowLabels, columnLabels, maximum);
  }
    jamonWriter.write("</td>\n        <td class=\"width1of1\" id=\"taskTrackerTableContainer\">\n            ");
{
    com.wellerix.server.web.cmon.include.TaskTrackerTable __jamon__var_159 = new com.wellerix.server.web.cmon.include.TaskTrackerTable(getTemplateManager());
    // Only the task tracker table reads from the model passed in.
    __jamon__var_159.renderNoFlush(jamonWriter, model.getTaskTrackerTableModel());
  }
    jamonWriter.write("\n        </td>\n    </tr>\n</table>\n");
  }

  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title comes from the model field and is HTML-escaped.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
            model.getPageTitle()
            ), jamonWriter);
  }

}
