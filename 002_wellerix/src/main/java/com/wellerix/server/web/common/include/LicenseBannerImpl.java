/*
 * Renders the license banner markup for the web UI in one of two modes. When LicenseData reports
 * that a license update is needed, it writes only a script that sends the browser to the license
 * page, unless the current path contains '/cmf' followed by a whitelisted entry. Otherwise it
 * checks the TrialManager bean first, then the license's expiration and deactivation dates, and
 * chooses an alert style from the days left. renderNoFlush picks the style and renderExpireWarning
 * picks the message text, writing nothing visible for a license named "Trial License".
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.License;
import com.wellerix.server.web.common.I18n;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

public class LicenseBannerImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.include.LicenseBanner.Intf
{
  
  /**
   * Sets no defaults and hands back the same ImplData, so the constructor passes it unchanged to
   * the superclass.
   */
  protected static com.wellerix.server.web.common.include.LicenseBanner.ImplData __jamon_setOptionalArguments(final com.wellerix.server.web.common.include.LicenseBanner.ImplData p_implData)
  {
    
    return p_implData;
  }
  
  public LicenseBannerImpl(final org.jamon.TemplateManager p_templateManager, final com.wellerix.server.web.common.include.LicenseBanner.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // When an update is needed, the only output is the redirect script; the else branch is the
    // only place banners are drawn.
    if (LicenseData.needToUpdateLicense()) {
      jamonWriter.write("\n  ");
      com.wellerix.server.cmf.TrialManager trialMgr = com.wellerix.server.web.cmf.AppContext.getBeanByClass(com.wellerix.server.cmf.TrialManager.class);
      String returnUrl = null;
            
      // The express wizard becomes the return URL only for an unlicensed server whose trial was
      // never started, viewed by a user holding AUTH_CREATE_CLUSTER; in every other case
      // buildLicensePageUrl receives null.
      if ((LicenseData.getState() == LicenseData.State.UNLICENSED) &&
          !trialMgr.hasTried() &&
          com.wellerix.server.web.common.CurrentUser.hasGlobalAuthority("AUTH_CREATE_CLUSTER")) {
        returnUrl = com.wellerix.server.web.cmf.CmfPath.ExpressWizard.absolute("wizard");
      }
      String licenseUrl = com.wellerix.server.web.cmf.CmfPath.License.buildLicensePageUrl(returnUrl);
      jamonWriter.write("<script type=\"text/javascript\">\n    var whiteList = ");
      // The whitelist is serialized to JSON and written unescaped, so the script sees a real array
      // literal rather than a quoted string.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.enterprise.JsonUtil2.valueAsString(com.wellerix.server.web.cmf.CmfPath.LICENSE_WHITELIST)), jamonWriter);
      // The match is a substring test, so an entry "/x" exempts any pathname containing "/cmf/x",
      // including deeper paths under it.
      jamonWriter.write(";\n    var mustRedirectToLicensePage = true;\n    for (var i = 0; i < whiteList.length; i++) {\n      if (window.location.pathname.indexOf('/cmf' + whiteList[i]) !== -1) {\n        mustRedirectToLicensePage = false;\n        break;\n      }\n    }\n    if (mustRedirectToLicensePage) {\n      window.location.href = '");
      // JavaScript escaping is needed because the URL lands inside a single-quoted string literal
      // in the script.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(licenseUrl), jamonWriter);
      jamonWriter.write("';\n    }\n  </script>\n");
    } else {
      jamonWriter.write("\n  ");
 
    License license = LicenseData.getLicense();
    // This trial manager is a separate local from the one in the redirect branch, which goes out
    // of scope there.
    com.wellerix.server.cmf.TrialManager trialMgr = com.wellerix.server.web.cmf.AppContext.getBeanByClass(com.wellerix.server.cmf.TrialManager.class);
    boolean trialIsOn = trialMgr.isOn();
    int trialDaysLeft = trialMgr.getDaysLeft();
        
    // Day counts are measured from midnight UTC today, not from the current time, so the result
    // stays the same all day.
    DateTime startOfToday = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay();
    DateTime expirationDate = license != null ? license.getExpirationDate() : null;
    DateTime deactivationDate = license != null ? license.getDeactivationDate() : null;
    // Both day counts below add one day to the end date, so the end date itself
    // still counts as a remaining day.
            
    if (trialIsOn && trialDaysLeft <= 14) {
      // An active trial with 14 or fewer days left takes precedence over any license expiration
      // banner, even if the license dates are set.
      jamonWriter.write("\n  <div class=\"alert alert-danger cmf-banner\">\n    <i class=\"fa fa-exclamation-circle text-danger\"></i>\n    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.I18n.t("message.license.trial.login.title", trialDaysLeft) ), jamonWriter);
      jamonWriter.write("\n    <p>");
      // NONE escaping means any markup in the translated message or in the CONTACT_SALES value
      // reaches the page as is.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.license.trial.login.message", com.wellerix.server.web.cmf.CmfPath.CONTACT_SALES) ), jamonWriter);
      jamonWriter.write("</p>\n  </div>\n  ");
    } else if (expirationDate != null && deactivationDate != null) {
      jamonWriter.write("\n    ");
 
      // Example: an expiration at midnight UTC today gives 1, which falls in the 14-day tier; one
      // at midnight UTC yesterday gives 0, which is the expired tier.
      int days = 
        Days.daysBetween(startOfToday, expirationDate.plusDays(1)).getDays();
      int daysToDeactivation = 
        Days.daysBetween(startOfToday, deactivationDate.plusDays(1)).getDays();

      // Tiers are 0 or less for expired, 1 to 14 for danger, 15 to 30 for warning and 31 to 60 for
      // info; above 60 no banner is written, so 20 days gives the warning style.
      if (days <= 0) {
        jamonWriter.write("\n      ");
        __jamon_innerUnit__renderExpireWarning(jamonWriter, "cmf-license-expired cmf-banner", "fa fa-exclamation-circle", days, daysToDeactivation);
        jamonWriter.write("\n    ");
      } else if (days <= 14) {
        jamonWriter.write("\n      ");
        __jamon_innerUnit__renderExpireWarning(jamonWriter, "alert alert-danger cmf-banner", "fa fa-exclamation-circle text-danger", days, daysToDeactivation);
        jamonWriter.write("\n    ");
      } else if (days <= 30) {
        jamonWriter.write("\n      ");
        __jamon_innerUnit__renderExpireWarning(jamonWriter, "alert alert-warning cmf-banner", "fa fa-exclamation-circle text-warning", days, daysToDeactivation);
        jamonWriter.write("\n    ");
      } else if (days <= 60) {
        jamonWriter.write("\n      ");
        __jamon_innerUnit__renderExpireWarning(jamonWriter, "alert alert-info cmf-banner", "fa fa-info-circle text-info", days, daysToDeactivation);
        jamonWriter.write("\n    ");
      }
      jamonWriter.write("\n  ");
    }
    jamonWriter.write("\n");
  }
  
  jamonWriter.write("\n\n");
  }
  

  /**
   * Writes a banner only for a non-null license whose name is not "Trial License", and otherwise
   * just a newline. The class strings are strictly HTML-escaped into attributes, while the chosen
   * message is written unescaped.
   */
  private void __jamon_innerUnit__renderExpireWarning(final java.io.Writer jamonWriter, final String divClass, final String iconClass, final int daysToExpiration, final int daysToDeactivation)
    throws java.io.IOException
  {
    License license = LicenseData.getLicense();
    String renewEmail = com.wellerix.server.web.cmf.license.LicenseRenewHelper.getRenewEmail();
    // The renew link and the renew email are the first two arguments of every message below.
    String renewEmailLink = com.wellerix.server.web.cmf.license.LicenseRenewHelper.getRenewEmailLinkFromLicense(license);
    
    if (license != null && !"Trial License".equals(license.getName())) {
      jamonWriter.write("\n<div class=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( divClass ), jamonWriter);
      jamonWriter.write("\">\n  <span class=\"cmf-license-message\">\n    <i class=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( iconClass ), jamonWriter);
      jamonWriter.write("\"></i>\n    ");
        
      // Above this threshold the messages take no deactivation count, only the expiration state.
      if (daysToDeactivation > 1000000) {
        jamonWriter.write("\n       ");
        
        // Day counts reach I18n as strings through concatenation with the empty string.
        if (daysToExpiration > 0) {
          jamonWriter.write("\n         ");
          org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.perpetual.expirationWarningWithDays", renewEmailLink, renewEmail, "" + daysToExpiration) ), jamonWriter);
          jamonWriter.write("\n       ");
        } else {
          jamonWriter.write("\n         ");
          org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.perpetual.expirationError", renewEmailLink, renewEmail) ), jamonWriter);
          jamonWriter.write("\n       ");
        }
        jamonWriter.write("\n    ");
      } else {
        jamonWriter.write("\n      ");
        
        if (daysToExpiration > 0) {
          jamonWriter.write("\n        ");
          org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.expirationWarningWithDays", renewEmailLink, renewEmail, "" + daysToExpiration, "" + daysToDeactivation) ), jamonWriter);
          jamonWriter.write("\n      ");
        } else {
          jamonWriter.write("\n        ");
          // Once the license has expired, a positive deactivation count still shows how many days
          // remain. For example, 0 days to expiration and 5 to deactivation gives expirationError
          // with "5", while 0 or less gives deactivationError.
          if (daysToDeactivation > 0) {
            jamonWriter.write("\n          ");
            org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.expirationError", renewEmailLink, renewEmail, "" + daysToDeactivation) ), jamonWriter);
            jamonWriter.write("\n        ");
          } else {
            jamonWriter.write("\n          ");
            org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.deactivationError", renewEmailLink, renewEmail) ), jamonWriter);
            jamonWriter.write("\n        ");
          }
          jamonWriter.write("\n      ");
        }
        jamonWriter.write("\n    ");
      } // 1M days turns into perpetual license.
      jamonWriter.write("\n  </span>\n</div>\n");
    } // If trial license, no need for banners
    jamonWriter.write("\n");
  }
}
