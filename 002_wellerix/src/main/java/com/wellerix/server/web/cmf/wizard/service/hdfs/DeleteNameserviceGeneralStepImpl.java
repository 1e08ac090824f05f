/*
 * Writes the HTML for the deletion options step: a heading, a confirmation message that names the
 * nameservice, and two checkboxes bound through data-bind attributes. The name is copied from
 * ImplData once, in the constructor, and only child_render_1 reads it.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import org.apache.commons.lang.StringEscapeUtils;

public class DeleteNameserviceGeneralStepImpl extends WizardStepBaseImpl implements DeleteNameserviceGeneralStep.Intf
{

  /**
   * Adds no optional arguments of its own and only applies the parent's defaults to the same
   * ImplData object, which it returns.
   */
  protected static DeleteNameserviceGeneralStep.ImplData __jamon_setOptionalArguments(DeleteNameserviceGeneralStep.ImplData p_implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public DeleteNameserviceGeneralStepImpl(org.jamon.TemplateManager p_templateManager, DeleteNameserviceGeneralStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Must read the name after super returns, because the field is final and set only here.
    nameserviceName = p_implData.getNameserviceName();
  }

  /**
   * Writes straight to the caller's writer and never flushes.
   */
  protected void child_render_1(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    // The heading label is HTML-escaped, unlike the confirmation message below.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.gettingStarted") ), jamonWriter);
    jamonWriter.write("</h2>\n");
    jamonWriter.write("<p>");
    // The message itself carries markup, so only the user-supplied name is escaped.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.deleteConfirmation", StringEscapeUtils.escapeHtml(nameserviceName)) ), jamonWriter);
    jamonWriter.write("</p>\n");
    jamonWriter.write("\n<div class=\"well form-horizontal\">\n    <div class=\"control-group\">\n        <div class=\"controls\">\n            <div class=\"checkbox\">\n                <label>\n                <input type=\"checkbox\" data-bind=\"checked: ");
    // These binding names match the request parameters that
    // DeleteNameserviceWizard.updateRoleAssignmentsState reads, so renaming one side means
    // renaming the other.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "startDependentServices" ), jamonWriter);
    jamonWriter.write("\" /> ");
    // The checkbox caption is HTML-escaped after translation.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.haNsWizard.startDependentServices") ), jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <div class=\"checkbox\">\n                <label>\n                <input type=\"checkbox\" data-bind=\"checked: ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "redeployClientConfig" ), jamonWriter);
    jamonWriter.write("\" /> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.haNsWizard.redeployClientConfig") ), jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n        </div>\n    </div>\n</div>\n");
  }

  private final java.lang.String nameserviceName;
}
