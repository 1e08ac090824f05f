/*
 * Holds the arguments for the Flume metrics page and starts its rendering through Jamon. A render
 * call stores the service, service handler, Flume summary and user settings in ImplData. It then
 * asks the TemplateManager to build the implementation, which renders from that same ImplData.
 * Finally it resets the proxy so the next call starts fresh. makeRenderer and makeParentRenderer
 * wrap the same path so rendering can be deferred, or driven by a parent template that supplies
 * the service and handler.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.flume.FlumeComponentsSummary;

import java.util.Map;

@org.jamon.annotations.Template(
  signature="05DAA127642F04D558350184F9574A39",
  requiredArguments={
    @org.jamon.annotations.Argument(name="service", type="DbService"),
    @org.jamon.annotations.Argument(name="serviceHandler", type="ServiceHandler"),
    @org.jamon.annotations.Argument(name="flumeSummary", type="FlumeComponentsSummary"),
    @org.jamon.annotations.Argument(name="userSettings", type="Map<String,String>") },
  optionalArguments={
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
    @org.jamon.annotations.Argument(name="selectedPathType", type="CmfPath.Type") },
  methods={
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "bodyclass") },
  inheritanceDepth=4)
public class FlumeMetricsPage
  extends ServiceBase
{
  public FlumeMetricsPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Takes a template path instead of a manager; the no-argument constructor below uses this page's
  // own path.
  protected FlumeMetricsPage(String p_path)
  {
    super(p_path);
  }

  public FlumeMetricsPage()
  {
    super("/com/wellerix/server/web/cmf/FlumeMetricsPage");
  }

  // Adds the two arguments specific to this page; service and serviceHandler are set through the
  // inherited ServiceBase.ImplData.
  public static class ImplData extends com.wellerix.server.web.cmf.ServiceBase.ImplData
  {
    private com.wellerix.cmf.service.flume.FlumeComponentsSummary m_flumeSummary;

    public void setFlumeSummary(com.wellerix.cmf.service.flume.FlumeComponentsSummary p_flumeSummary)
    {
      m_flumeSummary = p_flumeSummary;
    }

    public com.wellerix.cmf.service.flume.FlumeComponentsSummary getFlumeSummary()
    {
      return m_flumeSummary;
    }

    private Map<String,String> m_userSettings;

    public void setUserSettings(Map<String,String> p_userSettings)
    {
      m_userSettings = p_userSettings;
    }

    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.ServiceBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // The cast holds because makeImplData creates this ImplData subclass.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Uses reflection to find a constructor taking (TemplateManager, ImplData) and calls it with
  // this proxy's manager and data. Unchecked exceptions pass through unchanged. Checked ones, such
  // as a missing constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new FlumeMetricsPageImpl(getTemplateManager(), getImplData());
  }

  // Captures the four arguments in a Renderer, so nothing is written until renderTo is called;
  // each renderTo call runs render, and so flushes the writer.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final FlumeComponentsSummary flumeSummary, final Map<String,String> userSettings)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, serviceHandler, flumeSummary, userSettings);
      }
    };
  }

  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler, FlumeComponentsSummary flumeSummary, Map<String,String> userSettings)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, flumeSummary, userSettings);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler, FlumeComponentsSummary flumeSummary, Map<String,String> userSettings)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setFlumeSummary(flumeSummary);
    implData.setUserSettings(userSettings);
    // The arguments must be set before this call, because the implementation reads them from
    // ImplData when it is constructed.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments after rendering so a later call does not reuse them.
    reset();
  }

  // The page's own arguments are fixed when this renderer is made, and the parent template passes
  // service and serviceHandler when it calls renderChild.
  public ParentRenderer makeParentRenderer(final FlumeComponentsSummary flumeSummary, final Map<String,String> userSettings)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws java.io.IOException
      {
        // Calls renderNoFlush, so the parent controls when the writer is flushed.
        FlumeMetricsPage.this.renderNoFlush(jamonWriter, service, serviceHandler, flumeSummary, userSettings);
      }
    };
  }

}
