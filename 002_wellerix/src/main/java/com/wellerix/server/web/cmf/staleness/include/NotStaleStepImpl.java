/*
 * Writes the step as an empty heading followed by an info alert that holds the localized
 * clusterNotStale message.
 */
package com.wellerix.server.web.cmf.staleness.include;

import com.wellerix.server.web.common.I18n;

public class NotStaleStepImpl
  extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl
  implements NotStaleStep.Intf
{
  
  /**
   * Declares no optional arguments of its own, so only the base step's defaults are applied.
   */
  protected static NotStaleStep.ImplData __jamon_setOptionalArguments(NotStaleStep.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public NotStaleStepImpl(org.jamon.TemplateManager p_templateManager, NotStaleStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2></h2>\n<div class=\"alert alert-info\">\n    ");
    // Escaping the translated text keeps markup characters in a translation from breaking the
    // page.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.staleness.clusterNotStale") ), jamonWriter);
    jamonWriter.write("\n</div>");
    return;
  }
  
}
