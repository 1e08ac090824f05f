/*
 * Writes one script tag for the jQuery Chosen plugin. It picks the unminified file when
 * Environment.getDevMode() is true and the .min file otherwise; both paths name the same plugin
 * version, so only the suffix changes between modes.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmf.Environment;

public class JQueryChosenJSImpl
  extends org.jamon.AbstractTemplateImpl
implements JQueryChosenJS.Intf
{
  
  protected static JQueryChosenJS.ImplData __jamon_setOptionalArguments(JQueryChosenJS.ImplData p_implData)
  {
    return p_implData;
  }
  
  public JQueryChosenJSImpl(org.jamon.TemplateManager p_templateManager, JQueryChosenJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Dev mode serves the unminified script
    if (Environment.getDevMode()) {
    jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.chosen-0.9.1.js\"></script>\n");
    } else {
      jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.chosen-0.9.1.min.js\"></script>\n");        
    }
    // The trailing newline is written in both modes.
    jamonWriter.write("\n");
  }
  
}
