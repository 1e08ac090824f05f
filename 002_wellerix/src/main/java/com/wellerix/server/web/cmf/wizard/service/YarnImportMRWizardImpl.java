/*
 * Renders the body and title bar of a wizard for a YARN service, using the Jamon template library.
 * The constructor takes the service, an error list and a return URL from the implementation data.
 * child_render_3 writes one div per wizard step, then a script that starts the client-side wizard
 * and passes it the same step id list along with URLs, service details and errors. The title bar
 * override gives the base class's title-bar renderer a localized wizard name.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.ReviewStep;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class YarnImportMRWizardImpl extends WizardBaseImpl implements YarnImportMRWizard.Intf
{


  /**
   * Lets the base class fill in defaults for its optional arguments and returns the same object.
   * Because of that, the call can sit inside the super(...) argument list and run before the base
   * constructor reads the data.
   */
  protected static YarnImportMRWizard.ImplData __jamon_setOptionalArguments(YarnImportMRWizard.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public YarnImportMRWizardImpl(TemplateManager p_templateManager, YarnImportMRWizard.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // yarnService must be non-null, because both rendering methods dereference it for the cluster
    // name, name, type and display name.
    yarnService = p_implData.getYarnService();
    errors = p_implData.getErrors();
    returnUrl = p_implData.getReturnUrl();
  }
  
  @Override protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    //section number 3
    {
      // The order of these ids must match the order of the step renders below, since each div
      // takes the next id through i. The same list is sent to the script as stepIds, so the page
      // and the script use the same ids.
      List<String> stepIdList = ImmutableList.of("yarnImportMRWelcomeStep",
          "yarnImportMRStep",
          "yarnImportMRDetailsStep",
          "yarnReviewStep",
          "yarnSwitchToMR2Step",
          "yarnSwitchCommandDetailsStep");
      {
        // Advanced once per div, running from 0 to 5. Adding a step means adding both an id above
        // and a render here, or get() runs past the end of the list.
        int i = 0;
        jamonWriter.write("<div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdList.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        YarnImportMRWelcomeStep yarnImportMRWelcomeStep = 
          new YarnImportMRWelcomeStep(getTemplateManager())
          ;
        yarnImportMRWelcomeStep.renderNoFlush(jamonWriter);
        jamonWriter.write("\n    </div>\n\n    <div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdList.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        // The second and fifth steps both reuse the generic hidden step base rather than a
        // dedicated step template.
        WizardHiddenStepBase wizardHiddenStepBase = 
          new WizardHiddenStepBase(getTemplateManager())
          ;
        wizardHiddenStepBase.renderNoFlush(jamonWriter);
        jamonWriter.write("\n    </div>\n\n    <div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdList.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        CommandDetailsStep commandDetailsStep = 
          new CommandDetailsStep(getTemplateManager())
          ;
        commandDetailsStep.renderNoFlush(jamonWriter);
        jamonWriter.write("\n    </div>\n\n    <div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdList.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        ReviewStep reviewStep = 
          new ReviewStep(getTemplateManager())
          ;
        reviewStep.renderNoFlush(jamonWriter);
        jamonWriter.write("\n    </div>\n\n    <div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdList.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        WizardHiddenStepBase switchToMR2Step = 
          new WizardHiddenStepBase(getTemplateManager())
          ;
        switchToMR2Step.renderNoFlush(jamonWriter);
        jamonWriter.write("\n    </div>\n\n    <div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(stepIdList.get(i++)), jamonWriter);
        jamonWriter.write("\">\n        ");
        CommandDetailsStep switchCommandDetailsStep = 
          new CommandDetailsStep(getTemplateManager())
          ;
        switchCommandDetailsStep.renderNoFlush(jamonWriter);
        // The script loads the wizard module and builds it once the DOM is ready, through the
        // jQuery ready callback. Every value below is spliced into this JavaScript object literal.
        jamonWriter.write("\n    </div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/service/YarnImportMRWizard\"\n], function(YarnImportMRWizard) {\n\n    jQuery(function($) {\n      var page = new YarnImportMRWizard({\n        exitUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(returnUrl)), jamonWriter);
        jamonWriter.write("\",\n        clusterName: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(yarnService.getCluster().getName())), jamonWriter);
        jamonWriter.write("\",\n        yarnReviewUrl: \"");
        // These two URLs are written with a literal {serviceName} placeholder rather than the
        // actual service name.
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/services/{serviceName}/yarnImportMRReview"), jamonWriter);
        jamonWriter.write("\",\n        yarnUpdateUrl: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/services/{serviceName}/yarnImportMRAutoConfig"), jamonWriter);
        jamonWriter.write("\",\n        yarnService: {\n            serviceName: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(yarnService.getName())), jamonWriter);
        jamonWriter.write("\",\n            serviceType: \"");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(yarnService.getServiceType())), jamonWriter);
        jamonWriter.write("\"\n        },\n        errors: ");
        // errors and stepIds are emitted with no surrounding quotes and no HTML escaping, so they
        // reach the script as JSON values rather than as strings.
        Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(errors))), jamonWriter);
        jamonWriter.write(",\n        stepIds: ");
        Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(stepIdList))), jamonWriter);
        jamonWriter.write("\n      });\n    });\n});\n</script>\n");
      }
    }
    //end section 3
  }
  @Override protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // Passes the wizard name, localized with the YARN service's display name as its argument, to
    // the shared wizard title-bar renderer.
    this.__jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("message.command.service.yarn.importMrConfigs.wizard.name", yarnService.getDisplayName()));
    jamonWriter.write("\n");
  }
  
  private final DbService yarnService;
  private final List<String> errors;
  private final String returnUrl;
}
