/*
 * Writes the header of a filter section: two chevron icons, only one of them shown according to
 * the collapsed flag, then the HTML-escaped title and a clear-filter link whose label comes from
 * I18n.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;

public class FilterSectionTitleImpl
  extends org.jamon.AbstractTemplateImpl
  implements FilterSectionTitle.Intf
{

  protected static FilterSectionTitle.ImplData __jamon_setOptionalArguments(FilterSectionTitle.ImplData p_implData)
  {
    // DEFAULT ARGUMENT INITIALIZATION
    if (!p_implData.getCollapsed__IsNotDefault())
    {
      // Applied only when the caller never set the flag, so an unset value renders as not
      // collapsed.
      p_implData.setCollapsed(false);
    }
    return p_implData;
  }
  
  public FilterSectionTitleImpl(org.jamon.TemplateManager p_templateManager, FilterSectionTitle.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    title = p_implData.getTitle();
    collapsed = p_implData.getCollapsed();
  }

  private final String title;
  private final boolean collapsed;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"filter-header\">\n<i class=\"cui-chevron filter-toggle\" ");
      // With collapsed true the first chevron shows and the down chevron is hidden; with false it
      // is the reverse, so exactly one is visible.
      if (!collapsed) { jamonWriter.write("style=\"display:none;\""); }
    jamonWriter.write("></i><i class=\"cui-chevron cui-chevron-down filter-toggle\" ");
      if (collapsed) { jamonWriter.write("style=\"display:none;\""); }
    jamonWriter.write("></i>\n<span class=\"title\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
    jamonWriter.write("</span>\n<span class=\"clear-filter\" data-filter-value=\"all\">\n    <a href=\"#\">");
      // The label is looked up with the key label.clear and HTML-escaped like the title.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.clear")), jamonWriter);
    jamonWriter.write("</a>\n</span>\n</div>\n");
  }

}
