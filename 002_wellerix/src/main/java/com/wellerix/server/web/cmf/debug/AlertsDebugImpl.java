/*
 * Renders a debug page body that lists events. For each event it writes a horizontal rule, the
 * event's escaped content in bold, its timestamp both as text and as the number from getTime(),
 * and then one line per attribute. The event list is copied from the data object when the instance
 * is built, and the title bar has a fixed heading.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.event.Event;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AlertsDebugImpl extends DebugBaseImpl
  implements AlertsDebug.Intf
{

  /**
   * Applies the parent's optional-argument defaults to the data object and returns it, so the call
   * can sit inside the constructor's super call.
   */
  protected static AlertsDebug.ImplData __jamon_setOptionalArguments(AlertsDebug.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AlertsDebugImpl(TemplateManager p_templateManager, AlertsDebug.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    events = p_implData.getEvents();
  }

  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // A null list fails here, and an empty one writes only the closing newline.
    for(Event e : events) {
      jamonWriter.write("\n<hr/>\n<b>");
      Escaping.HTML.write(StandardEmitter.valueOf( e.getContent() ), jamonWriter);
      jamonWriter.write("</b><br/>\nCreate timestamp: ");
      Escaping.HTML.write(StandardEmitter.valueOf( e.getTimestamp() ), jamonWriter);
      jamonWriter.write(" (");
      Escaping.HTML.write(StandardEmitter.valueOf( e.getTimestamp().getTime() ), jamonWriter);
      jamonWriter.write(")<br/>\n\n");
      for (Map.Entry<String, List<String>> entry : e.getAttributes().entrySet()) {
        jamonWriter.write("\n");
        Escaping.HTML.write(StandardEmitter.valueOf( entry.getKey() ), jamonWriter);
        jamonWriter.write(" : ");
        // The value is a list, so it appears in its string form, escaped for HTML.
        Escaping.HTML.write(StandardEmitter.valueOf( entry.getValue() ), jamonWriter);
        jamonWriter.write("<br/>\n");
      } 
      jamonWriter.write("\n\n");
    } 
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    TitleBar _jamon_outerVar = new TitleBar(getTemplateManager());
    _jamon_outerVar.renderNoFlush(jamonWriter, "Recent Alerts");
    jamonWriter.write("\n");
  }

  private final List<Event> events;

}
