/*
 * Proxy for a Jamon template that takes one required boolean, isTrialOn, and whose output comes
 * from ProductNameAndVersionImpl. A caller passes the flag to render or renderNoFlush, or wraps it
 * in a Renderer with makeRenderer. renderNoFlush stores the flag in this proxy's ImplData and asks
 * the template manager for an implementation built from that same ImplData, which then writes to
 * the given Writer. The ImplData is the only state the proxy and implementation share, so the flag
 * has to be set before the implementation is constructed.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature = "33CF0CE88F58B02DB5278576758C8787",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "isTrialOn", type = "boolean")
  }
)
public class ProductNameAndVersion
  extends org.jamon.AbstractTemplateProxy
{
  public ProductNameAndVersion(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected ProductNameAndVersion(String p_path)
  {
    super(p_path);
  }
  public ProductNameAndVersion()
  {
    super("/com/wellerix/server/web/common/include/ProductNameAndVersion");
  }

  // Carries the argument from the proxy to the implementation's constructor; the flag is false
  // until setIsTrialOn is called.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private boolean m_isTrialOn;
    @SuppressWarnings("unused")
    public void setIsTrialOn(boolean p_isTrialOn)
    {
      m_isTrialOn = p_isTrialOn;
    }
    public boolean getIsTrialOn()
    {
      return m_isTrialOn;
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ProductNameAndVersion.ImplData();
  }

  @Override
  public ProductNameAndVersion.ImplData getImplData()
  {
    return (ProductNameAndVersion.ImplData) super.getImplData();
  }




    @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
    // The given class needs a public constructor taking (TemplateManager, ImplData). Checked
    // reflection errors are wrapped in RuntimeException, while runtime exceptions pass through
    // unchanged.
    return p_class
      .getConstructor(new Class [] { org.jamon.TemplateManager.class, ProductNameAndVersion.ImplData.class })
      .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.common.include.ProductNameAndVersionImpl(getTemplateManager(), getImplData());
  }
  // The flag is captured here, so every later renderTo call renders with it and flushes the
  // writer.
  public org.jamon.Renderer makeRenderer(final boolean p_isTrialOn)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {

        render(jamonWriter,p_isTrialOn);
      }
    };
  }
  public void render(java.io.Writer jamonWriter, boolean p_isTrialOn)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,p_isTrialOn);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, boolean p_isTrialOn)
    throws java.io.IOException
  {
    final ProductNameAndVersion.ImplData implData = getImplData();
    // This must come before constructImpl, because the implementation reads the flag once in its
    // constructor.
    implData.setIsTrialOn(p_isTrialOn);
    final ProductNameAndVersion.Intf instance =
      (ProductNameAndVersion.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // This runs only when rendering finished; an IOException from the implementation skips it.
    reset();
  }
}
