/*
 * Writes the end-trial confirmation dialog: an escaped title, one confirmation paragraph, and a
 * footer with an end-trial link followed by the inherited cancel button. As in the start dialog,
 * optional settings get their defaults before the superclass constructor runs and are then copied
 * into final fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LicenseEndTrialDialogImpl
  extends ModalDialogBaseImpl
  implements LicenseEndTrialDialog.Intf
{
  private final boolean focusFooterButton;
  private final boolean destroyOnClose;
  private final boolean defaultVisible;
  private final boolean showCloseButton;
  
  /**
   * Uses the same defaults as the trial-start dialog: footer focus and the close button on,
   * destroy-on-close and initial visibility off. They apply only where the caller set nothing, and
   * come before ModalDialogBaseImpl adds its own.
   */
  protected static LicenseEndTrialDialog.ImplData __jamon_setOptionalArguments(LicenseEndTrialDialog.ImplData p_implData)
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
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public LicenseEndTrialDialogImpl(org.jamon.TemplateManager p_templateManager, LicenseEndTrialDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    focusFooterButton = p_implData.getFocusFooterButton();
    destroyOnClose = p_implData.getDestroyOnClose();
    defaultVisible = p_implData.getDefaultVisible();
    showCloseButton = p_implData.getShowCloseButton();
  }
  

  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<a href=\"");
    // The end link targets the license trialEnd action, with the license settings URL (built with
    // null parameters) as its returnUrl. Strict HTML escaping keeps the URL valid inside the
    // quoted attribute.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.License.buildGetUrl("trialEnd", ImmutableMap.of("returnUrl", CmfPath.License.buildGetUrl("settings", null)))), jamonWriter);
    jamonWriter.write("\"\n    class=\"btn btn-danger end-trial-btn\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</a>\n");
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // Unlike the other messages in this dialog, the title label is HTML-escaped.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.endTrial")), jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>");
    // The confirmation text is written unescaped, so any markup in the translation is kept.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.license.trial.endConfirmation")), jamonWriter);
    jamonWriter.write("</p>\n\n");
  }
}
