/*
 * Caller-facing handle for the template that renders a service's state as an optional icon and an
 * optional label. Arguments are collected in the nested ImplData: the optional ones through
 * chained setters called first, the required ones through the render call. The render call then
 * asks the template manager to build an implementation from that data, renders it, and calls
 * reset(). Optional settings therefore have to be made before each render call.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.ServiceState;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;

@org.jamon.annotations.Template(
  signature="2BE8D1B2684DEDDFF72D6366F487EA5F",
  requiredArguments= { 
    @org.jamon.annotations.Argument(name="state", type="ServiceState"),@org.jamon.annotations.Argument(name="configStale", type="boolean") },
  optionalArguments= { 
    @org.jamon.annotations.Argument(name="showIcon", type="boolean"),@org.jamon.annotations.Argument(name="showText", type="boolean") })
public class ServiceStateAndIcon
  extends org.jamon.AbstractTemplateProxy
{
  protected boolean showIcon;
  protected boolean showText;
  
  // Holds every argument for one render. For the two optional booleans, it also records whether a
  // setter was called, so the implementation can tell an explicit false apart from a value never
  // set.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setState(ServiceState p_state)
    { m_state = p_state; }
    private ServiceState m_state;
    public ServiceState getState() { return m_state; }
    
    public void setConfigStale(boolean p_configStale)
    { m_configStale = p_configStale; }
    private boolean m_configStale;
    public boolean getConfigStale() { return m_configStale; }
    
    /**
     * Marks the flag as non-default even when the value is false, so an explicit false is kept
     * rather than replaced by the default.
     */
    public void setShowIcon(boolean p_showIcon)
      { m_showIcon = p_showIcon; m_showIcon__IsNotDefault = true; }
    private boolean m_showIcon;
    public boolean getShowIcon() { return m_showIcon; }
    public boolean getShowIcon__IsNotDefault() { return m_showIcon__IsNotDefault; }
    private boolean m_showIcon__IsNotDefault;
    
    public void setShowText(boolean p_showText)
      { m_showText = p_showText; m_showText__IsNotDefault = true; }
    private boolean m_showText;
    public boolean getShowText() { return m_showText; }
    public boolean getShowText__IsNotDefault() { return m_showText__IsNotDefault; }
    private boolean m_showText__IsNotDefault;
    
  }
  // The no-argument constructor names the template by its resource path instead of taking a
  // manager.
  public ServiceStateAndIcon(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected ServiceStateAndIcon(String p_path) { super(p_path); }
  public ServiceStateAndIcon() { super("/com/wellerix/server/web/cmf/include/ServiceStateAndIcon"); }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
  }
  // Supplies this template's ImplData subtype, which the cast in getImplData relies on.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override public ImplData getImplData()
  { return (ImplData) super.getImplData(); }
  
  // Returns this so optional setters can be chained before render.
  public final ServiceStateAndIcon setShowIcon(boolean p_showIcon)
  {
    getImplData().setShowIcon(p_showIcon);
    return this;
  }
  public final ServiceStateAndIcon setShowText(boolean p_showText)
  {
    getImplData().setShowText(p_showText);
    return this;
  }
  // Builds the given implementation class by reflection through its (TemplateManager, ImplData)
  // constructor. Runtime exceptions are rethrown unchanged, and checked ones are wrapped in
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return ((org.jamon.AbstractTemplateImpl)(p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() })));
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }
  protected AbstractTemplateImpl constructImpl()
  {
    // Default implementation, built directly from the current manager and argument data.
    return new ServiceStateAndIconImpl(getTemplateManager(), getImplData());
  }
  
  
  
  // Captures the arguments and defers rendering until renderTo is called on the returned renderer.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.ServiceState state, final boolean configStale)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        ServiceStateAndIcon.this.render(jamonWriter, state, configStale);
      }
    };
  }
  public void render(final Writer jamonWriter, final com.wellerix.cmf.model.ServiceState state, final boolean configStale)
    throws IOException
  {
    // Flushes only after the whole fragment has been written.
    renderNoFlush(jamonWriter, state, configStale);
    jamonWriter.flush();
  }
  public void renderNoFlush(final Writer jamonWriter, final com.wellerix.cmf.model.ServiceState state, final boolean configStale)
    throws IOException
  {
    ImplData implData = getImplData();
    
    // Required arguments are stored just before construction, so they override anything left in
    // the argument data.
    implData.setState(state);
    implData.setConfigStale(configStale);
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
