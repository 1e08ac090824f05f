/*
 * Renders the MapReduce service summary as an HTML table, or only blank lines when the summary
 * argument is null. The table has three rows of label and value cells: map and reduce slot usage,
 * running jobs and blacklisted task trackers, and waiting maps and reduces. After these, a generic
 * service rows template receives the job tracker status map, the service and the handler. Two
 * helpers write each cell pair. One shows a used/total pair as an inline graph when both numbers
 * are known, and the other shows a single number or a dash.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

public class MapredServiceSummaryImpl
  extends org.jamon.AbstractTemplateImpl
  implements MapredServiceSummary.Intf
{

    private final AvroMapredSummary mrSummary;
    private final Map<DbRole,JobTrackerStatus> jobTrackerStatus;
    private final boolean currentMode;
    private final DbService service;
    private final ServiceHandler sh;
  /**
   * There are no optional arguments, so the data is returned unchanged.
   */
  protected static MapredServiceSummary.ImplData __jamon_setOptionalArguments(MapredServiceSummary.ImplData p_implData)
  {

    return p_implData;
  }
  public MapredServiceSummaryImpl(org.jamon.TemplateManager p_templateManager, MapredServiceSummary.ImplData p_implData)
  {
    // Values are copied from ImplData once, here. Rendering reads only these final fields.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    mrSummary = p_implData.getMrSummary();
    jobTrackerStatus = p_implData.getJobTrackerStatus();
    currentMode = p_implData.getCurrentMode();
    service = p_implData.getService();
    sh = p_implData.getSh();
  }

  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // A null summary skips the whole table, because every row below reads from the summary.
    if (mrSummary != null) { 
    jamonWriter.write("\n    ");
    __jamon_innerUnit__showMapredSummary(jamonWriter);
    jamonWriter.write("\n");
     } 
    jamonWriter.write("\n\n");
  }
  /**
   * Picks one of four outputs depending on which numbers are present. For example, value 3 with
   * total 10 draws an inline graph with unit "slots". Value 3 with a null total prints "3 / "
   * followed by the translated unknown label. A null value with total 10 prints the unknown label,
   * then " / 10". When both are null, it prints a single dash.
   */
  private void __jamon_innerUnit__safeInlineGraph(final java.io.Writer jamonWriter, final String labelId, final Long value, final Long total)
    throws java.io.IOException
  {
    jamonWriter.write("<td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
 I18n.t(labelId)
 ).toString(), jamonWriter);
    jamonWriter.write("</td>\n<td class=\"field-value\">\n    ");
     if (value != null && total != null) { 
    jamonWriter.write("\n        ");
    // A fresh InlineGraph proxy is made for each cell, so no graph settings carry over from one
    // cell to the next.
    InlineGraph inlineGraph;
    inlineGraph = new InlineGraph(getTemplateManager());
    inlineGraph.setUnit("slots");
    inlineGraph.renderNoFlush(jamonWriter, value, total);
    jamonWriter.write("\n    ");
     } else if (value != null) { 
    jamonWriter.write("\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
 value
 ).toString(), jamonWriter);
    jamonWriter.write(" / ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
 I18n.t("label.unknown")
 ).toString(), jamonWriter);
    jamonWriter.write("\n    ");
     } else if (total != null) { 
    jamonWriter.write("\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
 I18n.t("label.unknown")
 ).toString(), jamonWriter);
    jamonWriter.write(" / ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
 total
 ).toString(), jamonWriter);
    jamonWriter.write("\n    ");
     } else { 
    jamonWriter.write("\n    -\n    ");
     } 
    jamonWriter.write("\n</td>\n");
  }
  /**
   * Relies on the null check in renderNoFlush, because it dereferences mrSummary without checking
   * it.
   */
  private void __jamon_innerUnit__showMapredSummary(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"table\" id=\"mapredServiceSummary\">\n    <tbody>\n        <tr>\n            ");
    // The first argument in each pair is the number in use and the second is the capacity: running
    // maps against map slots, and running reduces against reduce slots.
    __jamon_innerUnit__safeInlineGraph(jamonWriter, "label.mr.map.slotUsage", 
mrSummary.getNRunningMaps(), 
mrSummary.getNMapSlots());
    jamonWriter.write("\n            ");
    __jamon_innerUnit__safeInlineGraph(jamonWriter, "label.mr.reduce.slotUsage", 
mrSummary.getNRunningReduces(), 
mrSummary.getNReduceSlots());
    jamonWriter.write("\n        </tr>\n        <tr>\n            ");
    __jamon_innerUnit__oneData(jamonWriter, "label.mr.job.running", 
mrSummary.getNRunningJobs());
    jamonWriter.write("\n            ");
    __jamon_innerUnit__oneData(jamonWriter, "label.mr.tt.blacklisted", 
mrSummary.getNBlacklistedTTs());
    jamonWriter.write("\n        </tr>\n        <tr>\n            ");
    __jamon_innerUnit__oneData(jamonWriter, "label.mr.map.waiting", 
mrSummary.getNWaitingMaps());
    jamonWriter.write("\n            ");
    __jamon_innerUnit__oneData(jamonWriter, "label.mr.reduce.waiting", 
mrSummary.getNWaitingReduces());
    jamonWriter.write("\n        </tr>\n\n        ");
    GenericServiceSummaryRows genericServiceSummaryRows;
    genericServiceSummaryRows = new GenericServiceSummaryRows(getTemplateManager());
    // The raw Map cast lets the job-tracker-specific map be passed where the generic template
    // expects its own map type.
    genericServiceSummaryRows.setRoleStatusByRole((Map) jobTrackerStatus);
    genericServiceSummaryRows.renderNoFlush(jamonWriter, service, sh);
    jamonWriter.write("\n    </tbody>\n</table>\n");
  }
  /**
   * Writes a label cell and a value cell, with "-" standing in when the count is null.
   */
  private void __jamon_innerUnit__oneData(final java.io.Writer jamonWriter, final String opLabelId, final Long value)
    throws java.io.IOException
  {
    jamonWriter.write("<td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
 I18n.t(opLabelId)
 ).toString(), jamonWriter);
    jamonWriter.write("</td>\n<td class=\"field-value\">");
     if (value == null) { 
    jamonWriter.write("-");
     } else { 
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
 value
 ).toString(), jamonWriter);
     } 
    jamonWriter.write("</td>\n");
  }

}
