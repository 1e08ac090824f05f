/*
 * Jamon template proxy for a page that takes four required arguments: a chosen time series group
 * key, the metrics response for it, a TimeRange and a MetricSchema. Every render path funnels into
 * renderNoFlush, which stores the four values in ImplData, has the TemplateManager build an
 * implementation from that data, writes to the caller's Writer and then resets the proxy; render
 * adds a flush. The renderer factories capture the arguments so output can be produced later,
 * either standalone or as the child of a DebugBase layout.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.GetAvailableMetricsResponse;
import com.wellerix.reports.TimeRange;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature = "24C3C3F28E60187697DF25F1AE773AD8",
    inheritanceDepth = 3,
    requiredArguments = {@Argument(name="key", type="AvroTimeSeriesGroup"), @Argument(name="response", type="GetAvailableMetricsResponse"), @Argument(name="timeRange", type="TimeRange"), @Argument(name="schema", type="MetricSchema")},
    optionalArguments = {@Argument(name="loggedIn", type="boolean"),
                         @Argument(name="selectedAppTab", type="String")},
    methods = {@Method(name="title"), @Method(name="bodyclass")}
)
public class TimeSeriesDebugChooseMetrics extends DebugBase
{
  public TimeSeriesDebugChooseMetrics(TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected TimeSeriesDebugChooseMetrics(String p_path)
  {
    super(p_path);
  }
  public TimeSeriesDebugChooseMetrics()
  {
    super("/com/wellerix/server/web/cmf/debug/TimeSeriesDebugChooseMetrics");
  }
  // Holds the four required arguments between renderNoFlush and the implementation's construction.
  // Each field is null until set, and the setters accept null without checks.
  public static class ImplData extends DebugBase.ImplData
  {
    private AvroTimeSeriesGroup m_key;
    public void setKey(AvroTimeSeriesGroup p_key)
    {
      m_key = p_key;
    }
    public AvroTimeSeriesGroup getKey() { return m_key; }
    private GetAvailableMetricsResponse m_response;
    public void setResponse(GetAvailableMetricsResponse p_response)
    {
      m_response = p_response;
    }
    public GetAvailableMetricsResponse getResponse() { return m_response; }
    private TimeRange m_timeRange;
    public void setTimeRange(TimeRange p_timeRange)
    {
      m_timeRange = p_timeRange;
    }
    public TimeRange getTimeRange() { return m_timeRange; }
    private MetricSchema m_schema;
    public void setSchema(MetricSchema p_schema)
    {
      m_schema = p_schema;
    }
    public MetricSchema getSchema() { return m_schema; }
  }
  public interface Intf extends DebugBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  // Gives the base class a fresh ImplData of this page's type, which getImplData casts back to.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new TimeSeriesDebugChooseMetrics.ImplData();
  }
  
  @Override
  public TimeSeriesDebugChooseMetrics.ImplData getImplData() {
    return (TimeSeriesDebugChooseMetrics.ImplData) super.getImplData();
  }
  
  // The implementation class must declare a public constructor with exactly (TemplateManager,
  // TimeSeriesDebugChooseMetrics.ImplData). Otherwise getConstructor throws NoSuchMethodException,
  // which reaches the caller wrapped in RuntimeException. An exception thrown by that constructor
  // arrives wrapped twice: first in InvocationTargetException, then in RuntimeException.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class) 
  {
    try {
      return p_class
        .getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          TimeSeriesDebugChooseMetrics.ImplData.class })
      .newInstance(new Object [] { getTemplateManager(),
        getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  
  // Default implementation, built directly with the same manager and data as the reflective path.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new TimeSeriesDebugChooseMetricsImpl(getTemplateManager(), getImplData());
  }
  // The four arguments are captured as final locals; nothing is stored in ImplData until renderTo
  // calls render.
  public Renderer makeRenderer(final AvroTimeSeriesGroup key, final GetAvailableMetricsResponse response, final TimeRange timeRange, final MetricSchema schema)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        TimeSeriesDebugChooseMetrics.this.render(jamonWriter, key, response, timeRange, schema);
      }
    }
    ;
  }
  
  public void render(Writer jamonWriter, AvroTimeSeriesGroup key, GetAvailableMetricsResponse response, TimeRange timeRange, MetricSchema schema)
    throws IOException
  {
    renderNoFlush(jamonWriter, key, response, timeRange, schema);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, AvroTimeSeriesGroup key, GetAvailableMetricsResponse response, TimeRange timeRange, MetricSchema schema)
    throws IOException
  {
    // All four values are stored before constructImpl, because the implementation is built from
    // this ImplData.
    TimeSeriesDebugChooseMetrics.ImplData implData = getImplData();
    implData.setKey(key);
    implData.setResponse(response);
    implData.setTimeRange(timeRange);
    implData.setSchema(schema);
    TimeSeriesDebugChooseMetrics.Intf instance = (TimeSeriesDebugChooseMetrics.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering completes; an exception from the implementation skips the reset.
    reset();
  }
  
  // The parent layout's renderChild delegates here without flushing, so the enclosing render
  // decides when output is flushed.
  public DebugBase.ParentRenderer makeParentRenderer(final AvroTimeSeriesGroup key, final GetAvailableMetricsResponse response, final TimeRange timeRange, final MetricSchema schema)
  {
    return new DebugBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        TimeSeriesDebugChooseMetrics.this.renderNoFlush(jamonWriter, key, response, timeRange, schema
        );
      }
    }
    ;
  }
  
}
