/*
 * Builds the repository-location form. It first computes two URLs from VersionData, then writes a
 * heading and an install tip. After that it writes one radio button for each
 * CDHResources.CMRelease constant. Two constants receive extra blocks: MATCHING gets a hint
 * showing the public archive URL, and CUSTOM gets a URL text box. The chosen value binds to the
 * client-side cmRelease observable, and the custom URL binds to cmCustomUrl.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.paywall.PaywallHelper;

public class CMPackageSelectionImpl
  extends org.jamon.AbstractTemplateImpl
  implements CMPackageSelection.Intf
{
  
  protected static CMPackageSelection.ImplData  __jamon_setOptionalArguments(CMPackageSelection.ImplData p_implData)
  {

    return p_implData;
  }

  public CMPackageSelectionImpl(org.jamon.TemplateManager p_templateManager, CMPackageSelection.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Local base from which the placeholder and the example custom URL are built.
    String CUSTOM_REPO_BASE = "http://LOCAL_SERVER/cloudera-repos";
    // Example: if major() is 7 and getVersion() is "7.1.0", the result is CUSTOM_REPO_BASE +
    // "/cm7/7.1.0".
    String CUSTOM_CM_REPO_URL = CUSTOM_REPO_BASE + "/cm" + VersionData.getRelease().major()
        + "/" + VersionData.getVersion();
    // Uses PaywallHelper's archive base URL for the current release plus "/cm" and the major
    // number. Unlike the custom URL, it has no full-version segment.
    String PUBLIC_CM_REPO_URL = new PaywallHelper().getBaseArchiveUrl(VersionData.getRelease()) 
        + "/cm" + VersionData.getRelease().major();
    jamonWriter.write("<h3>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.stepCMRelease")), jamonWriter); jamonWriter.write("</h3>\n\n<p>");
    // The translation receives the version string and the build number as a string, and is written
    // with NONE escaping, so its HTML is kept.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.installAgent.tip", VersionData.getVersion(), VersionData.getBuildNumber().toString())), jamonWriter); jamonWriter.write("</p>\n\n<div class=\"form-horizontal\">\n  <div class=\"form-group\">\n    <label class=\"control-label\">\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.repositoryLocation")), jamonWriter); jamonWriter.write("\n    </label>\n\n    ");
    // Radios follow the enum's declaration order. Constants other than MATCHING and CUSTOM get
    // only the radio and its label.
    for (CDHResources.CMRelease r: CDHResources.CMRelease.values()) {
      jamonWriter.write("\n      <div class=\"controls\">\n        <div class=\"radio\">\n          <label>\n            <input type=\"radio\" name=\"cmRelease\" value=\"");
      // The enum name is the submitted value, and STRICT_HTML escaping keeps it safe inside the
      // attribute quotes.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(r.name()), jamonWriter); jamonWriter.write("\" data-bind=\"checked: cmRelease\" /> ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t(r.getLabel())), jamonWriter); jamonWriter.write("\n          </label>\n        </div>\n      </div>\n      ");
      // Matched by string name, so renaming the constant silently drops this hint.
      if (r.name().equals("MATCHING")) {
        jamonWriter.write("\n      <div class=\"controls\">\n        <p class=\"help-block\">");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.publicRepo.tip", PUBLIC_CM_REPO_URL)), jamonWriter); jamonWriter.write("</p>\n      </div>\n      ");
      }
      jamonWriter.write("\n\n      ");
      // The Knockout expressions below compare cmRelease() with the literal 'CUSTOM', so the enum
      // name and the client bindings must stay in step.
      if (r.name().equals("CUSTOM")) {
        jamonWriter.write("\n      <div class=\"controls\" data-bind=\"visible: cmRelease() === 'CUSTOM', css: { 'has-error': !isCmCustomUrlValid() }\">\n        <!-- ko component: { name: 'cui-firefoxPasswordFormFix' } --><!-- /ko -->\n        <input type=\"text\" name=\"cmCustomUrl\" placeholder=\"");
        // The computed custom URL serves only as the placeholder and the example; the field starts
        // empty and takes its value from cmCustomUrl.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CUSTOM_CM_REPO_URL), jamonWriter); jamonWriter.write("\" class=\"form-control\" data-bind=\"value: cmCustomUrl, enable: cmRelease() === 'CUSTOM', css: {required: cmRelease() === 'CUSTOM'} \"/>\n        <p class=\"help-block\">\n          <span data-bind=\"visible: isCmCustomUrlEmpty()\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.customRepo.empty")), jamonWriter); jamonWriter.write("<br/></span>\n          ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.example")), jamonWriter); jamonWriter.write(": <code>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CUSTOM_CM_REPO_URL), jamonWriter); jamonWriter.write("</code><br/>\n          ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.customRepo.tip")), jamonWriter); jamonWriter.write("<br/>\n          ");
        // The help link comes from CmfPath.Help for the "cm-custom-repo" topic, and the sentence
        // is written unescaped so the link markup survives.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.learnMoreAt", com.wellerix.server.web.cmf.CmfPath.Help.generateTinyUrlWithMajor("cm-custom-repo"), com.wellerix.server.web.common.I18n.t("message.wizard.customRepository"))), jamonWriter); jamonWriter.write("\n        </p>\n      </div>\n      ");
      }
      jamonWriter.write("\n    ");
    }
    // Closes the form-group and form-horizontal divs that were opened before the loop.
    jamonWriter.write("\n  </div>\n</div>\n");
  }


}
