/*
 * Holds the arguments for the host-summary HTML fragment and starts its rendering through the
 * Jamon template manager. The required host-status map is passed straight to render, and the
 * optional showText flag is set beforehand through the chained setter. Each render stores the
 * arguments in ImplData, has the manager build the matching HostsSummaryImpl, writes its output,
 * and then resets the proxy.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;

import java.util.Map;

@org.jamon.annotations.Template(signature="8DAF47B47B72C18FA0F4164E211BAC78", requiredArguments={@org.jamon.annotations.Argument(name = "hostStatus", type = "Map<DbHost,HostStatus>")}, optionalArguments={@org.jamon.annotations.Argument(name = "showText", type = "boolean")})
public class HostsSummary
  extends org.jamon.AbstractTemplateProxy
{
  public HostsSummary(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected HostsSummary(String p_path)
  {
    super(p_path);
  }

  // Uses the template's own path so that the manager can look up the implementation without a
  // caller-supplied path.
  public HostsSummary()
  {
    super("/com/wellerix/server/web/cmf/HostsSummary");
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * Maps each host to its latest status; it is set only by renderNoFlush, just before the
     * implementation is built.
     */
    private Map<DbHost, HostStatus> m_hostStatus;

    public void setHostStatus(Map<DbHost, HostStatus> p_hostStatus) { m_hostStatus = p_hostStatus; }
    public Map<DbHost, HostStatus> getHostStatus() { return m_hostStatus; }

    private boolean m_showText;

    /**
     * Setting the flag also marks it as explicit, so the implementation's default of true does not
     * override a caller's false.
     */
    public void setShowText(boolean p_showText) { m_showText = p_showText;
       m_showText__IsNotDefault = true; }
    public boolean getShowText() { return m_showText; }

    /**
     * Stays false until setShowText runs; the implementation reads it to decide whether to apply
     * the default.
     */
    private boolean m_showText__IsNotDefault;
    public boolean getShowText__IsNotDefault() { return m_showText__IsNotDefault; }
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  protected boolean showText;

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Returns this so that it can be chained, and must be called before render, since every render
  // ends with reset.
  public final HostsSummary setShowText(boolean p_showText)
  {
    getImplData().setShowText(p_showText);
    return this;
  }

  // Builds the implementation reflectively through its (TemplateManager, ImplData) constructor;
  // unchecked exceptions pass through unchanged, and checked ones are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostsSummaryImpl(getTemplateManager(), getImplData());
  }
  // Captures the map now but defers rendering until the returned renderer's renderTo is called.
  public org.jamon.Renderer makeRenderer(final Map<DbHost, HostStatus> hostStatus)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, hostStatus);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final Map<DbHost, HostStatus> hostStatus)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hostStatus);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final Map<DbHost, HostStatus> hostStatus)
    throws java.io.IOException
  {
    // The map must be stored before constructImpl, because the implementation's constructor copies
    // it out of ImplData.
    ImplData implData = getImplData();
    implData.setHostStatus(hostStatus);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the arguments used for this render, so a later render must supply showText again.
    this.reset();
  }
}
