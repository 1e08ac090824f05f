/*
 * In dev mode, writes two script tags: the layout plugin and then its state script. In any other
 * mode it writes only newlines.
 */
package com.wellerix.server.web.common.include;

public class JQueryLayoutJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements JQueryLayoutJS.Intf
{
  
  protected static JQueryLayoutJS.ImplData __jamon_setOptionalArguments(JQueryLayoutJS.ImplData p_implData)
  {
    return p_implData;
  }
  
  public JQueryLayoutJSImpl(org.jamon.TemplateManager p_templateManager, JQueryLayoutJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // The state script is listed after the plugin, so a browser running these plain script tags in
    // document order runs the plugin first.
    if (com.wellerix.cmf.Environment.getDevMode()) {
      jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-layout-1.3.0.min.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.layout.state.js\"></script>\n");
    } else {
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
}
