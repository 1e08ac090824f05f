/*
 * Writes either a titled heading or a large placeholder spinner, plus an optional message
 * paragraph, inside the shared wizard-step wrapper.
 */
package com.wellerix.server.web.cmf.wizard;

public class WizardHiddenStepBaseImpl extends WizardStepBaseImpl implements WizardHiddenStepBase.Intf
{

  /**
   * Unset title or message becomes null, which child_render_1 treats as absent.
   */
  protected static WizardHiddenStepBase.ImplData __jamon_setOptionalArguments(WizardHiddenStepBase.ImplData p_implData)
  {
    if (! p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle(null);
    }
    if (! p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage(null);
    }
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  final private String title;

  final private String message;

  public WizardHiddenStepBaseImpl(org.jamon.TemplateManager p_templateManager, WizardHiddenStepBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    title = p_implData.getTitle();
    message = p_implData.getMessage();
  }

  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Title decides between the heading and the placeholder: with title "Saving" and message null
    // only the heading with a small spinner is written; with title null and message "Wait" the
    // paragraph and then the placeholder are written.
    if (title != null)
    {
      jamonWriter.write("\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
      jamonWriter.write(" <i aria-hidden=\"true\" class=\"cui-spinner cui-spinner-xs\"></i></h2>\n");
    }
    jamonWriter.write("\n");
    if (message != null)
    {
      jamonWriter.write("\n<p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    jamonWriter.write("\n");
    if (title == null)
    {
      jamonWriter.write("\n<div class=\"cmf-body-placeholder\" style=\"top: 20vh\">\n  <i aria-hidden=\"true\" class=\"cui-spinner cui-spinner-xl\"></i>\n</div>\n");
    }
    jamonWriter.write("\n");
  }

}
