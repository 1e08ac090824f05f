/*
 * Writes the fixed HTML for the role-assignment step. Every dynamic part is a Knockout binding,
 * evaluated in the browser against a view model that exposes zkForAutoFailover, zkServices,
 * chosenZK and chosenSBJT.
 */
package com.wellerix.server.web.cmf.wizard.jtha;

import com.wellerix.server.web.cmf.HostRoleAssignmentTableColumn;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class RoleAssignmentStepImpl
  extends WizardStepBaseImpl
  implements RoleAssignmentStep.Intf
{

  protected static RoleAssignmentStep.ImplData __jamon_setOptionalArguments(RoleAssignmentStep.ImplData p_implData)
  {
      WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public RoleAssignmentStepImpl(TemplateManager p_templateManager, RoleAssignmentStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    // The ZooKeeper picker appears only when zkForAutoFailover() is undefined and zkServices()
    // holds more than one entry; with one entry or none, no select is written into the page.
    jamonWriter.write("<!-- ko if: zkForAutoFailover() === undefined -->\n    <!-- ko if: zkServices().length > 1 -->\n    <h2>");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.dependentZookeeperService") ), jamonWriter);
    jamonWriter.write("</h2>\n    <select data-bind=\"options: zkServices, optionsValue: 'id', optionsText: 'displayName', value: chosenZK\"></select>\n    <!-- /ko -->\n<!-- /ko -->\n\n<h2>");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.assignRoles") ), jamonWriter);
    // The two ko blocks are complementary. An empty chosenSBJT shows the no-assignments message;
    // any other value shows the standby job tracker label followed by that value.
    jamonWriter.write("</h2>\n<div class=\"well\">\n    <!-- ko if: chosenSBJT() === '' -->\n        ");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.noAssignments") ), jamonWriter);
    jamonWriter.write("\n    <!-- /ko -->\n    <!-- ko ifnot: chosenSBJT() === '' -->\n        <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf( HostRoleAssignmentTableColumn.STANDBY_JOBTRACKER.getDisplayName() ), jamonWriter);
    // The hostRoleAssignments container is written empty; this template puts no content in it.
    jamonWriter.write(": </strong>\n        <span data-bind=\"text: chosenSBJT\"></span>\n    <!-- /ko -->\n    <span style=\"display: none\" data=bind=\"visible: chosenSBJT() === ''\">\n</div>\n<div class=\"borderedContainer\" id=\"hostRoleAssignments\">\n</div>\n");
  }

}
