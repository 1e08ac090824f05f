/*
 * Writes a fixed text input and a password input. Each is absolutely positioned far above its
 * place, with near-zero height and tabIndex -1, so it takes no visible space and is skipped by
 * keyboard navigation.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

public class FirefoxPasswordFormFixImpl
  extends org.jamon.AbstractTemplateImpl
  implements FirefoxPasswordFormFix.Intf
{
  
  /**
   * There are no optional arguments, so the ImplData is passed through unchanged.
   */
  protected static FirefoxPasswordFormFix.ImplData __jamon_setOptionalArguments(FirefoxPasswordFormFix.ImplData p_implData)
  {
    return p_implData;
  }
  
  public FirefoxPasswordFormFixImpl(org.jamon.TemplateManager p_templateManager, FirefoxPasswordFormFix.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    jamonWriter.write("<input type=\"text\" class=\"form-control input-medium\" style=\"position: absolute; margin-top: -9999px; height: 0.1px;\" tabIndex=\"-1\"/>\n<input type=\"password\" class=\"form-control input-medium\" style=\"position: absolute; margin-top: -9999px; height: 0.1px;\" tabIndex=\"-1\"/>");
  }
}
