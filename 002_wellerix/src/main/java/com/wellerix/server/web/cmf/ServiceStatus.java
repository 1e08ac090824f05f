/*
 * Holds the arguments of a service status page frame and passes them to its renderer. Required and
 * optional arguments are stored in ImplData, which subclasses extend, and each proxy setter writes
 * into that same object. The arguments must be in place before the renderer is built. A status
 * page of one service type renders inside the frame through ParentRenderer. ParentRenderer binds
 * this level's five extra arguments and hands them back when the frame asks for the child body.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.view.View;

import java.io.IOException;
import java.io.Writer;

/**
 * Parent template of the service status pages (generic, HDFS, Hive, Impala, Flume ...): the
 * service header, the health region, the service charts and a slot for the type-specific summary.
 */
@org.jamon.annotations.Template(
  signature = "5C1A3E0B7F2D4C6E8A9B0C1D2E3F4A5B",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry"),
    @org.jamon.annotations.Argument(name = "key", type = "String"),
    @org.jamon.annotations.Argument(name = "smonLink", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultView", type = "boolean"),
    @org.jamon.annotations.Argument(name = "view", type = "View") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "isServiceMonitoringSupported", type = "boolean"),
    @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") },
  inheritanceDepth = 4,
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "renderSubTabs"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title") }
)
public abstract class ServiceStatus
  extends ServiceBase
{
  public ServiceStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  // Subclasses pass their own template path here; ZooKeeperServiceStatus, for example, passes its
  // path from its no-argument constructor.
  protected ServiceStatus(String p_path)
  {
    super(p_path);
  }
  // Adds this level's arguments to those of ServiceBase.ImplData, which holds service and
  // serviceHandler.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    public void setShr(ServiceHandlerRegistry shr)
    {
      m_shr = shr;
    }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }
    public void setKey(String key)
    {
      m_key = key;
    }
    private String m_key;
    public String getKey()
    {
      return m_key;
    }
    public void setSmonLink(String smonLink)
    {
      m_smonLink = smonLink;
    }
    private String m_smonLink;
    public String getSmonLink()
    {
      return m_smonLink;
    }
    public void setDefaultView(boolean defaultView)
    {
      m_defaultView = defaultView;
    }
    private boolean m_defaultView;
    public boolean getDefaultView()
    {
      return m_defaultView;
    }
    public void setView(View view)
    {
      m_view = view;
    }
    private View m_view;
    public View getView()
    {
      return m_view;
    }
    public void setIsServiceMonitoringSupported(boolean isServiceMonitoringSupported)
    {
      m_isServiceMonitoringSupported = isServiceMonitoringSupported;
      // Marks the flag as set by a caller, so ServiceStatusImpl's defaulting leaves it alone. For
      // example, ZooKeeperServiceStatusImpl sets true first, the marker becomes true, and the
      // parent's default of false is then skipped.
      m_isServiceMonitoringSupported__IsNotDefault = true;
    }
    private boolean m_isServiceMonitoringSupported;
    public boolean getIsServiceMonitoringSupported()
    {
      return m_isServiceMonitoringSupported;
    }
    /**
     * Stays false until the setter runs; the setter is the only place in this class that sets it.
     */
    private boolean m_isServiceMonitoringSupported__IsNotDefault;
    public boolean getIsServiceMonitoringSupported__IsNotDefault()
    {
      return m_isServiceMonitoringSupported__IsNotDefault;
    }
  }
  // The cast holds when the proxy's ImplData is this class or a subclass of it, as with
  // ZooKeeperServiceStatus.ImplData.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Returns the proxy so optional-argument setters can be chained before a render call.
  public final ServiceStatus setIsServiceMonitoringSupported(boolean p_isServiceMonitoringSupported)
  {
    getImplData().setIsServiceMonitoringSupported(p_isServiceMonitoringSupported);
    return this;
  }
  // Lets a status page of one service type render inside this frame; the setters forward to the
  // enclosing proxy, so they fill the same ImplData.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    /**
     * Each forwarding setter returns the ParentRenderer rather than the proxy, so a chain started
     * on the renderer stays on it.
     */
    public final ParentRenderer setIsServiceMonitoringSupported(boolean p_isServiceMonitoringSupported)
    {
      ServiceStatus.this.setIsServiceMonitoringSupported(p_isServiceMonitoringSupported);
      return this;
    }
    public final ParentRenderer setTimeControlModel(com.wellerix.server.web.common.TimeControlModel p_timeControlModel)
    {
      ServiceStatus.this.setTimeControlModel(p_timeControlModel);
      return this;
    }
    public final ParentRenderer setSelectedPathType(CmfPath.Type p_selectedPathType)
    {
      ServiceStatus.this.setSelectedPathType(p_selectedPathType);
      return this;
    }
    /**
     * Binds the arguments of this level and adapts to the service frame's renderer type.
     */
    public ServiceBase.ParentRenderer makeParentRenderer(final ServiceHandlerRegistry shr,
        final String key, final String smonLink, final boolean defaultView, final View view)
    {
      // The adapter keeps the five arguments of this level, so the frame only has to supply the
      // writer, the service and the handler.
      return new ServiceBase.ParentRenderer()
      {
        @Override
        protected void renderChild(final Writer jamonWriter, final DbService service,
            final ServiceHandler serviceHandler)
          throws IOException
        {
          // The qualified this is needed to reach the outer eight-argument renderChild; a bare
          // call would resolve to the adapter's own three-argument method.
          ServiceStatus.ParentRenderer.this.renderChild(jamonWriter, service, serviceHandler, shr,
              key, smonLink, defaultView, view);
        }
      };
    }
    /**
     * Implemented by a concrete page, for example in ZooKeeperServiceStatus, to render itself with
     * all seven arguments.
     */
    protected abstract void renderChild(final Writer jamonWriter, final DbService service,
        final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key,
        final String smonLink, final boolean defaultView, final View view)
      throws IOException;
  }
  public interface Intf
    extends ServiceBase.Intf
  {
  }
}
