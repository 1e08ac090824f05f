/*
 * Writes the markup for one filter entry: a list item carrying the value in a data-filter-value
 * attribute, plus an optional class. The item wraps a link whose label comes from the caller's
 * fragment and whose count span starts at 0.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

public class FilterValueImpl
  extends org.jamon.AbstractTemplateImpl
  implements FilterValue.Intf
{
  private final Object value;
  private final FilterValue.Fragment_content content;
  private final String clazz;
  
  /**
   * Applies the default for the optional class: null unless setClazz was called.
   */
  protected static FilterValue.ImplData __jamon_setOptionalArguments(FilterValue.ImplData p_implData)
  {
    if (!p_implData.getClazz__IsNotDefault()) {
      p_implData.setClazz(null);
    }
    return p_implData;
  }
  
  public FilterValueImpl(org.jamon.TemplateManager p_templateManager, FilterValue.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.value = p_implData.getValue();
    this.content = p_implData.getContent();
    this.clazz = p_implData.getClazz();
  }
  
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    jamonWriter.write("<li ");
    // With clazz "active" and value 5 the tag opens as <li class="active" data-filter-value="5">;
    // with a null class the class attribute is left out.
    if (this.clazz != null)
    {
      jamonWriter.write("class=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.clazz), jamonWriter);
      jamonWriter.write("\"");
    }
    
    jamonWriter.write(" data-filter-value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.value), jamonWriter);
    jamonWriter.write("\">\n  <a href=\"#\" class=\"cui-flex-space-between\">\n    <span class=\"filter-item-label\">");
    
    this.content.renderNoFlush(jamonWriter);
    jamonWriter.write("</span>\n    <span class=\"filter-item-count\">0</span>\n  </a>\n</li>\n");
  }
}
