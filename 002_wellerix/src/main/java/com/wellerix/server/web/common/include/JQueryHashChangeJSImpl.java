/*
 * Writes the script tag for the hashchange plugin only in dev mode; in any other mode only
 * newlines go out.
 */
package com.wellerix.server.web.common.include;

public class JQueryHashChangeJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements JQueryHashChangeJS.Intf
{
  
  protected static JQueryHashChangeJS.ImplData __jamon_setOptionalArguments(JQueryHashChangeJS.ImplData p_implData)
  {
    return p_implData;
  }
  
  public JQueryHashChangeJSImpl(org.jamon.TemplateManager p_templateManager, JQueryHashChangeJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // The dev-mode flag is read on every render, so each output reflects its value at that moment.
    if (com.wellerix.cmf.Environment.getDevMode()) {
      jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ba-hashchange.min.js\"></script>\n");
    } else {
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
}
