/*
 * Renders the welcome step of an express setup wizard as HTML: a heading, a localized list of the
 * components the installer deploys, a Continue form, a hidden help dialog and a small analytics
 * script. The constructor first fills in defaults for any optional arguments the caller left
 * unset, then hands the data to the wizard base, which drives the page layout. The base's
 * rendering calls child_render_3 to emit this page's body. Every visible string comes from I18n.t
 * lookups, so wording changes belong in the message bundles, not here.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;

public class ExpressWizardWelcomeImpl extends
                               com.wellerix.server.web.cmf.WizardBaseImpl
  implements com.wellerix.server.web.cmf.ExpressWizardWelcome.Intf
{

  private final String msg;
  private final boolean error;

  /**
   * Applies defaults only where the caller left an argument unset: msg becomes null and error
   * becomes false. It then chains to WizardBaseImpl so the parent's optional arguments get their
   * defaults too. The same ImplData is returned, which lets it be used inline as a constructor
   * argument.
   */
  protected static com.wellerix.server.web.cmf.ExpressWizardWelcome.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.ExpressWizardWelcome.ImplData p_implData)
  {
    if (!p_implData.getMsg__IsNotDefault())
    {
      p_implData.setMsg(null);
    }
    if (!p_implData.getError__IsNotDefault())
    {
      p_implData.setError(false);
    }
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * The defaults helper runs as an argument to super, so the base class already sees completed
   * data. The fields are read afterwards, so they hold either the caller's values or the defaults.
   */
  public ExpressWizardWelcomeImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.ExpressWizardWelcome.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    msg = p_implData.getMsg();
    error = p_implData.getError();
  }

  /**
   * Writes the page body as literal HTML fragments alternating with escaped values, so the order
   * of write calls is the order of the markup. Reordering or dropping a literal fragment breaks
   * tag nesting.
   */
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"Main\">\n    <div class=\"Wizard container\">\n        <h1>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepWelcomeDesc")), jamonWriter);
    jamonWriter.write("</h1>\n        <div class=\"well\">\n            <p>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy")), jamonWriter);
    jamonWriter.write("</p>\n\n            <ul>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.Hadoop")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.HBase")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.ZooKeeper")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.Oozie")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.Hive")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.Hue")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.Flume")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.Impala")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.Sqoop")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.installerWillDeploy.Solr")), jamonWriter);
    jamonWriter.write("</li>\n            </ul>\n            <p>");
    // Unlike the surrounding values, this message uses NONE rather than HTML escaping.
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.youAreUsing")), jamonWriter);
    jamonWriter.write("</p>\n        </div>\n    </div>\n</div>\n\n<form id=\"mainForm\" action=\"");
    // The form submits with GET to the relative action welcome-continue, so the next step is
    // resolved against the current page URL.
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf("welcome-continue"), jamonWriter);
    jamonWriter.write("\" method=\"GET\">\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"alignRight\">\n                <button data-disable-after-click-once=\"true\" type=\"submit\"\n                    class=\"btn btn-primary btn-large\"\n                    ");
    // Puts the bare attribute disabled inside the button tag while a new license is pending, and
    // an empty string otherwise. For example, pending true gives a button the user cannot click,
    // so the form cannot be submitted from it.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(LicenseData.isNewLicensePending() ? "disabled" : ""), jamonWriter);
    jamonWriter.write("\n                    name=\"submit\" value=\"");
    // The button's submitted value is the fixed text Continue, while its visible label below is
    // localized, so the server can match on the value in any language.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf("Continue"), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.continue")), jamonWriter);
    // The help dialog sits inside a div with class hidden, so it is emitted on every render but is
    // not shown until client-side code displays it.
    jamonWriter.write("</button>\n            </div>\n        </div>\n    </div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            <p>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.help.expressWizardWelcome")), jamonWriter);
    jamonWriter.write("</p>\n            <ul>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.help.expressWizardWelcome.findHosts")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.help.expressWizardWelcome.connect")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.help.expressWizardWelcome.installJRE")), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.help.expressWizardWelcome.configureHadoop")), jamonWriter);
    jamonWriter.write("</li>\n            </ul>\n\n            ");
    // Inserts the shared help text from the inner unit at this point, between the step-specific
    // list and the closing hint.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.help.clickContinue")), jamonWriter);
    // The script records a Welcome/Visited analytics event when the main form is submitted, not
    // when the page loads.
    jamonWriter.write("</p>\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\n    require([\"cloudera/Analytics\"], function(analytics){\n        jQuery(function($){\n            $(\"#mainForm\").submit(function(){\n                analytics.trackEvent('Welcome', 'Visited');\n            });\n        });\n    });\n</script>\n");
  }

}
