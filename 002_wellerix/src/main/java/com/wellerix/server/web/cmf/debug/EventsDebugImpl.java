/*
 * Writes the body and title bar of the recent events debug page. For each event it emits a rule,
 * the event content in bold, its timestamp in readable and numeric form, and one line per
 * attribute. Every dynamic value is HTML-escaped, while the markup around it is written raw.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.event.Event;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class EventsDebugImpl
  extends DebugBaseImpl
  implements EventsDebug.Intf
{
  /**
   * Static so it can run inside the super() argument, the only place code can execute before the
   * superclass constructor. It passes the data through DebugBaseImpl's version and returns the
   * same object.
   */
  protected static EventsDebug.ImplData __jamon_setOptionalArguments(EventsDebug.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public EventsDebugImpl(org.jamon.TemplateManager p_manager, EventsDebug.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    events = p_implData.getEvents();
  }
  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // events must not be null, and each event needs a non-null timestamp because getTime() is
    // called on it. An empty list writes only a newline.
    for (Event e : events)
    {
      jamonWriter.write("\n<hr/>\n<b>");org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(e.getContent()), jamonWriter);jamonWriter.write("</b><br/>\nCreate timestamp: ");org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(e.getTimestamp()), jamonWriter);jamonWriter.write(" (");org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(e.getTimestamp().getTime()), jamonWriter);jamonWriter.write(")<br/>\n\n");
      
      // Each attribute key maps to a list of values, printed after the key in the list's string
      // form.
      for (Map.Entry<String, java.util.List<String>> entry : e.getAttributes().entrySet()) {
        jamonWriter.write("\n");org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(entry.getKey()), jamonWriter);jamonWriter.write(" : ");org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(entry.getValue()), jamonWriter);jamonWriter.write("<br/>\n");
      }
      jamonWriter.write("\n\n");
    }
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "Recent Events");
    jamonWriter.write("\n");
  }
  
  private final java.util.List<Event> events;
}
