/*
 * Writes the body of the enable-HA wizard page. The body is six step containers followed by a
 * script that loads the wizard's JavaScript module and starts it with options built from the
 * template arguments. The constructor copies each argument from ImplData into a final field.
 * child_render_3 and the title-bar override then read only those fields while writing.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public class EnableHAWizardPageImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements EnableHAWizardPage.Intf
{
  /**
   * Fills in defaults for the optional arguments inherited from WizardBase. This page adds no
   * optional arguments of its own.
   */
  protected static EnableHAWizardPage.ImplData __jamon_setOptionalArguments(EnableHAWizardPage.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final DbService service;
  private final String masterRoleType;
  private final String returnUrl;
  private final HAWizardOptions jsOptions;
  private final String wizardTitle;
  private final String roleAssignmentStepDescription;
  private final String roleAssignmentStepNotes;
  public EnableHAWizardPageImpl(org.jamon.TemplateManager p_templateManager, EnableHAWizardPage.ImplData p_implData)
  {
    // The defaults are applied inside the super call, so they are already set when the
    // WizardBaseImpl constructor reads the data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    masterRoleType = p_implData.getMasterRoleType();
    returnUrl = p_implData.getReturnUrl();
    jsOptions = p_implData.getJsOptions();
    wizardTitle = p_implData.getWizardTitle();
    roleAssignmentStepDescription = p_implData.getRoleAssignmentStepDescription();
    roleAssignmentStepNotes = p_implData.getRoleAssignmentStepNotes();
  }

  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // This one list supplies both the div ids, through the iterator, and the stepIds option,
    // through JSON. That keeps the HTML and the script matched. Its six entries must equal the six
    // next() calls in EnableHAWizardStepsImpl, and the order must match too.
    List<String> stepIds = ImmutableList.of("roleAssignmentStep", "checkReviewStep", "reviewStep", "commandStep", "commandDetailsStep", "cleanupStep");
    Iterator<String> stepIdIterator = stepIds.iterator();
  
    EnableHAWizardSteps enableHAWizardSteps = new EnableHAWizardSteps(getTemplateManager());
    enableHAWizardSteps
      .renderNoFlush(jamonWriter, stepIdIterator);
    jamonWriter.write("\n\n");
    ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript
      .renderNoFlush(jamonWriter, "cloudera/cmf/wizard/service/EnableHAWizard");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/wizard/service/EnableHAWizard\"], function(EnableHAWizard) {\n    jQuery(function($) {\n      var jsOptions = ");
    // The options are written as a JSON object literal, so the text passes through
    // Util.escapeForJS and is then emitted without further escaping, rather than inside quotes.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(jsOptions))), jamonWriter);
    // jQuery's $.extend copies the keys that follow into jsOptions itself. Any key of the same
    // name already in jsOptions, such as stepIds, is overwritten.
    jamonWriter.write(";\n      var options = $.extend(jsOptions, {\n        stepIds: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(stepIds))), jamonWriter);
    jamonWriter.write(",\n        exitUrl: \"");
    // These values sit inside double-quoted JavaScript strings, so each one is written with
    // JavaScript escaping.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(returnUrl)), jamonWriter);
    jamonWriter.write("\",\n        roleAssignmentStepTitle: \"");
    // The step title is a localized label looked up by key, not a template argument.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.gettingStarted")), jamonWriter);
    jamonWriter.write("\",\n        roleAssignmentStepDescription: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(roleAssignmentStepDescription), jamonWriter);
    jamonWriter.write("\",\n        roleAssignmentStepNotes: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(roleAssignmentStepNotes), jamonWriter);
    jamonWriter.write("\"\n      });\n      var page = new EnableHAWizard(options);\n    });\n});\n</script>\n");
  }

  /**
   * Replaces the inherited title bar with the wizard title bar, filled with the wizardTitle
   * argument.
   */
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, wizardTitle);
    jamonWriter.write("\n");
  }

}
