/*
 * Writes the finishing upgrade step as a localized heading, which is HTML-escaped, followed by a
 * localized body paragraph written unescaped. Only the base step's optional-argument defaults are
 * applied.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;

public class UpgradeCMFinishStepImpl extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl implements UpgradeCMFinishStep.Intf
{
  protected static UpgradeCMFinishStep.ImplData __jamon_setOptionalArguments(UpgradeCMFinishStep.ImplData p_implData)
  {
    // This step has no optional arguments of its own, so only the base step's defaults are filled
    // in.
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public UpgradeCMFinishStepImpl(org.jamon.TemplateManager p_templateManager, UpgradeCMFinishStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepFinishDesc") ), jamonWriter);
    jamonWriter.write("</h2>\n<p>");
    // Escaping.NONE lets the body message keep any markup it contains.
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepFinishBody") ), jamonWriter);
    jamonWriter.write("</p>\n");
  }
}
