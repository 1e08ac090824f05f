/*
 * Renders a Jamon template that takes a summary string, a total configured memory value and a
 * service-config authority flag. A caller can render at once with render or renderNoFlush, or
 * capture the three arguments in a Renderer from makeRenderer and output them later. renderNoFlush
 * stores the arguments in this proxy's ImplData and has the TemplateManager build the
 * implementation object, which comes back through one of the constructImpl overloads carrying that
 * same ImplData. It then writes the output and calls reset. The arguments travel through the
 * proxy's ImplData rather than through parameters, so two overlapping renders on one instance
 * would share those fields.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

/**
 * The three required arguments listed here must agree in name and type with the ImplData fields
 * and the render parameters below.
 */
@org.jamon.annotations.Template(
  signature="B74ED0773B00C4C8EA41B63F93CC040E",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "summary", type = "String"),
    
    @org.jamon.annotations.Argument(name = "totalConfiguredMemory", type = "long"),
    
    @org.jamon.annotations.Argument(name = "hasServiceConfigAuthority", type = "boolean")})
public class QueuesTable
  extends org.jamon.AbstractTemplateProxy
{
  
  
  
  public QueuesTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected QueuesTable(String p_path)
  {
    super(p_path);
  }
  
  public QueuesTable()
  {
    // The fixed path mirrors this package and class name.
    super("/com/wellerix/server/web/cmf/rman/pools/include/QueuesTable");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    /**
     * Holds null until set; renderNoFlush assigns all three fields before every render, so values
     * from an earlier call are overwritten rather than reused.
     */
    private String m_summary;
    
    public void setSummary(String summary)
    {
      m_summary = summary;
    }
    
    public String getSummary()
    {
      return m_summary;
    }
    

    
    private long m_totalConfiguredMemory;
    
    public void setTotalConfiguredMemory(long totalConfiguredMemory)
    {
      m_totalConfiguredMemory = totalConfiguredMemory;
    }
    
    public long getTotalConfiguredMemory()
    {
      return m_totalConfiguredMemory;
    }
    

    
    private boolean m_hasServiceConfigAuthority;
    
    public void setHasServiceConfigAuthority(boolean hasServiceConfigAuthority)
    {
      m_hasServiceConfigAuthority = hasServiceConfigAuthority;
    }
    
    public boolean getHasServiceConfigAuthority()
    {
      return m_hasServiceConfigAuthority;
    }
    

    
    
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
  
  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through unchanged. Checked ones, such as NoSuchMethodException or an
  // InvocationTargetException wrapping an error thrown inside that constructor, are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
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
    return new QueuesTableImpl(getTemplateManager(), getImplData());
  }
  
  // The arguments are captured when the Renderer is made, not when it renders; renderTo goes
  // through render, so each use also flushes the writer.
  public org.jamon.Renderer makeRenderer(final String summary, final long totalConfiguredMemory, final boolean hasServiceConfigAuthority)
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        QueuesTable.this.render(jamonWriter , summary, totalConfiguredMemory, hasServiceConfigAuthority);
      }
      
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final String summary, final long totalConfiguredMemory, final boolean hasServiceConfigAuthority)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter , summary, totalConfiguredMemory, hasServiceConfigAuthority);
    // The flush is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String summary, final long totalConfiguredMemory, final boolean hasServiceConfigAuthority)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setSummary(summary);
    implData.setTotalConfiguredMemory(totalConfiguredMemory);
    implData.setHasServiceConfigAuthority(hasServiceConfigAuthority);
    
    // The manager calls back into constructImpl, so the implementation receives the ImplData
    // filled just above.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // This is skipped if rendering throws, since it is not in a finally block.
    reset();
  }
  
}
