/*
 * Writes the minified jQuery validation plugin script tag, but only when the environment reports
 * dev mode.
 */
package com.wellerix.server.web.common.include;

public class JQueryValidationJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements JQueryValidationJS.Intf
{

  protected static JQueryValidationJS.ImplData __jamon_setOptionalArguments(JQueryValidationJS.ImplData p_implData)
  {
    return p_implData;
  }

  public JQueryValidationJSImpl(org.jamon.TemplateManager p_templateManager, JQueryValidationJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // With dev mode off, the template emits just the two newlines, so no validation script comes
    // from this include.
    if (com.wellerix.cmf.Environment.getDevMode()) {
    jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.validate.min.js\"></script>\n");
    }
    else {
    jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }

}
