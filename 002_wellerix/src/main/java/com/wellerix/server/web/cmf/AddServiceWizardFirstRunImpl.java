/*
 * Fills the layout slots of WizardBaseImpl for the add-service wizard's first-run step: the title
 * unit and the body in child_render_3. The body picks a headline by the express flag and embeds
 * the first-run content fragment with the same command and progress list. It then writes a POST
 * form carrying the command id, with buttons that depend on the express and cloud flags. A help
 * dialog follows, and last a script that gives the page module the content URL and the same
 * command id. The constructor reads every argument once from the data holder, so one instance
 * serves one render.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.web.common.I18n;

import java.util.List;

import org.jamon.escaping.Escaping;

public class AddServiceWizardFirstRunImpl
  extends WizardBaseImpl
  implements AddServiceWizardFirstRun.Intf
{

  /**
   * Lets WizardBaseImpl fill its optional arguments on the same holder before the constructor
   * reads it; this page adds no optional arguments of its own.
   */
  protected static AddServiceWizardFirstRun.ImplData __jamon_setOptionalArguments(AddServiceWizardFirstRun.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AddServiceWizardFirstRunImpl(org.jamon.TemplateManager p_templateManager, AddServiceWizardFirstRun.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The four values are copied into final fields, so changes to the holder after construction
    // are not seen by this render.
    command = p_implData.getCommand();
    progressSummaryList = p_implData.getProgressSummaryList();
    isExpressWizard = p_implData.getIsExpressWizard();
    isCloud = p_implData.getIsCloud();
  }
  
  /**
   * Overrides the base layout's title slot, HTML-escaping the translated step title.
   */
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepFirstRunTitle") ), jamonWriter);
  }
  
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"Main\">\n<div class=\"Wizard container\">\n");

     // Express runs and add-service runs share this page but get different headline keys.
     if (isExpressWizard) {
      jamonWriter.write("\n<h1 id=\"installHeadline\">");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepFirstRunDesc") ), jamonWriter);

      jamonWriter.write("</h1>\n");
    }
    else {
      jamonWriter.write("\n<h1 id=\"installHeadline\">");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.addServiceWizard.stepFirstRunDesc") ), jamonWriter);

      jamonWriter.write("</h1>\n");
    }
    jamonWriter.write("\n\n<div id=\"addServiceWizardFirstRunContainer\">\n    ");

     {
      final com.wellerix.server.web.cmf.AddServiceWizardFirstRunContent _jamon_addServiceWizardFirstRunContent = new com.wellerix.server.web.cmf.AddServiceWizardFirstRunContent(getTemplateManager());
      // The content fragment receives the same command and list as this page, so its progress bar
      // and the form below refer to one command.
      _jamon_addServiceWizardFirstRunContent.renderNoFlush(jamonWriter, command, progressSummaryList);
    }
    jamonWriter.write("\n</div>\n</div>\n</div>\n<form id=\"buttons\" action=\"");

      // The form posts to the relative path firstrunprogress, resolved against the current page's
      // URL.
      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        "firstrunprogress"
      ), jamonWriter);

      jamonWriter.write("\" method=POST>\n    <input type=hidden name=\"id\" value=\"");

      // command must be non-null: its id is read here for the hidden field and again in the script
      // block at the end.
      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.getId() ), jamonWriter);

      jamonWriter.write("\" />\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");

     // The Quit link appears only outside the express wizard, so express users cannot leave from
     // this step.
     if (! (isExpressWizard)) {
      jamonWriter.write("\n                        <a id=\"quitButton\" class=\"btn\" tabIndex=\"-1\" href=\"");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        "out"
      ), jamonWriter);

      jamonWriter.write("\">");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.quit") ), jamonWriter);

      jamonWriter.write("</a>\n                    ");
    }
    // Retry carries the same errorSummary and hidden classes as the banner in the content
    // fragment, so a script that toggles elements by that class reveals both together.
    jamonWriter.write("\n                    &nbsp;\n                </div>\n                <div class=\"span6 alignRight\">\n                    <button class=\"btn errorSummary hidden\" id=\"retryButton\" type=\"submit\" name=\"submit\" value=\"retry\">");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.retry") ), jamonWriter);

      jamonWriter.write("</button>\n                    ");

     // Modify Configuration is offered only when express is true and cloud is false; for example
     // express=true, cloud=true omits it, and express=false omits it whatever cloud is.
     if (isExpressWizard && !isCloud) {
      jamonWriter.write("\n                        <button class=\"btn errorSummary hidden\" id=\"configButton\" type=\"submit\" name=\"submit\" value=\"modifyConfiguration\">");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.modifyConfiguration") ), jamonWriter);

      jamonWriter.write("</button>\n                    ");
    }
      // Continue starts disabled, so the form can't be sent through this button until the page's
      // script enables it.
      jamonWriter.write("\n                    <button data-disable-after-click-once=\"true\" class=\"btn btn-primary\" id=\"continueButton\" type=\"submit\" name=\"submit\" disabled=\"disabled\" value=\"");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        "Continue"
      ), jamonWriter);

      jamonWriter.write("\">");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continue") ), jamonWriter);

      jamonWriter.write("</button>\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n\n");

    jamonWriter.write("<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n                <p>");

      // The help text is written with Escaping.NONE, so markup inside the translated message
      // reaches the page as markup, unlike the HTML-escaped strings elsewhere.
      Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addServiceWizardFirstRun") ), jamonWriter);

      jamonWriter.write("</p>\n                ");

     // Appends the shared help text that the base class supplies after this page's own help
     // paragraph.
     __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
      jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n");

    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/AddServiceWizardFirstRun\"\n], function(AddServiceWizardFirstRun) {\n    jQuery(function($){\n        var page = new AddServiceWizardFirstRun({\n            firstRunURL: \"");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        "firstrun-progress-content.html"
      ), jamonWriter);

      jamonWriter.write("\",\n            id: ");

      // The id is emitted without quotes, directly after "id: " in the object literal passed to
      // the page module.
      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( command.getId() ), jamonWriter);

      jamonWriter.write("\n        });\n    });\n});\n</script>\n");
  }
  
  private final DbCommand command;
  private final List<ProgressSummary> progressSummaryList;
  private final boolean isExpressWizard;
  private final boolean isCloud;

}
