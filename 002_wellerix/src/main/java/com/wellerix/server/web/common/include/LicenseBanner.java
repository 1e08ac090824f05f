/*
 * Provides the caller-facing Jamon proxy for a template that takes no arguments. renderNoFlush
 * asks the template manager to build an implementation for this proxy, renders into the writer and
 * then resets the proxy, while render also flushes the writer. The default implementation is
 * LicenseBannerImpl, and constructImpl with a class argument builds an alternative one by
 * reflection.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9")
public class LicenseBanner
  extends org.jamon.AbstractTemplateProxy
{
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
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

  public LicenseBanner(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected LicenseBanner(String p_path)
  {
    super(p_path);
  }

  public LicenseBanner()
  {
    // Fixes the template path when the proxy is built without a manager.
    super("/com/wellerix/server/web/common/include/LicenseBanner");
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LicenseBannerImpl(getTemplateManager(), getImplData());
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflection needs a public constructor taking a TemplateManager and this ImplData; checked
      // failures are rethrown as RuntimeException, unchecked ones as they are.
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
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

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if rendering throws, since reset only runs after renderNoFlush returns.
    reset();
  }
}
