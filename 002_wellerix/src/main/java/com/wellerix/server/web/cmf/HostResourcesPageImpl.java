/*
 * Renders the resources page body as an HTML table with a role, resource description and value on
 * each row, built from the HostResources argument. All port rows come first, then path rows, then
 * memory rows, so one role's resources can be spread over the three groups. Every cell, header
 * labels included, is HTML-escaped.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

public class HostResourcesPageImpl
  extends HostBaseImpl
  implements HostResourcesPage.Intf
{
  protected static HostResourcesPage.ImplData __jamon_setOptionalArguments(HostResourcesPage.ImplData p_implData)
  {
    HostBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostResourcesPageImpl(org.jamon.TemplateManager p_templateManager, HostResourcesPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    hr = p_implData.getHr();
  }

  private final HostResources hr;

  private final DbHost host;

  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"table HostResources\">\n<thead><tr><th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
    jamonWriter.write("</th><th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.resource")), jamonWriter);
    jamonWriter.write("</th><th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.value")), jamonWriter);
    jamonWriter.write("</th></tr></thead>\n<tbody>\n");
    // hr and each of its three lists must be non-null; an empty list adds no rows, and a
    // HostResources with no resources gives a table with only its header.
    for (HostResources.PortResource r : hr.getPorts())
    {
      row(jamonWriter, r, String.valueOf(r.getPort()));
    }
    for (HostResources.PathResource r : hr.getPaths())
    {
      row(jamonWriter, r, r.getPath());
    }
    for (HostResources.MemoryResource r : hr.getMemory())
    {
      // Memory sizes are shown in humanized byte units, ports as plain decimal numbers and paths
      // verbatim.
      row(jamonWriter, r, Humanize.humanizeBytes(r.getBytes()));
    }
    jamonWriter.write("</tbody>\n</table>\n");
  }

  private void row(final java.io.Writer jamonWriter, HostResources.BasicResource r, String value)
    throws java.io.IOException
  {
    jamonWriter.write("<tr><td>");
    // A resource with no role gets an empty first cell instead of failing.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(r.getRole() == null ? "" : r.getRole().getDisplayName()), jamonWriter);
    jamonWriter.write("</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(r.getDescription()), jamonWriter);
    jamonWriter.write("</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(value), jamonWriter);
    jamonWriter.write("</td></tr>\n");
  }
}
