/*
 * Fills the base step's child_render_1 hook with an h2 heading and a paragraph. Their text is the
 * title and description copied from SimpleTextStep's ImplData when the object is built.
 */
package com.wellerix.server.web.cmf.wizard.common;

public class SimpleTextStepImpl extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl implements SimpleTextStep.Intf
{
  private final String stepTitle;
  private final String stepDescription;

  protected static SimpleTextStep.ImplData __jamon_setOptionalArguments(SimpleTextStep.ImplData p_implData)
  {
    // Has no defaults of its own and applies only the base step's optional arguments.
    com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SimpleTextStepImpl(org.jamon.TemplateManager p_templateManager, SimpleTextStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied after super returns, so the base defaults are already in the data.
    stepTitle = p_implData.getStepTitle();
    stepDescription = p_implData.getStepDescription();
  }


  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    // HTML-escaped, so a title "A & B" is written as A &amp; B.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepTitle ), jamonWriter);
    jamonWriter.write("</h2>\n<p>");
    // the description is emitted unescaped so that it may carry markup
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( stepDescription ), jamonWriter);
    jamonWriter.write("</p>\n");
  }

}
