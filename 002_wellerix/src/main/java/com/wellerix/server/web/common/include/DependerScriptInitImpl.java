/*
 * Renders the DependerScriptInit template and, when the depender URL is set, calls
 * DependerScriptManager.initialize() as a side effect of each render.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmf.Environment;
import com.wellerix.server.web.common.DependerScriptManager;

public class DependerScriptInitImpl
 extends org.jamon.AbstractTemplateImpl
 implements DependerScriptInit.Intf
{

  private static final String CMF_DEPENDER_URL = Environment.getDependerUrl();

  protected static DependerScriptInit.ImplData __jamon_setOptionalArguments(DependerScriptInit.ImplData p_implData)
  {
    return p_implData;
  }
  
  public DependerScriptInitImpl(org.jamon.TemplateManager p_templateManager,
      DependerScriptInit.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Without a depender URL the manager is left untouched and only one newline is written. With
    // one, a newline is written on each side of the initialization call.
    if (CMF_DEPENDER_URL != null)
    {
      jamonWriter.write("\n");
      DependerScriptManager.initialize();
    }
    jamonWriter.write("\n");
  }
  
}
