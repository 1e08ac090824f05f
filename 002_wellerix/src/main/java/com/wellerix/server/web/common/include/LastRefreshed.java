/*
 * Provides the caller-facing Jamon proxy for a template that takes no arguments, so its ImplData
 * carries nothing beyond the base class. Rendering asks the template manager for an implementation
 * bound to this proxy, writes through it and then resets the proxy, and render adds a flush of the
 * writer. Implementations are built either directly as LastRefreshedImpl or reflectively from a
 * given class.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9")
public class LastRefreshed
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

  public LastRefreshed(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected LastRefreshed(String p_path)
  {
    super(p_path);
  }

  public LastRefreshed()
  {
    // The no-argument form fixes the template path used to locate this template.
    super("/com/wellerix/server/web/common/include/LastRefreshed");
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LastRefreshedImpl(getTemplateManager(), getImplData());
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The given class must have a public constructor taking a TemplateManager and this ImplData;
      // runtime exceptions pass through unchanged while checked reflection failures are wrapped.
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
    // Runs only after a successful render; if renderNoFlush throws, reset is skipped.
    reset();
  }
}
