/*
 * Collects the arguments of the commands page fragment and hands them to a template implementation
 * that writes the markup. A caller may set the optional showContext flag with setShowContext, then
 * calls render or renderNoFlush with the two data URLs. Those methods store the URLs in the shared
 * ImplData, ask the template manager to build the implementation from it, let that implementation
 * write, and then call reset(). makeRenderer defers the same call until a writer is supplied.
 */
package com.wellerix.server.web.cmf.commands;

@org.jamon.annotations.Template(signature="4DF36360B87E19FB23DF7D70E2F68C0E", requiredArguments={ @org.jamon.annotations.Argument(name="activeDataUrl", type="String"), @org.jamon.annotations.Argument(name="recentDataUrl", type="String") }
, optionalArguments={ @org.jamon.annotations.Argument(name="showContext", type="boolean") }
)
public class CommandsPageFragment
  extends org.jamon.AbstractTemplateProxy
{
  // Carries the argument values from the proxy's setters to the implementation's constructor,
  // which reads each of them once when it is built.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setActiveDataUrl(String p_activeDataUrl)
    {
      m_activeDataUrl = p_activeDataUrl;
    }
    private String m_activeDataUrl;
    public String getActiveDataUrl()
    {
      return m_activeDataUrl;
    }
    
    public void setRecentDataUrl(String p_recentDataUrl)
    {
      m_recentDataUrl = p_recentDataUrl;
    }
    private String m_recentDataUrl;
    public String getRecentDataUrl()
    {
      return m_recentDataUrl;
    }
    
    public void setShowContext(boolean p_showContext)
    {
      m_showContext = p_showContext;
      // Records that the caller chose a value, so the implementation applies its default of false
      // only when this setter was never called. Passing false here still counts as set.
      m_showContext__IsNotDefault = true;
    }
    private boolean m_showContext;
    public boolean getShowContext()
    {
      return m_showContext;
    }
    
    private boolean m_showContext__IsNotDefault;
    public boolean getShowContext__IsNotDefault()
    {
      return m_showContext__IsNotDefault;
    }
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected CommandsPageFragment(String path)
  {
    super(path);
  }
  
  public CommandsPageFragment(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  public CommandsPageFragment()
  {
    super("/com/wellerix/server/web/cmf/commands/CommandsPageFragment");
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
  
  // Returns this so the call can be chained before render. It only has an effect if it comes
  // before renderNoFlush, because the implementation reads ImplData when it is constructed.
  public final CommandsPageFragment setShowContext(boolean p_showContext)
  {
    (getImplData()).setShowContext(p_showContext);
    return this;
  }
  
  // Looks up the implementation class's (TemplateManager, ImplData) constructor by reflection and
  // invokes it with this proxy's manager and argument holder. Unchecked exceptions are rethrown
  // unchanged, and checked ones such as NoSuchMethodException are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class,
        CommandsPageFragment.ImplData.class })
        .newInstance(
        new Object[] { getTemplateManager(), getImplData() });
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
    return new CommandsPageFragmentImpl(getTemplateManager(), getImplData());
  }
  
  // The URLs are captured now, but nothing is written until renderTo runs, which renders and then
  // flushes.
  public org.jamon.Renderer makeRenderer(final String activeDataUrl, final String recentDataUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CommandsPageFragment.this.render(jamonWriter, activeDataUrl, recentDataUrl);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, activeDataUrl, recentDataUrl);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    
    // Both URLs must be stored before constructImpl, since the implementation copies them in its
    // constructor.
    implData.setActiveDataUrl(activeDataUrl);
    implData.setRecentDataUrl(recentDataUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when the implementation finishes without throwing.
    reset();
  }
}
