/*
 * Proxy for a template that picks hosts for roles. Callers may set useJSValidation through the
 * fluent setter, then call render, renderNoFlush or makeRenderer with the eight required
 * arguments. renderNoFlush stores those arguments in the shared ImplData, asks the TemplateManager
 * to build the implementation from that data, renders it without flushing, then resets the proxy.
 * render adds a flush, and makeRenderer defers the same call until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Template proxy for selecting the hosts that roles are assigned to.
 */
@Template(signature = "9FD6442BC92C38295BA7B07900A845A3",
          requiredArguments = {
              @Argument(name = "roleHandlers", type = "Collection<RoleHandler>"),
              @Argument(name = "hostHandler", type = "HostHandler"),
              @Argument(name = "hosts", type = "Collection<DbHost>"),
              @Argument(name = "hostsToExistingRoles", type = "Map<Long,Map<Boolean,List<String>>>"),
              @Argument(name = "roleTypeHostIds", type = "Set<String>"),
              @Argument(name = "service", type = "DbService"),
              @Argument(name = "errorMessage", type = "String"),
              @Argument(name = "allowReassign", type = "boolean")
          },
          optionalArguments = {
              @Argument(name = "useJSValidation", type = "boolean")
          })
public class HostRoleSelector extends org.jamon.AbstractTemplateProxy
{
    protected boolean useJSValidation;

    // Holds every template argument; the proxy fills it before the manager builds the
    // implementation from it.
    public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
    {

      private boolean m_useJSValidation;
      /**
       * Raises the IsNotDefault flag even when false is passed, so an explicit false can be told
       * apart from the unset default.
       */
      public void setUseJSValidation(boolean useJSValidation)
      {
        m_useJSValidation = useJSValidation;
        m_useJSValidation__IsNotDefault = true;
      }

      public boolean getUseJSValidation()
      {
        return m_useJSValidation;
      }

      /**
       * Stays false until setUseJSValidation is called, letting an implementation decide whether
       * to apply its own default.
       */
      private boolean m_useJSValidation__IsNotDefault;
      public boolean getUseJSValidation__IsNotDefault()
      {
        return m_useJSValidation__IsNotDefault;
      }

      /**
       * Required arguments carry no IsNotDefault flag; each renderNoFlush call overwrites them.
       */
      private Collection<RoleHandler> m_roleHandlers;
      public void setRoleHandlers(Collection<RoleHandler> roleHandlers)
      {
        m_roleHandlers = roleHandlers;
      }

      public Collection<RoleHandler> getRoleHandlers()
      {
        return m_roleHandlers;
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

      private Collection<DbHost> m_hosts;
      public void setHosts(Collection<DbHost> hosts)
      {
        m_hosts = hosts;
      }

      public Collection<DbHost> getHosts()
      {
        return m_hosts;
      }

      private Map<Long, Map<Boolean, List<String>>> m_hostsToExistingRoles;
      public void setHostsToExistingRoles(Map<Long, Map<Boolean, List<String>>> hostsToExistingRoles)
      {
        m_hostsToExistingRoles = hostsToExistingRoles;
      }

      public Map<Long, Map<Boolean, List<String>>> getHostsToExistingRoles()
      {
        return m_hostsToExistingRoles;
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

      private DbService m_service;
      public void setService(DbService service)
      {
        m_service = service;
      }

      public DbService getService()
      {
        return m_service;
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

      private boolean m_allowReassign;
      public void setAllowReassign(boolean allowReassign)
      {
        m_allowReassign = allowReassign;
      }

      public boolean getAllowReassign()
      {
        return m_allowReassign;
      }

    }

    public HostRoleSelector(TemplateManager p_manager) {
        super(p_manager);
    }

    // Lets subclasses point at another template path; the no-argument constructor below uses this
    // template's own path.
    protected HostRoleSelector(String path) {
        super(path);
    }

    public HostRoleSelector() {
        super("/com/wellerix/server/web/cmf/include/HostRoleSelector");
    }
    public interface Intf extends AbstractTemplateProxy.Intf
    {
        public void renderNoFlush(java.io.Writer jamonWriter)
          throws java.io.IOException;
    }

    // Supplying this nested ImplData type here is what makes the cast in getImplData hold.
    protected AbstractTemplateProxy.ImplData makeImplData() {
        return new ImplData();
    }

    @Override
    public ImplData getImplData() {
        return (ImplData) super.getImplData();
    }


    // Returns this so the flag can be chained before a render call. It must be set before
    // rendering, because renderNoFlush builds the implementation from the data present then.
    public final HostRoleSelector setUseJSValidation(boolean useJSValidation)
    {
      getImplData().setUseJSValidation(useJSValidation);
      return this;
    }

    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> implClass) {
        try
        {
          // Looks up the (TemplateManager, ImplData) constructor by reflection, where ImplData is
          // this proxy's nested type, so implClass must declare exactly that signature.
          // RuntimeExceptions pass through unchanged; checked reflection failures, such as a
          // missing constructor, are wrapped in RuntimeException.
          return implClass
              .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class})
              .newInstance(new Object[] { getTemplateManager(), getImplData() });
        }
        catch(RuntimeException e)
        {
          throw e;
        }
        catch(Exception e)
        {
          throw new RuntimeException(e);
        }
    }


    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl() {
        // Builds the default implementation directly, without reflection.
        return new HostRoleSelectorImpl(getTemplateManager(), getImplData());
    }

    public org.jamon.Renderer makeRenderer(final Collection<RoleHandler> roleHandlers, final HostHandler hostHandler, final Collection<DbHost> hosts, final Map<Long, Map<Boolean, List<String>>> hostsToExistingRoles, final Set<String> roleTypeHostIds, final DbService service, final String errorMessage, final boolean allowReassign)
    {
      // Captures the arguments now; each renderTo call goes through render, so it also flushes the
      // writer.
      return new org.jamon.AbstractRenderer()
        {
          public void renderTo(java.io.Writer jamonWriter)
            throws java.io.IOException
          {
            render(jamonWriter, roleHandlers, hostHandler, hosts, hostsToExistingRoles, roleTypeHostIds, service, errorMessage, allowReassign);
          }

        };
    }

    public void render(final java.io.Writer jamonWriter, final Collection<RoleHandler> roleHandlers, final HostHandler hostHandler, final Collection<DbHost> hosts, final Map<Long, Map<Boolean, List<String>>> hostsToExistingRoles, final Set<String> roleTypeHostIds, final DbService service, final String errorMessage, final boolean allowReassign)
      throws java.io.IOException
    {
      renderNoFlush(jamonWriter, roleHandlers, hostHandler, hosts, hostsToExistingRoles, roleTypeHostIds, service, errorMessage, allowReassign);
      jamonWriter.flush();
    }

    public void renderNoFlush(final java.io.Writer jamonWriter, final Collection<RoleHandler> roleHandlers, final HostHandler hostHandler, final Collection<DbHost> hosts, final Map<Long, Map<Boolean, List<String>>> hostsToExistingRoles, final Set<String> roleTypeHostIds, final DbService service, final String errorMessage, final boolean allowReassign)
      throws java.io.IOException
    {
      // Every required argument is stored before constructImpl, since the implementation is built
      // from this data.
      ImplData __jamon_global_data = getImplData();
      __jamon_global_data.setRoleHandlers(roleHandlers);
      __jamon_global_data.setHostHandler(hostHandler);
      __jamon_global_data.setHosts(hosts);
      __jamon_global_data.setHostsToExistingRoles(hostsToExistingRoles);
      __jamon_global_data.setRoleTypeHostIds(roleTypeHostIds);
      __jamon_global_data.setService(service);
      __jamon_global_data.setErrorMessage(errorMessage);
      __jamon_global_data.setAllowReassign(allowReassign);
      // The manager chooses which implementation to build for this proxy; the result is used
      // through Intf.
      Intf instance = 
        (Intf)
        getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter
        );
      // Runs only when rendering returns normally; an IOException from the render skips it.
      reset();
    }
}
