/*
 * Writes the finish step body: a localized title as a heading, followed by a localized completion
 * message inside a well. The step holds no state of its own beyond what the parent step keeps.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class UpgradeHostsFinishStepImpl
  extends WizardStepBaseImpl
  implements UpgradeHostsFinishStep.Intf
{
  protected static UpgradeHostsFinishStep.ImplData __jamon_setOptionalArguments(UpgradeHostsFinishStep.ImplData p_implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public UpgradeHostsFinishStepImpl(TemplateManager p_templateManager, UpgradeHostsFinishStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.wizard.finishedStep.title")), jamonWriter);
    jamonWriter.write("</h2>\n\n<div class=\"well\">\n    <p>");
    // Unlike the heading, the completion message is written with no escaping, so any markup in the
    // localized text reaches the page as HTML.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.upgradeWizard.stepFinish.youHaveSuccessfully")), jamonWriter);
    jamonWriter.write("</p>\n</div>\n");
  }
}
