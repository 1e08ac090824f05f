/*
 * Writes the HTML for the job-tracker selection step: an info note, a heading, and one radio
 * button per DbRole. Each button is bound through Knockout to $root.chosenAJTRole, so the page
 * holds the id of whichever role was picked.
 */
package com.wellerix.server.web.cmf.wizard.jtha;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class RemoveStepImpl
  extends WizardStepBaseImpl
  implements RemoveStep.Intf
{

  protected static RemoveStep.ImplData __jamon_setOptionalArguments(RemoveStep.ImplData p_implData)
  {
      WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public RemoveStepImpl(TemplateManager p_templateManager, RemoveStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied once at construction; the loop in child_render_1 reads only this field, so the set
    // must not be null by the time it renders.
    jobtrackers = p_implData.getJobtrackers();
  }

  private final Set<DbRole> jobtrackers;
  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"alert alert-info alert-standalone\">\n    ");
      // Escaping.NONE writes the translated note as it is, so any markup in the message text
      // reaches the page; the heading and role names below are HTML-escaped.
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.disableJTHA.note") ), jamonWriter);
    jamonWriter.write("\n</div>\n<h2>");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.selectActiveJobTracker") ), jamonWriter);
    jamonWriter.write("</h2>\n<div class=\"control-group well\">\n    ");
     // The set's own iteration order fixes the order of the buttons; an empty set leaves the
     // control group with no buttons.
     for (DbRole jobtracker: jobtrackers) { 
    jamonWriter.write("\n        <div class=\"controls\">\n            <label class=\"radio\">\n                <input type=\"radio\" name=\"roleIdForAJT\"\n                    value=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( jobtracker.getId() ), jamonWriter);
    jamonWriter.write("\"\n                    data-bind=\"checked: $root.chosenAJTRole\" />\n                <span>");
      Escaping.HTML.write(StandardEmitter.valueOf( jobtracker.getDisplayName() ), jamonWriter);
    jamonWriter.write("</span>\n            </label>\n        </div>\n    ");
     } 
    jamonWriter.write("\n</div>");
  }

}
