/*
 * Proxy for the nameservices page template. Callers set optional arguments, such as the
 * nameservice list, through setters, then call render or renderNoFlush with the service, its
 * handler and the role status map. Those values are stored in the proxy's ImplData, and the
 * TemplateManager builds the implementation from that ImplData: NameservicesPageImpl, unless
 * constructImpl(Class) picks another class. The implementation writes the page, and then the proxy
 * is reset. Because all arguments live in one shared ImplData, setters must be called before the
 * render call that is meant to use them.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.ServiceBase;

import java.util.List;
import java.util.Map;

/**
 * The required arguments here match the parameters of render, and the optional ones are supplied
 * through ImplData setters before rendering.
 */
@org.jamon.annotations.Template(
  signature="D482866DD5E922DA04861F1BC152409A",
  inheritanceDepth = 4,
  requiredArguments= {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "roles", type = "Map<DbRole,RoleStatus>")},
  optionalArguments= {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "nameservices", type = "List<NameserviceInfo>")},
  methods= {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")})
public class NameservicesPage
  extends ServiceBase
{
  protected List<NameserviceInfo> nameservices;
  
  public NameservicesPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected NameservicesPage(String p_path)
  {
    super(p_path);
  }
  
  public NameservicesPage()
  {
    super("/com/wellerix/server/web/cmf/hdfs/NameservicesPage");
  }
  
  // Adds the roles map and the nameservice list to the argument holder inherited from ServiceBase.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    
    public void setRoles(Map<DbRole,RoleStatus> p_roles)
    {
      m_roles = p_roles;
    }
    private Map<DbRole,RoleStatus> m_roles;
    public Map<DbRole,RoleStatus> getRoles()
    {
      return m_roles;
    }
    
    /**
     * Setting the list also raises the flag, so NameservicesPageImpl keeps the caller's value
     * instead of replacing it with the null default. roles has no such flag because it is a
     * required argument.
     */
    public void setNameservices(List<NameserviceInfo> p_nameservices)
    {
      m_nameservices = p_nameservices;
      m_nameservices__IsNotDefault = true;
    }
    private List<NameserviceInfo> m_nameservices;
    public List<NameserviceInfo> getNameservices()
    {
      return m_nameservices;
    }
    public boolean getNameservices__IsNotDefault()
    {
      return m_nameservices__IsNotDefault;
    }
    private boolean m_nameservices__IsNotDefault;
    
  }
  public interface Intf
    extends ServiceBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // The cast holds because makeImplData above creates this subclass.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  // Returns this so the call can chain straight into render, which is when the list is read.
  public final NameservicesPage setNameservices(List<NameserviceInfo> p_nameservices)
  {
    getImplData().setNameservices(p_nameservices);
    return this;
  }
  
  // Looks up a (TemplateManager, ImplData) constructor on the given class and calls it with this
  // proxy's state. Runtime exceptions pass through unchanged, and checked reflection failures are
  // wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NameservicesPageImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is rendered here. The three arguments are captured, and render runs only when renderTo
  // is called, using whatever optional arguments the proxy holds at that moment.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final Map<DbRole,RoleStatus> roles)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        NameservicesPage.this.render(jamonWriter, service, serviceHandler, roles);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler, Map<DbRole,RoleStatus> roles)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, roles);
    jamonWriter.flush();
  }
  
  // The order matters. Required arguments must be in ImplData before constructImpl, because the
  // implementation copies them in its constructor, and reset() is called only after the
  // implementation has finished writing.
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler, Map<DbRole,RoleStatus> roles)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setRoles(roles);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  
  // For a parent template that supplies service and serviceHandler itself. roles is fixed now, and
  // all three are passed to renderNoFlush when the parent calls renderChild.
  public ParentRenderer makeParentRenderer(final Map<DbRole,RoleStatus> roles)
  {
    return new ParentRenderer()
    {
      
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws java.io.IOException
      {
        NameservicesPage.this.renderNoFlush(jamonWriter, service, serviceHandler, roles);
      }
      
    };
  }
  
}
