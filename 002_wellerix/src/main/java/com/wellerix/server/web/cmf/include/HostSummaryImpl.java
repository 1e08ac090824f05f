/*
 * Writes a bold, localized host label with a colon, followed in a second div by a HostLink for the
 * host, tagged with the category string "Host Summary". The host is copied from the ImplData when
 * the instance is built.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.common.I18n;

public class HostSummaryImpl
  extends org.jamon.AbstractTemplateImpl
  implements HostSummary.Intf
{
  
  protected static HostSummary.ImplData __jamon_setOptionalArguments(HostSummary.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HostSummaryImpl(org.jamon.TemplateManager p_templateManager, HostSummary.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div>\n    <strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.host") ), jamonWriter);
    jamonWriter.write(":</strong>\n</div>\n\n<div>\n    ");
    com.wellerix.server.web.cmf.include.HostLink __jamon_internalLink = null;
    __jamon_internalLink = new com.wellerix.server.web.cmf.include.HostLink(getTemplateManager());
    // Unlike the table templates, this link gets no display options set, so HostLink's defaults
    // apply.
    __jamon_internalLink
    .renderNoFlush(jamonWriter
      ,host
      , "Host Summary");
    jamonWriter.write("\n</div>\n");
  }
  private final DbHost host;
  
}
