/*
 * Writes a details heading and a key/value table for one job. The table starts with an optional
 * block of external job URL links. Then, for each metric category in the model, it writes a
 * section header followed by one row per column, with the value cell rendered by ContextColumn.
 * While the model reports the job as not completed, an AjaxReload block with a 30-second delay is
 * appended after the table. renderJobUrls reads the same jobUrls field as the main body.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.display.Column;
import com.wellerix.server.web.cmon.JobSummaryModel;
import com.wellerix.server.web.common.AjaxReload;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class JobSummaryImpl
  extends AbstractTemplateImpl
  implements JobSummary.Intf
{
  protected static JobSummary.ImplData __jamon_setOptionalArguments(JobSummary.ImplData p_implData) {
    return p_implData;
  }
  
  public JobSummaryImpl(TemplateManager p_templateManager, JobSummary.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    model = p_implData.getModel();
    jobUrls = p_implData.getJobUrls();
  }
  

  private final DbService service;
  

  private final JobSummaryModel model;
  

  private final Map<String,String> jobUrls;
  

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);
    jamonWriter.write("</h2>\n\n<table class=\"KeyValueForm DataTable\">\n    <tbody>\n    ");
    
    // An empty map skips the URL block entirely, so no URL header appears without links beneath
    // it.
    if (jobUrls.size() > 0) {
      jamonWriter.write("\n    \t");
      __jamon_innerUnit__renderJobUrls(jamonWriter);
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n    ");
    
    // Each category key becomes the message key message.metrics.category.<key>, and categories
    // appear in the order the model's map iterates them.
    for (Map.Entry<String,List<Column>> e : model.getAllColumnsByCategory().entrySet()) {
      jamonWriter.write("\n        <tr><td colspan=\"2\" class=\"sectionHead\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.metrics.category." + e.getKey())), jamonWriter);
      jamonWriter.write("</td></tr>\n        ");
      
      for (Column column : e.getValue()) {
        jamonWriter.write("\n        <tr>\n            <td class=\"field-label\">");
        Escaping.HTML.write(StandardEmitter.valueOf(column.getDisplayName()), jamonWriter);
        jamonWriter.write("</td>\n            <td class=\"field-value\">\n               ");
        
        // A fresh ContextColumn is made per row, so its two settings apply only to this cell: no
        // link to details, and text shown after the icon. The context comes from the model, and
        // the metric context is fixed to ACTIVITY.
        ContextColumn contextColumn = new ContextColumn(getTemplateManager());
        contextColumn.setShowLinkToDetails(false);
        contextColumn.setShowTextAfterIcon(true);
        contextColumn.renderNoFlush(jamonWriter, service, column, model.getContext(), CMONSchema.MetricContextEnum.ACTIVITY, false);
        jamonWriter.write("\n            </td>\n        </tr>\n        ");
      }
      
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n    </tbody>\n</table>\n\n");
    
    // Only jobs the model reports as unfinished get the AjaxReload block, with its delay set to 30
    // seconds.
    if (!model.isJobCompleted()) {
      jamonWriter.write("\n");
      AjaxReload ajaxReload = new AjaxReload(getTemplateManager());
      ajaxReload.setDurationInSecondsBeforeReload(30);
      ajaxReload.renderNoFlush(jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Writes a section header and one cell holding a link per map entry. The entry value becomes the
   * href and the key the visible text, both HTML-escaped, and each link carries target _blank and
   * an externalLink marker span.
   */
  protected void __jamon_innerUnit__renderJobUrls(Writer jamonWriter) throws IOException { jamonWriter.write("<tr><td colspan=\"2\" class=\"sectionHead\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.jobUrls")), jamonWriter);
    jamonWriter.write("</td></tr>\n<tr>\n    <td colspan=\"2\">\n    ");
    
    for (Map.Entry<String,String> e : jobUrls.entrySet()) {
      jamonWriter.write("\n        <a href=\"");
      Escaping.HTML.write(StandardEmitter.valueOf(e.getValue()), jamonWriter);
      jamonWriter.write("\" target=\"_blank\">");
      Escaping.HTML.write(StandardEmitter.valueOf(e.getKey()), jamonWriter);
      jamonWriter.write("<span class=\"externalLink\"></span></a>\n    ");
    }
    jamonWriter.write("\n    </td>\n</tr>\n");
  }
}
