/*
 * Writes the trace dump as HTML. First comes an ON or OFF line for the tracing flag, then every
 * trace line, HTML-escaped. Any line containing "HTTP Request " is followed by a horizontal rule.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class DumpTraceBufferImpl
  extends org.jamon.AbstractTemplateImpl
  implements DumpTraceBuffer.Intf
{
  protected static DumpTraceBuffer.ImplData __jamon_setOptionalArguments(DumpTraceBuffer.ImplData p_implData)
  {
    return p_implData;
  }
  
  public DumpTraceBufferImpl(org.jamon.TemplateManager p_manager, DumpTraceBuffer.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    // Both arguments are copied once here, so changes made to ImplData after construction are not
    // seen while rendering.
    isTracing = p_implData.getIsTracing();
    traces = p_implData.getTraces();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("Tracing is: ");org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf((isTracing ? "ON" : "OFF")), jamonWriter);jamonWriter.write("<br />\n");
    // traces must not be null. An empty collection writes only the status line and the trailing
    // newlines.
    for (String t : traces)
    {
      jamonWriter.write("\n  ");org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(t), jamonWriter);jamonWriter.write("<br/>\n  ");
      
      if (t.contains("HTTP Request ")) {
        jamonWriter.write("\n    <hr>\n  ");
      }
      jamonWriter.write("\n");
    }
    
    jamonWriter.write("\n");
  }
  
  private final boolean isTracing;
  private final Collection<String> traces;
}
