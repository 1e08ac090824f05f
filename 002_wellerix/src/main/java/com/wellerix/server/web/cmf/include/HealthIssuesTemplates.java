/*
 * Proxy for a template with no arguments. render or renderNoFlush asks the TemplateManager to
 * build a HealthIssuesTemplatesImpl, lets it write to the given writer and then resets the proxy.
 * HealthIssuesImpl writes this output just before the health-issues panel markup.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature="16641E4377F3F072614EBF98F7B441F9"
)
public class HealthIssuesTemplates
  extends org.jamon.AbstractTemplateProxy
{
  
  public HealthIssuesTemplates(final org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected HealthIssuesTemplates(final java.lang.String p_path)
  {
    super(p_path);
  }
  
  public HealthIssuesTemplates()
  {
    super("/com/wellerix/server/web/cmf/include/HealthIssuesTemplates");
  }
  
  /**
   * Holds no arguments; it exists so that constructImpl can pass a typed ImplData to the
   * implementation's constructor.
   */
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.include.HealthIssuesTemplates.ImplData();
  }
  
  @Override
  public com.wellerix.server.web.cmf.include.HealthIssuesTemplates.ImplData getImplData()
  {
    return (com.wellerix.server.web.cmf.include.HealthIssuesTemplates.ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The implementation class must offer a public constructor taking a TemplateManager and this
      // ImplData. Checked reflection failures are wrapped in RuntimeException, and unchecked ones
      // pass through.
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.include.HealthIssuesTemplates.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.HealthIssuesTemplatesImpl(getTemplateManager(), getImplData());
  }
  
  /**
   * The returned renderer defers output until renderTo, which also flushes.
   */
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HealthIssuesTemplates.this.render(jamonWriter);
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
    // Unlike the popup proxy, nothing is stored before construction, since this template takes no
    // arguments. reset() runs only if rendering returns normally.
    com.wellerix.server.web.cmf.include.HealthIssuesTemplates.Intf instance = (com.wellerix.server.web.cmf.include.HealthIssuesTemplates.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
