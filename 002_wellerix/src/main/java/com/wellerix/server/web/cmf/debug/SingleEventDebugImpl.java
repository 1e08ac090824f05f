/*
 * Renders the body of the single-event debug page: the event content in bold, one line per
 * attribute, then the timestamp in two forms. If no event was supplied, it writes a short "No
 * Events" message instead. The title bar is fixed to "Event".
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

public class SingleEventDebugImpl extends DebugBaseImpl
  implements SingleEventDebug.Intf
{
  /**
   * Copied from ImplData at construction and may be null.
   */
  private final Event event;
  
  protected static SingleEventDebug.ImplData __jamon_setOptionalArguments(SingleEventDebug.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SingleEventDebugImpl(TemplateManager p_templateManager, SingleEventDebug.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.event = p_implData.getEvent();
  }

  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    if (event != null) {
    jamonWriter.write("\n  <b>\n  ");
    Escaping.HTML.write(StandardEmitter.valueOf(event.getContent()), jamonWriter);
    jamonWriter.write("\n  </b><br/>\t\n  ");
    
    // Each attribute value is a list written through `valueOf`, so the whole list appears on one
    // line in its string form, for example `[a, b]`.
    for(Map.Entry<String, List<String>> entry : event.getAttributes().entrySet()) {
    
    jamonWriter.write("\n\t");
    Escaping.HTML.write(StandardEmitter.valueOf(entry.getKey()), jamonWriter);
    jamonWriter.write(" : ");
    Escaping.HTML.write(StandardEmitter.valueOf(entry.getValue()), jamonWriter);
    
    jamonWriter.write("<br/>\n  ");

    }
    
    jamonWriter.write("\n  <br/>\n  ");
    // The timestamp is written twice, once as its `toString()` text and once as its `getTime()`
    // value, so both forms can be compared on the page.
    Escaping.HTML.write(StandardEmitter.valueOf(event.getTimestamp().toString())  , jamonWriter);
    jamonWriter.write("\n  <br/>\n  ");
    Escaping.HTML.write(StandardEmitter.valueOf(event.getTimestamp().getTime()), jamonWriter);
    jamonWriter.write("\n");
    } else {
    jamonWriter.write("\n  No Events\n  </b><br/>\n");
    }
    jamonWriter.write("\n");
  }

  /**
   * Overrides the base title bar so that this page's title reads "Event".
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter) throws IOException
  {
    TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "Event");
    jamonWriter.write("\n");
  }

}
