/*
 * Holds the one required flag, hasServiceConfigAuthority, for the rules table template and hands
 * it to RulesTableImpl for rendering. Each render stores the flag in ImplData and asks the
 * template manager to build the implementation, which copies the flag in its constructor. The
 * implementation then writes the markup and the proxy resets, so every call must pass the flag
 * again.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

@org.jamon.annotations.Template(
  signature="24614E6771F7F152AF2534BDFAC15865",
  requiredArguments={
    @org.jamon.annotations.Argument(name="hasServiceConfigAuthority", type="boolean")}
)
public class RulesTable
  extends org.jamon.AbstractTemplateProxy
{

  public RulesTable(org.jamon.TemplateManager jamon_templateManager)
  {
    super(jamon_templateManager);
  }

  protected RulesTable(String path)
  {
    super(path);
  }

  public RulesTable()
  {
    super("/com/wellerix/server/web/cmf/rman/pools/include/RulesTable");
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

    public void setHasServiceConfigAuthority(boolean p_hasServiceConfigAuthority)
    {
      m_hasServiceConfigAuthority = p_hasServiceConfigAuthority;
    }

    public boolean getHasServiceConfigAuthority()
    {
      return m_hasServiceConfigAuthority;
    }
    private boolean m_hasServiceConfigAuthority;
  }

  // Builds the given implementation class through its (TemplateManager, ImplData) constructor;
  // runtime exceptions pass through unchanged while checked reflection failures are wrapped in
  // RuntimeException.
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
    return new RulesTableImpl(getTemplateManager(), getImplData());
  }

  // The flag is captured now, but nothing is written until renderTo is called.
  public org.jamon.Renderer makeRenderer(final boolean hasServiceConfigAuthority)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RulesTable.this.render(jamonWriter, hasServiceConfigAuthority);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final boolean hasServiceConfigAuthority)
    throws java.io.IOException
  {
    RulesTable.this.renderNoFlush(jamonWriter, hasServiceConfigAuthority);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final boolean hasServiceConfigAuthority)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must be set before constructImpl, because the implementation reads the flag only in its
    // constructor.
    implData.setHasServiceConfigAuthority(hasServiceConfigAuthority);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the per-render data after output so the next call starts from a fresh argument
    // holder.
    reset();
  }
}
