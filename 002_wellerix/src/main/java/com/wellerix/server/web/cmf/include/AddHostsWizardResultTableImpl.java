/*
 * Writes an empty results table: a header row with a disabled select-all checkbox and five
 * localized column titles, then an empty tbody with the id scanResults. The constructor first
 * applies the default for visible, then copies the id and visible into final fields that
 * renderNoFlush uses.
 */
package com.wellerix.server.web.cmf.include;

public class AddHostsWizardResultTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.AddHostsWizardResultTable.Intf
{
  /**
   * Changes the passed ImplData in place: if setVisible was never called, it calls
   * setVisible(true), which also sets the flag, so leaving the argument out renders the table
   * visible.
   */
  protected static AddHostsWizardResultTable.ImplData __jamon_setOptionalArguments(AddHostsWizardResultTable.ImplData p_implData)
  {
    if(!p_implData.getVisible__IsNotDefault())
    {
      p_implData.setVisible(true);
    }
    return p_implData;
  }
  
  public AddHostsWizardResultTableImpl(
    final org.jamon.TemplateManager p_templateManager,
    final AddHostsWizardResultTable.ImplData p_implData)
  {
    // The default is applied inside the super call, before the fields below are read, so m_visible
    // sees the defaulted value.
    super(p_templateManager,
      __jamon_setOptionalArguments(
        p_implData));
    m_id = p_implData.getId();
    m_visible = p_implData.getVisible();
  }
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table id=\"");
    // The id is placed in an attribute value, so it uses strict HTML escaping, unlike the text
    // labels below.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(m_id), jamonWriter);
    jamonWriter.write("\" class=\"table table-striped table-condensed resultTable ");
    // A false visible adds the hidden class; setVisible(false) makes the class list end in
    // "resultTable hidden".
    if (!m_visible) {
      jamonWriter.write("hidden");
    }
    // The six column widths add up to 100 percent: 1 + 22 + 22 + 14 + 10 + 31.
    jamonWriter.write("\">\n    <thead>\n        <tr>\n            <th class=\"table-checkbox table-th-nosort\" width=\"1%\">\n                <input id=\"selectAll\" type=\"checkbox\" disabled=\"disabled\" />\n            </th>\n            <th width=\"22%\" class=\"defaultSort\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.expandedQuery")), jamonWriter);
    jamonWriter.write("</th>\n            <th width=\"22%\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.hostnameFQDN")), jamonWriter);
    jamonWriter.write("</th>\n            <th width=\"14%\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.ipAddress")), jamonWriter);
    jamonWriter.write("</th>\n            <th width=\"10%\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.currentlyManaged")), jamonWriter);
    jamonWriter.write("</th>\n            <th width=\"31%\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.result")), jamonWriter);
    // The tbody is written empty, and nothing in this class fills it.
    jamonWriter.write("</th>\n        </tr>\n    </thead>\n    <tbody id=\"scanResults\"></tbody>\n</table>\n");
  }
  
  
  private final String m_id;
  
  private final boolean m_visible;
}
