/*
 * Provides the Jamon proxy for the service events-and-logs tab block. Callers set any of six
 * optional arguments through chained setters, then call render or renderNoFlush with the five
 * required ones. Those methods store the required values in the ImplData, ask the TemplateManager
 * to build the implementation, which reads everything from that same ImplData, render it and then
 * reset the proxy. The ImplData is the state shared between the proxy and the implementation.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.TimeRange;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * The annotation records which arguments the render methods take and which are optional, set
 * beforehand through the proxy's setters.
 */
@org.jamon.annotations.Template(
  signature = "C88E700582456B9B553FB542C0CD8269",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "timeRange", type = "TimeRange"),
    @org.jamon.annotations.Argument(name = "roleTypes", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "serviceNames", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "types", type = "List<String>"),
    @org.jamon.annotations.Argument(name = "eventsWidgetSearchOnLoad", type = "boolean")},
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "showEvents", type = "boolean"),
    @org.jamon.annotations.Argument(name = "key", type = "String"),
    @org.jamon.annotations.Argument(name = "host", type = "DbHost"),
    @org.jamon.annotations.Argument(name = "showLogs", type = "boolean"),
    @org.jamon.annotations.Argument(name = "role", type = "DbRole"),
    @org.jamon.annotations.Argument(name = "service", type = "DbService")})
public class ServiceLogAlertTabs
  extends org.jamon.AbstractTemplateProxy
{
  // A holder for all eleven arguments. Each optional setter also raises an __IsNotDefault flag, so
  // the implementation can tell a value set on purpose, even null or false, from one never set.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {
    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange() { return m_timeRange; }
    
    public void setRoleTypes(List<String> p_roleTypes) { m_roleTypes = p_roleTypes; }
    private List<String> m_roleTypes;
    public List<String> getRoleTypes() { return m_roleTypes; }
    
    public void setServiceNames(List<String> p_serviceNames) { m_serviceNames = p_serviceNames; }
    private List<String> m_serviceNames;
    public List<String> getServiceNames() { return m_serviceNames; }
    
    public void setTypes(List<String> p_types) { m_types = p_types; }
    private List<String> m_types;
    public List<String> getTypes() { return m_types; }
    
    public void setEventsWidgetSearchOnLoad(boolean p_eventsWidgetSearchOnLoad) { m_eventsWidgetSearchOnLoad = p_eventsWidgetSearchOnLoad; }
    private boolean m_eventsWidgetSearchOnLoad;
    public boolean getEventsWidgetSearchOnLoad() { return m_eventsWidgetSearchOnLoad; }
    
    /**
     * Example: setShowEvents(false) stores false and marks it as set, so the implementation keeps
     * false instead of replacing it with its default of true.
     */
    public void setShowEvents(boolean p_showEvents) {
      m_showEvents = p_showEvents;
      m_showEvents__IsNotDefault = true;
    }
    private boolean m_showEvents;
    public boolean getShowEvents() { return m_showEvents; }
    private boolean m_showEvents__IsNotDefault;
    public boolean getShowEvents__IsNotDefault() { return m_showEvents__IsNotDefault; }
    
    public void setKey(String p_key) {
      m_key = p_key;
      m_key__IsNotDefault = true;
    }
    private String m_key;
    public String getKey() { return m_key; }
    private boolean m_key__IsNotDefault;
    public boolean getKey__IsNotDefault() { return m_key__IsNotDefault; }
    
    public void setHost(DbHost p_host) {
      m_host = p_host;
      m_host__IsNotDefault = true;
    }
    private DbHost m_host;
    public DbHost getHost() { return m_host; }
    private boolean m_host__IsNotDefault;
    public boolean getHost__IsNotDefault() { return m_host__IsNotDefault; }
    
    public void setShowLogs(boolean p_showLogs) {
      m_showLogs = p_showLogs;
      m_showLogs__IsNotDefault = true;
    }
    private boolean m_showLogs;
    public boolean getShowLogs() { return m_showLogs; }
    private boolean m_showLogs__IsNotDefault;
    public boolean getShowLogs__IsNotDefault() { return m_showLogs__IsNotDefault; }
    
    public void setRole(DbRole p_role) {
      m_role = p_role;
      m_role__IsNotDefault = true;
    }
    private DbRole m_role;
    public DbRole getRole() { return m_role; }
    private boolean m_role__IsNotDefault;
    public boolean getRole__IsNotDefault() { return m_role__IsNotDefault; }
    
    public void setService(DbService p_service) {
      m_service = p_service;
      m_service__IsNotDefault = true;
    }
    private DbService m_service;
    public DbService getService() { return m_service; }
    private boolean m_service__IsNotDefault;
    public boolean getService__IsNotDefault() { return m_service__IsNotDefault; }
  }
  // The implementation's render method takes only the writer, because every argument reaches it
  // through the ImplData.
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  // Supplies this template's holder type, which is what lets getImplData's cast below hold.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  protected boolean showEvents;
  // Writes to the ImplData, not to the field above, and returns the proxy so calls can be chained
  // before rendering.
  public final ServiceLogAlertTabs setShowEvents(boolean p_showEvents)
  {
    getImplData().setShowEvents(p_showEvents);
    return this;
  }
  
  protected String key;
  public final ServiceLogAlertTabs setKey(String p_key)
  {
    getImplData().setKey(p_key);
    return this;
  }
  
  protected DbHost host;
  public final ServiceLogAlertTabs setHost(DbHost p_host)
  {
    getImplData().setHost(p_host);
    return this;
  }
  
  protected boolean showLogs;
  public final ServiceLogAlertTabs setShowLogs(boolean p_showLogs)
  {
    getImplData().setShowLogs(p_showLogs);
    return this;
  }
  
  protected DbRole role;
  public final ServiceLogAlertTabs setRole(DbRole p_role)
  {
    getImplData().setRole(p_role);
    return this;
  }
  
  protected DbService service;
  public final ServiceLogAlertTabs setService(DbService p_service)
  {
    getImplData().setService(p_service);
    return this;
  }
  
  public ServiceLogAlertTabs(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Builds the given implementation class through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions are rethrown unchanged. Checked ones, such as a missing constructor or a
  // failed instantiation, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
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
  
  // The default implementation is built directly, with no reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ServiceLogAlertTabsImpl(getTemplateManager(), getImplData());
  }
  
  protected ServiceLogAlertTabs(String p_path) {
      super(p_path);
  }
  
  // This constructor uses this template's own fixed path. The protected one lets a subclass give
  // another path.
  public ServiceLogAlertTabs() {
      super("/com/wellerix/server/web/cmf/include/ServiceLogAlertTabs");
  }
  
  // Captures the required arguments and delays rendering until renderTo is called. Optional values
  // are read from the ImplData at that time, not at creation.
  public org.jamon.Renderer makeRenderer(final TimeRange timeRange, final List<String> roleTypes, final List<String> serviceNames, final List<String> types, final boolean eventsWidgetSearchOnLoad)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, timeRange, roleTypes, serviceNames, types, eventsWidgetSearchOnLoad);
      }
    };
  }
  
  // Same as renderNoFlush, but flushes the writer afterwards.
  public void render(Writer jamonWriter, TimeRange timeRange, List<String> roleTypes, List<String> serviceNames, List<String> types, boolean eventsWidgetSearchOnLoad)
    throws IOException
  {
    renderNoFlush(jamonWriter, timeRange, roleTypes, serviceNames, types, eventsWidgetSearchOnLoad);
    
    jamonWriter.flush();
  }
  
  // The order matters. The required values must be in the ImplData before constructImpl, because
  // the implementation's constructor copies them and applies defaults. reset() is reached only if
  // rendering does not throw.
  public void renderNoFlush(Writer jamonWriter, TimeRange timeRange, List<String> roleTypes, List<String> serviceNames, List<String> types, boolean eventsWidgetSearchOnLoad)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setTimeRange(timeRange);
    implData.setRoleTypes(roleTypes);
    implData.setServiceNames(serviceNames);
    implData.setTypes(types);
    implData.setEventsWidgetSearchOnLoad(eventsWidgetSearchOnLoad);
    
    // The manager chooses which implementation class to build for this proxy.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    
    instance.renderNoFlush(jamonWriter);
    
    reset();
  }
}
