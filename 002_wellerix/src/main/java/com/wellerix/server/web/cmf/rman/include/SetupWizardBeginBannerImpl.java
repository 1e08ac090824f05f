/*
 * Writes the setup-wizard banner as one HTML paragraph holding a translated message.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class SetupWizardBeginBannerImpl
  extends AbstractTemplateImpl
  implements SetupWizardBeginBanner.Intf
{
  private final DbCluster cluster;
  
  /**
   * There are no optional arguments to default, so the data passes through unchanged.
   */
  protected static SetupWizardBeginBanner.ImplData __jamon_setOptionalArguments(SetupWizardBeginBanner.ImplData p_implData)
  {
    return p_implData;
  }
  
  public SetupWizardBeginBannerImpl(TemplateManager p_templateManager, SetupWizardBeginBanner.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>");
    // Escaping.NONE writes the translation verbatim, so HTML tags in the message become markup
    // inside the paragraph instead of escaped text.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.rman.setupWizardBeginBanner.text")), jamonWriter);
    jamonWriter.write("</p>\n");
  }
}
