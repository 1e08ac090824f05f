/*
 * Writes the attempts view as HTML: an optional key/value toolbar describing the query filters,
 * then a two-column table of hosts and attempt counts. When there are rows, a script follows that
 * turns the table into a paginated DataTable. renderNoFlush reads everything from the model
 * captured at construction and calls the renderRow unit once per row.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.TaskTrackerTableModel;
import com.wellerix.server.web.cmon.TaskTrackerTableRowModel;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.joda.time.Duration;

public class TaskTrackerTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements TaskTrackerTable.Intf
{
  
  private final TaskTrackerTableModel ttModel;
  protected static TaskTrackerTable.ImplData __jamon_setOptionalArguments(TaskTrackerTable.ImplData p_implData)
  {
    return p_implData;
  }
  public TaskTrackerTableImpl(org.jamon.TemplateManager p_templateManager, TaskTrackerTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    ttModel = p_implData.getTtModel();
  }
  
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The toolbar appears only when the model carries a query. It always shows the task type and
    // adds a line for each axis whose range is not everything.
    if (ttModel.getQuery() != null)
    {
      jamonWriter.write("\n<dl class=\"toolbar keyValue\">\n    <dt>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.taskType")), jamonWriter);
      jamonWriter.write(":</dt>\n    <dd>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(ttModel.getQuery().getTaskType()), jamonWriter);
      jamonWriter.write("</dd>\n    ");
      if ( !ttModel.isYRangeEverything())
      {
        jamonWriter.write("\n    <dt>");
        // The label key is built from the lower-cased metric name, so a Y metric named CPU_TIME
        // gives message.metrics.cpu_time.title. The Y range ends are written as they are, with no
        // formatting.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.metrics." + ttModel.getQuery().getYMetricName().toLowerCase() + ".title")), jamonWriter);
        jamonWriter.write(":</dt>\n    <dd>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(ttModel.getyRange().start), jamonWriter);
        jamonWriter.write(" - ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(ttModel.getyRange().end), jamonWriter);
        jamonWriter.write("</dd>\n    ");
      }
      jamonWriter.write("\n    ");
      if ( !ttModel.isXRangeEverything())
      {
        jamonWriter.write("\n    <dt>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.metrics." + ttModel.getQuery().getXMetricName().toLowerCase() + ".title")), jamonWriter);
        jamonWriter.write(":</dt>\n    ");
        // X range ends are taken as milliseconds and rounded to whole ones for the Joda durations,
        // so 1499.6 becomes 1500 ms.
        Duration dStart = new Duration(Math.round(ttModel.getxRange().start));
        Duration dEnd = new Duration(Math.round(ttModel.getxRange().end));
        String start = Humanize.humanizeDuration(dStart);
        String end = Humanize.humanizeDuration(dEnd);
        // Fall back to a finer format when both ends read the same
        if (start.equals(end))
        {
          // Both ends switch format together so the two values stay comparable.
          start = Humanize.humanizeDurationVeryAccurately(dStart);
          end = Humanize.humanizeDurationVeryAccurately(dEnd);
        }
        jamonWriter.write("<dd>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(start), jamonWriter);
        jamonWriter.write(" - ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(end), jamonWriter);
        jamonWriter.write("</dd>\n    ");
      }
      jamonWriter.write("\n</dl>\n");
    }
    jamonWriter.write("\n\n");
    // rows must be non-null. Whether it is empty decides between the placeholder row and the real
    // rows, and whether the script is written.
    List<TaskTrackerTableRowModel>
 rows = ttModel.getRows();
    jamonWriter.write("<table id=\"taskTrackerTable\" class=\"DataTable\">\n  <thead>\n    <tr>\n      <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.tasktracker")), jamonWriter);
    jamonWriter.write("</div></th>\n      <th class=\"alignRight\"><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.numberOfAttempts")), jamonWriter);
    jamonWriter.write("</div></th>\n    </tr>\n  </thead>\n  <tbody>\n    ");
    if (rows.isEmpty())
    {
      // colSpan 2 covers both header columns, so the empty message spans the full table width.
      jamonWriter.write("\n        <tr>\n            <td colSpan=\"2\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.noEntriesFound")), jamonWriter);
      jamonWriter.write("</td>\n        </tr>\n    ");
    } 
    else
    {
      jamonWriter.write("\n      ");
      for (TaskTrackerTableRowModel row : rows)
      { 
        __jamon_innerUnit__renderRow(jamonWriter, row);
      }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n  </tbody>\n</table>\n");
    // The script is skipped for an empty table, leaving the single placeholder row as plain HTML.
    if ( !rows.isEmpty())
    {

      // The DataTables options turn paging on and turn the search box, info line and automatic
      // column widths off. Sorting is disabled on all columns, so rows keep the order the model
      // supplied.
      jamonWriter.write("\n<script type=\"text/javascript\">\n  jQuery(function($) {\n    $('#taskTrackerTable').dataTable({\n      \"bPaginate\": true,\n      \"bFilter\": false,\n      \"bInfo\": false,\n      \"bAutoWidth\": false,\n      \"aoColumnDefs\": [\n          { \"bSortable\": false, \"aTargets\": [ \"_all\" ] }\n      ]\n    });\n  });\n</script>\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Writes one table row: the host name of the row's role, linked to that role's default page, and
   * the attempt count right-aligned. Both values are HTML-escaped.
   */
  protected void __jamon_innerUnit__renderRow(Writer jamonWriter, final TaskTrackerTableRowModel row)
    throws IOException
  {
    DbRole role = row.getRole();
    jamonWriter.write("<tr>\n  <td><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DEFAULT, role)), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(role.getHost().getName()), jamonWriter);
    jamonWriter.write("</a></td>\n  <td class=\"alignRight\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(row.getAttemptCount()), jamonWriter);
    jamonWriter.write("</td>\n</tr>\n");
  }
}
