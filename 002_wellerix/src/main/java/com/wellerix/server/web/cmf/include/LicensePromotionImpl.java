/*
 * Shows administrators a single link to the license settings page and shows other users nothing.
 * The begin-trial offer wins whenever its flag is set. The upgrade link appears only when both the
 * end-trial flag and the countdown flag are true. For example, with showBeginTrial false,
 * showEndTrial true and showTrialCountDown false, an admin gets only a newline.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

public class LicensePromotionImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.LicensePromotion.Intf
{

  private final boolean showBeginTrial;
  private final boolean showEndTrial;
  private final boolean showTrialCountDown;
  private final int durationDays;
  private final int trialDaysLeft;

protected static LicensePromotion.ImplData __jamon_setOptionalArguments(LicensePromotion.ImplData p_implData)
{
  return p_implData;
  }

  public LicensePromotionImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.LicensePromotion.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    showBeginTrial = p_implData.getShowBeginTrial();
    showEndTrial = p_implData.getShowEndTrial();
    showTrialCountDown = p_implData.getShowTrialCountDown();
    durationDays = p_implData.getDurationDays();
    trialDaysLeft = p_implData.getTrialDaysLeft();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
                                                             // The URL is built before the admin check, so it is
                                                             // computed even when nothing is written.
                                                             final String settingsUrl = CmfPath.License.buildGetUrl("settings", null);
if (CurrentUser.isAdmin()) {
  jamonWriter.write("\n  ");
if (showBeginTrial) {
  jamonWriter.write("\n    <a href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( settingsUrl), jamonWriter);
  jamonWriter.write("\" class=\"showTooltip btn btn-link\" title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.upgradeToTrial.title")), jamonWriter);
  jamonWriter.write("\">");
      // The trial length is turned into text for the message, so durationDays 60 becomes "60". The
      // message is written without escaping, so any markup in the translated text reaches the page
      // as it is.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.upgradeToTrial", String.valueOf(durationDays))), jamonWriter);
  jamonWriter.write("</a>\n  ");
} else if (showEndTrial && showTrialCountDown) {
  jamonWriter.write("\n    <a href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( settingsUrl), jamonWriter);
  jamonWriter.write("\" class=\"showTooltip btn btn-link\" title=\"");
      // trialDaysLeft feeds the tooltip title here, which is escaped, while the link text at the
      // next step is written raw.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.upgradeToEnterprise.title", String.valueOf(trialDaysLeft))), jamonWriter);
  jamonWriter.write("\">");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.upgradeToEnterprise")), jamonWriter);
  jamonWriter.write("</a>\n  ");
}
  jamonWriter.write("\n");
}
  }

}
