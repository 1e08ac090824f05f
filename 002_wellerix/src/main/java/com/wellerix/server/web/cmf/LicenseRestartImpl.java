/*
 * Writes the restart-server wizard page: a localized heading, two tip paragraphs, a fixed shell
 * command, a spinner with two status labels, and a script that starts a client-side page module
 * with the container selector and the return URL. The constructor fills defaults for optional
 * arguments before the superclass sees the data. It then copies loggedIn and returnUrl into final
 * fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

public class LicenseRestartImpl
  extends WizardBaseImpl
  implements LicenseRestart.Intf
{

  /**
   * Sets loggedIn to false only when the caller left it at its default, then lets WizardBaseImpl
   * fill its own optional arguments. Returning the holder lets the constructor pass it straight
   * into super(), which must be the first statement.
   */
  protected static LicenseRestart.ImplData __jamon_setOptionalArguments(LicenseRestart.ImplData p_implData)
  {
    if (! p_implData.getLoggedIn__IsNotDefault())
    {
      p_implData.setLoggedIn(false);
    }
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }


  public LicenseRestartImpl(org.jamon.TemplateManager p_templateManager, LicenseRestart.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // This runs after __jamon_setOptionalArguments, so loggedIn is false unless the caller set it.
    loggedIn = p_implData.getLoggedIn();
    returnUrl = p_implData.getReturnUrl();
  }
  private final boolean loggedIn;
  private final String returnUrl;

  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
jamonWriter.write("<div id=\"Main\">\n    <div class=\"Wizard container\">\n        <h1>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.license.restartServer") ), jamonWriter);
        jamonWriter.write("</h1>\n\n        <p>");
        // The two tip messages are written with no escaping, so any markup in the translated text
        // reaches the page as HTML. The heading and the status labels are HTML-escaped instead.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.restartServerTip1") ), jamonWriter);
        jamonWriter.write("</p>\n        <p>");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.license.restartServerTip2") ), jamonWriter);
        jamonWriter.write("</p>\n        <p><pre><strong>service cloudera-scm-server restart</strong></pre></p>\n        <p>\n            <i class=\"IconSpinner24x24\"></i>\n            <strong data-bind=\"visible: restarting\" style=\"display: none\"> ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restarting") ), jamonWriter);
        // The browser decides which of the two labels shows, through the restarting observable
        // that the script below binds; both labels start hidden.
        jamonWriter.write("...</strong>\n            <strong data-bind=\"visible: !restarting()\" style=\"display: none\"> ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.waitingForUserToRestart") ), jamonWriter);
        jamonWriter.write("...</strong>\n        </p>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/LicenseRestart\"\n], function(LicenseRestart) {\n    jQuery(function($){\n        var options = {\n            container: \"#Main\",\n            returnUrl: \"");
        // returnUrl sits inside a double-quoted JavaScript string, so it gets JavaScript escaping
        // rather than HTML escaping.
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( returnUrl ), jamonWriter);
        jamonWriter.write("\"\n        };\n        var module = new LicenseRestart(options);\n        module.applyBindings();\n    });\n});\n</script>\n");

  }

  /**
   * The page title reuses the heading label and ends with a newline.
   */
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.license.restartServer") ), jamonWriter);
jamonWriter.write("\n");

  }

}
