/*
 * Writes the HTML for every Add Service wizard step, wrapping each in a div whose id is taken in
 * order from wizardOptions.stepIds. One counter walks that id list as the fixed steps and the
 * variable-length AJAX step lists are emitted. The fixed steps are hidden placeholders, dependency
 * selection, role assignment, database connection test, generic configuration and command details.
 * stepIds must therefore hold as many ids as divs are written, in the same order. Ids are strictly
 * HTML-escaped, and each step body is rendered by another template sharing this TemplateManager.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.common.DbTestConnStep;
import com.wellerix.server.web.cmf.wizard.common.GenericConfigStep;
import com.wellerix.server.web.cmf.wizard.common.KOComponentStep;

import java.util.List;

public class AddServiceWizardStepsImpl
  extends org.jamon.AbstractTemplateImpl
  implements AddServiceWizardSteps.Intf
{
  protected static AddServiceWizardSteps.ImplData __jamon_setOptionalArguments(AddServiceWizardSteps.ImplData p_implData)
  {
    return p_implData;
  }
  
  /**
   * Taken from ImplData at construction. renderNoFlush reads stepIds, the four AJAX step lists and
   * serviceVersion from it.
   */
  private final AddServiceWizardOptions wizardOptions;

  public AddServiceWizardStepsImpl(org.jamon.TemplateManager p_templateManager, AddServiceWizardSteps.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    wizardOptions = p_implData.getWizardOptions();
  }

  /**
   * Wraps the KOComponentStep for componentName in a div with the escaped id. Every AJAX step list
   * passes the same component name, so those steps differ only by id.
   */
  protected void __jamon_innerUnit__renderKOStep(java.io.Writer jamonWriter, String id, String componentName)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\">");
    {
      KOComponentStep __jamon__var_33 = new KOComponentStep(getTemplateManager());
      __jamon__var_33.renderNoFlush(jamonWriter, componentName);
    }
    jamonWriter.write("</div>\n");
  }

  @Override
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // i is the shared cursor into stepIds, and each get(i++) consumes one id. There are 8 fixed
    // divs, 2 more when serviceVersion is null, plus one per AJAX step. Example: 2 initial, 1
    // post-role-assignment, 0 pre-config and 0 post steps with a null version use 8 + 2 + 3 = 13
    // ids. A shorter list throws IndexOutOfBoundsException, and a mismatched order gives divs the
    // wrong ids.
    List<String> stepIds = wizardOptions.stepIds;
    int i = 0;
    jamonWriter.write("<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
    jamonWriter.write("\">\n  ");
    {
      WizardHiddenStepBase __jamon__var_23 = new WizardHiddenStepBase(getTemplateManager());
      __jamon__var_23.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n");
    // One div per entry of initialSteps, each taking the next id.
    for (AjaxStepInfo step : wizardOptions.initialSteps) {
      jamonWriter.write("\n");
      {
        __jamon_innerUnit__renderKOStep(jamonWriter, stepIds.get(i++), "cmf-wizard-ajax-wizard-step");
      }
      jamonWriter.write("\n");

    }
    jamonWriter.write("\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
    jamonWriter.write("\">\n    ");
    {
      KOComponentStep __jamon__var_24 = new KOComponentStep(getTemplateManager());
      __jamon__var_24.renderNoFlush(jamonWriter, "cmf-wizard-service-select-dependencies-step");
    }
    jamonWriter.write("\n</div>\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
    jamonWriter.write("\">\n    ");
    {
      KOComponentStep __jamon__var_25 = new KOComponentStep(getTemplateManager());
      __jamon__var_25.renderNoFlush(jamonWriter, "cmf-wizard-express-role-assignment-step");
    }
    jamonWriter.write("\n</div>\n\n");
    // These AJAX steps sit between role assignment and the hidden step that comes before the
    // connection test.
    for (AjaxStepInfo step : wizardOptions.postRoleAssignmentSteps) {
      jamonWriter.write("\n");
      {
        __jamon_innerUnit__renderKOStep(jamonWriter, stepIds.get(i++), "cmf-wizard-ajax-wizard-step");
      }
      jamonWriter.write("\n");

    }
    jamonWriter.write("\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
    jamonWriter.write("\">\n    ");
    {
      WizardHiddenStepBase __jamon__var_26 = new WizardHiddenStepBase(getTemplateManager());
      __jamon__var_26.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
    jamonWriter.write("\">\n    ");
    {
      DbTestConnStep __jamon__var_27 = new DbTestConnStep(getTemplateManager());
      __jamon__var_27.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
    jamonWriter.write("\">\n    ");
    {
      WizardHiddenStepBase __jamon__var_28 = new WizardHiddenStepBase(getTemplateManager());
      __jamon__var_28.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n");
    for (AjaxStepInfo step : wizardOptions.preConfigSteps) {
      jamonWriter.write("\n");
      {
        __jamon_innerUnit__renderKOStep(jamonWriter, stepIds.get(i++), "cmf-wizard-ajax-wizard-step");
      }
      jamonWriter.write("\n");

    }
    jamonWriter.write("\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
    jamonWriter.write("\">\n    ");
    {
      GenericConfigStep __jamon__var_29 = new GenericConfigStep(getTemplateManager());
      __jamon__var_29.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n");
    // The hidden step and command details step appear only when no service version is set. When a
    // version is present these two ids are not consumed, so stepIds must be two entries shorter.
    if (wizardOptions.serviceVersion == null) {
      jamonWriter.write("\n<div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
      jamonWriter.write("\">\n    ");
      {
        WizardHiddenStepBase __jamon__var_30 = new WizardHiddenStepBase(getTemplateManager());
        __jamon__var_30.renderNoFlush(jamonWriter);
      }
      jamonWriter.write("\n</div>\n\n<div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
      jamonWriter.write("\">\n    ");
      {
        CommandDetailsStep __jamon__var_31 = new CommandDetailsStep(getTemplateManager());
        __jamon__var_31.renderNoFlush(jamonWriter);
      }
      jamonWriter.write("\n</div>\n");
    }
    // postSteps follow whichever branch ran above, so their ids start two earlier when a version
    // is set.
    for (AjaxStepInfo step : wizardOptions.postSteps) {
      jamonWriter.write("\n");
      {
        __jamon_innerUnit__renderKOStep(jamonWriter, stepIds.get(i++), "cmf-wizard-ajax-wizard-step");
      }
      jamonWriter.write("\n");

    }
    // The closing hidden step takes the final id; stepIds must end exactly here.
    jamonWriter.write("\n\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), jamonWriter);
    jamonWriter.write("\">\n    ");
    {
      WizardHiddenStepBase __jamon__var_32 = new WizardHiddenStepBase(getTemplateManager());
      __jamon__var_32.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n");
    jamonWriter.write("\n\n");
  }
}
