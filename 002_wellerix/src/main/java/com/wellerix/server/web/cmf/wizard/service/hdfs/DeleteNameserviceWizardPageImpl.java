/*
 * Writes the body and title bar of the nameservice-deletion wizard page. The body is four div
 * panels whose ids are taken, in order, from one list: the options step, a hidden command step,
 * the command-details step and a hidden cleanup step. The same list is serialized to JSON and
 * passed as stepIds to the page's JavaScript module, together with the JS options and the exit
 * URL, so the panel ids and the script's step list match.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;

import java.util.List;

public class DeleteNameserviceWizardPageImpl extends WizardBaseImpl implements DeleteNameserviceWizardPage.Intf
{

  protected static DeleteNameserviceWizardPage.ImplData __jamon_setOptionalArguments(DeleteNameserviceWizardPage.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public DeleteNameserviceWizardPageImpl(org.jamon.TemplateManager p_templateManager, DeleteNameserviceWizardPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    returnUrl = p_implData.getReturnUrl();
    jsOptions = p_implData.getJsOptions();
    nameserviceName = p_implData.getNameserviceName();
  }

  protected void child_render_3(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // The order of these ids is the order of the panels, because each div below consumes exactly
    // one next(). Adding an id without a matching panel leaves it without a div, and adding a
    // panel without an id makes next() throw NoSuchElementException.
    com.google.common.collect.ImmutableList.Builder<java.lang.String> builder = new com.google.common.collect.ImmutableList.Builder<java.lang.String>();
    builder.add("deleteOptionsStep");
    builder.add("commandStep");
    builder.add("commandDetailsStep");
    builder.add("cleanupStep");
    List<java.lang.String> stepIds = builder.build();
    java.util.Iterator<java.lang.String> stepIdIterator = stepIds.iterator();
    jamonWriter.write("<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIdIterator.next() ), jamonWriter);
    jamonWriter.write("\">\n        ");
    // Only the options step receives the nameservice name; the other three panels take no
    // arguments.
    DeleteNameserviceGeneralStep generalStep = new DeleteNameserviceGeneralStep(getTemplateManager());
    generalStep.renderNoFlush(jamonWriter, nameserviceName);
    jamonWriter.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIdIterator.next() ), jamonWriter);
    jamonWriter.write("\">\n        ");
    WizardHiddenStepBase commandStep = new WizardHiddenStepBase(getTemplateManager());
    commandStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIdIterator.next() ), jamonWriter);
    jamonWriter.write("\">\n        ");
    CommandDetailsStep commandDetailsStep = new CommandDetailsStep(getTemplateManager());
    commandDetailsStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stepIdIterator.next() ), jamonWriter);
    jamonWriter.write("\">\n        ");
    WizardHiddenStepBase cleanupStep = new WizardHiddenStepBase(getTemplateManager());
    cleanupStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    </div>\n\n");
    // The module path given to ProdScript must equal the one loaded by require in the script
    // below, or the constructor would come from a different module.
    ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/wizard/service/hdfs/DeleteNameserviceWizard");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/wizard/service/hdfs/DeleteNameserviceWizard\"], function(DeleteNameserviceWizard) {\n    jQuery(function($){\n      var jsOptions = ");
    // The JSON is escaped for JavaScript and written without HTML escaping because it sits inside
    // a script element. For stepIds, the JSON before escapeForJS is
    // ["deleteOptionsStep","commandStep","commandDetailsStep","cleanupStep"].
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(jsOptions)) ), jamonWriter);
    jamonWriter.write(";\n      var options = $.extend(jsOptions, {\n        stepIds: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(stepIds)) ), jamonWriter);
    jamonWriter.write(",\n        exitUrl: \"");
    // The URL is placed between double quotes in the script, so it is escaped as a JavaScript
    // string literal rather than as JSON.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJSString(returnUrl) ), jamonWriter);
    jamonWriter.write("\"\n      });\n      var page = new DeleteNameserviceWizard(options);\n    });\n});\n</script>\n");
  }

  /**
   * The wizard title is the translated label with the nameservice name filled in as its argument.
   */
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, 
      I18n.t("label.hdfs.deleteNameservice", nameserviceName));
    jamonWriter.write("\n");
  }

  private final DbService service;
  private final java.lang.String returnUrl;
  private final HAWizardOptions jsOptions;
  private final java.lang.String nameserviceName;
}
