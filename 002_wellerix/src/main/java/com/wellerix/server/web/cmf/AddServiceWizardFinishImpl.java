/*
 * Writes the body of the add-service wizard's final step: a localized heading, a detail paragraph
 * and an info note. After these come a form whose only button sends a GET to "out", and a hidden
 * help dialog. The class adds no fields beyond what WizardBaseImpl holds, so the constructor only
 * passes the ImplData through the base template's optional-argument step.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

public class AddServiceWizardFinishImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements com.wellerix.server.web.cmf.AddServiceWizardFinish.Intf
{

  /**
   * Called inline in the super(...) argument list so the base template's optional-argument step
   * runs on the ImplData before the superclass constructor receives it.
   */
  protected static com.wellerix.server.web.cmf.AddServiceWizardFinish.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.AddServiceWizardFinish.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AddServiceWizardFinishImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.AddServiceWizardFinish.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"Main\">\n    <div class=\"Wizard container\">\n\n        <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepFinishDesc")), jamonWriter);
    jamonWriter.write("</h1>\n\n        <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepFinishDetail")), jamonWriter);
    jamonWriter.write("</p>\n        <div class=\"alert alert-standalone alert-info\">\n            ");
    // Unlike the other messages, the note goes through Escaping.NONE, so any markup in the
    // localized text is emitted as HTML rather than shown as text.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepFinishNote")), jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n<form action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("out"), jamonWriter);
    // The button value is the literal "Continue"; only its label is localized, so the submitted
    // value does not vary by locale.
    jamonWriter.write("\" method=GET>\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"alignRight\">\n                    <button data-disable-after-click-once=\"true\" class=\"btn btn-primary\" type=submit name=\"submit\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("Continue"), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continue")), jamonWriter);
    jamonWriter.write("</button>\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n                <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addServiceWizardFinish")), jamonWriter);
    jamonWriter.write("</p>\n                ");
     // The help dialog sits in a hidden div; its text is the escaped addServiceWizardFinish help
     // message followed by the shared wizard help boilerplate.
     __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter); 
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n");
  }

  /**
   * Writes the escaped, localized finish-step title and a newline.
   */
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepFinishTitle")), jamonWriter);
    jamonWriter.write("\n");
  }

}
