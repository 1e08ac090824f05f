/*
 * Writes a status badge: an outer span whose tooltip is the localized label for the status and
 * whose CSS class is derived from it, wrapping an empty icon span.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.server.web.common.I18n;

public class TaskStatusImpl
  extends org.jamon.AbstractTemplateImpl
  implements TaskStatus.Intf
{
  
  private final String taskStatus;
  
  protected static TaskStatus.ImplData __jamon_setOptionalArguments(TaskStatus.ImplData p_implData)
  {
    return p_implData;
  }
  public TaskStatusImpl(org.jamon.TemplateManager p_templateManager, TaskStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    taskStatus = p_implData.getTaskStatus();
  }
  
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span title=\"");
    // The status is lower-cased for both the message key and the class, so "FAILED" gives key
    // label.attemptStatus.failed and class attempt_status_failed. A null status fails here.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.attemptStatus." + taskStatus.toLowerCase())), jamonWriter);
    jamonWriter.write("\" class=\"attempt_status_");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(taskStatus.toLowerCase()), jamonWriter);
    jamonWriter.write("\"><span class=\"icon\"></span></span>");
  }
  
}
