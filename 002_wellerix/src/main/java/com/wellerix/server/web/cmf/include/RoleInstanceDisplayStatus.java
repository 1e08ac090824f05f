/*
 * Jamon proxy for a role instance's display status fragment, built on DisplayStatusBase. A caller
 * passes six arguments to render or renderNoFlush. These are stored in the proxy's ImplData, and
 * the TemplateManager then builds a RoleInstanceDisplayStatusImpl that copies them and writes the
 * markup, after which the proxy calls reset. makeRenderer and makeParentRenderer capture the
 * arguments for a later call. The parent variant leaves currentMode to be supplied by the
 * enclosing template.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Records the six required arguments in the same order that render and renderNoFlush take them,
 * plus the named methods and their arguments that the implementation renders.
 */
@Template(
  signature = "6AB2136EE55067D1872C44D03E623A42",
  inheritanceDepth = 1,
  requiredArguments = {
    @Argument(name = "currentMode", type = "boolean"),
    @Argument(name = "role", type = "DbRole"),
    @Argument(name = "roleStatus", type = "RoleStatus"),
    @Argument(name = "serviceHandler", type = "ServiceHandler"),
    @Argument(name = "roleHandler", type = "RoleHandler"),
    @Argument(name = "isServiceMonitoringSupported", type = "boolean")
  },
  methods = {
    @Method(name = "renderMessageArea"),
    @Method(
      name = "renderMaintenanceModeContent",
      requiredArguments = {
        @Argument(name = "inEffectiveMaintenanceMode", type = "boolean"),
        @Argument(name = "inActualMaintenanceMode", type = "boolean"),
        @Argument(
          name = "maintenanceModeLink",
          type = "Link"
        )
      }
    ),
    @Method(name = "renderContainerClass"),
    @Method(name = "renderMaintenanceMode"),
    @Method(
      name = "renderMessageAreaContent",
      requiredArguments = {
        @Argument(
          name = "status",
          type = "DisplayStatus"
        ),
        @Argument(name = "url", type = "String"),
        @Argument(name = "message", type = "String"),
        @Argument(name = "currentMode", type = "boolean")
      }
    ),
    @Method(name = "renderActionsMenu"),
    @Method(
      name = "renderCommissionStateContent",
      requiredArguments = {
        @Argument(
          name = "commissionState",
          type = "CommissionState"
        )
      }
    ),
    @Method(name = "renderCommissionState"),
    @Method(
      name = "renderOutdatedConfig",
      requiredArguments = {
        @Argument(
          name = "stalenessStatus",
          type = "ConfigStalenessStatus"
        ),
        @Argument(
          name = "clientConfigsStalenessStatus",
          type = "ConfigStalenessStatus"
        ),
        @Argument(name = "service", type = "DbService")
      }
    )
  }
)
public class RoleInstanceDisplayStatus
  extends DisplayStatusBase
{

  // Holds one render call's arguments until the implementation copies them. Every field is
  // overwritten by each renderNoFlush call, and setCurrentMode is inherited from the base
  // ImplData.
  public static class ImplData
    extends DisplayStatusBase.ImplData
  {
    private DbRole m_role;
    public void setRole(DbRole p_role)
    {
      m_role = p_role;
    }
    public DbRole getRole()
    {
      return m_role;
    }
    private RoleStatus m_roleStatus;
    public void setRoleStatus(RoleStatus p_roleStatus)
    {
      m_roleStatus = p_roleStatus;
    }
    public RoleStatus getRoleStatus()
    {
      return m_roleStatus;
    }
    private ServiceHandler m_serviceHandler;
    public void setServiceHandler(ServiceHandler p_serviceHandler)
    {
      m_serviceHandler = p_serviceHandler;
    }
    public ServiceHandler getServiceHandler()
    {
      return m_serviceHandler;
    }
    private RoleHandler m_roleHandler;
    public void setRoleHandler(RoleHandler p_roleHandler)
    {
      m_roleHandler = p_roleHandler;
    }
    public RoleHandler getRoleHandler()
    {
      return m_roleHandler;
    }
    private boolean m_isServiceMonitoringSupported;
    public void setIsServiceMonitoringSupported(boolean p_isServiceMonitoringSupported)
    {
      m_isServiceMonitoringSupported = p_isServiceMonitoringSupported;
    }
    public boolean getIsServiceMonitoringSupported()
    {
      return m_isServiceMonitoringSupported;
    }
  }
  // The implementation's renderNoFlush takes only the writer, because every argument already sits
  // in the ImplData it was built with.
  public interface Intf
    extends DisplayStatusBase.Intf
  {

    public abstract void renderNoFlush(final Writer jamonOut)
      throws IOException;
  }
  // Supplying this subclass here is what lets the cast in getImplData succeed.
  @Override
  @SuppressWarnings("unchecked")
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Looks up a public constructor taking (TemplateManager, ImplData) and calls it with this
  // proxy's manager and data. Runtime exceptions pass through unchanged. Checked ones, such as
  // NoSuchMethodException or an InvocationTargetException from a throwing constructor, are wrapped
  // in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> implClass)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> cons =
        implClass.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class});
      return cons.newInstance(new Object[] { getTemplateManager(), getImplData()});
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

  public RoleInstanceDisplayStatus(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  // Lets a subclass bind the proxy to another template path.
  protected RoleInstanceDisplayStatus(String p_path)
  {
    super(p_path);
  }
  // Binds the proxy to this template's own path.
  public RoleInstanceDisplayStatus()
  {
    super("/com/wellerix/server/web/cmf/include/RoleInstanceDisplayStatus");
  }
  // Builds the implementation directly, with no reflection, from the current manager and ImplData.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceDisplayStatusImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments without rendering; each later renderTo call runs a full render,
  // including the flush.
  public Renderer makeRenderer(final boolean p_currentMode
    , final DbRole p_role
    , final RoleStatus p_roleStatus
    , final ServiceHandler p_serviceHandler
    , final RoleHandler p_roleHandler
    , final boolean p_isServiceMonitoringSupported)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonOut)
        throws IOException
      {
        RoleInstanceDisplayStatus.this.render(jamonOut
          , p_currentMode
          , p_role
          , p_roleStatus
          , p_serviceHandler
          , p_roleHandler
          , p_isServiceMonitoringSupported);
      }
    };
  }
  // Same as renderNoFlush, followed by a flush of the writer once all output is written.
  public void render(final Writer jamonOut
    , final boolean p_currentMode
    , final DbRole p_role
    , final RoleStatus p_roleStatus
    , final ServiceHandler p_serviceHandler
    , final RoleHandler p_roleHandler
    , final boolean p_isServiceMonitoringSupported)
    throws IOException
  {
    renderNoFlush(jamonOut
      , p_currentMode
      , p_role
      , p_roleStatus
      , p_serviceHandler
      , p_roleHandler
      , p_isServiceMonitoringSupported);
    jamonOut.flush();
  }
  // Order matters here. The arguments must be stored before constructImpl, because the
  // implementation copies them into final fields in its constructor. reset runs only after
  // rendering has finished.
  public void renderNoFlush(final Writer jamonOut
    , final boolean p_currentMode
    , final DbRole p_role
    , final RoleStatus p_roleStatus
    , final ServiceHandler p_serviceHandler
    , final RoleHandler p_roleHandler
    , final boolean p_isServiceMonitoringSupported)
    throws IOException
  {
    ImplData __jamon_implData = getImplData();
    __jamon_implData.setCurrentMode(p_currentMode);
    __jamon_implData.setRole(p_role);
    __jamon_implData.setRoleStatus(p_roleStatus);
    __jamon_implData.setServiceHandler(p_serviceHandler);
    __jamon_implData.setRoleHandler(p_roleHandler);
    __jamon_implData.setIsServiceMonitoringSupported(p_isServiceMonitoringSupported);
    // The cast holds because RoleInstanceDisplayStatusImpl implements this proxy's Intf.
    RoleInstanceDisplayStatus.Intf instance = (RoleInstanceDisplayStatus.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonOut
);
    reset();
  }

  // Omits currentMode: the parent template passes it in when it calls renderChild. The call goes
  // through renderNoFlush, so flushing is left to whoever renders the parent.
  public ParentRenderer makeParentRenderer(
    final DbRole p_role
    , final RoleStatus p_roleStatus
    , final ServiceHandler p_serviceHandler
    , final RoleHandler p_roleHandler
    , final boolean p_isServiceMonitoringSupported)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final Writer jamonOut, final boolean p_currentMode)
        throws IOException
      {
        RoleInstanceDisplayStatus.this.renderNoFlush(jamonOut
          , p_currentMode
          , p_role
          , p_roleStatus
          , p_serviceHandler
          , p_roleHandler
          , p_isServiceMonitoringSupported);
      }
    };
  }
}
