/*
 * Writes the review-allocation step body: a translated heading followed by an empty Knockout
 * template binding that the browser fills with the 'tmpl-rman-allocation-main-content' template.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ReviewAllocationStepImpl
  extends WizardStepBaseImpl
  implements ReviewAllocationStep.Intf
{
  /**
   * Defines no defaults of its own; it only applies WizardStepBaseImpl's before the parent
   * constructor receives the data.
   */
  protected static ReviewAllocationStep.ImplData __jamon_setOptionalArguments(ReviewAllocationStep.ImplData p_implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ReviewAllocationStepImpl(TemplateManager p_templateManager, ReviewAllocationStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reviewChanges")), jamonWriter);
    // The server emits only the comment pair. Knockout renders the named template into it on the
    // client, bound to the allocation property of the current binding context.
    jamonWriter.write("</h2>\n\n<!-- ko template: {name: 'tmpl-rman-allocation-main-content', data: $data.allocation} --><!-- /ko -->\n");
  }
}
