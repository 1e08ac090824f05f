/*
 * Defines the Jamon template proxy for a MapReduce service summary block. It takes five required
 * arguments: a MapReduce summary, a map from role to job tracker status, a mode flag, the service,
 * and a service handler. render and renderNoFlush store all five in ImplData, then ask the
 * template manager for an implementation built from that data. The implementation writes the
 * output, and the proxy then calls reset(). makeRenderer defers the same call sequence until a
 * writer is available.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;

import java.util.Map;

@org.jamon.annotations.Template(
    signature="7B7DA380FD7C6216770B6F72C446A91A",
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "mrSummary", type = "AvroMapredSummary"),
        @org.jamon.annotations.Argument(name = "jobTrackerStatus", type = "Map<DbRole,JobTrackerStatus>"),
        @org.jamon.annotations.Argument(name = "currentMode", type = "boolean"),
        @org.jamon.annotations.Argument(name = "service", type = "DbService"),
        @org.jamon.annotations.Argument(name = "sh", type = "ServiceHandler")})
public class MapredServiceSummary
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the five argument values between the proxy's renderNoFlush and the implementation's
  // constructor. There are no optional arguments, so no not-default flags are kept.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setMrSummary(AvroMapredSummary p_mrSummary)
    {
       m_mrSummary = p_mrSummary;
    }
    private AvroMapredSummary m_mrSummary;
    public AvroMapredSummary getMrSummary()
    {
      return m_mrSummary;
    }

    /**
     * The map is stored by reference as given. The implementation later hands this same map on to
     * the generic service rows template.
     */
    public void setJobTrackerStatus(Map<DbRole,JobTrackerStatus> p_jobTrackerStatus)
    {
       m_jobTrackerStatus = p_jobTrackerStatus;
    }
    private Map<DbRole,JobTrackerStatus> m_jobTrackerStatus;
    public Map<DbRole,JobTrackerStatus> getJobTrackerStatus()
    {
      return m_jobTrackerStatus;
    }

    /**
     * A primitive boolean, so it defaults to false until renderNoFlush sets it.
     */
    public void setCurrentMode(boolean p_currentMode)
    {
       m_currentMode = p_currentMode;
    }
    private boolean m_currentMode;
    public boolean getCurrentMode()
    {
      return m_currentMode;
    }

    public void setService(DbService p_service)
    {
       m_service = p_service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }

    public void setSh(ServiceHandler p_sh)
    {
       m_sh = p_sh;
    }
    private ServiceHandler m_sh;
    public ServiceHandler getSh()
    {
      return m_sh;
    }

  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf {
    void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
    ;
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new MapredServiceSummary.ImplData();
  }

  @Override
  public MapredServiceSummary.ImplData getImplData()
  {
    return (MapredServiceSummary.ImplData) super.getImplData();
  }

  public MapredServiceSummary(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  // Reflective construction requires a public constructor taking exactly (TemplateManager,
  // ImplData). Checked reflection exceptions are wrapped in a RuntimeException, while runtime
  // exceptions are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        new Class [] {
          org.jamon.TemplateManager.class,
          MapredServiceSummary.ImplData.class})
        .newInstance(
          new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
   catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct construction path, using the same manager and ImplData as the reflective one.
    return new MapredServiceSummaryImpl(getTemplateManager(), getImplData());
  }

  protected MapredServiceSummary(final String p_path)
  {
    super(p_path);
  }

  public MapredServiceSummary()
  {
    // The path string identifies this template to the template manager.
    super("/com/wellerix/server/web/cmf/include/MapredServiceSummary");
  }

  // The returned Renderer captures all five arguments. Each renderTo call re-runs render with
  // them, which includes a flush.
  public org.jamon.Renderer makeRenderer(final AvroMapredSummary mrSummary, final Map<DbRole,JobTrackerStatus> jobTrackerStatus, final boolean currentMode, final DbService service, final ServiceHandler sh)
  {

    return new org.jamon.AbstractRenderer() { @Override public void renderTo(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      MapredServiceSummary.this.render(jamonWriter,mrSummary,jobTrackerStatus,currentMode,service,sh);
    }};
  }
  public void render(final java.io.Writer jamonWriter, final AvroMapredSummary mrSummary, final Map<DbRole,JobTrackerStatus> jobTrackerStatus, final boolean currentMode, final DbService service, final ServiceHandler sh)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, mrSummary, jobTrackerStatus, currentMode, service, sh);
    // Only this entry point flushes. renderNoFlush leaves flushing to the caller, for output that
    // is embedded in a larger page.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final AvroMapredSummary mrSummary, final Map<DbRole,JobTrackerStatus> jobTrackerStatus, final boolean currentMode, final DbService service, final ServiceHandler sh)
    throws java.io.IOException
  {
    MapredServiceSummary.ImplData jamonImplData = getImplData();
    // All five setters run before the implementation is constructed, because its constructor
    // copies the values out of ImplData.
    jamonImplData.setMrSummary(mrSummary);
    jamonImplData.setJobTrackerStatus(jobTrackerStatus);
    jamonImplData.setCurrentMode(currentMode);
    jamonImplData.setService(service);
    jamonImplData.setSh(sh);
    MapredServiceSummary.Intf jamonImpl
      = (MapredServiceSummary.Intf) getTemplateManager().constructImpl(this);
    jamonImpl.renderNoFlush(jamonWriter);
    // Runs only after the implementation has written its output.
    reset();
  }

}
