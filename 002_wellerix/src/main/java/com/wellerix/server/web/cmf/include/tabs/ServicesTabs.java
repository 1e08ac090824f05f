/*
 * Jamon proxy for the services tab strip. Callers may set the selected tab, then call render or
 * renderNoFlush. Rendering asks the template manager for an implementation built from the held
 * ImplData, lets it write to the Writer, and then resets the proxy. The only argument is optional,
 * so rendering needs nothing but a Writer.
 */
package com.wellerix.server.web.cmf.include.tabs;

@org.jamon.annotations.Template(
  signature = "8B0FA48B850BED12192330C542F84F7F",
  optionalArguments = {  @org.jamon.annotations.Argument(name = "selectedTab", type = "String") })
public class ServicesTabs
  extends org.jamon.AbstractTemplateProxy
{
  protected java.lang.String selectedTab;
  
  public ServicesTabs(final org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  public ServicesTabs()
  {
    super("/com/wellerix/server/web/cmf/include/tabs/ServicesTabs");
  }

  
  // Holds the argument values handed to the implementation; the IsNotDefault flag records whether
  // selectedTab was set at all, so an explicit null still counts as set and is not replaced by the
  // default.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    
    public void setSelectedTab(java.lang.String p_selectedTab)
    {
      m_selectedTab = p_selectedTab;
      m_selectedTab__IsNotDefault = true;
    }
    private java.lang.String m_selectedTab;
    public java.lang.String getSelectedTab() { return m_selectedTab; }
    private boolean m_selectedTab__IsNotDefault;
    public boolean getSelectedTab__IsNotDefault() { return m_selectedTab__IsNotDefault; }
    
  }
  
  
  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  
  @Override
  public ImplData getImplData()
  {
    return ((ImplData) super.getImplData());
  }
  
  
  
  // Returns this for chaining; call it before rendering, because the proxy is reset afterwards.
  public final ServicesTabs setSelectedTab(final java.lang.String p_selectedTab)
  {
    getImplData().setSelectedTab(p_selectedTab);
    return this;
  }
  
  
  
  
  // Builds an implementation reflectively, so the class needs a public constructor taking a
  // TemplateManager and this ImplData; checked failures are wrapped in RuntimeException and
  // unchecked ones are rethrown unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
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
    return new ServicesTabsImpl(getTemplateManager(), getImplData());
  }
  
  
  
  // The returned renderer does nothing until renderTo runs, and it then goes through render, so
  // the Writer is flushed as well.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServicesTabs.this.render(jamonWriter);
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
    ServicesTabs.Intf instance = (ServicesTabs.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resetting after the write keeps a selected tab from carrying into the next render of this
    // proxy.
    reset();
  }
  
}
