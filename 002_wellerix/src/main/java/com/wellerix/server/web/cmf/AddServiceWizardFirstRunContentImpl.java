/*
 * Renders the inner body of the first-run progress view as an HTML fragment into a caller-supplied
 * writer. The constructor copies the command and the progress-summary list out of the Jamon data
 * holder into final fields. renderNoFlush then writes a hidden error banner, a toolbar with the
 * progress bar, and the install-progress section. Both included templates get the same progress
 * list, so they describe the same state.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.web.common.I18n;

import java.util.List;

import org.jamon.escaping.Escaping;

public class AddServiceWizardFirstRunContentImpl
  extends org.jamon.AbstractTemplateImpl
  implements AddServiceWizardFirstRunContent.Intf
{
  protected static AddServiceWizardFirstRunContent.ImplData __jamon_setOptionalArguments(AddServiceWizardFirstRunContent.ImplData p_implData)
  {
    return p_implData;
  }

  public AddServiceWizardFirstRunContentImpl(org.jamon.TemplateManager p_templateManager, AddServiceWizardFirstRunContent.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    command = p_implData.getCommand();
    progressSummaryList = p_implData.getProgressSummaryList();
  }
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The error banner is written with the hidden class and this method never removes it, so
    // showing the banner is left to the page's scripts.
    jamonWriter.write("<div class=\"tableContainer\" id=\"Main\">\n    <div class=\"errorSummary alert alert-error hidden\">\n        ");
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.errorWhenStartingServices") ), jamonWriter);
    jamonWriter.write("\n    </div>\n    <div class=\"toolbar\">\n        ");

    {
      final com.wellerix.server.web.cmf.include.ProgressBar _jamon_progressBar = new com.wellerix.server.web.cmf.include.ProgressBar(getTemplateManager());
      _jamon_progressBar.renderNoFlush(jamonWriter, progressSummaryList);
    }
    jamonWriter.write("\n    </div>\n");

    {
      final com.wellerix.server.web.cmf.include.InstallProgress _jamon_installProgress = new com.wellerix.server.web.cmf.include.InstallProgress(getTemplateManager());
      // The writer is never flushed here; the caller owns it and decides when the output is sent.
      _jamon_installProgress.renderNoFlush(jamonWriter, command, progressSummaryList);
    }
    jamonWriter.write("\n</div>\n");
  }

  private final DbCommand command;
  private final List<ProgressSummary> progressSummaryList;

}
