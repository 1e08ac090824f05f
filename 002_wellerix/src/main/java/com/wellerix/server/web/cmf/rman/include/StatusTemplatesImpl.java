/*
 * Writes four Knockout templates as script blocks of type text/html, so the browser stores them
 * without displaying them until a binding names their id. One lists errors, one summarises CPU and
 * memory, one builds a usage table, and one renders each row of that table. Labels and messages
 * come from I18n at render time.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class StatusTemplatesImpl
  extends AbstractTemplateImpl
  implements StatusTemplates.Intf
{
  protected static StatusTemplates.ImplData __jamon_setOptionalArguments(StatusTemplates.ImplData p_implData)
  {
    return p_implData;
  }
  
  public StatusTemplatesImpl(TemplateManager p_templateManager, StatusTemplates.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The errors template shows nothing for zero errors, a bulleted list for two or more, and a
    // single paragraph for exactly one. For example, errors() of length 1 takes the paragraph
    // branch.
    jamonWriter.write("<script type=\"text/html\" id=\"tmpl-rman-resource-errors\">\n<!-- ko if: errors().length > 0 -->\n<div class=\"alert alert-danger\">\n    <!-- ko if: errors().length > 1 -->\n    <ul>\n        <!-- ko foreach: errors -->\n        <li data-bind=\"text: $data\"></li>\n        <!-- /ko -->\n    </ul>\n    <!-- /ko -->\n\n    <!-- ko if: errors().length === 1 -->\n        <!-- ko foreach: errors -->\n        <p data-bind=\"text: $data\"></p>\n        <!-- /ko -->\n    <!-- /ko -->\n</div>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-resource-summary\">\n<p>");
    
    // The markup placeholder is passed as a message argument, and Escaping.NONE keeps its strong
    // tag live, so Knockout can bind cpuPercent inside the translated sentence.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.rman.summary.cpu", new Object[] { "<strong data-bind='text: cpuPercent'></strong>" })), jamonWriter);
    
    jamonWriter.write("</p>\n<p>");
    
    // Takes two arguments, in order: used memory, then total memory. Each is a strong element
    // bound by Knockout, written unescaped for the same reason as the CPU line.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.rman.summary.memory", new Object[] {"<strong data-bind='text: memory'></strong>", "<strong data-bind='text: totalMemory'></strong>" })), jamonWriter);
    jamonWriter.write("</p>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-resource-usage-table\">\n<table class=\"table table-striped\">\n    <thead>\n        <tr>\n            <th>\n                ");
    
    // Header labels are HTML-escaped, unlike the summary messages.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.service")), jamonWriter);
    
    jamonWriter.write("\n            </th>\n            <th class=\"text-right\">\n                ");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cpu")), jamonWriter);
    // The percent sign is appended after the translated CPU label, not taken from it.
    jamonWriter.write(" %\n            </th>\n            <th class=\"text-right\">\n                ");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.memory")), jamonWriter);
    
    // The table body applies the row template once for each element of the bound array. Rows start
    // hidden and are shown only when serviceName isn't '-'. The icon class is built from
    // serviceType: a serviceType of "x" gives class "serviceIcon xServiceIcon".
    jamonWriter.write("\n            </th>\n        </tr>\n    </thead>\n    <tbody>\n        <!-- ko template:{name: 'tmpl-rman-resource-usage-row', foreach: $data} --><!-- /ko -->\n    </tbody>\n</table>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-rman-resource-usage-row\">\n<tr data-bind=\"visible: serviceName !== '-'\" style=\"display: none\">\n    <td class=\"serviceName\">\n        <i aria-hidden=\"true\" data-bind=\"attr: {class: 'serviceIcon ' + $data.serviceType + 'ServiceIcon'}\"></i>\n        <span data-bind=\"text: serviceName\"></span>\n    </td>\n    <td class=\"text-right\">\n        <span data-bind=\"text: cpuUsage\"></span>\n    </td>\n    <td class=\"text-right\">\n        <span data-bind=\"text: memoryUsage\"></span>\n    </td>\n</tr>\n</script>\n");
  }
}
