/*
 * Defines the proxy for the wizard page that adds role instances to a service. Callers pass the
 * nine page arguments to render, renderNoFlush or a renderer factory. renderNoFlush stores them in
 * an ImplData, asks the TemplateManager for an implementation that reads them, writes through that
 * implementation and then calls reset. ImplData is the only state shared between this proxy and
 * the implementation, so every field must be set before construction. makeParentRenderer lets the
 * WizardBase layout wrap this page's body in its own output.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The Template annotation lists the arguments required on every render and the methods the
 * implementation may call. loggedIn and selectedAppTab are optional here and are not parameters of
 * render.
 */
@Template(
    signature="55C5A33DB5BA83663EB40F215CB57801",
    inheritanceDepth=3,
    requiredArguments={
      @Argument(name="service", type="DbService"),
  
      @Argument(name="serviceHandler", type="ServiceHandler"),
      @Argument(name="roleHandlers", type="Collection<RoleHandler>"),
      @Argument(name="hosts", type="Collection<DbHost>"),
      @Argument(name="hostHandler", type="HostHandler"),
      @Argument(name="roleTypeHostIds", type="Set<String>"),
      @Argument(name="hostsToExistingRoles", type="Map<Long,Map<Boolean,List<String>>>"),
      @Argument(name="errorMessage", type="String"),
      @Argument(name="isUpgrade", type="boolean"),
    },
    optionalArguments={
      @Argument(name="loggedIn", type="boolean"),
      @Argument(name="selectedAppTab", type="String"),
    },
    methods={
      @Method(
        name="wizardHelpBoilerplate"),
      @Method(
        name="renderProgress"),
      @Method(
        name="renderBackButton"),
      @Method(
        name="title"),
      @Method(
        name="renderPagination",
        requiredArguments={
          @Argument(name="pageCount", type="int"),
        }),
      @Method(
        name="renderSpinner"),
      @Method(
        name="renderFakePagination2",
        requiredArguments={
          @Argument(name="currentIndex", type="int"),
          @Argument(name="totalPageCount", type="int"),
        }),
      @Method(
        name="renderWizardButtons",
        requiredArguments={
          @Argument(name="pageCount", type="int"),
        }),
      @Method(
        name="bodyclass"),
      @Method(
        name="renderReview"),
    })
public class RoleInstancesAdd
  extends WizardBase
{

  // Binds the proxy to a specific TemplateManager, which renderNoFlush later asks, through
  // constructImpl(this), to build the implementation.
  public RoleInstancesAdd(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // This constructor is protected, so only subclasses can hand the base a template path other than
  // this page's own.
  protected RoleInstancesAdd(String path)
  {
    super(path);
  }

  // Identifies this page by its template path, which is the class name written with slashes.
  public RoleInstancesAdd()
  {
    super("/com/wellerix/server/web/cmf/RoleInstancesAdd");
  }

  // Holds the arguments between renderNoFlush and the construction of RoleInstancesAddImpl, which
  // copies each one into a final field. The setters store references as given, so the collections
  // and the map stay shared with the caller rather than being copied.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private DbService m_service;
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }
    
    private ServiceHandler m_serviceHandler;
    public void setServiceHandler(ServiceHandler serviceHandler)
    {
      m_serviceHandler = serviceHandler;
    }
    public ServiceHandler getServiceHandler()
    {
      return m_serviceHandler;
    }
    
    private Collection<RoleHandler> m_roleHandlers;
    public void setRoleHandlers(Collection<RoleHandler> roleHandlers)
    {
      m_roleHandlers = roleHandlers;
    }
    public Collection<RoleHandler> getRoleHandlers()
    {
      return m_roleHandlers;
    }
    
    private Collection<DbHost> m_hosts;
    public void setHosts(Collection<DbHost> hosts)
    {
      m_hosts = hosts;
    }
    public Collection<DbHost> getHosts()
    {
      return m_hosts;
    }
    
    private HostHandler m_hostHandler;
    public void setHostHandler(HostHandler hostHandler)
    {
      m_hostHandler = hostHandler;
    }
    public HostHandler getHostHandler()
    {
      return m_hostHandler;
    }
    
    private Set<String> m_roleTypeHostIds;
    public void setRoleTypeHostIds(Set<String> roleTypeHostIds)
    {
      m_roleTypeHostIds = roleTypeHostIds;
    }
    public Set<String> getRoleTypeHostIds()
    {
      return m_roleTypeHostIds;
    }
    
    /**
     * Maps a Long key to a Boolean-keyed map of string lists; nothing here reads inside it, and it
     * passes unchanged to HostRoleSelector.
     */
    private Map<Long,Map<Boolean,List<String>>> m_hostsToExistingRoles;
    public void setHostsToExistingRoles(Map<Long,Map<Boolean,List<String>>> hostsToExistingRoles)
    {
      m_hostsToExistingRoles = hostsToExistingRoles;
    }
    public Map<Long,Map<Boolean,List<String>>> getHostsToExistingRoles()
    {
      return m_hostsToExistingRoles;
    }
    
    private String m_errorMessage;
    public void setErrorMessage(String errorMessage)
    {
      m_errorMessage = errorMessage;
    }
    public String getErrorMessage()
    {
      return m_errorMessage;
    }
    
    /**
     * As a primitive field, it reads false if setIsUpgrade is never called.
     */
    private boolean m_isUpgrade;
    public void setIsUpgrade(boolean isUpgrade)
    {
      m_isUpgrade = isUpgrade;
    }
    public boolean getIsUpgrade()
    {
      return m_isUpgrade;
    }
    
  }
  // The object the manager constructs must satisfy this contract. Its renderNoFlush takes only the
  // writer because the arguments already sit in ImplData.
  public interface Intf 
    extends WizardBase.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;

  }

  // The base proxy uses this factory to create its data holder. Returning this page's subclass is
  // what lets the cast in getImplData succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new RoleInstancesAdd.ImplData();
  }

  // Narrows the inherited holder to this page's type. It relies on makeImplData having created
  // that holder.
  @Override
  public RoleInstancesAdd.ImplData getImplData()
  {
    return (RoleInstancesAdd.ImplData) super.getImplData();
  }

  // Builds an alternative implementation class by reflection. The class must declare a public
  // constructor taking (TemplateManager, RoleInstancesAdd.ImplData), otherwise getConstructor
  // throws.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class[] { org.jamon.TemplateManager.class, RoleInstancesAdd.ImplData.class } )
        .newInstance( new Object[] { getTemplateManager(), getImplData() } );
    }
    catch( final RuntimeException e)
    {
      // Unchecked exceptions from the lookup or the constructor pass through unchanged.
      throw e;
    }
    catch( final Exception e)
    {
      // Checked reflection failures, such as NoSuchMethodException or InvocationTargetException,
      // are wrapped so that this override needs no throws clause.
      throw new RuntimeException(e);
    }
  }

  // The default path builds RoleInstancesAddImpl directly with the current manager and data,
  // without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleInstancesAddImpl(getTemplateManager(), getImplData());
  }
  // Captures the arguments now and defers output to renderTo. Each renderTo call goes through
  // render, so the writer is flushed every time.
  public org.jamon.Renderer makeRenderer(
    final DbService service, final ServiceHandler serviceHandler,
    final Collection<RoleHandler> roleHandlers,
    final Collection<DbHost> hosts, final HostHandler hostHandler,
    final Set<String> roleTypeHostIds,
    final Map<Long,Map<Boolean,List<String>>> hostsToExistingRoles,
    final String errorMessage, final boolean isUpgrade)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        RoleInstancesAdd.this.render(jamonWriter, service, serviceHandler,
                                     roleHandlers, hosts, hostHandler, roleTypeHostIds,
                                     hostsToExistingRoles, errorMessage, isUpgrade);
      }
    };
  }

  // Differs from renderNoFlush only in flushing the writer after the page is written.
  public void render(final Writer jamonWriter, final DbService service,
                     final ServiceHandler serviceHandler,
                     final Collection<RoleHandler> roleHandlers,
                     final Collection<DbHost> hosts,
                     final HostHandler hostHandler,
                     final Set<String> roleTypeHostIds,
                     final Map<Long,Map<Boolean,List<String>>> hostsToExistingRoles,
                     final String errorMessage, final boolean isUpgrade)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, roleHandlers, hosts,
                  hostHandler, roleTypeHostIds, hostsToExistingRoles, errorMessage, isUpgrade);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter,
                            final DbService service,
                            final ServiceHandler serviceHandler,
                            final Collection<RoleHandler> roleHandlers,
                            final Collection<DbHost> hosts,
                            final HostHandler hostHandler,
                            final Set<String> roleTypeHostIds,
                            final Map<Long,Map<Boolean,List<String>>> hostsToExistingRoles,
                            final String errorMessage,
                            final boolean isUpgrade)
    throws IOException
  {
    // All nine setters must run before constructImpl, because RoleInstancesAddImpl reads the
    // values once in its constructor. A value set afterwards would not reach this render.
    final RoleInstancesAdd.ImplData implData = getImplData();
      implData.setService(service);
      implData.setServiceHandler(serviceHandler);
      implData.setRoleHandlers(roleHandlers);
      implData.setHosts(hosts);
      implData.setHostHandler(hostHandler);
      implData.setRoleTypeHostIds(roleTypeHostIds);
      implData.setHostsToExistingRoles(hostsToExistingRoles);
      implData.setErrorMessage(errorMessage);
      implData.setIsUpgrade(isUpgrade);
    // The cast requires the object returned by the manager to implement Intf; otherwise a
    // ClassCastException occurs before anything is written.
    RoleInstancesAdd.Intf instance
      = (RoleInstancesAdd.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset is reached only when rendering returns normally, because an IOException from the
    // writer skips it.
    reset();
  }

  // Returns a renderer whose renderChild writes this page's body with renderNoFlush. Flushing is
  // left to whatever drives the parent renderer.
  public WizardBase.ParentRenderer makeParentRenderer(
    final DbService service, final ServiceHandler serviceHandler,
    final Collection<RoleHandler> roleHandlers,
    final Collection<DbHost> hosts, final HostHandler hostHandler,
    final Set<String> roleTypeHostIds,
    final Map<Long,Map<Boolean,List<String>>> hostsToExistingRoles,
    final String errorMessage, final boolean isUpgrade)
  {
    return new WizardBase.ParentRenderer()
    {

      @Override
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        RoleInstancesAdd.this.renderNoFlush(jamonWriter, service, serviceHandler,
                                            roleHandlers, hosts, hostHandler, roleTypeHostIds,
                                            hostsToExistingRoles, errorMessage, isUpgrade);
      }
    };
  }
}
