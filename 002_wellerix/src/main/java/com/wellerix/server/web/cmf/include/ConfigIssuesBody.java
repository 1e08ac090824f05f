/*
 * Proxy for an argument-free fragment that lays out configuration issues in the browser.
 * renderNoFlush sets no data: it asks the TemplateManager for ConfigIssuesBodyImpl and lets it
 * write static markup. render adds a flush, and makeRenderer defers the call until a writer is
 * given.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class ConfigIssuesBody extends org.jamon.AbstractTemplateProxy
{
  public ConfigIssuesBody(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ConfigIssuesBody(String p_path)
  {
    super(p_path);
  }
  
  
  public ConfigIssuesBody()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigIssuesBody");
  }
  
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  /**
   * Needs a public (TemplateManager, ImplData) constructor on the impl class. Checked reflection
   * failures are wrapped in RuntimeException, and runtime ones pass through.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ConfigIssuesBodyImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer() {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
        ConfigIssuesBody.this.render(jamonWriter);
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
    
    // With no argument to store, the impl is built directly from the current ImplData.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy's data after output so each render starts fresh.
    reset();
  }

}
