/*
 * Renders the breadcrumb bar for a role-instance page through a Jamon proxy. A caller builds it
 * with a TemplateManager and calls render or renderNoFlush with the role, the selected path type,
 * extra breadcrumbs and a time control model. These are stored in the proxy's ImplData, the
 * manager then builds an implementation that copies them out and writes the markup, and reset
 * follows. The arguments must be in ImplData before the implementation is constructed, because it
 * reads them only in its constructor.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.List;

/**
 * Declares the four required arguments by name and type; there are no optional arguments, so the
 * proxy has no chaining setters.
 */
@org.jamon.annotations.Template(signature="85447335092313794AEBEDD222A4A2F5", requiredArguments={@org.jamon.annotations.Argument(name="role", type="DbRole"), @org.jamon.annotations.Argument(name="selectedPathType", type="CmfPath.Type"), @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel")})
public class RoleInstanceBreadcrumbs
  extends org.jamon.AbstractTemplateProxy
{
  
  public RoleInstanceBreadcrumbs(org.jamon.TemplateManager p_manager) { super(p_manager); }
  
  protected RoleInstanceBreadcrumbs(String p_path) { super(p_path); }
  
  // Uses the template's own path so the manager can resolve the implementation for it.
  public RoleInstanceBreadcrumbs() { super("/com/wellerix/server/web/cmf/include/RoleInstanceBreadcrumbs"); }
  
  // Holds the arguments of one render call; renderNoFlush fills it and the implementation's
  // constructor reads it.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private DbRole m_role;
    public void setRole(DbRole p_role) { m_role = p_role; }
    public DbRole getRole() { return m_role; }
    
    private CmfPath.Type m_selectedPathType;
    public void setSelectedPathType(CmfPath.Type p_selectedPathType) { m_selectedPathType = p_selectedPathType; }
    public CmfPath.Type getSelectedPathType() { return m_selectedPathType; }
    
    private List<Link> m_breadcrumbs;
    public void setBreadcrumbs(List<Link> p_breadcrumbs) { m_breadcrumbs = p_breadcrumbs; }
    public List<Link> getBreadcrumbs() { return m_breadcrumbs; }
    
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
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  // Creates an implementation by reflection through its public (TemplateManager, ImplData)
  // constructor. Unchecked exceptions pass through unchanged, while checked ones, such as a
  // missing constructor, are wrapped in RuntimeException.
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl() { return new RoleInstanceBreadcrumbsImpl(getTemplateManager(), 
      
      getImplData()); }
  // Captures the arguments without rendering; the output is written only when renderTo runs.
  public org.jamon.Renderer makeRenderer(final DbRole role, final CmfPath.Type selectedPathType, final List<Link> breadcrumbs, final TimeControlModel timeControlModel) {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        render(jamonWriter, role, selectedPathType, breadcrumbs, timeControlModel);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, DbRole role, CmfPath.Type selectedPathType, List<Link> breadcrumbs, TimeControlModel timeControlModel) throws java.io.IOException {
    renderNoFlush(jamonWriter, role, selectedPathType, breadcrumbs, timeControlModel);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, DbRole role, CmfPath.Type selectedPathType, List<Link> breadcrumbs, TimeControlModel timeControlModel) throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setSelectedPathType(selectedPathType);
    implData.setBreadcrumbs(breadcrumbs);
    implData.setTimeControlModel(timeControlModel);
    // Lets the manager pick and build the implementation for this proxy; it must come after the
    // four setters above.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
