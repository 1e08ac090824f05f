/*
 * Declares the argument side of a Jamon template for pages about a single service, adding its
 * arguments on top of ClustersBase. The required service and serviceHandler are kept in ImplData,
 * along with three optional arguments (selected path type, minimum update interval, time control
 * model). Each optional argument has a flag recording that a caller set it, so the implementation
 * can later fill in defaults for the unset ones only. The template's fluent setters write into the
 * ImplData returned by getImplData. ParentRenderer lets a subclass template set these arguments
 * and then hand ClustersBase a renderer whose callback forwards to the subclass's renderChild with
 * the captured service and handler.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature = "329E2FD49D32BB13144D9D7FC6675F8A",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel") },
  inheritanceDepth = 3,
  methods = { 
    @org.jamon.annotations.Method(name = "bodyclass"), 
    @org.jamon.annotations.Method(name = "renderTitleBar"), 
    @org.jamon.annotations.Method(name = "pageclass"), 
    @org.jamon.annotations.Method(name = "title") }
)
public abstract class ServiceBase
  extends ClustersBase
{
  protected CmfPath.Type selectedPathType;
  protected int minUpdateIntervalInMS;
  protected TimeControlModel timeControlModel;

  // Argument store for this template level; by extending ClustersBase.ImplData, one object carries
  // the arguments of every level in the chain.
  public static class ImplData
    extends ClustersBase.ImplData
  {
    public void setService(DbService service)
    {
      m_service = service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }
    
    public void setServiceHandler(ServiceHandler serviceHandler)
    {
      m_serviceHandler = serviceHandler;
    }
    private ServiceHandler m_serviceHandler;
    public ServiceHandler getServiceHandler()
    {
      return m_serviceHandler;
    }
    
    public void setSelectedPathType(CmfPath.Type selectedPathType)
    {
      m_selectedPathType = selectedPathType;
      // The flag is raised whatever the value, so an explicit
      // setSelectedPathType(CmfPath.Type.STATUS) still counts as caller-supplied and is never
      // overwritten by a default.
      m_selectedPathType__IsNotDefault = true;
    }
    private CmfPath.Type m_selectedPathType;
    public CmfPath.Type getSelectedPathType()
    {
      return m_selectedPathType;
    }
    /**
     * Stays false until the setter runs, which marks the field as still holding its default.
     */
    private boolean m_selectedPathType__IsNotDefault;
    public boolean getSelectedPathType__IsNotDefault()
    {
      return m_selectedPathType__IsNotDefault;
    }
    
    public void setMinUpdateIntervalInMS(int minUpdateIntervalInMS)
    {
      m_minUpdateIntervalInMS = minUpdateIntervalInMS;
      // Setting 0 explicitly also raises the flag, so the flag, not the value, tells a chosen 0
      // apart from an unset one.
      m_minUpdateIntervalInMS__IsNotDefault = true;
    }
    private int m_minUpdateIntervalInMS;
    public int getMinUpdateIntervalInMS()
    {
      return m_minUpdateIntervalInMS;
    }
    private boolean m_minUpdateIntervalInMS__IsNotDefault;
    public boolean getMinUpdateIntervalInMS__IsNotDefault()
    {
      return m_minUpdateIntervalInMS__IsNotDefault;
    }
    
    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
      // Raised even for an explicit null, so passing null keeps null rather than falling back to a
      // default.
      m_timeControlModel__IsNotDefault = true;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault()
    {
      return m_timeControlModel__IsNotDefault;
    }
    
  }
  public ServiceBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected ServiceBase(String p_path)
  {
    super(p_path);
  }
  // Narrows the parent's data to this level's type; if the stored object were not a
  // ServiceBase.ImplData, the cast would throw ClassCastException.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Returns this for chaining; the value goes into the shared ImplData, where the implementation
  // constructor later reads it.
  public final ServiceBase setSelectedPathType(CmfPath.Type p_selectedPathType)
  {
    getImplData().setSelectedPathType(p_selectedPathType);
    return this;
  }
  public final ServiceBase setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS)
  {
    getImplData().setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
    return this;
  }
  public final ServiceBase setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }
  // Handle for templates that extend this one: they set arguments through it and obtain a parent
  // renderer from it.
  abstract public class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    /**
     * Each setter here delegates to the enclosing template, so it changes the same ImplData as
     * calling the template's own setter and returns the renderer for chaining.
     */
    public final ParentRenderer setPageId(String p_pageId)
    {
      ServiceBase.this.setPageId(p_pageId);
      return this;
    }
    public final ParentRenderer setPageClass(String p_pageClass)
    {
      ServiceBase.this.setPageClass(p_pageClass);
      return this;
    }
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      ServiceBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      ServiceBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    public final ParentRenderer setBodyClass(String p_bodyClass)
    {
      ServiceBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      ServiceBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    public final ParentRenderer setSelectedPathType(CmfPath.Type p_selectedPathType)
    {
      ServiceBase.this.setSelectedPathType(p_selectedPathType);
      return this;
    }
    public final ParentRenderer setMinUpdateIntervalInMS(int p_minUpdateIntervalInMS)
    {
      ServiceBase.this.setMinUpdateIntervalInMS(p_minUpdateIntervalInMS);
      return this;
    }
    public final ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      ServiceBase.this.setTimeControlModel(p_timeControlModel);
      return this;
    }
    /**
     * The service and handler are captured as final locals and are not written into ImplData here;
     * they reach the subclass only through the renderChild forward below.
     */
    public ClustersBase.ParentRenderer makeParentRenderer(final DbService service, final ServiceHandler serviceHandler)
    {
      return new ClustersBase.ParentRenderer()
      {
        @Override
        protected void renderChild(final Writer jamonWriter)
          throws IOException
        {
          // The qualified this selects the outer renderer's three-argument renderChild, not the
          // anonymous class's one-argument override, which would otherwise recurse.
          ServiceBase.ParentRenderer.this.renderChild(jamonWriter, service, serviceHandler);
        }
      };
    }
    /**
     * Subclasses write their own page content here, receiving the writer plus the service and
     * handler given to makeParentRenderer.
     */
    protected abstract void renderChild(final Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler)
      throws IOException;
  }
  public interface Intf
    extends ClustersBase.Intf
  {
  }
}
