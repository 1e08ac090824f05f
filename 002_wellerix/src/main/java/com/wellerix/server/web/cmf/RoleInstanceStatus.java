/*
 * Proxy side of a Jamon template that renders one role's status page, built on the role-instance
 * base template. Callers may set optional arguments through chained setters, then call render or
 * renderNoFlush with the seven required arguments. Those arguments are stored in a shared
 * ImplData, the template manager builds a RoleInstanceStatusImpl from that data, the impl writes
 * the markup, and reset prepares the proxy for the next call. makeParentRenderer lets the base
 * template's parent renderer supply only the role and its handler, while this proxy holds the
 * rest.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.view.View;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature = "0990AEE7DEBBFFB4F113E1D8A9906707",
     requiredArguments = {
@Argument(
    name = "role",
    type = "DbRole"), 
@Argument(
    name = "roleHandler",
    type = "RoleHandler"), 
@Argument(
    name = "shr",
    type = "ServiceHandlerRegistry"), 
@Argument(
    name = "hostStatus",
    type = "HostStatus"), 
@Argument(
    name = "smonLink",
    type = "String"), 
@Argument(
    name = "defaultView",
    type = "boolean"), 
@Argument(
    name = "view",
    type = "View")},
     optionalArguments = {
@Argument(
    name = "pageId",
    type = "String"), 
@Argument(
    name = "pageClass",
    type = "String"), 
@Argument(
    name = "loggedIn",
    type = "boolean"), 
@Argument(
    name = "allowNoLicense",
    type = "boolean"), 
@Argument(
    name = "bodyClass",
    type = "String"), 
@Argument(
    name = "selectedPathType",
    type = "CmfPath.Type"), 
@Argument(
    name = "timeControlModel",
    type = "TimeControlModel"), 
@Argument(
    name = "selectedAppTab",
    type = "String"), 
@Argument(
    name = "isServiceMonitoringSupported",
    type = "boolean")},
     inheritanceDepth = 4,
     methods = {
@Method(
    name = "bodyclass"), 
@Method(
    name = "renderTitleBar"), 
@Method(
    name = "pageclass"), 
@Method(
    name = "title")}
)
public class RoleInstanceStatus
  extends RoleInstanceBase
{

  protected boolean isServiceMonitoringSupported;

  // Type that the object built by the template manager is cast to in renderNoFlush, so an impl
  // class that does not implement it fails there with ClassCastException.
  public interface Intf
    extends RoleInstanceBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Hook the base proxy uses to create its data holder; returning this subclass's ImplData is what
  // keeps the downcast in getImplData from failing.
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

  // Records the flag and marks it as explicitly set, so the impl's defaulting step leaves it
  // alone; returns this so setters can be chained before render.
  public final RoleInstanceStatus setIsServiceMonitoringSupported(final boolean p_isServiceMonitoringSupported)
  {
    getImplData().setIsServiceMonitoringSupported(p_isServiceMonitoringSupported);
    return this;
  }

  public RoleInstanceStatus(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected RoleInstanceStatus(final String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's path without being given a manager.
  public RoleInstanceStatus()
  {
    super("/com/wellerix/server/web/cmf/RoleInstanceStatus");
  }

  // Reflectively builds a caller-chosen impl class, which must have a public constructor taking
  // (TemplateManager, ImplData); checked exceptions from lookup or construction are wrapped in
  // RuntimeException, while runtime exceptions pass through unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Builds the default impl and hands it this proxy's own ImplData object.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceStatusImpl(getTemplateManager(), getImplData());
  }
  // Defers rendering: the returned Renderer captures all seven arguments and calls render,
  // including its flush, only when renderTo runs.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbRole role, final com.wellerix.cmf.service.RoleHandler roleHandler, final com.wellerix.cmf.service.ServiceHandlerRegistry shr, final com.wellerix.cmf.protocol.firehose.status.HostStatus hostStatus, final java.lang.String smonLink, final boolean defaultView, final com.wellerix.server.web.cmf.view.View view)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstanceStatus.this.render(jamonWriter, role, roleHandler, shr, hostStatus, smonLink, defaultView, view);
      }
    };
  }
  // The flush runs only if renderNoFlush completes without an IOException.
  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbRole role, final com.wellerix.cmf.service.RoleHandler roleHandler, final com.wellerix.cmf.service.ServiceHandlerRegistry shr, final com.wellerix.cmf.protocol.firehose.status.HostStatus hostStatus, final java.lang.String smonLink, final boolean defaultView, final com.wellerix.server.web.cmf.view.View view)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, role, roleHandler, shr, hostStatus, smonLink, defaultView, view);
    jamonWriter.flush();
  }
  // Every required argument must be stored in ImplData before the impl is built, because the impl
  // reads them once in its constructor. If rendering throws, reset is skipped and this call's
  // arguments stay in ImplData.
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbRole role, final com.wellerix.cmf.service.RoleHandler roleHandler, final com.wellerix.cmf.service.ServiceHandlerRegistry shr, final com.wellerix.cmf.protocol.firehose.status.HostStatus hostStatus, final java.lang.String smonLink, final boolean defaultView, final com.wellerix.server.web.cmf.view.View view)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setRoleHandler(roleHandler);
    implData.setShr(shr);
    implData.setHostStatus(hostStatus);
    implData.setSmonLink(smonLink);
    implData.setDefaultView(defaultView);
    implData.setView(view);
    // The manager chooses which impl class to build, possibly through constructImpl above; the
    // cast requires that class to implement Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Returns a renderer typed as the base template's ParentRenderer: role and roleHandler arrive
  // when renderChild is called, while the other five arguments are fixed now.
  public RoleInstanceBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.service.ServiceHandlerRegistry shr, final com.wellerix.cmf.protocol.firehose.status.HostStatus hostStatus, final java.lang.String smonLink, final boolean defaultView, final com.wellerix.server.web.cmf.view.View view)
  {
    return new RoleInstanceBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final DbRole role, final RoleHandler roleHandler)
        throws java.io.IOException
      {
        RoleInstanceStatus.this.renderNoFlush(jamonWriter, role, roleHandler, shr, hostStatus, smonLink, defaultView, view);
      }
    };
  }

  // Argument holder shared by proxy and impl; it adds this template's fields to those kept by the
  // base data class, such as role, roleHandler and selectedPathType.
  public static class ImplData
    extends com.wellerix.server.web.cmf.RoleInstanceBase.ImplData
  {

    private ServiceHandlerRegistry m_shr;
    public void setShr(final ServiceHandlerRegistry p_shr)
    {
      m_shr = p_shr;
    }
    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }

    private HostStatus m_hostStatus;
    public void setHostStatus(final HostStatus p_hostStatus)
    {
      m_hostStatus = p_hostStatus;
    }
    public HostStatus getHostStatus()
    {
      return m_hostStatus;
    }

    private String m_smonLink;
    public void setSmonLink(final String p_smonLink)
    {
      m_smonLink = p_smonLink;
    }
    public String getSmonLink()
    {
      return m_smonLink;
    }

    private boolean m_defaultView;
    public void setDefaultView(final boolean p_defaultView)
    {
      m_defaultView = p_defaultView;
    }
    public boolean getDefaultView()
    {
      return m_defaultView;
    }

    private View m_view;
    public void setView(final View p_view)
    {
      m_view = p_view;
    }
    public View getView()
    {
      return m_view;
    }

    /**
     * Pairs the flag with an IsNotDefault marker because a bare boolean cannot tell an explicit
     * false from a value never set; only the setter raises the marker.
     */
    private boolean m_isServiceMonitoringSupported;
    private boolean m_isServiceMonitoringSupported__IsNotDefault;
    public void setIsServiceMonitoringSupported(final boolean p_isServiceMonitoringSupported)
    {
      m_isServiceMonitoringSupported = p_isServiceMonitoringSupported;
      m_isServiceMonitoringSupported__IsNotDefault = true;
    }
    public boolean getIsServiceMonitoringSupported()
    {
      return m_isServiceMonitoringSupported;
    }
    /**
     * The impl's defaulting step reads this to decide whether to force the flag to false.
     */
    public boolean getIsServiceMonitoringSupported__IsNotDefault()
    {
      return m_isServiceMonitoringSupported__IsNotDefault;
    }

  }
}
