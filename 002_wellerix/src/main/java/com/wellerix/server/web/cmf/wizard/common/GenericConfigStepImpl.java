/*
 * Renders the generic configuration wizard step by handing all output to a KOComponentStep for the
 * component "cmf-wizard-common-generic-config-step". No params name is set, so that step's default
 * "options.params" is used.
 */
package com.wellerix.server.web.cmf.wizard.common;

public class GenericConfigStepImpl extends org.jamon.AbstractTemplateImpl implements GenericConfigStep.Intf
{

  /**
   * Nothing to default here, so the data passes through unchanged.
   */
  protected static GenericConfigStep.ImplData __jamon_setOptionalArguments(GenericConfigStep.ImplData p_implData)
  {
    return p_implData;
  }

  public GenericConfigStepImpl(org.jamon.TemplateManager p_templateManager, GenericConfigStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    KOComponentStep KOComponentStep = new KOComponentStep(getTemplateManager());
    KOComponentStep.renderNoFlush(jamonWriter, "cmf-wizard-common-generic-config-step");
  }

}
