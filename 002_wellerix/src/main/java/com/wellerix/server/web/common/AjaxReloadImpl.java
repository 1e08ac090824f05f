/*
 * Writes a script element that reloads the current page, either at once or after a delay.
 */
package com.wellerix.server.web.common;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * A javascript that just reloads the page it is included within.
 * The reload can happen immediately, or after an optional duration
 * in seconds.
 */
public class AjaxReloadImpl
  extends AbstractTemplateImpl
  implements com.wellerix.server.web.common.AjaxReload.Intf
{
  
  /**
   * An unset delay becomes 0, which selects the immediate reload below.
   */
  protected static AjaxReload.ImplData __jamon_setOptionalArguments(AjaxReload.ImplData p_implData)
  {
    if (!p_implData.getDurationInSecondsBeforeReload__IsNotDefault())
    {
      p_implData.setDurationInSecondsBeforeReload(0);
    }
    return p_implData;
  }
  
  public AjaxReloadImpl(TemplateManager p_templateManager, AjaxReload.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    m_durationInSecondsBeforeReload = p_implData.getDurationInSecondsBeforeReload();
  }
  
  private final int m_durationInSecondsBeforeReload;
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    
    jamonWriter.write("<script type=\"text/javascript\">\n");
    
    // Zero and negative values both reload at once. For 5 the script reads setTimeout(..., 5 *
    // 1000), so the browser works out the 5000 ms delay.
    if ( m_durationInSecondsBeforeReload > 0) {
      
      jamonWriter.write("\nsetTimeout(function() {\n    window.location.reload();\n}, ");
      
      Escaping.HTML.write(StandardEmitter.valueOf(m_durationInSecondsBeforeReload), jamonWriter);
      
      jamonWriter.write(" * 1000);\n");
      
    }
    else {
      
      jamonWriter.write("\n    window.location.reload();\n");
      
    }
    jamonWriter.write("\n</script>\n");
    
  }
  
  
}
