/*
 * Produces the HTML of the trial-start dialog: a title stating the trial length, a body that lists
 * enterprise features with the trial and product-link notices, and a footer with a start link and
 * the inherited cancel button. The constructor first fills unset optional arguments with defaults,
 * then copies every argument from ImplData into final fields, so the title, body and footer
 * methods read only those fields. The body embeds LicenseEnterpriseEdition, rendered through the
 * same template manager.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LicenseBeginTrialDialogImpl
  extends ModalDialogBaseImpl
  implements LicenseBeginTrialDialog.Intf
{
  private final boolean focusFooterButton;
  private final boolean destroyOnClose;
  private final boolean defaultVisible;
  private final boolean showCloseButton;
  private final int durationDays;
  private final String productUrl;
  
  /**
   * Fills in only the optional settings the caller left unset: footer focus and the close button
   * are on, while destroy-on-close and initial visibility are off.
   */
  protected static LicenseBeginTrialDialog.ImplData __jamon_setOptionalArguments(LicenseBeginTrialDialog.ImplData p_implData)
  {
    if (!p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(true);
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getShowCloseButton__IsNotDefault())
    {
      p_implData.setShowCloseButton(true);
    }
    // Runs after the four defaults above, then lets ModalDialogBaseImpl apply its own defaults to
    // the same ImplData.
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public LicenseBeginTrialDialogImpl(org.jamon.TemplateManager p_templateManager, LicenseBeginTrialDialog.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so they are in place before the superclass
    // constructor runs and before the field copies below read ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    focusFooterButton = p_implData.getFocusFooterButton();
    destroyOnClose = p_implData.getDestroyOnClose();
    defaultVisible = p_implData.getDefaultVisible();
    showCloseButton = p_implData.getShowCloseButton();
    // These hold 0 and null if the proxy's setters were never called; renderNoFlush always calls
    // both setters first.
    durationDays = p_implData.getDurationDays();
    productUrl = p_implData.getProductUrl();
  }
  

  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<a href=\"");
    // The start link points at the license trialBegin action, with the upgrade wizard's finish
    // step as its returnUrl. The whole URL is written with strict HTML escaping because it sits
    // inside a quoted attribute.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.License.buildGetUrl("trialBegin", ImmutableMap.of("returnUrl", CmfPath.UpgradeWizard.absolute("finish")))), jamonWriter);
    jamonWriter.write("\"\n    class=\"btn btn-primary begin-trial-btn\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</a>\n");
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The message is formatted with the day count as its one argument, so durationDays 30 becomes
    // "30". Escaping.NONE writes the translated text verbatim, so markup in it reaches the page.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.upgradeToTrial", new String[] { String.valueOf(durationDays) })), jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.info.trial")), jamonWriter);
    jamonWriter.write("</p>\n\n");
    // A fresh LicenseEnterpriseEdition shares this template's manager and writes its feature list
    // into the same Writer without flushing.
    LicenseEnterpriseEdition enterpriseEdition = new LicenseEnterpriseEdition(getTemplateManager());
    enterpriseEdition.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n<p>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.legend")), jamonWriter);
    jamonWriter.write("</p>\n\n<p>");
    // "" + durationDays yields the same decimal string as String.valueOf in the title. The next
    // message takes productUrl as its single argument.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.additionalInfo.trial", new String[] { "" + durationDays })), jamonWriter);
    jamonWriter.write("</p>\n\n<p>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.enterpriseFeatures.additionalInfo", new String[] { productUrl })), jamonWriter);
    jamonWriter.write("</p>\n\n");
  }
}
