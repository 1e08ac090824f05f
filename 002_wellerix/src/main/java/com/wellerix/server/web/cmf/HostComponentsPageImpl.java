/*
 * Writes the body of the host components page: a table with localized Component, Version and
 * Release headers and one row for each active component of the host. All text is HTML-escaped
 * before it is written.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.server.web.common.I18n;

public class HostComponentsPageImpl
  extends HostBaseImpl
  implements HostComponentsPage.Intf
{
  protected static HostComponentsPage.ImplData __jamon_setOptionalArguments(HostComponentsPage.ImplData p_implData)
  {
    // This page has no optional arguments of its own, so only the host frame's defaults apply.
    HostBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostComponentsPageImpl(org.jamon.TemplateManager p_templateManager, HostComponentsPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The host is kept here as well, because the copy in HostBaseImpl is private.
    host = p_implData.getHost();
  }


  private final DbHost host;

  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"table HostComponents\">\n<thead><tr><th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.component")), jamonWriter);
    jamonWriter.write("</th><th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.version")), jamonWriter);
    jamonWriter.write("</th><th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.release")), jamonWriter);
    jamonWriter.write("</th></tr></thead>\n<tbody>\n");
    // With no active components, only the header row and an empty table body are written.
    for (ComponentInfo c : host.safeGetActiveComponents())
    {
    jamonWriter.write("<tr><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(c.getName()), jamonWriter);
    jamonWriter.write("</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(c.getComponentVersion()), jamonWriter);
    jamonWriter.write("</td><td>");
    // A null release is written as an empty cell.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(c.getComponentRelease() == null ? "" : c.getComponentRelease()), jamonWriter);
    jamonWriter.write("</td></tr>\n");
    }
    jamonWriter.write("</tbody>\n</table>\n");
  }
}
