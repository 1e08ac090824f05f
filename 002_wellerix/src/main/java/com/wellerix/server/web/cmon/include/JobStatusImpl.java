/*
 * Writes a span whose tooltip is the localized label for a status and whose CSS class is built
 * from the lowercased status, wrapping an empty icon span.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class JobStatusImpl
  extends AbstractTemplateImpl
  implements JobStatus.Intf
{
  protected static JobStatus.ImplData __jamon_setOptionalArguments(JobStatus.ImplData p_implData) {
    return p_implData;
  }
  

  public JobStatusImpl(TemplateManager p_templateManager, JobStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    jobStatus = p_implData.getJobStatus();
  }
  

  private final String jobStatus;
  

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // jobStatus must not be null because it is lowercased. For example, RUNNING gives the message
    // key label.activityStatus.running and the class activity_status_running, both HTML-escaped.
    jamonWriter.write("<span title=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.activityStatus." + jobStatus.toLowerCase())), jamonWriter);
    jamonWriter.write("\" class=\"activity_status_");
    Escaping.HTML.write(StandardEmitter.valueOf(jobStatus.toLowerCase()), jamonWriter);
    jamonWriter.write("\"><span class=\"icon\"></span></span>");
  }
}
