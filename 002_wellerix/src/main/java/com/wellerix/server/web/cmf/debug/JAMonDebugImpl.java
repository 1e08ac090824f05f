/*
 * Renders a debug page with two HTML tables of JAMon monitor statistics, one for program timing
 * monitors and one for HTTP access monitors, under its own title bar. The constructor takes both
 * monitor collections from the ImplData passed in by the template proxy. child_render_3 later
 * feeds each collection through the same table-writing routine, so both tables share the same
 * columns and escaping.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.Humanize;
import com.jamonapi.Monitor;

import java.util.Collection;

public class JAMonDebugImpl extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements com.wellerix.server.web.cmf.debug.JAMonDebug.Intf
{


  /**
   * Applies the base template's optional-argument defaults and returns the same object, so it can
   * run inside the super(...) call, where no statement may come before the superclass constructor.
   */
  protected static JAMonDebug.ImplData __jamon_setOptionalArguments(JAMonDebug.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public JAMonDebugImpl(org.jamon.TemplateManager p_templateManager, JAMonDebug.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Only the collection references are kept here; the monitors themselves are read when the
    // tables are rendered.
    progMonitors = p_implData.getProgMonitors();
    httpMonitors = p_implData.getHttpMonitors();
  }
  
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>Monitor Timing Info</h2>\n");
    __jamon_innerUnit__jamonTable(jamonWriter, progMonitors);
    jamonWriter.write("\n\n<h2>HTTP Access Info</h2>\n");
    __jamon_innerUnit__jamonTable(jamonWriter, httpMonitors);
    jamonWriter.write("\n");
  }
  
  /**
   * Writes the header row, then one row per monitor in the collection's iteration order, then
   * closes the table. An empty collection gives a header with an empty tbody, and a null one
   * throws NullPointerException at the loop. Every cell value is HTML-escaped, so a label that
   * contains markup characters appears as text.
   */
  private final void __jamon_innerUnit__jamonTable(final java.io.Writer jamonWriter, Collection<Monitor> monitors  )
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"table table-striped\">\n  <thead>\n    <tr>\n      <th>Name</th>\n      <th>Enabled</th>\n      <th>Hits</th>\n      <th>Min</th>\n      <th>Avg</th>\n      <th>Max</th>\n      <th>Last</th>\n      <th>Last Access</th>\n    </tr>\n  </thead>\n  <tbody>\n    ");
    for (Monitor mon : monitors) {
      jamonWriter.write("\n      <tr>\n        <td>");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( mon.getLabel() )
      , jamonWriter);
      jamonWriter.write("</td>\n        <td>");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( mon.isEnabled() )
      , jamonWriter);
      jamonWriter.write("</td>\n        <td>");
      // The cast to long drops the fractional part of the hit count, so 12.0 hits prints as 12.
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( (long) mon.getHits() )
      , jamonWriter);
      jamonWriter.write("</td>\n        <td class=\"wrap\">");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeNumber(mon.getMin(), 1) )
      , jamonWriter);
      jamonWriter.write("</td>\n        <td class=\"wrap\">");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeNumber(mon.getAvg(), 1) )
      , jamonWriter);
      jamonWriter.write("</td>\n        <td class=\"wrap\">");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeNumber(mon.getMax(), 1) )
      , jamonWriter);
      jamonWriter.write("</td>\n        <td class=\"wrap\">");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeNumber(mon.getLastValue(), 1) )
      , jamonWriter);
      jamonWriter.write("</td>\n        <td class=\"nowrap\">");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( mon.getLastAccess() )
      , jamonWriter);
      jamonWriter.write("</td>\n      </tr>\n    ");
    }
    jamonWriter.write("\n  </tbody>\n  </table>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "JAMon Debug");
    jamonWriter.write("\n");
  }

  private final Collection<Monitor> progMonitors;
  private final Collection<Monitor> httpMonitors;
}
