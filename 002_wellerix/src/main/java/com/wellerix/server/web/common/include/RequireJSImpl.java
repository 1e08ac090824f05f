/*
 * Writes the shared RequireJS configuration script, then a versioned script tag for require.js.
 * The configuration must come first because it defines the global require object that require.js
 * reads when it loads.
 */
package com.wellerix.server.web.common.include;

/**
 * Configures RequireJS and loads it, so that the modules of the page can be required.
 */
public class RequireJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements RequireJS.Intf
{
  protected static RequireJS.ImplData __jamon_setOptionalArguments(RequireJS.ImplData p_implData)
  {
    return p_implData;
  }

  public RequireJSImpl(org.jamon.TemplateManager p_templateManager, RequireJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    loggedIn = p_implData.getLoggedIn();
  }

  private final boolean loggedIn;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    new RequireJSConfigCommon(getTemplateManager()).renderNoFlush(jamonWriter);
    // Script appends "?v=" and the version, so the loader's URL changes with each server version.
    new Script(getTemplateManager()).renderNoFlush(jamonWriter, "/static/ext/require/require.js");
    jamonWriter.write("\n");
  }
}
