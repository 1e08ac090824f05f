/*
 * Writes the HTML body and title of the service configuration wizard step. The constructor copies
 * the three arguments out of ImplData into final fields. child_render_4 then writes a heading and
 * a form with hidden id and version inputs for every service. After that come a property table
 * with one section per service, the submit button, a help dialog and a page script. The service
 * map is walked twice without being changed in between, so the hidden inputs and the table
 * sections come out in the same service order.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.server.web.cmf.include.ConfigTableRows;
import com.wellerix.server.web.common.I18n;

import java.util.Arrays;
import java.util.Collection;

public class ExpressWizardServiceConfigImpl
  extends WizardBaseImpl
  implements ExpressWizardServiceConfig.Intf
{
  private final java.util.Map<DbService,Collection<Validation>> serviceValidationsMap;
  private final String currentUrl;
  private final ConfigWidgetManager configWidgetManager;
  
  /**
   * Defines no optional arguments of its own. It only lets WizardBaseImpl fill its defaults and
   * returns the same object, so the call can sit inside the super call.
   */
  protected static ExpressWizardServiceConfig.ImplData __jamon_setOptionalArguments(ExpressWizardServiceConfig.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ExpressWizardServiceConfigImpl(org.jamon.TemplateManager p_templateManager, ExpressWizardServiceConfig.ImplData p_implData)
  {
    // Defaults are applied inside the super call because Java requires super to be the first
    // statement. The three fields are then read from that same ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    serviceValidationsMap = p_implData.getServiceValidationsMap();
    currentUrl = p_implData.getCurrentUrl();
    configWidgetManager = p_implData.getConfigWidgetManager();
  }
  
  @Override
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>");
    // Translated text from I18n goes through HTML escaping, as does every value written below.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepConfigDesc") ), jamonWriter);
    jamonWriter.write("</h1>\n\n<p>The settings below have been chosen automatically based on the hardware configurations of your cluster hosts. Review and edit the settings as needed, or simply click <strong>Save and Continue.</strong></p>\n\n");
    jamonWriter.write("<form id=\"configForm\" method=POST>\n    <div class=\"tableContainer\">\n\n        ");
    // Every service gets its id and version inputs, including one with no validations, so the form
    // posts both values for each service in the map.
    for(java.util.Map.Entry<DbService, Collection<Validation>> entry : serviceValidationsMap.entrySet()) {
      jamonWriter.write("\n            ");
      DbService service = entry.getKey();
      jamonWriter.write("<input type=\"hidden\" name=\"validate_id\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getId() ), jamonWriter);
      jamonWriter.write(" \"></input>\n            <input type=\"hidden\" name=\"service_version\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getOptimisticLockVersion() ), jamonWriter);
      jamonWriter.write("\"></input>\n        ");
    }
    jamonWriter.write("\n\n        <table class=\"cmfTable\">\n            <col class=\"name\">\n            <col class=\"value wrap\">\n            <col class=\"description wrap\">\n            <thead>\n                <tr>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.property") ), jamonWriter);
    jamonWriter.write("</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.value") ), jamonWriter);
    jamonWriter.write("</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.description") ), jamonWriter);
    jamonWriter.write("</th>\n                </tr>\n            </thead>\n\n            <tbody>\n                ");
    for(java.util.Map.Entry<DbService, Collection<Validation>> entry : serviceValidationsMap.entrySet()) {
      jamonWriter.write("\n                    ");
      DbService service = entry.getKey();
      // A section heading appears only when the service has at least one validation. An entry with
      // an empty collection adds hidden inputs but no table rows. A null collection makes size()
      // throw.
      if(entry.getValue().size() > 0) {
        jamonWriter.write("\n                        ");
        __jamon_innerUnit__headingRow(jamonWriter, service.getServiceType() );
        jamonWriter.write("\n                    ");
      }
      jamonWriter.write("\n\n                    ");
      // Each validation is rendered as its own single-entry collection
      for(Validation validation : entry.getValue()) {
        jamonWriter.write("\n                    ");
        // For a service with three validations, this builds three one-element collections and
        // renders ConfigTableRows three times. Each render uses the role type taken from that
        // validation's own context.
        ValidationCollection collection = new ValidationCollection();
        collection.add(Arrays.asList(new Validation[] {validation}));
        // A fresh ConfigTableRows is built for each validation, and its three options must be set
        // before renderNoFlush, which renders with them.
        ConfigTableRows configTableRows = new ConfigTableRows(getTemplateManager());
        configTableRows.setIncludeOverrideCount(true);
        configTableRows.setCurrentUrl(currentUrl);
        configTableRows.setWizardMode(true);
        configTableRows.renderNoFlush(jamonWriter, validation.getContext().getRoleType(), collection, configWidgetManager);
        jamonWriter.write("\n                    ");
      }
      jamonWriter.write("\n                ");
    }
    jamonWriter.write("\n            </tbody>\n        </table>\n    </div>\n    <div class=\"buttons\">\n        <div class=\"floatRight\">\n            <input id=\"continueButton\" type=submit name=\"submit\" value=\"Save and Continue\" />\n        </div>\n    </div>\n</form>\n\n");
    jamonWriter.write("<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\" dojoType=\"dijit.Dialog\" title=\"Help\" autofocus=\"false\">\n        <div class=\"HelpDialogContents\">\n            <div class=\"Traditional\">\n                <p>Review the configuration settings that the wizard automatically set based on the hardware configurations of the cluster hosts. The wizard configured some configuration options to match each host's hardware configurations, such as the number of map and reduce slots for TaskTracker. You can leave the settings as they are for now and change them later if necessary in the SCM Admin Console.</p>\n                <p>You should, however, confirm the settings entered for file system paths, such as the NameNode Data Directory and the DataNode Data Directory.</p>\n                ");
    // Writes the help text from the inherited wizardHelpBoilerplate unit inside the dialog
    // contents.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    // Closes the dialog markup, then loads the page script module through dojo.require and calls
    // it.
    jamonWriter.write("\n            </div>\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\ndojo.require(\"cloudera.cmf.page.ExpressWizardServiceConfig\");\ncloudera.cmf.page.ExpressWizardServiceConfig();\n</script>\n");
  }
  
  /**
   * Writes one table row holding the escaped heading followed by the word Settings; for example,
   * the heading Storage gives "Storage Settings".
   */
  private void __jamon_innerUnit__headingRow(java.io.Writer jamonWriter, String heading)
    throws java.io.IOException
  {
    jamonWriter.write("<tr><td colspan=\"4\" class=\"sectionHead\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( heading ), jamonWriter);
    jamonWriter.write(" Settings</td></tr>\n");
  }
  
  /**
   * Supplies the page title as translated, escaped text in place of the inherited title unit.
   */
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepConfigTitle") ), jamonWriter);
  }
}
