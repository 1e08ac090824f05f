/*
 * Builds the service-configuration step of the add-service wizard inside the layout of
 * WizardBaseImpl, supplying the title slot and the body in child_render_3. The body is a POST
 * form. For each service it holds a hidden id and lock version, and the configuration table rows
 * come from ConfigTableRows in wizard mode. Quit and Save and Continue buttons close the form.
 * Outside the express wizard it also writes a quit confirmation dialog and its click handler. A
 * help dialog, a script that starts the page modules with options, and the list-builder markup
 * follow. All values come from final fields that the constructor copies once from the data holder.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

import java.util.List;
import java.util.Map;

import org.jamon.escaping.Escaping;

public class AddServiceWizardServiceConfigImpl
  extends WizardBaseImpl
  implements AddServiceWizardServiceConfig.Intf
{
  /**
   * Runs the base class's optional-argument defaults on the same holder; this page defines none of
   * its own.
   */
  protected static AddServiceWizardServiceConfig.ImplData __jamon_setOptionalArguments(AddServiceWizardServiceConfig.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * The five arguments are copied into final fields, so one instance renders with the values
   * present at construction.
   */
  public AddServiceWizardServiceConfigImpl(org.jamon.TemplateManager p_templateManager, AddServiceWizardServiceConfig.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    contextToVC = p_implData.getContextToVC();
    services = p_implData.getServices();
    currentUrl = p_implData.getCurrentUrl();
    configWidgetManager = p_implData.getConfigWidgetManager();
    isExpressWizard = p_implData.getIsExpressWizard();
  }
  
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepConfigTitle") ), jamonWriter);
  }
  
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The form has no action attribute, so the browser submits it to the URL of the page itself.
    jamonWriter.write("<form class=\"cmfConfig\" method=POST>\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <h1>");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepConfigDesc") ), jamonWriter);

      jamonWriter.write("</h1>\n\n            <p>");

      Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepConfigSettings") ), jamonWriter);

      jamonWriter.write("</p>\n\n            <div class=\"tableContainer\">\n\n                ");

     // services must be non-null; an empty list writes no hidden inputs. Each service adds a
     // validate_id and a service_version input in the same order, so with two services the first
     // id sits beside the first version and the second beside the second.
     for ( DbService service : services ) {
      jamonWriter.write("\n                    <input type=\"hidden\" name=\"validate_id\" value=\"");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getId() ), jamonWriter);

      jamonWriter.write(" \"/>\n                    <input type=\"hidden\" name=\"service_version\" value=\"");

      // Sending the optimistic lock version back lets a save be compared against the version the
      // page was built from.
      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getOptimisticLockVersion() ), jamonWriter);

      jamonWriter.write("\"/>\n                "); }
    jamonWriter.write("\n\n                <table class=\"DataTable\">\n                    <col class=\"name\">\n                    <col class=\"value wrap\">\n                    <col class=\"description wrap\">\n                    <thead>\n                        <tr>\n                            <th>");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.property") ), jamonWriter);

      jamonWriter.write("</th>\n                            <th>");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.value") ), jamonWriter);

      jamonWriter.write("</th>\n                            <th>");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.description") ), jamonWriter);

      jamonWriter.write("</th>\n                        </tr>\n                    </thead>\n\n                    <tbody>\n                        ");

     {
      // currentUrl and wizard mode are set on the include before renderNoFlush, since that call
      // consumes them. The rows are drawn from contextToVC through configWidgetManager using the
      // DEFAULT parameter context.
      final com.wellerix.server.web.cmf.include.ConfigTableRows _jamon_configTableRows = new com.wellerix.server.web.cmf.include.ConfigTableRows(getTemplateManager());
      _jamon_configTableRows.setCurrentUrl(currentUrl);
      _jamon_configTableRows.setWizardMode(true);
      _jamon_configTableRows.renderNoFlush(jamonWriter, contextToVC, configWidgetManager, ParamSpec.ParamContext.DEFAULT);
    }
    jamonWriter.write("\n                    </tbody>\n                </table>\n            </div>\n        </div>\n    </div>\n    \n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    ");

     // Quit is type="button", so pressing it never submits the form; it is written only outside
     // the express wizard.
     if (! (isExpressWizard)) {
      jamonWriter.write("\n                        <button class=\"btn\" type=\"button\" tabindex=\"-1\" id=\"quitButton\">");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.quit") ), jamonWriter);

      jamonWriter.write("</button>\n                    ");
    }
    jamonWriter.write("\n                    &nbsp;\n                </div>\n                <div class=\"span6 alignRight\">\n                    <button data-disable-after-click-once=\"true\" class=\"btn btn-primary saveConfigurationButton\" id=\"continueButton\" type=submit name=\"submit\">");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.saveAndContinue") ), jamonWriter);

      jamonWriter.write("</button>\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n\n");

    jamonWriter.write("<div class=\"hidden\">\n    ");

     // The dialog and its handler use the same condition as the Quit button, because the handler
     // binds #quitButton, which exists only in that case.
     if (! (isExpressWizard)) {
      jamonWriter.write("\n        <div id=\"quitWarningDialog\" class=\"warningDialog\">\n            <div>\n                <h3>");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.quitConfirm") ), jamonWriter);

      jamonWriter.write("</h3>\n                <p>");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noServiceConfigOrStart") ), jamonWriter);

      jamonWriter.write("</p>\n            </div>\n        </div>\n        <script type=\"text/javascript\">\n            jQuery(function($) {\n                $('#quitButton').click(function(e) {\n                    var message = $(\"#quitWarningDialog\").html();\n                    $.publish(\"showConfirmation\", [message, function() {\n                        window.location.href = \"");

      // The target is JavaScript-escaped because it lands inside a quoted string that the confirm
      // callback assigns to window.location.href.
      Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(
        "out"
      ), jamonWriter);

      jamonWriter.write("\";\n                    }]);\n                });\n            });\n        </script>\n    ");
    }
    jamonWriter.write("\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n                <p>");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addServiceWizardServiceConfig.review") ), jamonWriter);

      jamonWriter.write("</p>\n                <p>");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addServiceWizardServiceConfig.confirm") ), jamonWriter);

      jamonWriter.write("</p>\n                ");

     __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
      jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n");

    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/AddServiceWizardServiceConfig\",\n    \"cloudera/cmf/page/ServiceConfig\"\n], function(AddServiceWizardServiceConfig, ServiceConfig) {\n    jQuery(function($){\n        var wizardConfig = new AddServiceWizardServiceConfig();\n        var options = {};\n        options.saveConfigTip = \"");

      Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.saveConfigTip") ), jamonWriter);

      jamonWriter.write("\";\n        options.passwordMask = \"");

      // The fixed mask string is passed to the ServiceConfig script in its options.
      Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(
        "******"
      ), jamonWriter);

      jamonWriter.write("\";\n        options.isAdmin = ");

      // The admin flag is written without quotes, so it becomes a bare literal in the options
      // object.
      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CurrentUser.isAdmin() ), jamonWriter);

      jamonWriter.write(";\n        var serviceConfig = new ServiceConfig(options);\n    });\n});\n</script>\n");

    {
      // The list-builder include is written after the script, at the end of the body, and gets
      // only the writer.
      final com.wellerix.server.web.common.include.ListBuilderTemplate _jamon_listBuilderTemplate = new com.wellerix.server.web.common.include.ListBuilderTemplate(getTemplateManager());
      _jamon_listBuilderTemplate.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Writes one table row whose single cell spans four columns, holding the HTML-escaped heading
   * followed by the fixed word Settings; a heading of Core yields "Core Settings".
   */
  private void __jamon_innerUnit__headingRow(final java.io.Writer jamonWriter, final String heading)
    throws java.io.IOException
  {
    jamonWriter.write("<tr><td colspan=\"4\" class=\"sectionHead\">");

      Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( heading ), jamonWriter);

      jamonWriter.write(" Settings</td></tr>\n");
  }
  
  private final Map<ConfigContext,ValidationCollection> contextToVC;
  private final List<DbService> services;
  private final String currentUrl;
  private final ConfigWidgetManager configWidgetManager;
  private final boolean isExpressWizard;

}
