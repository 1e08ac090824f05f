/*
 * Writes the url and message arguments as hidden form inputs, each only when it is non-null. Each
 * value is passed through Jamon's strict HTML escaping, since it sits inside a double-quoted
 * attribute.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HostInstallResponseImpl
  extends AbstractTemplateImpl
  implements HostInstallResponse.Intf
{
  
  protected static HostInstallResponse.ImplData __jamon_setOptionalArguments(HostInstallResponse.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HostInstallResponseImpl(TemplateManager p_templateManager, HostInstallResponse.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Both values are read once here into final fields, so later setUrl or setMessage calls on the
    // ImplData do not reach this instance.
    url = p_implData.getUrl();
    message = p_implData.getMessage();
  }
  
  private final String url;
  private final String message;
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    if ((url != null)) {
      jamonWriter.write("\n    <input type=\"hidden\" name=\"url\" value=\"");

      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(url), jamonWriter);


      jamonWriter.write("\"/>\n");
    }
    
    // This newline is written whether or not an input appears, so with both values null the output
    // is just two newlines.
    jamonWriter.write("\n");
    
    if ((message != null)) {
    jamonWriter.write("\n    <input type=\"hidden\" name=\"message\" value=\"");

      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(message), jamonWriter);


      jamonWriter.write("\"/>\n");
    }
    
    jamonWriter.write("\n");
  }
}
