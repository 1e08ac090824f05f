/*
 * Renders the body, title bar and footer of a multi-step wizard page that configures service
 * resource allocation for one cluster. The constructor first lets the wizard base fill its
 * optional defaults in the shared ImplData, then copies the cluster, four JSON strings, the
 * enablement flag and the pools URL into final fields. child_render_3 writes the include templates
 * for four step containers, then a script that builds a client-side page object from those fields.
 * The footer buttons start hidden and are driven by knockout-style data-bind expressions keyed to
 * the client's chosenStep value.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.server.web.cmf.rman.include.AllocationTemplates;
import com.wellerix.server.web.cmf.rman.include.BasicAllocationStep;
import com.wellerix.server.web.cmf.rman.include.RestartClusterStep;
import com.wellerix.server.web.cmf.rman.include.ReviewAllocationStep;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import org.jamon.emit.StandardEmitter;

public class RmanConfigurationPageImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl implements RmanConfigurationPage.Intf
{
  private final com.wellerix.cmf.model.DbCluster cluster;
  /**
   * JSON text written into the script object literal without quotes, so after Util.escapeForJS it
   * must still read as a JavaScript value such as an object or array; the same holds for the three
   * JSON fields below.
   */
  private final java.lang.String serviceAllocationsJson;
  private final boolean isResourceManagementEnabled;
  private final java.lang.String supportedTypesJson;
  private final java.lang.String supportedPropertiesJson;
  private final java.lang.String rollingRestartJson;
  /**
   * Used only as the argument to the basic allocation step include.
   */
  private final java.lang.String poolsConfigUrl;
  
  /**
   * Adds no defaults of its own and only delegates, so the wizard base's optional arguments are
   * defaulted before its constructor reads them.
   */
  protected static RmanConfigurationPage.ImplData __jamon_setOptionalArguments(RmanConfigurationPage.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RmanConfigurationPageImpl(org.jamon.TemplateManager p_templateManager, RmanConfigurationPage.ImplData p_implData)
  {
    // Defaults are applied inside the super call because Java requires the superclass constructor
    // to run first; the field reads below see the same, already defaulted ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    serviceAllocationsJson = p_implData.getServiceAllocationsJson();
    isResourceManagementEnabled = p_implData.getIsResourceManagementEnabled();
    supportedTypesJson = p_implData.getSupportedTypesJson();
    supportedPropertiesJson = p_implData.getSupportedPropertiesJson();
    rollingRestartJson = p_implData.getRollingRestartJson();
    poolsConfigUrl = p_implData.getPoolsConfigUrl();
  }
  
  /**
   * Output order is the page order: shared templates, the stylesheet, the four step divs, the
   * module loader, then the inline bootstrap script. The div ids are fixed strings, so renaming
   * one changes the markup the client code receives.
   */
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    AllocationTemplates allocationTemplates = new AllocationTemplates(getTemplateManager());
    allocationTemplates.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n");
    com.wellerix.server.web.common.include.Css css = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/ResourceManagement.css");
    jamonWriter.write("\n\n    <div id=\"allocationStep\">\n        ");
    BasicAllocationStep basicAllocationStep = new BasicAllocationStep(getTemplateManager());
    basicAllocationStep.renderNoFlush(jamonWriter, poolsConfigUrl);
    jamonWriter.write("\n    </div>\n\n    <div id=\"reviewAllocationStep\">\n        ");
    ReviewAllocationStep reviewAllocationStep = new ReviewAllocationStep(getTemplateManager());
    reviewAllocationStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    </div>\n\n    <div id=\"restartClusterStep\">\n        ");
    RestartClusterStep restartClusterStep = new RestartClusterStep(getTemplateManager());
    restartClusterStep.renderNoFlush(jamonWriter, cluster);
    jamonWriter.write("\n    </div>\n\n    <div id=\"commandDetailsStep\">\n        ");
    com.wellerix.server.web.cmf.wizard.CommandDetailsStep commandDetailsStep = new com.wellerix.server.web.cmf.wizard.CommandDetailsStep(getTemplateManager());
    commandDetailsStep.setTitle(I18n.t("label.progress"));
    // Localized "progress" title; child commands are shown, so nested command progress appears in
    // the last step.
    commandDetailsStep.setShowChildCommands(true);
    commandDetailsStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    </div>\n\n");
    com.wellerix.server.web.common.include.ProdScript prodScript = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/rman/RmanConfigurationPage");
    // Loads the client module under the same name passed to ProdScript above and constructs it
    // once the DOM is ready via jQuery(function).
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/rman/RmanConfigurationPage\"], function(RmanConfigurationPage) {\n    jQuery(function($) {\n        var page = new RmanConfigurationPage({\n            exitUrl: \"");
    // Both URLs are built from the cluster, with the "status" action for exitUrl and
    // "calculateAllocation" for the recalculation endpoint, and are written inside double quotes
    // with JavaScript escaping.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.ResourceManagement.buildGetUrl(cluster, "status")), jamonWriter);
    jamonWriter.write("\",\n            clusterName: \"");
    // The cluster name goes through Util.escapeForJS and then the JAVASCRIPT escaper before it is
    // placed between the quotes.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(cluster.getName())), jamonWriter);
    jamonWriter.write("\",\n            calculateAllocationUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(com.wellerix.server.web.cmf.CmfPath.ResourceManagement.buildGetUrl(cluster, "calculateAllocation")), jamonWriter);
    jamonWriter.write("\",\n            serviceAllocations: ");
    // These four values use NONE escaping and are written without quotes, so each is emitted
    // exactly as Util.escapeForJS returns it and becomes a literal in the options object.
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(serviceAllocationsJson)), jamonWriter);
    jamonWriter.write(",\n            supportedTypes: ");
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(supportedTypesJson)), jamonWriter);
    jamonWriter.write(",\n            supportedProperties: ");
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(supportedPropertiesJson)), jamonWriter);
    jamonWriter.write(",\n            rollingRestartOptions: ");
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(rollingRestartJson)), jamonWriter);
    jamonWriter.write(",\n            isResourceManagementEnabled: ");
    // A boolean is emitted as true or false, which HTML escaping leaves unchanged, giving a
    // JavaScript boolean literal.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(isResourceManagementEnabled), jamonWriter);
    jamonWriter.write("\n        });\n    });\n});\n</script>\n\n");
  }
  

  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Title is two localized labels joined by " - ", service allocation first and configuration
    // second.
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("label.rman.serviceAllocation") + " - " + I18n.t("label.configuration"));
    jamonWriter.write("\n");
    

  }
  
  /**
   * All five buttons start with display:none until the bindings apply. Back shows on every step
   * except 3. Continue shows on steps 1 and below. Restart Later, which calls leave, and Restart
   * Now show only on step 2. Finished shows only on step 3. Every button except Back is also gated
   * by enableContinue().
   */
  protected void __jamon_innerUnit__renderWizardFooter(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"pull-right\">\n  <button class=\"btn btn-lg btn-large btn-default\" tabIndex=\"-1\"\n    style=\"display: none\" data-bind=\"click: onClickBack, visible: chosenStep() !== 3\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.back")), jamonWriter);
    jamonWriter.write("</button>\n  <button class=\"btn btn-lg btn-large btn-primary\"\n    style=\"display: none\" data-bind=\"click: onClickContinue, enable: enableContinue(), visible: chosenStep() <= 1\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.continue")), jamonWriter);
    jamonWriter.write("</button>\n  <button class=\"btn btn-lg btn-large btn-default\"\n    style=\"display: none\" data-bind=\"click: leave, enable: enableContinue(), visible: chosenStep() === 2\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.restartLater")), jamonWriter);
    jamonWriter.write("</button>\n  <button class=\"btn btn-lg btn-large btn-primary\"\n    style=\"display: none\" data-bind=\"click: onClickContinue, enable: enableContinue(), visible: chosenStep() === 2\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.restartNow")), jamonWriter);
    jamonWriter.write("</button>\n  <button class=\"btn btn-lg btn-large btn-primary\"\n    style=\"display: none\" data-bind=\"click: onClickContinue, enable: enableContinue(), visible: chosenStep() === 3\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.commandState.finished")), jamonWriter);
    jamonWriter.write("</button>\n</div>\n");
    

  }
}
