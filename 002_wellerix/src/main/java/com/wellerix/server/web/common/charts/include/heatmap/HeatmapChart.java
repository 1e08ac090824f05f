/*
 * Proxy for the heatmap HTML fragment template, which takes six required arguments (test name,
 * chart id, data URL, descriptor URL, instant and a current-mode flag) and writes markup to a
 * Writer. renderNoFlush stores the arguments in the proxy's ImplData, asks the TemplateManager to
 * build the implementation from that data, renders it, then calls reset(). render does the same
 * and then flushes the writer. makeRenderer only captures the arguments and defers rendering until
 * the returned renderer's renderTo is called. The arguments pass through one mutable ImplData held
 * by the proxy, so they must be set before the implementation is constructed.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import java.io.IOException;
import java.io.Writer;

import org.jamon.Renderer;
import org.joda.time.Instant;

@org.jamon.annotations.Template(
    signature = "C9AB2F77B2231657880CE6AF0C5E0BC9",
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "testName", type = "String"),
        @org.jamon.annotations.Argument(name = "chartId", type = "String"),
        @org.jamon.annotations.Argument(name = "dataSource", type = "String"),
        @org.jamon.annotations.Argument(name = "descriptorSource", type = "String"),
        @org.jamon.annotations.Argument(name = "instant", type = "Instant"),
        @org.jamon.annotations.Argument(name = "currentMode", type = "boolean")})
public class HeatmapChart
  extends org.jamon.AbstractTemplateProxy
{
  // Holds one value per required template argument; renderNoFlush fills it and HeatmapChartImpl's
  // constructor reads each value once.
  @SuppressWarnings("all")
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_testName;
    public void setTestName(String p_testName)
    {
      m_testName = p_testName;
    }
    public String getTestName()
    {
      return m_testName;
    }
    private String m_chartId;
    public void setChartId(String p_chartId)
    {
      m_chartId = p_chartId;
    }
    public String getChartId()
    {
      return m_chartId;
    }
    private String m_dataSource;
    public void setDataSource(String p_dataSource)
    {
      m_dataSource = p_dataSource;
    }
    public String getDataSource()
    {
      return m_dataSource;
    }
    private String m_descriptorSource;
    public void setDescriptorSource(String p_descriptorSource)
    {
      m_descriptorSource = p_descriptorSource;
    }
    public String getDescriptorSource()
    {
      return m_descriptorSource;
    }
    private Instant m_instant;
    public void setInstant(Instant p_instant)
    {
      m_instant = p_instant;
    }
    public Instant getInstant()
    {
      return m_instant;
    }
    private boolean m_currentMode;
    public void setCurrentMode(boolean p_currentMode)
    {
      m_currentMode = p_currentMode;
    }
    public boolean getCurrentMode()
    {
      return m_currentMode;
    }
  }
  // Contract the constructed implementation is cast to in renderNoFlush; it writes the fragment
  // without flushing.
  @SuppressWarnings("all")
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  public HeatmapChart(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected HeatmapChart(String p_path)
  {
    super(p_path);
  }
  // Identifies the template by a path that mirrors this class's package and name.
  public HeatmapChart()
  {
    super("/com/wellerix/server/web/common/charts/include/heatmap/HeatmapChart");
  }
  // Supplies a fresh, empty argument holder; getImplData below can cast the base class's data back
  // to ImplData because that data comes from this factory.
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  // Checked reflection failures such as a missing constructor are wrapped in RuntimeException,
  // while runtime exceptions are rethrown unchanged.
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
 
  // Default implementation, built from the current manager and argument data.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HeatmapChartImpl(getTemplateManager(), getImplData());
  }
  // Each parameter is final so the anonymous renderer can capture it; nothing is written until
  // renderTo runs, and that call goes through render, so the writer is flushed.
  public Renderer makeRenderer(
    final String testName,
    final String chartId,
    final String dataSource,
    final String descriptorSource,
    final Instant instant,
    final boolean currentMode
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HeatmapChart.this.render(
          jamonWriter,
          testName,
          chartId,
          dataSource,
          descriptorSource,
          instant,
          currentMode
        );
      }
    };
  }
  
  public void render(Writer jamonWriter,String testName,String chartId,String dataSource,String descriptorSource,Instant instant,boolean currentMode) throws IOException
  {
    renderNoFlush(jamonWriter, testName, chartId, dataSource, descriptorSource, instant, currentMode);
    // Flushing is the only step render adds to renderNoFlush.
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter,String testName,String chartId,String dataSource,String descriptorSource,Instant instant,boolean currentMode) throws IOException
  {
    ImplData implData = getImplData();
    implData.setTestName(testName);
    implData.setChartId(chartId);
    implData.setDataSource(dataSource);
    implData.setDescriptorSource(descriptorSource);
    implData.setInstant(instant);
    implData.setCurrentMode(currentMode);
    // The setters must run before this call, because HeatmapChartImpl copies every argument in its
    // constructor; values set afterwards would not reach the output.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Discards the stored argument data once the fragment is written, so the next render starts
    // from fresh data.
    reset();
  }
}
