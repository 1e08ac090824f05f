/*
 * Writes the facets navigation list as fixed HTML whose visibility, entries and active
 * highlighting are all bound client-side through Knockout data-bind attributes, so the server
 * contributes only two translated labels.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.server.web.common.I18n;

public class FacetsImpl
  extends org.jamon.AbstractTemplateImpl
  implements Facets.Intf
{
  
  
  protected static Facets.ImplData __jamon_setOptionalArguments(Facets.ImplData p_implData)
  {
    // This template has no optional arguments, so the data passes through unchanged.
    return p_implData;
  }
  
  
  public FacetsImpl(org.jamon.TemplateManager p_templateManager, Facets.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    jamonWriter.write("<div style=\"display: none\" data-bind=\"visible: facets().length > 0\">\n    <ul class=\"nav nav-list\">\n        <li class=\"nav-header\">\n        <span class=\"showTooltip\" data-placement=\"right\" rel=\"tooltip\" title=\"");
    // The tooltip text is written inside a quoted title attribute, which is why it uses stricter
    // escaping than the visible label below.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.facets.tooltip") ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.facets") ), jamonWriter);
    jamonWriter.write("</span></li>\n        <!-- ko foreach: facets -->\n        <li data-bind=\"visible: counts().length > 0, css: { active: name() === $root.selectedFacet() }\">\n            <a href=\"#\" data-bind=\"click: click, text: displayName() + ' (' + counts().length + ')'\"></a>\n        </li>\n        <!-- /ko -->\n    </ul>\n</div>\n");
    return;
  }

}
