/*
 * Implementation of the add-service wizard page. It renders the steps markup, an optional
 * finish-step container and an inline script that starts the client-side wizard from the
 * JSON-serialized options. It also picks the title-bar text from the title argument, the service
 * type and the cluster. The constructor fills in the optional title before copying all arguments
 * into final fields.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.wizard.common.KOComponentStep;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class AddServiceWizardPageImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements com.wellerix.server.web.cmf.wizard.service.AddServiceWizardPage.Intf
{

  /**
   * An unset title is set to null, marking it as given, before the parent's optional defaults are
   * applied.
   */
  protected static AddServiceWizardPage.ImplData __jamon_setOptionalArguments(AddServiceWizardPage.ImplData p_implData)
  {
    if(!p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle(null);
    }
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AddServiceWizardPageImpl(org.jamon.TemplateManager p_templateManager, AddServiceWizardPage.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so the fields below read completed ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    returnUrl = p_implData.getReturnUrl();
    wizardOptions = p_implData.getWizardOptions();
    title = p_implData.getTitle();
  }
  private final DbCluster cluster;
  private final String returnUrl;
  private final AddServiceWizardOptions wizardOptions;
  private final String title;

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    
    // Extra id appended to stepIds in the browser; i walks through it as containers are written.
    List<String> additionalStepIds = ImmutableList.of("finishStep");
    int i = 0;

    // String concatenation gives "add service wizard null" when serviceType is null.
    String wizardName = "add service wizard " + this.wizardOptions.serviceType;
  
  
    com.wellerix.server.web.cmf.wizard.service.AddServiceWizardSteps addServiceWizardSteps = new com.wellerix.server.web.cmf.wizard.service.AddServiceWizardSteps(getTemplateManager());
    addServiceWizardSteps.renderNoFlush(jamonWriter, this.wizardOptions);
    jamonWriter.write("\n    ");
    
    // The finish container exists only without a serviceVersion, matching when
    // buildStepIdsWithSuffix adds firstRunStep and commandDetailsStep.
    if ( this.wizardOptions.serviceVersion == null ) {
                jamonWriter.write("\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( additionalStepIds.get(i++)), jamonWriter);
    jamonWriter.write("\">\n      ");
     KOComponentStep koComponentStep = new KOComponentStep(getTemplateManager());
   koComponentStep.renderNoFlush(jamonWriter, "cmf-wizard-service-add-service-finish-step");
    jamonWriter.write("\n    </div>\n    ");
    }
    jamonWriter.write("\n\n");
     ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/wizard/service/AddServiceWizard");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/wizard/service/AddServiceWizard\"], function(AddServiceWizard) {\n    jQuery(function($) {\n      var wizardOptions = ");
    // Options are serialized to JSON, passed through escapeForJS and written unescaped into the
    // script.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(this.wizardOptions))), jamonWriter);
    jamonWriter.write(";\n      var additionalStepIds = ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(JsonUtil2.valueAsString(additionalStepIds)), jamonWriter);
    // In the browser, the step ids are extended with additionalStepIds, and the options are then
    // merged with devMode, exitUrl and wizardName.
    jamonWriter.write(";\n\n      wizardOptions.stepIds = wizardOptions.stepIds.concat(additionalStepIds);\n      var options = $.extend(wizardOptions, {\n        devMode: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Environment.getDevMode()), jamonWriter);
    jamonWriter.write(",\n        exitUrl: \"");
    // The return URL and wizard name go through escapeForJS and then Jamon's JavaScript escaping
    // inside the quoted literals.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(returnUrl)), jamonWriter);
    jamonWriter.write("\",\n        wizardName: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(wizardName)), jamonWriter);
    jamonWriter.write("\"\n      });\n      var page = new AddServiceWizard(options);\n    });\n});\n</script>\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // An explicit title wins. Otherwise one of four messages is chosen by whether serviceType and
    // cluster are present; a null type with a cluster gives message.addAServiceTo with the
    // cluster's display name.
    String wizardTitle = title;
    String displayServiceType = Humanize.humanizeServiceType(wizardOptions.serviceType);
            
    if (wizardTitle == null) {
      if (wizardOptions.serviceType != null) {
        if (cluster != null) {
          wizardTitle = I18n.t("message.addAServiceWithTypeTo", 
              displayServiceType, cluster.getDisplayName());
        } else {
          wizardTitle = I18n.t("message.addAServiceWithType", 
              displayServiceType);
        }
      } else if (cluster != null) {
        wizardTitle = I18n.t("message.addAServiceTo", cluster.getDisplayName());
      } else {
        wizardTitle = I18n.t("message.addAService"); 
      }
    }
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, wizardTitle);
    jamonWriter.write("\n");
  }
}
