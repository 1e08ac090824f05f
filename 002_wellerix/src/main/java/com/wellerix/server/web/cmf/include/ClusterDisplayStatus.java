/*
 * Jamon template proxy for the cluster display-status include, a child template of
 * DisplayStatusBase that takes seven arguments about a cluster, its status and which actions may
 * be offered. render or renderNoFlush store the arguments in the nested ImplData. They then ask
 * the template manager for an implementation, which is ClusterDisplayStatusImpl when the
 * no-argument constructImpl is used, and let that object write the HTML. makeRenderer defers the
 * same call until renderTo. makeParentRenderer lets the DisplayStatusBase parent drive rendering
 * and supply currentMode itself.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.Link;

/**
 * The annotation lists the template's required arguments, including currentMode from the parent,
 * and the named inner methods with their own arguments; inheritanceDepth 1 marks one level of
 * template inheritance.
 */
@org.jamon.annotations.Template(
  signature="6CC437DB8FAB52B426D220BD8C5A6489"
, requiredArguments = 
  { @org.jamon.annotations.Argument(name = "currentMode", type = "boolean")
  , @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster")
  , @org.jamon.annotations.Argument(name = "status", type = "DisplayStatus")
  , @org.jamon.annotations.Argument(name = "maintenanceModeLink", type = "Link")
  , @org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry")
  , @org.jamon.annotations.Argument(name = "hasServices", type = "boolean")
  , @org.jamon.annotations.Argument(name = "allowDelete", type = "boolean") }
, methods = 
  { @org.jamon.annotations.Method(name = "renderMessageArea")
  , @org.jamon.annotations.Method(name = "renderMaintenanceModeContent", requiredArguments = 
    { @org.jamon.annotations.Argument(name = "inEffectiveMaintenanceMode", type = "boolean")
    , @org.jamon.annotations.Argument(name = "inActualMaintenanceMode", type = "boolean")
    , @org.jamon.annotations.Argument(name = "maintenanceModeLink", type = "Link") })
  , @org.jamon.annotations.Method(name = "renderContainerClass")
  , @org.jamon.annotations.Method(name = "renderMaintenanceMode")
  , @org.jamon.annotations.Method(name = "renderMessageAreaContent", requiredArguments = 
    { @org.jamon.annotations.Argument(name = "status", type = "DisplayStatus")
    , @org.jamon.annotations.Argument(name = "url", type = "String")
    , @org.jamon.annotations.Argument(name = "message", type = "String")
    , @org.jamon.annotations.Argument(name = "currentMode", type = "boolean") })
  , @org.jamon.annotations.Method(name = "renderActionsMenu")
  , @org.jamon.annotations.Method(name = "renderCommissionStateContent", requiredArguments = 
    { @org.jamon.annotations.Argument(name = "commissionState", type = "CommissionState") })
  , @org.jamon.annotations.Method(name = "renderCommissionState")
  , @org.jamon.annotations.Method(name = "renderOutdatedConfig", requiredArguments = 
    { @org.jamon.annotations.Argument(name = "stalenessStatus", type = "ConfigStalenessStatus")
    , @org.jamon.annotations.Argument(name = "clientConfigsStalenessStatus", type = "ConfigStalenessStatus")
    , @org.jamon.annotations.Argument(name = "service", type = "DbService") }) }
, inheritanceDepth = 1
)

public class ClusterDisplayStatus
  extends DisplayStatusBase
{
  public ClusterDisplayStatus(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  
  // Used by subclasses of this template, which pass their own template path.
  protected ClusterDisplayStatus(String p_path) {
    super(p_path);
  }
  
  // Binds the proxy to this template's own path.
  public ClusterDisplayStatus() {
    super("/com/wellerix/server/web/cmf/include/ClusterDisplayStatus");
  }
  
  // Holds the arguments between the render call and construction of the implementation.
  // currentMode is stored through the setter inherited from DisplayStatusBase.ImplData, so only
  // the six cluster-specific values are declared here. None of them has a default, so an unset
  // value stays null or false.
  public static class ImplData
    extends DisplayStatusBase.ImplData
  {
    
    public void setCluster(DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }
    private DbCluster m_cluster;
    public DbCluster getCluster()
    {
      return m_cluster;
    }
    
    public void setStatus(DisplayStatus p_status)
    {
      m_status = p_status;
    }
    private DisplayStatus m_status;
    public DisplayStatus getStatus()
    {
      return m_status;
    }
    
    public void setMaintenanceModeLink(Link p_maintenanceModeLink)
    {
      m_maintenanceModeLink = p_maintenanceModeLink;
    }
    private Link m_maintenanceModeLink;
    public Link getMaintenanceModeLink()
    {
      return m_maintenanceModeLink;
    }
    
    public void setShr(ServiceHandlerRegistry p_shr)
    {
      m_shr = p_shr;
    }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }
    
    public void setHasServices(boolean p_hasServices)
    {
      m_hasServices = p_hasServices;
    }
    private boolean m_hasServices;
    public boolean getHasServices()
    {
      return m_hasServices;
    }
    
    public void setAllowDelete(boolean p_allowDelete)
    {
      m_allowDelete = p_allowDelete;
    }
    private boolean m_allowDelete;
    public boolean getAllowDelete()
    {
      return m_allowDelete;
    }
  }
  
  // The implementation renders without arguments because it has already copied everything it needs
  // from ImplData in its constructor.
  public static interface Intf
    extends DisplayStatusBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Returning this subclass is what makes the cast in getImplData valid, and the cluster setters
  // that renderNoFlush calls exist only on it.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ClusterDisplayStatus.ImplData();
  }
  
  @Override
  public ClusterDisplayStatus.ImplData getImplData() {
    return (ClusterDisplayStatus.ImplData) super.getImplData();
  }
  
  // Reflective construction for a manager that picks the implementation class. That class must
  // declare a public constructor taking (TemplateManager, ClusterDisplayStatus.ImplData), as
  // ClusterDisplayStatusImpl does. Runtime exceptions pass through unchanged, while checked
  // reflection failures, such as a missing constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class,
          ClusterDisplayStatus.ImplData.class })
        .newInstance(
          new Object[] { getTemplateManager(), getImplData()});
      
    } catch(RuntimeException e) {
      throw e;
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  // Direct construction of ClusterDisplayStatusImpl from the current arguments.
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ClusterDisplayStatusImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the seven arguments now and renders later; renderTo goes through render, so the
  // writer is flushed once the output is written.
  public org.jamon.Renderer makeRenderer(final boolean currentMode, final DbCluster cluster, final DisplayStatus status, final Link maintenanceModeLink, final ServiceHandlerRegistry shr, final boolean hasServices, final boolean allowDelete)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterDisplayStatus.this.render(jamonWriter, currentMode, cluster, status, maintenanceModeLink, shr, hasServices, allowDelete);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, boolean currentMode, DbCluster cluster, DisplayStatus status, Link maintenanceModeLink, ServiceHandlerRegistry shr, boolean hasServices, boolean allowDelete)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, currentMode, cluster, status, maintenanceModeLink, shr, hasServices, allowDelete);
    // Flushing is the only difference from renderNoFlush; the renderer returned by
    // makeParentRenderer calls renderNoFlush instead.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, boolean currentMode, DbCluster cluster, DisplayStatus status, Link maintenanceModeLink, ServiceHandlerRegistry shr, boolean hasServices, boolean allowDelete)
    throws java.io.IOException
  {
    // Every argument must be stored before constructImpl below, because the implementation copies
    // them into final fields in its constructor; values set afterwards would not reach this
    // render.
    ClusterDisplayStatus.ImplData implData = getImplData();
    
    implData.setCurrentMode(currentMode);
    
    implData.setCluster(cluster);
    
    implData.setStatus(status);
    
    implData.setMaintenanceModeLink(maintenanceModeLink);
    
    implData.setShr(shr);
    
    implData.setHasServices(hasServices);
    
    implData.setAllowDelete(allowDelete);
    
    ClusterDisplayStatus.Intf instance = (ClusterDisplayStatus.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering completes. If the implementation throws IOException or a runtime
    // exception, reset is skipped.
    reset();
  }
  
  // Unlike makeRenderer, currentMode is not captured here: the parent passes it into renderChild,
  // and the output is not flushed.
  public DisplayStatusBase.ParentRenderer makeParentRenderer(final DbCluster cluster, final DisplayStatus status, final Link maintenanceModeLink, final ServiceHandlerRegistry shr, final boolean hasServices, final boolean allowDelete)
  {
    return new DisplayStatusBase.ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter, boolean currentMode)
        throws java.io.IOException
      {
        ClusterDisplayStatus.this.renderNoFlush(jamonWriter, currentMode, cluster, status, maintenanceModeLink, shr, hasServices, allowDelete);
      }
    };
  }
}
