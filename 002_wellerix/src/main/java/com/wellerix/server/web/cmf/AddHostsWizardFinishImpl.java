/*
 * Renders the add-hosts wizard's final page through the Jamon template library. The base class
 * calls child_render_3, which writes a heading and success messages. It then writes a form whose
 * Continue button sends a GET to /cmf/hardware/hosts, and a hidden help dialog that ends with
 * wizardHelpBoilerplate. There are no page-specific arguments, so the constructor only applies the
 * base defaults.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

public class AddHostsWizardFinishImpl
  extends WizardBaseImpl
  implements AddHostsWizardFinish.Intf
{

  /**
   * Applies only the WizardBaseImpl defaults, because this page declares no optional arguments.
   */
  protected static AddHostsWizardFinish.ImplData __jamon_setOptionalArguments(AddHostsWizardFinish.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AddHostsWizardFinishImpl(
    org.jamon.TemplateManager p_templateManager,
    AddHostsWizardFinish.ImplData p_implData)
  {
   super(p_templateManager, __jamon_setOptionalArguments(p_implData));
 
  }
  
  /**
   * Body written in the base layout's child slot. Unlike the host-selection step, it writes its
   * own toolbar inline instead of using an inner unit.
   */
  @Override
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"Main\">\n    <div class=\"Wizard container\">\n        <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepFinishDesc") ), jamonWriter);
    jamonWriter.write("</h1>\n        <div class=\"well\">\n            <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.addHostsWizard.stepFinish.youHaveSuccessfully") ), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    // Written unescaped, so markup in the return-to-console message, such as a link, is kept.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepFinish.returnToAdminConsole") ), jamonWriter);
    // A plain GET form, so Continue navigates to the hosts list and carries submit=Continue as a
    // query parameter.
    jamonWriter.write("</p>\n        </div>\n    </div>\n</div>\n\n<form action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/hardware/hosts" ), jamonWriter);
    jamonWriter.write("\" method=\"GET\">\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"alignRight\">\n                <button data-disable-after-click-once=\"true\" class=\"btn btn-primary\" type=\"submit\" name=\"submit\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "Continue" ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continue") ), jamonWriter);
    jamonWriter.write("</button>\n            </div>\n        </div>\n    </div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n                <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardFinish") ), jamonWriter);
    jamonWriter.write("</p>\n\n                ");
    // The shared help text goes inside the same hidden dialog, after the page-specific paragraph.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n");
  }
  
}
