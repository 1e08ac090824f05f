/*
 * Supplies the body of the management restart confirmation step as its child_render_1 override.
 * The body is a localized heading and a notice paragraph, plus a checkbox whose data-bind ties it
 * to a confirmed property, all inside a horizontal form well.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

public class ConfirmRestartMgmtStepImpl
  extends WizardStepBaseImpl
  implements ConfirmRestartMgmtStep.Intf
{
  protected static ConfirmRestartMgmtStep.ImplData __jamon_setOptionalArguments(ConfirmRestartMgmtStep.ImplData p_implData)
  {
    // Runs the base class's optional-argument handling on the same ImplData before it reaches the
    // superclass constructor.
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ConfirmRestartMgmtStepImpl(org.jamon.TemplateManager p_templateManager, ConfirmRestartMgmtStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.restartMgmtService")), jamonWriter);
    jamonWriter.write("</h2>\n\n<div class=\"form-horizontal well\">\n  <div class=\"control-group\">\n    <p> ");
    // The notice text is written with no escaping, so any markup it holds reaches the page as
    // HTML. Both labels are HTML-escaped.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepRestartMgmtNavigatorBackupNotice")), jamonWriter);
    jamonWriter.write(" </p>\n    <div class=\"checkbox\">\n      <label><input type=\"checkbox\" data-bind=\"checked: confirmed\" /> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.restartMgmtService")), jamonWriter);
    jamonWriter.write("</label>\n    </div>\n  </div>\n</div>\n");
  }
}
