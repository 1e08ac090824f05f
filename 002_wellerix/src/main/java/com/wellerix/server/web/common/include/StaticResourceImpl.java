package com.wellerix.server.web.common.include;

import com.wellerix.cmf.VersionData;

/**
 * Renders the child's tag; gives children the version that they append to the file's URL, so
 * that a new version of the server yields new URLs and browsers don't use stale cached files.
 */
public abstract class StaticResourceImpl
  extends org.jamon.AbstractTemplateImpl
  implements StaticResource.Intf
{
  protected static StaticResource.ImplData __jamon_setOptionalArguments(
      StaticResource.ImplData p_implData)
  {
    return p_implData;
  }

  public StaticResourceImpl(org.jamon.TemplateManager p_templateManager,
      StaticResource.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    child_render_1(jamonWriter);
  }

  protected abstract void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException;

  /** The server's version, for the URL of a static file. */
  protected String getVersion()
  {
    return VersionData.getVersion();
  }
}
