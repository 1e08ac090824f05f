/*
 * Wraps every step's body in one wrapper div that stays hidden until the isStepSelected binding
 * shows it.
 */
package com.wellerix.server.web.cmf.wizard;

public abstract class WizardStepBaseImpl extends org.jamon.AbstractTemplateImpl implements WizardStepBase.Intf
{

  /**
   * No optional arguments exist at this level, so the data is returned unchanged; subclasses call
   * this last.
   */
  protected static WizardStepBase.ImplData __jamon_setOptionalArguments(WizardStepBase.ImplData p_implData)
  {
    return p_implData;
  }


  public WizardStepBaseImpl(org.jamon.TemplateManager p_templateManager, WizardStepBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  abstract protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException;

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The opening div, child_render_1 and the closing tag run in that order; if the child throws,
    // the closing tag is not written.
    jamonWriter.write("<div class=\"wizard-step\" data-bind=\"visible: isStepSelected\" style=\"display:none\">\n");
    child_render_1(jamonWriter);
    jamonWriter.write("\n</div><!-- end wizard-step -->\n");
  }

}
