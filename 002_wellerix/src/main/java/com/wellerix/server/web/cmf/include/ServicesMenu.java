/*
 * Proxy for a services menu template: it gathers four required arguments, has the template manager
 * build the implementation, and runs it. renderNoFlush stores the arguments in the proxy's
 * ImplData, constructs the implementation through the manager, renders, and then calls reset().
 * render adds a flush of the writer afterwards. makeRenderer defers that same call until renderTo
 * is invoked.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

import java.util.Collection;
import java.util.Map;

/**
 * Records the four required arguments with their declared types, in the same order as the
 * parameters of render, renderNoFlush and makeRenderer.
 */
@org.jamon.annotations.Template(
  signature="1A1A9906208FA6CB6915F6A5D3077198",
  requiredArguments={ @org.jamon.annotations.Argument(name="clusters", type="Collection<DbCluster>"),
     @org.jamon.annotations.Argument(name="mgmtService", type="DbService"),
     @org.jamon.annotations.Argument(name="navigatorRole", type="DbRole"),
     @org.jamon.annotations.Argument(name="serviceHelpersByClusterId", type="Map<Long,ServicesMenuModel>") })
public class ServicesMenu
  extends org.jamon.AbstractTemplateProxy
{
  public ServicesMenu(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass use a different template path than the default one.
  protected ServicesMenu(String p_path)
  {
    super(p_path);
  }
  
  public ServicesMenu()
  {
    super("/com/wellerix/server/web/cmf/include/ServicesMenu");
  }
  
  // Mutable holder filled just before an implementation is built; ServicesMenuImpl copies each
  // value into a final field in its constructor.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    private Collection<DbCluster> m_clusters;
    public void setClusters(Collection<DbCluster> p_clusters)
    {
      m_clusters = p_clusters;
    }
    public Collection<DbCluster> getClusters()
    {
      return m_clusters;
    }
    
    private DbService m_mgmtService;
    public void setMgmtService(DbService p_mgmtService)
    {
      m_mgmtService = p_mgmtService;
    }
    public DbService getMgmtService()
    {
      return m_mgmtService;
    }
    
    private DbRole m_navigatorRole;
    public void setNavigatorRole(DbRole p_navigatorRole)
    {
      m_navigatorRole = p_navigatorRole;
    }
    public DbRole getNavigatorRole()
    {
      return m_navigatorRole;
    }
    
    private Map<Long, ServicesMenuModel> m_serviceHelpersByClusterId;
    public void setServiceHelpersByClusterId(Map<Long, ServicesMenuModel> p_serviceHelpersByClusterId)
    {
      m_serviceHelpersByClusterId = p_serviceHelpersByClusterId;
    }
    public Map<Long, ServicesMenuModel> getServiceHelpersByClusterId()
    {
      return m_serviceHelpersByClusterId;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // Supplying this subclass is what lets getImplData below cast the base holder safely.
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
  
  // Builds the given implementation class by reflection through its (TemplateManager, ImplData)
  // constructor, so that class must declare exactly that constructor. Runtime exceptions pass
  // through as they are, and checked ones such as a missing constructor are wrapped in a
  // RuntimeException.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData()} );
      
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
  
  // Default path: builds ServicesMenuImpl directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServicesMenuImpl(this.getTemplateManager(), getImplData());
  }
  
  // Captures the four arguments in an anonymous renderer; nothing is written until renderTo is
  // called.
  public org.jamon.Renderer makeRenderer(final Collection<DbCluster> clusters, final DbService mgmtService, final DbRole navigatorRole, final Map<Long, ServicesMenuModel> serviceHelpersByClusterId)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter
        , clusters
        , mgmtService
        , navigatorRole
        , serviceHelpersByClusterId
        );
      }
    };
  }
  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(final java.io.Writer jamonWriter, final Collection<DbCluster> clusters, final DbService mgmtService, final DbRole navigatorRole, final Map<Long, ServicesMenuModel> serviceHelpersByClusterId)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
    , clusters
    , mgmtService
    , navigatorRole
    , serviceHelpersByClusterId
    );
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final Collection<DbCluster> clusters, final DbService mgmtService, final DbRole navigatorRole, final Map<Long, ServicesMenuModel> serviceHelpersByClusterId)
    throws java.io.IOException
  {
    // The arguments go into this proxy's single ImplData and are read by the implementation's
    // constructor, so they must be set before constructImpl runs.
    ImplData implData = getImplData();
    implData.setClusters(clusters);
    implData.setMgmtService(mgmtService);
    implData.setNavigatorRole(navigatorRole);
    implData.setServiceHelpersByClusterId(serviceHelpersByClusterId);
    ServicesMenu.Intf instance = (ServicesMenu.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // reset() runs only after rendering has finished, by which time the implementation already
    // holds its own copies of the arguments.
    reset();
  }
  
}
