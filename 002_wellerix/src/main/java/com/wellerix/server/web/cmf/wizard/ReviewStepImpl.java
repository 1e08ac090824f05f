/*
 * Writes the review step's heading and an empty form inside the shared wizard-step wrapper,
 * defaulting an unset title first.
 */
package com.wellerix.server.web.cmf.wizard;

import com.wellerix.server.web.common.I18n;

public class ReviewStepImpl extends WizardStepBaseImpl implements ReviewStep.Intf
{

  /**
   * Called before the fields are set; fills in the localized label.reviewChanges text only when
   * the caller never called setTitle.
   */
  protected static ReviewStep.ImplData __jamon_setOptionalArguments(ReviewStep.ImplData p_implData)
  {
    if (! p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle(I18n.t("label.reviewChanges"));
    }
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  final private String title;

  public ReviewStepImpl(org.jamon.TemplateManager p_templateManager, ReviewStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    title = p_implData.getTitle();
  }

  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
    // The heading holds the escaped title and a spinner bound to isRunning; the form is written
    // empty.
    jamonWriter.write("<i data-bind=\"spinner: { spin: isRunning }\"></i></h2>\n<form class=\"cmfConfig content\"></form>\n");
  }

}
