/*
 * Holds the arguments for the health-check table templates and starts their rendering. A caller
 * creates it with a TemplateManager, may call setEnableSuppression, then calls render or
 * renderNoFlush. That asks the manager to build the implementation from this proxy's ImplData and
 * write the output.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature = "E7CC04FFA0079D533E427C1E85D5F932",
  optionalArguments = { 
    @org.jamon.annotations.Argument(name = "enableSuppression", type = "boolean")
  }
)
public class HealthCheckTableTemplates
  extends org.jamon.AbstractTemplateProxy
{
  // Carries the argument from the setter to the implementation constructor. It keeps a separate
  // flag so that a value never set can be told apart from an explicit false.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private boolean m_enableSuppression;
    public void setEnableSuppression(boolean p_enableSuppression)
    {
      m_enableSuppression = p_enableSuppression;
      // Without this flag, an unset boolean would look like false; the implementation turns an
      // unset value into true.
      m_enableSuppression__IsNotDefault = true;
    }
    public boolean getEnableSuppression()
    {
      return m_enableSuppression;
    }
    private boolean m_enableSuppression__IsNotDefault;
    public boolean getEnableSuppression__IsNotDefault()
    {
      return m_enableSuppression__IsNotDefault;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.ImplData();
  }
  
  @Override public com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.ImplData getImplData()
  {
    return (com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.ImplData) super.getImplData();
  }
  
  // Returns the proxy so that setting the argument and rendering can be chained.
  public final com.wellerix.server.web.cmf.include.HealthCheckTableTemplates setEnableSuppression(boolean p_enableSuppression)
  {
    getImplData().setEnableSuppression(p_enableSuppression);
    return this;
  }
  
  // Builds any implementation class reflectively, which requires a public (TemplateManager,
  // ImplData) constructor. Checked reflection failures are wrapped in RuntimeException, and
  // runtime exceptions pass through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.HealthCheckTableTemplatesImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }
  // Flushes after writing; nested callers use renderNoFlush, so a shared writer is flushed only
  // once, at the outermost level.
  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // reset() runs only after the instance renders successfully; an IOException from rendering
    // skips it.
    com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.Intf instance = (com.wellerix.server.web.cmf.include.HealthCheckTableTemplates.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public HealthCheckTableTemplates(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected HealthCheckTableTemplates(String p_path)
  {
    super(p_path);
  }
  public HealthCheckTableTemplates()
  {
    // The no-argument form identifies the template by its resource path instead of by a manager.
    super("/com/wellerix/server/web/cmf/include/HealthCheckTableTemplates");
  }
  protected boolean enableSuppression;
}
