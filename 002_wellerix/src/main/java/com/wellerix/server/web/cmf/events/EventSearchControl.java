/*
 * Proxy for the event search control template. A caller passes a map from display names to service
 * names, which renderNoFlush stores in ImplData before asking the template manager for an
 * implementation; constructImpl() builds EventSearchControlImpl by default, and that
 * implementation writes the HTML. render flushes the writer after renderNoFlush, and makeRenderer
 * defers the same render call until renderTo is invoked.
 */
package com.wellerix.server.web.cmf.events;

import java.util.Map;

import org.jamon.AbstractTemplateImpl;

@org.jamon.annotations.Template(
  signature="07DA1E7F9C4B20F54C2B04931159D599",
  requiredArguments= {
    @org.jamon.annotations.Argument(name="displayNameToServiceNames", type="java.util.Map<String,String>")}
)
public class EventSearchControl
  extends org.jamon.AbstractTemplateProxy
{
  
  public EventSearchControl(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected EventSearchControl(String p_path)
  {
    super(p_path);
  }
  
  public EventSearchControl()
  {
    super("/com/wellerix/server/web/cmf/events/EventSearchControl");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  
    @SuppressWarnings("all")
    private Map<String,String> m_displayNameToServiceNames;
    public void setDisplayNameToServiceNames(Map<String,String> p_displayNameToServiceNames)
    {
      m_displayNameToServiceNames = p_displayNameToServiceNames;
    }
    @SuppressWarnings("all")
    public Map<String,String> getDisplayNameToServiceNames()
    {
      return m_displayNameToServiceNames;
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
    return new EventSearchControl.ImplData();
  }
  
  @Override public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  
  // The class must have a public constructor taking (TemplateManager, ImplData). Checked
  // reflection exceptions are wrapped in a RuntimeException, while runtime exceptions are rethrown
  // unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class<?>[] { org.jamon.TemplateManager.class, EventSearchControl.ImplData.class })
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
    return new EventSearchControlImpl(getTemplateManager(), getImplData());
  }
  
  
  
  public org.jamon.Renderer makeRenderer(final Map<String,String> displayNameToServiceNames)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter,displayNameToServiceNames);
      }
      
    };
  }
  
  public void render(final java.io.Writer jamonWriter,final Map<String,String> displayNameToServiceNames)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,displayNameToServiceNames);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter,final Map<String,String> displayNameToServiceNames)
    throws java.io.IOException
  {
    EventSearchControl.ImplData implData = getImplData();
    // The map must be set before the implementation is constructed, because EventSearchControlImpl
    // copies it from ImplData in its constructor.
    implData.setDisplayNameToServiceNames(displayNameToServiceNames);
    EventSearchControl.Intf instance = (EventSearchControl.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
