/*
 * Renders the wizard step where the user picks a host template for a cluster. It writes a heading,
 * a radio group whose options come from a client-side templates list, a link for creating a new
 * template for the same cluster, and a checkbox for starting roles. The constructor copies the
 * cluster out of the step's ImplData, and child_render_1 later reads it to build the link, so the
 * cluster must be present before rendering. Localized texts pass through HTML escaping, and the
 * link uses strict HTML escaping because it sits inside an href attribute.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TemplateSelectionStepImpl
  extends WizardStepBaseImpl
  implements TemplateSelectionStep.Intf
{
  /**
   * Taken from ImplData once at construction; only its id is used, to tie the create-template link
   * to this cluster.
   */
  private final DbCluster cluster;
  
  /**
   * Lets the parent step apply its optional-argument defaults to the same ImplData before it
   * reaches super; this step adds no optional arguments of its own.
   */
  protected static TemplateSelectionStep.ImplData __jamon_setOptionalArguments(TemplateSelectionStep.ImplData p_implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public TemplateSelectionStepImpl(TemplateManager p_templateManager, TemplateSelectionStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.cluster = p_implData.getCluster();
  }
  
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // The create link carries a single query parameter, e.g. a cluster id of 7 yields clusterId=7.
    // Guava's ImmutableMap.of rejects null values, so a cluster without an id fails here before
    // anything is written.
    Map<String, Object> parameters = ImmutableMap.of(
      "clusterId", this.cluster.getId());
    
    String createTemplateUrl = CmfPath.Hosts.buildGetUrl("hosts/templates/create", parameters);
    
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepHostTemplatesDesc")), jamonWriter);
    jamonWriter.write("</h2>\n\n<div class=\"well form-horizontal\">\n    <label>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepHostTemplatesChooseTemplate")), jamonWriter);
    // The fixed first radio stands for no template. The knockout foreach that follows repeats one
    // radio per entry in templates, each using the entry as both value and label, and all of them
    // are bound to the same selectedTemplate observable on the root model.
    jamonWriter.write("</label>\n    <div class=\"form-group\">\n        <div class=\"controls\">\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" name=\"hostTemplate\" value=\"\" data-bind=\"checked: $root.selectedTemplate\"/>\n                <span>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.none")), jamonWriter);
    jamonWriter.write("</span>\n              </label>\n            </div>\n            <!-- ko foreach: templates -->\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" name=\"hostTemplate\" data-bind=\"attr: {value: $data}, checked: $root.selectedTemplate\"/>\n                <span data-bind=\"text: $data\"></span>\n              </label>\n            </div>\n            <!-- /ko -->\n            <a class=\"btn btn-default AjaxLink\" href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(createTemplateUrl), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.create")), jamonWriter);
    jamonWriter.write("...</a>\n        </div>\n    </div>\n    <div>\n        <div class=\"checkbox\">\n            <label>\n              <input type=\"checkbox\" name=\"startRoles\" value=\"true\" data-bind=\"checked: startRoles\"/> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.applyHostTemplate.startRolesOnly")), jamonWriter);
    jamonWriter.write("\n            </label>\n        </div>\n    </div>\n</div><!-- end of .form-horizontal -->\n");
  }
}
