/*
 * Writes the bundled plugins script tag for the page include, chosen by the environment's dev mode
 * flag.
 */
package com.wellerix.server.web.common.include;

public class JQueryPluginsAllJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements JQueryPluginsAllJS.Intf
{

  protected static JQueryPluginsAllJS.ImplData __jamon_setOptionalArguments(JQueryPluginsAllJS.ImplData p_implData)
  {
    return p_implData;
  }

  public JQueryPluginsAllJSImpl(org.jamon.TemplateManager p_templateManager, JQueryPluginsAllJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // In dev mode only a newline is written. Any other mode gets the single minified plugins
    // script tag, and both paths end with the trailing newline below.
    if (com.wellerix.cmf.Environment.getDevMode()) {
    jamonWriter.write("\n");
    }
    else {
    jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-plugins-all-4.7.min.js\"></script>\n");
    }
    jamonWriter.write("\n");
  }

}
