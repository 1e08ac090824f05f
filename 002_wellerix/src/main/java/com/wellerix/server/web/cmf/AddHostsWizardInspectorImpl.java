/*
 * Writes the HTML for the host inspector step: a title, a running indicator with a spinner, an
 * empty inspectorData area, an optional pagination strip, a GET form to quit-hosts with skip,
 * run-again and continue controls, and a script block that builds the client page object. The
 * proxy supplies the inspector command and cloud flag through ImplData, the constructor copies
 * them into final fields, and child_render_3 reads only those fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

public class AddHostsWizardInspectorImpl
  extends WizardBaseImpl
  implements AddHostsWizardInspector.Intf
{

  /**
   * This template adds no optional arguments of its own beyond those listed for WizardBase, so it
   * only lets WizardBaseImpl fill their defaults and returns the same object.
   */
  protected static AddHostsWizardInspector.ImplData __jamon_setOptionalArguments(AddHostsWizardInspector.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AddHostsWizardInspectorImpl(org.jamon.TemplateManager p_templateManager, AddHostsWizardInspector.ImplData p_implData)
  {
    // Defaults are filled before super receives the data, and the two arguments are read after, so
    // later changes to the shared ImplData do not affect this instance.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    inspector = p_implData.getInspector();
    isCloud = p_implData.getIsCloud();
  }

  final private DbCommand inspector;
  final private boolean isCloud;
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div id=\"Main\">\n<div class=\"Wizard container\">\n<h1>");
    // Localized text goes through HTML escaping, while the values inside the script block use
    // JavaScript escaping instead.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.addHostsWizard.stepInspectorTitle") ), jamonWriter);
    jamonWriter.write("</h1>\n<div class=\"well inspectorContainer\">\n    <div class=\"runningIndicator\">\n        <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.addHostsWizard.stepInspectorRunning") ), jamonWriter);
    jamonWriter.write("</p>\n        <span class=\"IconSpinner24x24\"></span>\n    </div>\n    <div id=\"inspectorData\">\n    </div>\n</div>\n</div>\n</div>\n\n<div id=\"bottomButtons\" class=\"toolbar\">\n    <div class=\"container\">\n        <div class=\"alignCenter\">\n            ");
 // Both the pagination strip and the hidden isCloud field appear only in the cloud flow; otherwise
 // the centre area is left empty.
 if (isCloud) { 
    jamonWriter.write("\n                ");
    // cloud flow shows step 7 of 9
    __jamon_innerUnit__renderFakePagination2(jamonWriter, 7, 9);
    jamonWriter.write("\n            ");
 } 
    jamonWriter.write("\n        </div>\n        <div class=\"alignRight\">\n            <form action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "quit-hosts" ), jamonWriter);
    jamonWriter.write("\" method=\"GET\">\n                ");
 if (isCloud) { 
    // Carries the cloud flag along with the GET request to quit-hosts.
    jamonWriter.write("\n                    <input type=\"hidden\" name=\"isCloud\" value=\"true\">\n                ");
 } 
    // Skip and continue both submit the field named submit with the value accept; continue and the
    // run-again link start with the hidden class in this markup.
    jamonWriter.write("\n                <button data-disable-after-click-once=\"true\" id=\"skipButton\" class=\"btn\" type=\"submit\" name=\"submit\" value=\"accept\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.skipHostInspector") ), jamonWriter);
    jamonWriter.write("</button>\n                <a href=\"#\" id=\"runAgainButton\" class=\"btn hidden\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.runAgain") ), jamonWriter);
    jamonWriter.write("</a>\n                <button data-disable-after-click-once=\"true\" id=\"continueButton\" class=\"btn btn-primary hidden\" type=\"submit\" name=\"submit\" value=\"accept\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continue") ), jamonWriter);
    jamonWriter.write("</button>\n            </form>\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/AddHostsWizardInspector\"\n], function(AddHostsWizardInspector) {\n    jQuery(function($) {\n        var page = new AddHostsWizardInspector({\n            commandId : ");
    // getId is called directly, so a null inspector throws NullPointerException here after part of
    // the page is already written; the id is emitted without surrounding quotes.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( inspector.getId() ), jamonWriter);
    jamonWriter.write(",\n            progressUrl : \"");
    // progressUrl is derived from the inspector command through CmfPath, while dataUrl is the
    // fixed relative path inspectordata.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.PROGRESS_DATA, inspector) ), jamonWriter);
    jamonWriter.write("\",\n            dataUrl : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "inspectordata" ), jamonWriter);
    jamonWriter.write("\",\n            queryFrequency : 1000/*ms*/\n        });\n    });\n});\n</script>\n");
  }
  
}
