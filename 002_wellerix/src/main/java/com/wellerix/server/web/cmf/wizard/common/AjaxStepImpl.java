/*
 * Implementation behind AjaxStep, built on WizardStepBaseImpl. child_render_1 writes the step
 * body: the escaped title as a heading, an empty content div bound to viewModel, and a spinner
 * driven by fetching.
 */
package com.wellerix.server.web.cmf.wizard.common;

public class AjaxStepImpl
  extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl
  implements AjaxStep.Intf
{

  protected static AjaxStep.ImplData __jamon_setOptionalArguments(AjaxStep.ImplData p_implData)
  {
    // Lets the base implementation apply its own optional defaults to the same data object before
    // the title is read.
    com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AjaxStepImpl(org.jamon.TemplateManager p_templateManager, AjaxStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The title is copied once into a final field. It is HTML-escaped on output, so "A & B" is
    // written as A &amp; B.
    title = p_implData.getTitle();
  }

  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
    // The content div starts empty; Knockout fills it through the with: viewModel binding.
    jamonWriter.write("</h2>\n<div data-bind=\"with: viewModel\" class=\"content\"></div>\n<div class=\"text-center\">\n  <i data-bind=\"spinner: { spin: fetching, size: 'md' }\"></i>\n</div>\n");
  }
  private final String title;
}
