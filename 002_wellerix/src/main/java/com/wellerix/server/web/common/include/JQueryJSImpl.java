/*
 * Writes a script tag for the jQuery library, choosing the unminified file in dev mode and the
 * minified one otherwise.
 */
package com.wellerix.server.web.common.include;

public class JQueryJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements JQueryJS.Intf
{
  
  protected static JQueryJS.ImplData __jamon_setOptionalArguments(JQueryJS.ImplData p_implData)
  {
    return p_implData;
  }
  
  public JQueryJSImpl(org.jamon.TemplateManager p_templateManager, JQueryJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // Both branches build the path from this one value: 1.7.1 gives
    // /static/ext/jquery/js/jquery-1.7.1.js in dev mode and jquery-1.7.1.min.js otherwise.
    String version = "1.7.1";
    if (com.wellerix.cmf.Environment.getDevMode()) {
      jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/js/jquery-");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(version), jamonWriter);
      jamonWriter.write(".js\"></script>\n");
    } else {
      jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/js/jquery-");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(version), jamonWriter);
      jamonWriter.write(".min.js\"></script>\n");
    }
    // A trailing newline follows the tag in either mode.
    jamonWriter.write("\n");
  }
  
}
