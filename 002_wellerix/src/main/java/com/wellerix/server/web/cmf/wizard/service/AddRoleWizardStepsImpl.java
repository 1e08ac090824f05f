/*
 * Writes one div per wizard step, giving each the next id from wizardOptions.stepIds through a
 * single counter, so the order of the divs follows the order of the ids. Steps from initialSteps,
 * preConfigSteps and postSteps each become a generic ajax step via renderKOStep. Six fixed steps
 * sit between them: role assignment, hidden, database connection test, hidden, generic
 * configuration, hidden.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.common.DbTestConnStep;
import com.wellerix.server.web.cmf.wizard.common.GenericConfigStep;
import com.wellerix.server.web.cmf.wizard.common.KOComponentStep;

import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AddRoleWizardStepsImpl
  extends AbstractTemplateImpl
  implements AddRoleWizardSteps.Intf
{

//
// Fields
//
  private final AddRoleWizardOptions wizardOptions;

//
// Static methods
//
  @SuppressWarnings("unused")
  protected static AddRoleWizardSteps.ImplData __jamon_setOptionalArguments(AddRoleWizardSteps.ImplData p_implData)
  { return p_implData; }

//
// Constructor
//
  public AddRoleWizardStepsImpl(TemplateManager p_templateManager, AddRoleWizardSteps.ImplData p_implData)
  {
    // This template declares no optional arguments, so the data passes through unchanged.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    wizardOptions = p_implData.getWizardOptions();
  }

//
// Template methods
//
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
      // stepIds must hold at least initialSteps + preConfigSteps + postSteps + 6 entries. With
      // fewer, ids.get throws IndexOutOfBoundsException partway through, and any extra ids are
      // never used. Example: 2 initial, 0 pre-config and 1 post step need 9 ids. Indices 0-1 go to
      // the initial steps, 2-5 to the four fixed divs, 6 and 7 to configuration and its hidden
      // step, and 8 to the post step.
      List<String> ids = wizardOptions.stepIds;
      int idx = 0;
      // Only the number of entries matters, since every entry renders the same ajax step
      // component; a null list would throw NullPointerException.
      for (AjaxStepInfo stepInfo : wizardOptions.initialSteps) {
    jamonWriter.write("\n");
          __jamon_innerUnit__renderKOStep(jamonWriter, ids.get(idx++), "cmf-wizard-ajax-wizard-step" );
    jamonWriter.write("\n");
      }
    jamonWriter.write("\n\n<div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(ids.get(idx++)), jamonWriter);
        jamonWriter.write("\">\n    ");
    {
      KOComponentStep comp = null;
      comp = new KOComponentStep(getTemplateManager());
      comp.renderNoFlush(jamonWriter, "cmf-wizard-express-role-assignment-step");
    }
    jamonWriter.write("\n</div>\n\n<div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(ids.get(idx++)), jamonWriter);
        jamonWriter.write("\">\n    ");
    {
      WizardHiddenStepBase component = null;
      component = new WizardHiddenStepBase(getTemplateManager());
      component.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n<div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(ids.get(idx++)), jamonWriter);
        jamonWriter.write("\">\n    ");
    {
      DbTestConnStep component = null;
      component = new DbTestConnStep(getTemplateManager());
      component.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n<div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(ids.get(idx++)), jamonWriter);
        jamonWriter.write("\">\n    ");
    {
      WizardHiddenStepBase component = null;
      component = new WizardHiddenStepBase(getTemplateManager());
      component.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n");
      // Pre-config steps continue the same counter, so their ids come after the ids of the four
      // fixed steps.
      for (AjaxStepInfo stepInfo : wizardOptions.preConfigSteps) {
    jamonWriter.write("\n");
          __jamon_innerUnit__renderKOStep(jamonWriter, ids.get(idx++), "cmf-wizard-ajax-wizard-step" );
    jamonWriter.write("\n");
      }
    jamonWriter.write("\n\n<div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(ids.get(idx++)), jamonWriter);
        jamonWriter.write("\">\n    ");
    {
      GenericConfigStep comp = null;
      comp = new GenericConfigStep(getTemplateManager());
      comp.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n<div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(ids.get(idx++)), jamonWriter);
        jamonWriter.write("\">\n    ");
    {
      WizardHiddenStepBase component = null;
      component = new WizardHiddenStepBase(getTemplateManager());
      component.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n</div>\n\n");
      // Post steps take the last ids; idx ends equal to the number of ids consumed.
      for (AjaxStepInfo stepInfo : wizardOptions.postSteps) {
    jamonWriter.write("\n");
          __jamon_innerUnit__renderKOStep(jamonWriter, ids.get(idx++), "cmf-wizard-ajax-wizard-step" );
    jamonWriter.write("\n");
      }
    jamonWriter.write("\n\n\n");
  }

  /**
   * Wraps a KOComponentStep for the given component name in a div with the given id. Only the id
   * is escaped here, using Jamon's strict HTML escaping.
   */
  protected void __jamon_innerUnit__renderKOStep(
    final java.io.Writer jamonWriter,
    final String p_id,
    final String p_componentName
  )
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"");
        Escaping.STRICT_HTML.write(StandardEmitter.valueOf(p_id), jamonWriter);
        jamonWriter.write("\">");
    {
      KOComponentStep comp = null;
      comp = new KOComponentStep(getTemplateManager());
      comp.renderNoFlush(jamonWriter, p_componentName);
    }
    jamonWriter.write("</div>\n");
  }
}
