/*
 * Writes the body of the disabled-license page: a welcome heading, an activation note, the nested
 * LicenseForm and a note for those without a license. A script then follows that starts the client
 * license-status module with a restart URL.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

public class DisabledLicenseImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements DisabledLicense.Intf
{
  protected static DisabledLicense.ImplData __jamon_setOptionalArguments(DisabledLicense.ImplData p_implData)
  {
    // Defaults loggedIn to false unless a caller set it, before WizardBase's defaults run.
    if (!p_implData.getLoggedIn__IsNotDefault())
    {
      p_implData.setLoggedIn(false);
    }
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final boolean loggedIn;
  public DisabledLicenseImpl(org.jamon.TemplateManager p_templateManager, DisabledLicense.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.loggedIn = p_implData.getLoggedIn();
  }
  
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"Main\">\n    <div class=\"Wizard container\">\n        <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.uploadLicense.welcome")), jamonWriter);
    jamonWriter.write("</h1>\n        <div class=\"well\">\n            <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.uploadLicense.activate")), jamonWriter);
    jamonWriter.write("</p>\n            ");
    // The nested form is built on the same template manager and writes into the same writer, so
    // its markup lands inside the well div.
    com.wellerix.server.web.cmf.include.LicenseForm licenseForm = new com.wellerix.server.web.cmf.include.LicenseForm(getTemplateManager());
    licenseForm.renderNoFlush(jamonWriter);
    jamonWriter.write("\n        </div>\n        <div class=\"alert alert-info alert-standalone\">\n            ");
    // Written with Escaping.NONE, so markup from the message and the support link is emitted
    // as-is.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.uploadLicense.doNotHave", CmfPath.getSupportLink())), jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n");
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/LicenseStatus\"\n], function(LicenseStatus) {\n    jQuery(function($){\n        var options = {\n            restartUrl: \"");
    // The restart URL is built with a null target and escaped for use inside a double-quoted
    // script string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.License.buildGetUrl("restart", null)), jamonWriter);
    jamonWriter.write("\"\n        };\n        var module = new LicenseStatus(options);\n    });\n});\n</script>\n");
  }
}
