/*
 * Writes one link tag for the custom jQuery UI theme stylesheet, applying it to all media types.
 */
package com.wellerix.server.web.common.include;

public class JQueryUICSSImpl
  extends org.jamon.AbstractTemplateImpl
  implements JQueryUICSS.Intf
{

  protected static JQueryUICSS.ImplData __jamon_setOptionalArguments(JQueryUICSS.ImplData p_implData)
  {
    return p_implData;
  }

  public JQueryUICSSImpl(org.jamon.TemplateManager p_templateManager, JQueryUICSS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // There is no dev mode branch here, so every environment receives the same stylesheet line
    // with a trailing newline.
    jamonWriter.write("<link rel=\"stylesheet\" href=\"/static/ext/jquery/css/bootstrap/jquery-ui-1.8.16.custom.css\" type=\"text/css\" media=\"all\" />\n");
  }

}
