/*
 * Writes the body of the last wizard step: a heading and a paragraph taken from `I18n` message
 * keys, followed by a GET form aimed at `CmfPath.Wizard.QUIT` that holds the shared
 * `WizardButtons` include, with quit disabled and the continue button labelled "Finish".
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.WizardButtons;
import com.wellerix.server.web.common.I18n;

public class WizardFinishImpl
  extends WizardBaseImpl implements WizardFinish.Intf
{


  protected static WizardFinish.ImplData __jamon_setOptionalArguments(WizardFinish.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public WizardFinishImpl(org.jamon.TemplateManager p_templateManager, WizardFinish.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  /**
   * Fills the depth-4 content section beneath the `WizardBase` layout.
   */
  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizardFinishTip1") ), jamonWriter);
    jamonWriter.write("</h1>\n\n<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizardFinishTip2") ), jamonWriter);
    jamonWriter.write("</p>\n\n<form action=\"");
    // The form target is HTML-escaped like any other value, because it is written inside a quoted
    // attribute.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Wizard.QUIT ), jamonWriter);
    jamonWriter.write("\" method=GET>\n    ");
       
      WizardButtons wizardButtons
       = new WizardButtons(getTemplateManager());
    // The form already submits to the quit path, so quit is turned off and continue is relabelled
    // "Finish"; both setters run before `renderNoFlush`, which is when the buttons are written.
    wizardButtons.setQuitEnabled(false);
    wizardButtons.setContinueLabel("Finish");
    wizardButtons.renderNoFlush(jamonWriter);
    
    jamonWriter.write("\n</form>\n");
  }

}
