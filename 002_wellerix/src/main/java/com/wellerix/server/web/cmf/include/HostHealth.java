/*
 * Template proxy for a host's health strip; callers pass the instant, the mode, the host, the host
 * handler and the health/state lookup. renderNoFlush stores these in an ImplData, asks the
 * template manager to build the implementation, renders it and then calls reset. Its ImplData
 * extends the HealthBase one, adding three host values to the instant and currentMode kept there.
 * render adds a flush, makeRenderer delays the call until renderTo, and makeParentRenderer lets
 * the parent side supply instant and currentMode while the host values are fixed up front.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.server.web.cmf.HostHealthAndState;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;
import org.joda.time.Instant;

@Template(
  signature = "0B41B7113AC5BDF112D902E6A8495116",
  inheritanceDepth = 1,
  requiredArguments = {
    @Argument(name = "instant", type = "Instant"),
    @Argument(name = "currentMode", type = "boolean"),
    @Argument(name = "host", type = "DbHost"),
    @Argument(name = "hostHandler", type = "HostHandler"),
    @Argument(name = "hostHealthAndState", type = "HostHealthAndState")},
  methods = {
    @Method(name = "renderMessageArea"),
    @Method(name = "renderMaintenanceMode"),
    @Method(name = "renderCommissionState"),
    @Method(name = "renderMessageAreaContent", requiredArguments = {
      @Argument(name = "health", type = "Summary"),
      @Argument(name = "healthUrl", type = "String"),
      @Argument(name = "message", type = "String")}),
    @Method(name = "renderContainerClass"),
    @Method(name = "renderActionsMenu"),
    @Method(name = "renderCommand", requiredArguments = {
      @Argument(name = "command", type = "BasicCommandHandler<?,?>"),
      @Argument(name = "formAction", type = "String"),
      @Argument(name = "enabled", type = "boolean")}),
    @Method(name = "renderMaintenanceModeContent", requiredArguments = {
      @Argument(name = "inEffectiveMaintenanceMode", type = "boolean"),
      @Argument(name = "inActualMaintenanceMode", type = "boolean"),
      @Argument(name = "maintenanceModeLink", type = "Link")})})
public class HostHealth
  extends HealthBase
{
  // Carries the host-specific arguments from the proxy to HostHealthImpl, whose constructor reads
  // them back through these getters.
  public static class ImplData extends HealthBase.ImplData {
    private DbHost m_host;
    public void setHost(DbHost p_host) { m_host = p_host; }
    public DbHost getHost() { return m_host; }

    private HostHandler m_hostHandler;
    public void setHostHandler(HostHandler p_hostHandler) { m_hostHandler = p_hostHandler; }
    public HostHandler getHostHandler() { return m_hostHandler; }

    private HostHealthAndState m_hostHealthAndState;
    public void setHostHealthAndState(HostHealthAndState p_hostHealthAndState) { m_hostHealthAndState = p_hostHealthAndState; }
    public HostHealthAndState getHostHealthAndState() { return m_hostHealthAndState; }

  }

  public interface Intf
    extends HealthBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Supplies this subclass's ImplData so the host setters are available on the data the proxy
  // keeps.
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

  // Builds an instance of the given class by reflection through its (TemplateManager, ImplData)
  // constructor. Unchecked exceptions pass through unchanged, and checked ones, such as a missing
  // constructor, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl)
        p_class
        .getConstructor(
         new Class [] {
           org.jamon.TemplateManager.class,
          ImplData.class
         })
        .newInstance(
        getTemplateManager(),
        getImplData()
       );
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

  // Builds HostHealthImpl directly over the current impl data, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostHealthImpl(
      getTemplateManager(),
      getImplData()
     );
  }

  public HostHealth(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected HostHealth(String p_path)
  {
    super(p_path);
  }

  // Uses this template's own fixed path.
  public HostHealth()
  {
    super("/com/wellerix/server/web/cmf/include/HostHealth");
  }

  // Captures the arguments and renders only when renderTo is called, going through render so the
  // writer is flushed.
  public org.jamon.Renderer makeRenderer(
    final Instant instant,
    final boolean currentMode,
    final DbHost host,
    final HostHandler hostHandler,
    final HostHealthAndState hostHealthAndState)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(
          jamonWriter,
          instant,
          currentMode,
          host,
          hostHandler,
          hostHealthAndState
         );
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final Instant instant, final boolean currentMode, final DbHost host, final HostHandler hostHandler, final HostHealthAndState hostHealthAndState)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, instant, currentMode, host, hostHandler, hostHealthAndState);
    jamonWriter.flush();
  }

  // The impl data must be filled before constructImpl, because the HostHealthImpl constructor
  // copies the values out of it. reset runs once rendering returns.
  public void renderNoFlush(final java.io.Writer jamonWriter, final Instant instant, final boolean currentMode, final DbHost host, final HostHandler hostHandler, final HostHealthAndState hostHealthAndState)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setInstant(instant);
    implData.setCurrentMode(currentMode);
    implData.setHost(host);
    implData.setHostHandler(hostHandler);
    implData.setHostHealthAndState(hostHealthAndState);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // The returned renderer receives instant and currentMode from its caller in renderChild. It
  // forwards them, together with the captured host, handler and state, to renderNoFlush.
  public HealthBase.ParentRenderer makeParentRenderer(final DbHost host, final HostHandler hostHandler, final HostHealthAndState hostHealthAndState)
  {
    return new HealthBase.ParentRenderer() {
    @Override
    protected void renderChild(final Writer jamonWriter, final Instant instant, final boolean currentMode)
      throws IOException
    {
      HostHealth.this.renderNoFlush (jamonWriter, instant, currentMode, host, hostHandler, hostHealthAndState);
    }

    };
  }

}
