/*
 * Writes the body of the fsck report: a translated heading, a one-row table with the service name,
 * and the raw hbck output inside a pre block.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

public class EventHBaseFsckReportImpl
  extends EventsBaseImpl
  implements EventHBaseFsckReport.Intf
{
  
  protected static EventHBaseFsckReport.ImplData __jamon_setOptionalArguments(EventHBaseFsckReport.ImplData p_implData)
  {
    EventsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final String service;
  private final String hbckResults;
  
  public EventHBaseFsckReportImpl(org.jamon.TemplateManager p_templateManager, EventHBaseFsckReport.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied once at construction, so later changes to the ImplData do not reach this instance.
    service = p_implData.getService();
    hbckResults = p_implData.getHbckResults();
  }

  
  @Override
  protected void child_render_4(final Writer jamonWriter) throws IOException
  {
    jamonWriter.write("<h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseFsckReport") ), jamonWriter);
    jamonWriter.write("</h1>\n\n<table>\n    <tr>\n        <td><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.service") ), jamonWriter);
    jamonWriter.write("</strong></td>\n        <td>");
    // Every dynamic value, including the translated labels, is HTML-escaped. For example, a
    // service named a<b is written as a&lt;b.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n</table>\n<strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseFsckResults") ), jamonWriter);
    jamonWriter.write("</strong>\n<pre>");
    // The results are escaped too, so any markup in the hbck output shows as text, while the pre
    // element keeps its line breaks and spacing.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(hbckResults), jamonWriter);
    jamonWriter.write("</pre>\n");
  }
  
}
