/*
 * Renders the body and title bar of the wizard page for enabling high availability on a service.
 * The constructor applies defaults for optional arguments, then copies the template data into
 * final fields that the render methods only read. child_render_3 builds an ordered list of step
 * ids and hands one iterator over it to the nameservice step, EnableHAWizardSteps and the finish
 * step, so each takes its ids in list order. It then writes the same list as JSON into the page
 * script, which starts the client-side EnableHAWizard with it.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.service.EnableHAWizardSteps;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

public class EnableHAWizardPageImpl extends WizardBaseImpl implements EnableHAWizardPage.Intf
{


  /**
   * Sets defaults for optional arguments the caller did not set: no nameservice-name step and a
   * null default name, then the parent class's defaults. It runs inside the super call, so the
   * constructor below already reads these defaults.
   */
  protected static EnableHAWizardPage.
    ImplData __jamon_setOptionalArguments(EnableHAWizardPage.ImplData
    p_implData)
  {
    if (!p_implData.getHasNameserviceNameStep__IsNotDefault())
    {
      p_implData.setHasNameserviceNameStep(false);
    }
    if (!p_implData.getNewNameserviceDefaultName__IsNotDefault())
    {
      p_implData.setNewNameserviceDefaultName(null);
    }
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public EnableHAWizardPageImpl(org.jamon.TemplateManager p_templateManager,
    EnableHAWizardPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    returnUrl = p_implData.getReturnUrl();
    jsOptions = p_implData.getJsOptions();
    nameserviceName = p_implData.getNameserviceName();
    hues = p_implData.getHues();
    hives = p_implData.getHives();
    hasNameserviceNameStep = p_implData.getHasNameserviceNameStep();
    newNameserviceDefaultName = p_implData.getNewNameserviceDefaultName();
  }

  @Override
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The order here must match the order of the rendered step divs, because a single iterator
    // hands the ids out below. With the nameservice step the list has eight ids; without it,
    // seven, starting at roleAssignmentStep.
    ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();
    if (hasNameserviceNameStep) {
      builder.add("nameserviceNameStep");
    }
    builder.add("roleAssignmentStep");
    builder.add("checkReviewStep");
    builder.add("reviewStep");
    builder.add("commandStep");
    builder.add("commandDetailsStep");
    builder.add("cleanupStep");
    builder.add("finishStep");
    List<String> stepIds = builder.build();
    Iterator<String> stepIdIterator = stepIds.iterator(); 
    
    
    // Only in this case is the first id, nameserviceNameStep, taken here; otherwise the iterator
    // still points at roleAssignmentStep.
    if (hasNameserviceNameStep)
    {
      jamonWriter.write("\n    <div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIdIterator.next() ), jamonWriter);
      jamonWriter.write("\">\n        ");
      EnableHANameserviceStep __jamon__var_237 = new EnableHANameserviceStep(getTemplateManager());
      __jamon__var_237.renderNoFlush(jamonWriter, newNameserviceDefaultName);
      jamonWriter.write("\n    </div>\n    ");
    }
    jamonWriter.write("\n\n    ");
    EnableHAWizardSteps __jamon__var_238 = new EnableHAWizardSteps(getTemplateManager());
    // EnableHAWizardSteps gets the live iterator and advances it, so the id read next for the
    // finish div is whatever it leaves; that is finishStep only if it takes every id before it.
    __jamon__var_238.renderNoFlush(jamonWriter, stepIdIterator);
    jamonWriter.write("\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIdIterator.next() ), jamonWriter);
    jamonWriter.write("\">\n        ");
    EnableHAFinishStep __jamon__var_239 = new EnableHAFinishStep(getTemplateManager());
    __jamon__var_239.renderNoFlush(jamonWriter, hues, hives);
    jamonWriter.write("\n    </div>\n\n");
    ProdScript __jamon__var_240 = new ProdScript(getTemplateManager());
    __jamon__var_240.renderNoFlush(jamonWriter, "cloudera/cmf/wizard/service/hdfs/EnableHAWizard");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/wizard/service/hdfs/EnableHAWizard\"], function(EnableHAWizard) {\n    jQuery(function($){\n      var jsOptions = ");
    // The JSON goes into a script element, so it is escaped for JavaScript and gets no HTML
    // escaping.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(jsOptions)) ), jamonWriter);
    // jQuery's $.extend copies the keys below onto jsOptions, so these values replace any
    // same-named keys jsOptions already had.
    jamonWriter.write(";\n      var options = $.extend(jsOptions, {\n        stepIds: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(stepIds)) ), jamonWriter);
    jamonWriter.write(",\n        exitUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(returnUrl) ), jamonWriter);
    jamonWriter.write("\",\n        hasNameserviceNameStep: ");
    // The boolean is written without quotes, so the script sees a literal true or false.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( hasNameserviceNameStep ), jamonWriter);
    jamonWriter.write(",\n        newNameserviceDefaultName: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(newNameserviceDefaultName) ), jamonWriter);
    jamonWriter.write("\",\n        roleAssignmentStepDescription: \"\",\n        roleAssignmentStepNotes: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(I18n.t("message.haWizard.qjReccomendation")) ), jamonWriter);
    jamonWriter.write("\"\n      });\n      var page = new EnableHAWizard(options);\n    });\n});\n</script>\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The title is the localized enable-HA message filled with the service's display name.
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("message.enableHA.title", service.getDisplayName()));
    jamonWriter.write("\n");
  }

  /**
   * Set once from the template data in the constructor; the render methods only read them.
   */
  private final DbService service;
  private final String returnUrl;
  private final HAWizardOptions jsOptions;
  private final String nameserviceName;
  private final String hues;
  private final String hives;
  private final boolean hasNameserviceNameStep;
  private final String newNameserviceDefaultName;
}
