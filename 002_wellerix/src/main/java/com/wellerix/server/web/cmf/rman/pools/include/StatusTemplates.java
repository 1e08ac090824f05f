/*
 * Proxy for the resource pool status templates, which take no arguments, so ImplData stays empty
 * and each render only asks the template manager for a StatusTemplatesImpl, lets it write, and
 * resets. Implementations are built either directly or by reflection through the (TemplateManager,
 * ImplData) constructor, with checked failures wrapped in RuntimeException.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

@org.jamon.annotations.Template(
  signature="16641E4377F3F072614EBF98F7B441F9")
public class StatusTemplates
  extends org.jamon.AbstractTemplateProxy
{

  public StatusTemplates(org.jamon.TemplateManager jamon_templateManager)
  {
    super(jamon_templateManager);
  }

  protected StatusTemplates(String path)
  {
    super(path);
  }

  public StatusTemplates()
  {
    super("/com/wellerix/server/web/cmf/rman/pools/include/StatusTemplates");
  }

  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {

  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> jamon_class)
  {
    try
    {
      return jamon_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new StatusTemplatesImpl(getTemplateManager(), getImplData());
  }

  /**
   * Returns a deferred renderer; output, including the flush, happens only when renderTo is
   * called.
   */
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        StatusTemplates.this.render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    StatusTemplates.this.renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  /**
   * Leaves flushing to the caller; render adds the flush.
   */
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The template manager decides which implementation to construct, calling back into one of the
    // constructImpl overloads.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
