/*
 * Writes one script tag for Bootstrap 2.1.1, choosing the readable file in dev mode and the
 * minified file otherwise.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmf.Environment;

import java.io.IOException;
import java.io.Writer;

public class BootstrapJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements BootstrapJS.Intf
{
  protected static BootstrapJS.ImplData __jamon_setOptionalArguments(BootstrapJS.ImplData p_implData)
  {
    return p_implData;
  }

  public BootstrapJSImpl(org.jamon.TemplateManager p_templateManager, BootstrapJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
 final String version = "2.1.1"; 
    // Example: in dev mode the src is /static/ext/jquery/plugins/bootstrap-2.1.1.js, otherwise the
    // same path ending in .min.js. Both branches read the one version constant, so changing it
    // moves both.
    if (Environment.getDevMode())
    {
      jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/bootstrap-");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(version), jamonWriter);
      jamonWriter.write(".js\"></script>\n");
    } else {
      jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/bootstrap-");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(version), jamonWriter);
      jamonWriter.write(".min.js\"></script>\n");
    }
    jamonWriter.write("\n");
  }
}
