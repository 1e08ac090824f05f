/*
 * Caller-facing handle for a template that takes seven required arguments: a service, its handler,
 * a list of role types, role health and state data, an instant, a mode flag and a key. There are
 * no optional arguments, so one render call supplies everything. The call stores the arguments in
 * the nested ImplData, asks the template manager to construct an implementation from that data,
 * renders it without flushing, and then calls reset(). ServiceStatusHealthTableImpl is the default
 * implementation.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.RoleHealthAndState;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.joda.time.Instant;

@org.jamon.annotations.Template(
  signature="0BE3F2F4CD69D14CB053ECCA593BEA8E",
  requiredArguments= { 
    @org.jamon.annotations.Argument(name="service", type="DbService"),@org.jamon.annotations.Argument(name="serviceHandler", type="ServiceHandler"),
    @org.jamon.annotations.Argument(name="roleTypes", type="List<String>"),@org.jamon.annotations.Argument(name="roleHealthAndState", type="RoleHealthAndState"),@org.jamon.annotations.Argument(name="instant", type="Instant"),
    @org.jamon.annotations.Argument(name="currentMode", type="boolean"),@org.jamon.annotations.Argument(name="key", type="String") })
public class ServiceStatusHealthTable
  extends org.jamon.AbstractTemplateProxy
{
  // Carries one render's arguments from this proxy to the implementation's constructor. Plain
  // setters and getters only, with no default tracking, because every argument is required.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setService(DbService p_service)
    { m_service = p_service; }
    private DbService m_service;
    public DbService getService() { return m_service; }
    
    public void setServiceHandler(ServiceHandler p_serviceHandler)
    { m_serviceHandler = p_serviceHandler; }
    private ServiceHandler m_serviceHandler;
    public ServiceHandler getServiceHandler() { return m_serviceHandler; }
    
    /**
     * Stores the caller's list reference as is.
     */
    public void setRoleTypes(List<String> p_roleTypes)
    { m_roleTypes = p_roleTypes; }
    private List<String> m_roleTypes;
    public List<String> getRoleTypes() { return m_roleTypes; }
    
    public void setRoleHealthAndState(RoleHealthAndState p_roleHealthAndState)
    { m_roleHealthAndState = p_roleHealthAndState; }
    private RoleHealthAndState m_roleHealthAndState;
    public RoleHealthAndState getRoleHealthAndState() { return m_roleHealthAndState; }
    
    public void setInstant(Instant p_instant)
    { m_instant = p_instant; }
    private Instant m_instant;
    public Instant getInstant() { return m_instant; }
    
    /**
     * A primitive boolean, so it holds false until set.
     */
    public void setCurrentMode(boolean p_currentMode)
    { m_currentMode = p_currentMode; }
    private boolean m_currentMode;
    public boolean getCurrentMode() { return m_currentMode; }
    
    public void setKey(String p_key)
    { m_key = p_key; }
    private String m_key;
    public String getKey() { return m_key; }
    
  }
  // Uses the given template manager to construct implementations.
  public ServiceStatusHealthTable(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected ServiceStatusHealthTable(String p_path) { super(p_path); }
  // Names the template by its resource path when no manager is passed.
  public ServiceStatusHealthTable() { super("/com/wellerix/server/web/cmf/include/ServiceStatusHealthTable"); }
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
  
  
  // Builds the given implementation class by reflection through its (TemplateManager, ImplData)
  // constructor, passing the current argument data. Runtime exceptions propagate unchanged, and
  // checked ones are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return ((org.jamon.AbstractTemplateImpl)(p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() })));
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }
  // Used when no other implementation class is chosen; builds the default implementation from the
  // current argument data.
  protected AbstractTemplateImpl constructImpl()
  {
    return new ServiceStatusHealthTableImpl(getTemplateManager(), getImplData());
  }
  
  
  
  // Captures all seven arguments and defers rendering until renderTo is called, so the fragment
  // can be handed to other code and written later.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ServiceHandler serviceHandler, final List<String> roleTypes, final RoleHealthAndState roleHealthAndState, final Instant instant, final boolean currentMode, final String key)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        ServiceStatusHealthTable.this.render(jamonWriter, service, serviceHandler, roleTypes, roleHealthAndState, instant, currentMode, key);
      }
    };
  }
  // Same as renderNoFlush, but flushes the writer once the whole fragment is written.
  public void render(final Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ServiceHandler serviceHandler, final List<String> roleTypes, final RoleHealthAndState roleHealthAndState, final Instant instant, final boolean currentMode, final String key)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, roleTypes, roleHealthAndState, instant, currentMode, key);
    jamonWriter.flush();
  }
  public void renderNoFlush(final Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.cmf.service.ServiceHandler serviceHandler, final List<String> roleTypes, final RoleHealthAndState roleHealthAndState, final Instant instant, final boolean currentMode, final String key)
    throws IOException
  {
    // All seven setters run before construction, because the implementation reads its arguments
    // from this data when it is built.
    ImplData implData = getImplData();
    
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setRoleTypes(roleTypes);
    implData.setRoleHealthAndState(roleHealthAndState);
    implData.setInstant(instant);
    implData.setCurrentMode(currentMode);
    implData.setKey(key);
    
    // The manager picks and builds the implementation, and the cast relies on it implementing
    // Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after rendering succeeds; if rendering throws, reset is skipped.
    reset();
  }
}
