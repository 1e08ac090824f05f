/*
 * Writes the body and the title bar of the disable-HA wizard page inside the WizardBase layout.
 * The constructor snapshots the five arguments from the proxy's ImplData. child_render_3 then
 * emits the step containers through DisableHAWizardSteps, followed by an inline script that builds
 * the client-side wizard from JSON options. The title-bar override shows a localized title naming
 * the service.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.RoleInfo;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class DisableHAWizardPageImpl
  extends WizardBaseImpl
  implements DisableHAWizardPage.Intf
{
  private final DbService service;
  private final String returnUrl;
  private final HAWizardOptions jsOptions;
  private final List<RoleInfo> masters;
  private final String roleType;
  
  /**
   * Adds no optional arguments of its own, delegates to WizardBaseImpl's hook and returns the same
   * object so it can feed straight into super.
   */
  protected static DisableHAWizardPage.ImplData __jamon_setOptionalArguments(DisableHAWizardPage.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public DisableHAWizardPageImpl(TemplateManager p_templateManager, DisableHAWizardPage.ImplData p_implData)
  {
    // The hook runs inside the super argument, so it finishes before the base constructor sees the
    // data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    returnUrl = p_implData.getReturnUrl();
    jsOptions = p_implData.getJsOptions();
    masters = p_implData.getMasters();
    roleType = p_implData.getRoleType();
  }
  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    

    // Order matters here. The steps template gives each div the next id from this list, and the
    // same list goes to the script as stepIds, so the server and the browser match ids by
    // position.
    List<String> stepIds = ImmutableList.of("removeStep", "commandStep", "commandDetailsStep", "cleanupStep");
    // Fixed to false. The steps template therefore skips the hidden pre-review step and the review
    // step, and the script receives needsReview: false.
    boolean needsReview = false;
    DisableHAWizardSteps p_disableHAWizardSteps = new DisableHAWizardSteps(getTemplateManager());p_disableHAWizardSteps.renderNoFlush(jamonWriter, stepIds.iterator(), needsReview);
    

    jamonWriter.write("\n\n");
    // Loads the wizard script module. On DOM ready it merges the server options with per-page
    // values through jQuery.extend, which writes into the jsOptions object, then constructs the
    // wizard. JSON values pass through escapeForJS and are written unescaped as literals, while
    // quoted strings also get JavaScript escaping. service must be non-null because getServiceType
    // is called on it.
    ProdScript p_prodScript = new ProdScript(getTemplateManager());p_prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/wizard/service/DisableHAWizard");jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/wizard/service/DisableHAWizard\"], function(DisableHAWizard) {\n    jQuery(function($) {\n      var jsOptions = ");Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(jsOptions))), jamonWriter);jamonWriter.write(";\n      var options = $.extend(jsOptions, {\n        needsReview: ");Escaping.HTML.write(StandardEmitter.valueOf(needsReview), jamonWriter);jamonWriter.write(",\n        stepIds: ");Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(stepIds))), jamonWriter);jamonWriter.write(",\n        roleType: \"");Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(roleType)), jamonWriter);jamonWriter.write("\",\n        serviceType: \"");Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(service.getServiceType())), jamonWriter);jamonWriter.write("\",\n        masters: ");Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(masters))), jamonWriter);jamonWriter.write(",\n        exitUrl: \"");Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(returnUrl)), jamonWriter);jamonWriter.write("\"\n      });\n      var page = new DisableHAWizard(options);\n    });\n});\n</script>\n");
  }
  









  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // Looks up the localized title with the service's display name as its single parameter, then
    // hands the text to the parent's title-bar method.
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, 
      I18n.t("message.disableHA.title", 
      new Object[] {service.getDisplayName() }));jamonWriter.write("\n");
  }
}
