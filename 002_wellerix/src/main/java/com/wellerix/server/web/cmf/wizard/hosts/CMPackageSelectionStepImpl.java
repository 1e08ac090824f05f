/*
 * Fills the child section of the wizard-step layout. It writes a translated title and then embeds
 * a freshly built CMPackageSelection that shares this template's manager and writer.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;

public class CMPackageSelectionStepImpl
  extends WizardStepBaseImpl
  implements CMPackageSelectionStep.Intf
{
  
  protected static CMPackageSelectionStep.ImplData  __jamon_setOptionalArguments(CMPackageSelectionStep.ImplData p_implData)
  {
    // Lets WizardStepBaseImpl apply its optional-argument defaults to the shared ImplData before
    // this class adds none of its own.
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CMPackageSelectionStepImpl(org.jamon.TemplateManager p_templateManager, CMPackageSelectionStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.parcel.wizard.selectRepositoryTitle")), jamonWriter); jamonWriter.write("</h2>\n\n");
    // The nested proxy gets its own empty ImplData and uses the same TemplateManager to find its
    // implementation.
    CMPackageSelection cmPackageSelection = new CMPackageSelection(getTemplateManager());
    cmPackageSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }

}
