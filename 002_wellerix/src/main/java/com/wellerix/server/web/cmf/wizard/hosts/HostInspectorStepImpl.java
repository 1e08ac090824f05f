/*
 * Writes the HTML body of the add-hosts wizard's host inspector step, as a WizardStepBaseImpl
 * subclass that supplies its content through child_render_1. Every visible label is looked up with
 * I18n and HTML-escaped before writing. Client-side data-bind attributes switch between a running
 * panel and a run-again button.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HostInspectorStepImpl
  extends WizardStepBaseImpl
  implements HostInspectorStep.Intf
{
  
  /**
   * Adds no optional defaults of its own; it only lets the parent class fill its defaults into the
   * shared data before handing it on.
   */
  protected static HostInspectorStep.ImplData __jamon_setOptionalArguments(HostInspectorStep.ImplData p_implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HostInspectorStepImpl(TemplateManager p_templateManager, HostInspectorStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2 class=\"hidden\">\n  ");


    // The title is written twice: once in a heading with the hidden class, then again in the
    // visible heading below.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addHostsWizard.stepInspectorTitle")), jamonWriter);


    jamonWriter.write("\n</h2>\n<h2>\n  ");


    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addHostsWizard.stepInspectorTitle")), jamonWriter);


    // The run-again span and the running panel both start with inline display:none and appear only
    // through their visible bindings, on running() being false or true respectively.
    jamonWriter.write("\n  <span data-bind=\"visible: !running()\" style=\"display: none\">\n    <button data-bind=\"click: executeHostInspector\" class=\"btn btn-default\">\n      ");



    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.runAgain")), jamonWriter);


    jamonWriter.write("\n    </button>\n  </span>\n</h2>\n\n<div class=\"well alignCenter\" data-bind=\"visible: running\" style=\"display: none\">\n    <label>\n        ");


    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addHostsWizard.stepInspectorRunning")), jamonWriter);


    jamonWriter.write("\n        <i data-bind=\"spinner: { spin: running }\"></i>\n    </label>\n    <div>\n        <button data-bind=\"click: skip\" class=\"btn btn-default\">\n            ");



    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.skipHostInspector")), jamonWriter);


    // The trailing inspectorData container is written empty; nothing in this method fills it.
    jamonWriter.write("\n        </button>\n    </div>\n</div>\n<!-- the output of inspector will be added here -->\n<div class=\"inspectorData\"></div>\n");
  }
}
