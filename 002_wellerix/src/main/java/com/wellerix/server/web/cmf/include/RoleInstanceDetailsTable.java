/*
 * Renders the summary table for a role instance through a Jamon proxy. The caller passes the role,
 * its RoleHandler, the host health and state lookup and a time control model to render or
 * renderNoFlush. These go into the shared ImplData, the TemplateManager constructs an
 * implementation that reads them in its constructor and writes the table, and reset is then called
 * on the proxy. makeRenderer defers the same call until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.common.TimeControlModel;

/**
 * All four arguments are required; the template takes none that are optional.
 */
@org.jamon.annotations.Template(signature="6F6E64F50A1E436F7BBBED9FC7617AEB", requiredArguments={@org.jamon.annotations.Argument(name="role", type="DbRole"), @org.jamon.annotations.Argument(name="roleHandler", type="RoleHandler"), @org.jamon.annotations.Argument(name="hostHealthAndState", type="HostHealthAndState"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel")})
public class RoleInstanceDetailsTable
  extends org.jamon.AbstractTemplateProxy
{
  
  public RoleInstanceDetailsTable(org.jamon.TemplateManager p_manager) { super(p_manager); }
  
  // Lets a subclass name a different template path.
  protected RoleInstanceDetailsTable(String p_path) { super(p_path); }
  
  public RoleInstanceDetailsTable() { super("/com/wellerix/server/web/cmf/include/RoleInstanceDetailsTable"); }
  
  // Carries one call's arguments from renderNoFlush to the implementation constructor; nothing
  // else in this class writes them.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private DbRole m_role;
    public void setRole(DbRole p_role) { m_role = p_role; }
    public DbRole getRole() { return m_role; }
    
    private RoleHandler m_roleHandler;
    public void setRoleHandler(RoleHandler p_roleHandler) { m_roleHandler = p_roleHandler; }
    public RoleHandler getRoleHandler() { return m_roleHandler; }
    
    private HostHealthAndState m_hostHealthAndState;
    public void setHostHealthAndState(HostHealthAndState p_hostHealthAndState) { m_hostHealthAndState = p_hostHealthAndState; }
    public HostHealthAndState getHostHealthAndState() { return m_hostHealthAndState; }
    
    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel p_timeControlModel) { m_timeControlModel = p_timeControlModel; }
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
    
  }
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public abstract void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Called by the base class to create ImplData, which is why getImplData below can cast to this
  // subtype.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  // Looks up the public constructor taking (TemplateManager, ImplData) by reflection. Checked
  // exceptions from the lookup or the invocation are rethrown as RuntimeException, and unchecked
  // ones are rethrown as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { throw e; }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() { return new RoleInstanceDetailsTableImpl(getTemplateManager(), 
      
      getImplData()); }
  public org.jamon.Renderer makeRenderer(final DbRole role, final RoleHandler roleHandler, final HostHealthAndState hostHealthAndState, final TimeControlModel timeControlModel) {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        render(jamonWriter, role, roleHandler, hostHealthAndState, timeControlModel);
      }
    };
  }
  
  // Same as renderNoFlush, then flushes the writer.
  public void render(java.io.Writer jamonWriter, DbRole role, RoleHandler roleHandler, HostHealthAndState hostHealthAndState, TimeControlModel timeControlModel) throws java.io.IOException {
    renderNoFlush(jamonWriter, role, roleHandler, hostHealthAndState, timeControlModel);
    jamonWriter.flush();
  }
  
  // Sets all four arguments before constructImpl because the implementation copies them at
  // construction; reset after rendering ends the call.
  public void renderNoFlush(java.io.Writer jamonWriter, DbRole role, RoleHandler roleHandler, HostHealthAndState hostHealthAndState, TimeControlModel timeControlModel) throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setRoleHandler(roleHandler);
    implData.setHostHealthAndState(hostHealthAndState);
    implData.setTimeControlModel(timeControlModel);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
