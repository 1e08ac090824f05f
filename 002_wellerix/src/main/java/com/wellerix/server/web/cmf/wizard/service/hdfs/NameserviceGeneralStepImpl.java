/*
 * Supplies the body of the nameservice wizard step by overriding child_render_1 of
 * WizardStepBaseImpl. It writes a heading and an introductory message, then embeds NameserviceForm
 * inside a Knockout "with: nameserviceForm" block, so the form's bindings resolve against that
 * sub-model.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

public class NameserviceGeneralStepImpl
  extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl
  implements NameserviceGeneralStep.Intf
{
    protected static NameserviceGeneralStep.ImplData __jamon_setOptionalArguments(NameserviceGeneralStep.ImplData p_implData)
    {
      // Applies the parent's defaults first, because this step adds none of its own.
      WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
      return p_implData;
    }
    
    public NameserviceGeneralStepImpl(org.jamon.TemplateManager p_templateManager, NameserviceGeneralStep.ImplData p_implData)
    {
      super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }
    
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.gettingStarted")), jamonWriter);
    jamonWriter.write("</h2>\n<p>");
    // Escaping.NONE writes the localized message raw, so any markup it holds reaches the page as
    // HTML, unlike the escaped heading above.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addNameserviceWizardMessage")), jamonWriter);
    jamonWriter.write("</p>\n\n<!-- ko with: nameserviceForm -->\n");
    // A new form proxy is built on each render and shares this template's manager.
    com.wellerix.server.web.cmf.wizard.service.hdfs.NameserviceForm nameserviceForm = new com.wellerix.server.web.cmf.wizard.service.hdfs.NameserviceForm(getTemplateManager());
    nameserviceForm.renderNoFlush(jamonWriter);
    jamonWriter.write("\n<!-- /ko -->\n");
  }
}
