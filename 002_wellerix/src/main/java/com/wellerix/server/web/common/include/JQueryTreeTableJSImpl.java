/*
 * Writes a fixed script tag loading the minified tree table plugin, followed by a blank line, in
 * every environment.
 */
package com.wellerix.server.web.common.include;

public class JQueryTreeTableJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements JQueryTreeTableJS.Intf
{

  protected static JQueryTreeTableJS.ImplData __jamon_setOptionalArguments(JQueryTreeTableJS.ImplData p_implData)
  {
    return p_implData;
  }

  public JQueryTreeTableJSImpl(org.jamon.TemplateManager p_templateManager, JQueryTreeTableJS.ImplData p_implData)
  {
    // The optional-argument hook returns its input unchanged because this template declares no
    // optional arguments.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.treeTable.min.js\"></script>\n\n");
  }

}
