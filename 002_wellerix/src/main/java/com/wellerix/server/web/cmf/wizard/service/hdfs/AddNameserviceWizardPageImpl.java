/*
 * Writes the wizard body. The first step id wraps the nameservice naming step in a div, and
 * EnableHAWizardSteps renders the steps after it from the same iterator. A script then loads the
 * AddNameserviceWizard JavaScript module and passes it the options: the serialized jsOptions
 * merged with the step ids, exit URL, default nameservice name and titles. The title bar is
 * overridden to name the target service.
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

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AddNameserviceWizardPageImpl extends WizardBaseImpl implements AddNameserviceWizardPage.Intf {

private final DbService service;
private final String returnUrl;
private final HAWizardOptions jsOptions;
private final String newNameserviceDefaultName;
/**
 * Lets the base implementation fill in defaults for optional arguments before the super
 * constructor reads the data.
 */
protected static AddNameserviceWizardPage.ImplData __jamon_setOptionalArguments(AddNameserviceWizardPage.ImplData p_implData)
{
  WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
  return p_implData;
}
public AddNameserviceWizardPageImpl(TemplateManager p_templateManager, AddNameserviceWizardPage.ImplData p_implData)
{
  super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  service = p_implData.getService();
  returnUrl = p_implData.getReturnUrl();
  jsOptions = p_implData.getJsOptions();
  newNameserviceDefaultName = p_implData.getNewNameserviceDefaultName();
}
@Override
protected void child_render_3(Writer jamonWriter)
  throws IOException
{
  // The same ordered list supplies the DOM ids through the iterator and the stepIds sent to the
  // script, so the page and the script always agree on the step order.
  ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();
  builder.add("nameserviceNameStep");
  builder.add("roleAssignmentStep");
  builder.add("checkReviewStep");
  builder.add("reviewStep");
  builder.add("commandStep");
  builder.add("commandDetailsStep");
  builder.add("cleanupStep");
  final List<String> stepIds = builder.build();
  // The first next() consumes "nameserviceNameStep". The other six ids are left on the iterator
  // for EnableHAWizardSteps, so adding or removing a step here shifts the ids that component uses.
  Iterator<String> stepIdIterator = stepIds.iterator();
  jamonWriter.write("<div id=\"");
  Escaping.STRICT_HTML.write(StandardEmitter.valueOf( stepIdIterator.next() ), jamonWriter);
  jamonWriter.write("\">\n        ");
  {
    NameserviceGeneralStep __jamon__var_671 = new NameserviceGeneralStep(getTemplateManager());
    __jamon__var_671.renderNoFlush(jamonWriter);
  }
  jamonWriter.write("\n    </div>\n\n    ");
  {
    EnableHAWizardSteps __jamon__var_672 = new EnableHAWizardSteps(getTemplateManager());
    __jamon__var_672.renderNoFlush(jamonWriter, stepIdIterator);
  }
  jamonWriter.write("\n\n");
  {
    ProdScript __jamon__var_673 = new ProdScript(getTemplateManager());
    __jamon__var_673.renderNoFlush(jamonWriter, "cloudera/cmf/wizard/service/hdfs/AddNameserviceWizard");
  }
  jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/wizard/service/hdfs/AddNameserviceWizard\"], function(AddNameserviceWizard) {\n    jQuery(function($){\n      var jsOptions = ");
  // Escaping.NONE is used because the JSON text becomes a JavaScript object literal rather than a
  // quoted string. It is passed only through escapeForJS.
  Escaping.NONE.write(StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(jsOptions)) ), jamonWriter);
  jamonWriter.write(";\n      var options = $.extend(jsOptions, {\n        stepIds: ");
  Escaping.NONE.write(StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(stepIds)) ), jamonWriter);
  jamonWriter.write(",\n        exitUrl: \"");
  // Inside a quoted JS string, the value goes through escapeForJS and then Jamon's JAVASCRIPT
  // escaping.
  Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(returnUrl) ), jamonWriter);
  jamonWriter.write("\",\n        newNameserviceDefaultName: \"");
  Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(newNameserviceDefaultName) ), jamonWriter);
  jamonWriter.write("\",\n        roleAssignmentsTitle: \"");
  Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.assignRoles") ), jamonWriter);
  // The role assignment step gets an empty description and empty notes.
  jamonWriter.write("\",\n        roleAssignmentStepDescription: \"\",\n        roleAssignmentStepNotes: \"\"\n      });\n      var page = new AddNameserviceWizard(options);\n    });\n});\n</script>\n");
  }
@Override
protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
  throws IOException
{
  // The title is a localized label that takes the service's display name as its parameter.
  __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("label.hdfs.addNameserviceTo", service.getDisplayName()));
  jamonWriter.write("\n");
}
}
