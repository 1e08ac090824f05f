/*
 * Supplies the review-changes step body that Jamon template inheritance places inside the
 * WizardStepBaseImpl layout. It writes a translated heading and a form with an empty
 * #reviewChanges div, then the caller's extraQuestions fragment inside that form.
 */
package com.wellerix.server.web.cmf.wizard.common;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AcceptChangesStepImpl
  extends WizardStepBaseImpl
  implements AcceptChangesStep.Intf
{
    
  private final AcceptChangesStep.Fragment_extraQuestions extraQuestions;
  
  /**
   * This template adds no optional arguments of its own, so only the base template's defaults are
   * applied.
   */
  protected static AcceptChangesStep.ImplData __jamon_setOptionalArguments(AcceptChangesStep.ImplData p_implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AcceptChangesStepImpl(TemplateManager p_templateManager, AcceptChangesStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    extraQuestions = p_implData.getExtraQuestions();
  }
  
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reviewChanges")), jamonWriter);
    jamonWriter.write("</h2>\n<form class=\"cmfConfig\">\n    <div id=\"reviewChanges\">\n    </div>\n    ");
    // The proxy stores the fragment before construction. A null fragment would throw
    // NullPointerException at this call.
    extraQuestions.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</form>");
  }

}
