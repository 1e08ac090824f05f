/*
 * Writes the HTML body of the repository selection step into the writer. It starts with a
 * localized heading, then a "well" div holding three nested templates rendered in order. The
 * showCustom value copied from ImplData is passed to the second and third of these.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;

public class AddHostsWizardCDHSelectionImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.AddHostsWizardCDHSelection.Intf
{
  
  protected static AddHostsWizardCDHSelection.ImplData __jamon_setOptionalArguments(AddHostsWizardCDHSelection.ImplData p_implData)
  {
    return p_implData;
  }
  
  public AddHostsWizardCDHSelectionImpl(org.jamon.TemplateManager p_templateManager, AddHostsWizardCDHSelection.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The value is copied once here, so changes made to the ImplData after construction are not
    // seen by this instance.
    showCustom = p_implData.getShowCustom();
  }
  
  private final boolean showCustom;
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<!-- CDH, Impala, and CM Repository -->\n<h1>");
    // The translated text is HTML-escaped, so any markup characters in it appear literally on the
    // page.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepCDHDesc")), jamonWriter);
    jamonWriter.write("</h1>\n\n<div class=\"well\">\n    ");
    // Each nested template shares this manager and uses renderNoFlush, so only the outermost
    // render flushes.
    com.wellerix.server.web.cmf.wizard.hosts.CDHVersionSelection cdhVersionSelection = new com.wellerix.server.web.cmf.wizard.hosts.CDHVersionSelection(getTemplateManager());
    cdhVersionSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    ");
    com.wellerix.server.web.cmf.wizard.hosts.CDHPackageSelection cdhPackageSelection = new com.wellerix.server.web.cmf.wizard.hosts.CDHPackageSelection(getTemplateManager());
    cdhPackageSelection.renderNoFlush(jamonWriter,showCustom);
    jamonWriter.write("\n    ");
    com.wellerix.server.web.cmf.wizard.hosts.CMPackageSelection cmPackageSelection = new com.wellerix.server.web.cmf.wizard.hosts.CMPackageSelection(getTemplateManager());
    cmPackageSelection.renderNoFlush(jamonWriter,showCustom);
    jamonWriter.write("\n</div><!-- end of .well -->\n<!-- end of CDH, Impala, and CM Repository -->\n");
  }
  
}
