/*
 * Acts as the Jamon proxy for the host display status template, which extends DisplayStatusBase. A
 * caller passes arguments to render or renderNoFlush, which store them in ImplData. The template
 * manager then builds an implementation, by default HostDisplayStatusImpl, which copies those
 * values in its constructor. Once rendering finishes the proxy is reset. makeRenderer and
 * makeParentRenderer defer all of this by capturing the arguments in anonymous classes.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.HostHandler;

/**
 * Records the required arguments in the same order render takes them, along with the overridable
 * methods and their argument lists. The signature string is opaque and is left unchanged.
 */
@org.jamon.annotations.Template(
  signature="CEEA8DE7D86A5CECF16DD57497927476"
, inheritanceDepth=1
, requiredArguments=
  {
    @org.jamon.annotations.Argument(name="currentMode", type="boolean")
  , @org.jamon.annotations.Argument(name="host", type="DbHost")
  , @org.jamon.annotations.Argument(name="hostHandler", type="HostHandler")
  , @org.jamon.annotations.Argument(name="hostStatus", type="HostStatus")
  }
, methods = 
  {
    @org.jamon.annotations.Method(name="renderMessageArea", optionalArguments={})
  , @org.jamon.annotations.Method(name="renderMaintenanceModeContent", optionalArguments={}, requiredArguments={
  @org.jamon.annotations.Argument(name="inEffectiveMaintenanceMode", type="boolean")
, @org.jamon.annotations.Argument(name="inActualMaintenanceMode", type="boolean")
, @org.jamon.annotations.Argument(name="maintenanceModeLink", type="Link") })
  , @org.jamon.annotations.Method(name="renderContainerClass", optionalArguments={})
  , @org.jamon.annotations.Method(name="renderMaintenanceMode", optionalArguments={})
  , @org.jamon.annotations.Method(name="renderMessageAreaContent", optionalArguments={}, requiredArguments={
  @org.jamon.annotations.Argument(name="status", type="DisplayStatus")
, @org.jamon.annotations.Argument(name="url", type="String")
, @org.jamon.annotations.Argument(name="message", type="String")
, @org.jamon.annotations.Argument(name="currentMode", type="boolean") })
  , @org.jamon.annotations.Method(name="renderActionsMenu", optionalArguments={})
  , @org.jamon.annotations.Method(name="renderCommissionStateContent", optionalArguments={}, requiredArguments={
  @org.jamon.annotations.Argument(name="commissionState", type="CommissionState") })
  , @org.jamon.annotations.Method(name="renderCommissionState", optionalArguments={})
  , @org.jamon.annotations.Method(name="renderOutdatedConfig", optionalArguments={}, requiredArguments={
  @org.jamon.annotations.Argument(name="stalenessStatus", type="ConfigStalenessStatus")
, @org.jamon.annotations.Argument(name="clientConfigsStalenessStatus", type="ConfigStalenessStatus")
, @org.jamon.annotations.Argument(name="service", type="DbService") })
  }
)
public class HostDisplayStatus
  extends DisplayStatusBase
{


  public HostDisplayStatus(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  // Adds the three host-specific values on top of the base data. currentMode is stored by the
  // inherited setter, not by this class.
  public static class ImplData extends DisplayStatusBase.ImplData
  {
    private DbHost m_host;
    public void setHost(DbHost p_host)
    {
      m_host = p_host;
    }
    public DbHost getHost()
    {
      return m_host;
    }

    private HostHandler m_hostHandler;
    public void setHostHandler(HostHandler p_hostHandler)
    {
      m_hostHandler = p_hostHandler;
    }
    public HostHandler getHostHandler()
    {
      return m_hostHandler;
    }

    private HostStatus m_hostStatus;
    public void setHostStatus(HostStatus p_hostStatus)
    {
      m_hostStatus = p_hostStatus;
    }
    public HostStatus getHostStatus()
    {
      return m_hostStatus;
    }


  }

  // The path constructor lets a subclass name a different template path; the no-argument
  // constructor uses this template's own path.
  protected HostDisplayStatus(String p_path)
  {
    super(p_path);
  }
  public HostDisplayStatus()
  {
    super("/com/wellerix/server/web/cmf/include/HostDisplayStatus");
  }
  // An implementation renders with no arguments and reads everything from the ImplData it was
  // constructed with.
  public interface Intf
    extends DisplayStatusBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // The base class calls this to create its data object, so getImplData's downcast below depends
  // on it returning this subclass.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Builds an implementation by reflection. The class must have a public (TemplateManager,
  // ImplData) constructor. Unchecked exceptions propagate unchanged, while checked reflection
  // failures are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostDisplayStatusImpl(getTemplateManager(), getImplData());
  }


  // The arguments are captured now, but rendering happens only when renderTo is called, through
  // render, so the writer is flushed.
  public org.jamon.Renderer makeRenderer(final boolean currentMode, final DbHost host, final HostHandler hostHandler, final HostStatus hostStatus)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostDisplayStatus.this.render(jamonWriter, currentMode, host, hostHandler, hostStatus);
      }
    };
  }

  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(final java.io.Writer jamonWriter, final boolean currentMode, final DbHost host, final HostHandler hostHandler, final HostStatus hostStatus)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, currentMode, host, hostHandler, hostStatus);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final boolean currentMode, final DbHost host, final HostHandler hostHandler, final HostStatus hostStatus)
    throws java.io.IOException
  {
    // All arguments must be set before constructImpl, because the implementation copies them
    // during construction. reset() runs only when rendering returns normally; an IOException skips
    // it.
    ImplData implData = getImplData();
    implData.setCurrentMode(currentMode);
    implData.setHost(host);
    implData.setHostHandler(hostHandler);
    implData.setHostStatus(hostStatus);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // The host, handler and status are fixed now, but currentMode is chosen later by the parent
  // template when it calls renderChild.
  public ParentRenderer makeParentRenderer(final DbHost host, final HostHandler hostHandler, final HostStatus hostStatus)
  {
    return new ParentRenderer()
    {

      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final boolean currentMode)
        throws java.io.IOException
      {
        HostDisplayStatus.this.renderNoFlush(jamonWriter, currentMode, host, hostHandler, hostStatus);
      }
    };
  }

}
