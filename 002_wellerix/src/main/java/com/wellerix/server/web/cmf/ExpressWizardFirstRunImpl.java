/*
 * Writes the body of the first-run progress page: a headline and an overall progress bar with a
 * step counter. It then writes one table row per ProgressSummary, a form that posts the command id
 * back to the progress URL, a help dialog, and a script block. That script hands the command id,
 * step count and JSON polling URL to the page's client code. The total N is the size of the
 * summary list, so five summaries give "Completed 0 of 5 steps" and stepCount 5. Every dynamic
 * value passes through HTML escaping.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ExpressWizardFirstRunImpl
  extends WizardBaseImpl
  implements ExpressWizardFirstRun.Intf
{

  /**
   * No optional arguments are added at this level, so this only lets WizardBaseImpl fill its own
   * defaults and returns the same ImplData. It runs inside the super call, so those defaults are
   * set before the superclass constructor reads the data.
   */
  protected static ExpressWizardFirstRun.ImplData __jamon_setOptionalArguments(ExpressWizardFirstRun.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  /**
   * Copied once from ImplData in the constructor and read only by child_render_4, which calls
   * size() and getId() on them, so both must be non-null.
   */
  private final DbCommand command;
  private final List<ProgressSummary> progressSummaryList;
  public ExpressWizardFirstRunImpl(org.jamon.TemplateManager p_templateManager, ExpressWizardFirstRun.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    command = p_implData.getCommand();
    progressSummaryList = p_implData.getProgressSummaryList();
  }

  /**
   * The bar width and the completed counter are written as fixed zero starting values; only the
   * total and the rows come from the summaries. With an empty list the counter reads "0 of 0" and
   * the table body has no rows.
   */
  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h1 id=\"installHeadline\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepFirstRunDesc")), jamonWriter);
    jamonWriter.write("</h1>\n\n<div class=\"Paragraph\">\n    <div class=\"ProgressBar\">\n        <div id=\"overallProgress\" class=\"progress\" style=\"width: 0%\"></div>\n    </div>\n    Completed <span id=\"completedCount\">0</span> of ");
    Escaping.HTML.write(StandardEmitter.valueOf(progressSummaryList.size()), jamonWriter);
    jamonWriter.write(" steps.\n</div>\n\n<div class=\"tableContainer\" style=\"top: 80px;\">\n    <table class=\"InstallProgress config\">\n        <tbody id=\"progress\">\n            ");
    // Each row's class joins FirstRunProgressRow with the summary's state, and the error div is
    // written for every row whatever its state.
    for (ProgressSummary progressSummary : progressSummaryList) {
      jamonWriter.write("\n                <tr class=\"FirstRunProgressRow ");
      Escaping.HTML.write(StandardEmitter.valueOf(progressSummary.getState()), jamonWriter);
      jamonWriter.write("\">\n                    <td class=\"progressCell\"><span class=\"Icon24x24 progress\"></span></td>\n                    <td class=\"wrap\" style=\"width: 100%\">\n                        <div class=\"stepLabel\">");
      Escaping.HTML.write(StandardEmitter.valueOf(progressSummary.getDescription()), jamonWriter);
      jamonWriter.write("</div>\n                        <div class=\"errorMessage\">");
      Escaping.HTML.write(StandardEmitter.valueOf(progressSummary.getError()), jamonWriter);
      jamonWriter.write("</div>\n                    </td>\n                </tr>\n            ");
    }
    // The form posts back to the same progress URL with the command id hidden. Its submit values
    // Retry, Modify Configuration and Continue are exactly the strings the controller's POST
    // handler compares; any other value just redisplays this page.
    jamonWriter.write("\n        </tbody>\n    </table>\n</div>\n\n<form id=\"buttons\" action=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("/cmf/express-wizard/firstrunprogress"), jamonWriter);
    jamonWriter.write("\" method=POST>\n    <input type=hidden name=\"id\" value=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(command.getId()), jamonWriter);
    // Retry and Modify Configuration sit inside the errorSummary span, and Continue is a separate
    // button; all of them start with the hidden class.
    jamonWriter.write("\" />\n    <div class=\"buttons\">\n        <div class=\"floatRight\">\n            <span id=\"errorSummary\" class=\"hidden\">\n                Errors encountered while starting services.\n                <input id=\"retryButton\" type=submit name=\"submit\" value=\"Retry\" />\n                <input id=\"configButton\" type=submit name=\"submit\" value=\"Modify Configuration\" />\n            </span>\n            <input id=\"continueButton\" class=\"hidden\" type=submit name=\"submit\" value=\"Continue\" />\n        </div>\n    </div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\" dojoType=\"dijit.Dialog\" title=\"Help\" autofocus=\"false\">\n        <div class=\"HelpDialogContents\">\n            <div class=\"Traditional\">\n                <p>This page shows you the progress as your new services start for the first time. After all of the steps have completed, click <strong>Continue.</strong></p>\n                ");
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    // commandId and stepCount are written unquoted into the script, so they appear as numeric
    // literals. The URL matches the controller's JSON endpoint, which returns the same summary
    // list for that command.
    jamonWriter.write("\n            </div>\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\ndojo.require('cloudera.cmf.page.ExpressWizardFirstRun');\ncloudera.cmf.page.ExpressWizardFirstRun({\n    commandId: ");
    Escaping.HTML.write(StandardEmitter.valueOf(command.getId()), jamonWriter);
    jamonWriter.write(",\n    stepCount: ");
    Escaping.HTML.write(StandardEmitter.valueOf(progressSummaryList.size()), jamonWriter);
    jamonWriter.write(",\n    firstRunProgressDataURL: \"");
    Escaping.HTML.write(StandardEmitter.valueOf("/cmf/express-wizard/firstrunprogressdata.json"), jamonWriter);
    jamonWriter.write("\"\n});\n</script>\n");
  }

  /**
   * Supplies the page title from the first-run step's message key, HTML-escaped like the body.
   */
  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepFirstRunTitle")), jamonWriter);
  }

}
