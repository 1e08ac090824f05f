/*
 * Proxy for a dashboard template that draws three bar charts, each described by three arrays:
 * keys, long values and parameter names. renderNoFlush stores all nine arrays in the ImplData and
 * asks the template manager for an implementation built from that data. It then renders that
 * implementation and resets the proxy, so the arguments hold for one render only. render adds a
 * flush, and makeRenderer captures the arrays to defer the same call.
 */
package com.wellerix.server.web.cmf.events;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature="3895406A01CD3BDF2393E920A7269302",
  requiredArguments={@org.jamon.annotations.Argument(name="chartKeys1", type = "String[]"),
                     @org.jamon.annotations.Argument(name="chartValues1", type = "long[]"),
                     @org.jamon.annotations.Argument(name="paramNames1", type = "String[]"),
                     @org.jamon.annotations.Argument(name="chartKeys2", type = "String[]"),
                     @org.jamon.annotations.Argument(name="chartValues2", type = "long[]"),
                     @org.jamon.annotations.Argument(name="paramNames2", type = "String[]"),
                     @org.jamon.annotations.Argument(name="chartKeys3", type = "String[]"),
                     @org.jamon.annotations.Argument(name="chartValues3", type = "long[]"),
                     @org.jamon.annotations.Argument(name="paramNames3", type = "String[]")}
)
public class EventCharts
  extends org.jamon.AbstractTemplateProxy
{
  public EventCharts(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected EventCharts(String p_path)
  {
    super(p_path);
  }
  
  public EventCharts()
  {
    super("/com/wellerix/server/web/cmf/events/EventCharts");
  }
  
  // Carries the nine required arguments from the proxy's setters to the implementation's
  // constructor; arrays are kept by reference, so a caller that changes an array before rendering
  // changes the output.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    /**
     * Arrays ending in 1 belong to the first chart, 2 to the second and 3 to the third;
     * EventChartsImpl passes each group to its own bar include.
     */
    private String[] m_chartKeys1;
    public void setChartKeys1(String[] chartKeys1)
    {
      m_chartKeys1 = chartKeys1;
    }
    public String[] getChartKeys1()
    {
      return m_chartKeys1;
      
    }
    /**
     * These values also set the first chart's axis maximum in EventChartsImpl, where null or empty
     * gives 10.
     */
    private long[] m_chartValues1;
    public void setChartValues1(long[] chartValues1)
    {
      m_chartValues1 = chartValues1;
    }
    public long[] getChartValues1()
    {
      return m_chartValues1;
      
    }
    private String[] m_paramNames1;
    public void setParamNames1(String[] paramNames1)
    {
      m_paramNames1 = paramNames1;
    }
    public String[] getParamNames1()
    {
      return m_paramNames1;
      
    }
    private String[] m_chartKeys2;
    public void setChartKeys2(String[] chartKeys2)
    {
      m_chartKeys2 = chartKeys2;
    }
    public String[] getChartKeys2()
    {
      return m_chartKeys2;
      
    }
    private long[] m_chartValues2;
    public void setChartValues2(long[] chartValues2)
    {
      m_chartValues2 = chartValues2;
    }
    public long[] getChartValues2()
    {
      return m_chartValues2;
      
    }
    private String[] m_paramNames2;
    public void setParamNames2(String[] paramNames2)
    {
      m_paramNames2 = paramNames2;
    }
    public String[] getParamNames2()
    {
      return m_paramNames2;
      
    }
    private String[] m_chartKeys3;
    public void setChartKeys3(String[] chartKeys3)
    {
      m_chartKeys3 = chartKeys3;
    }
    public String[] getChartKeys3()
    {
      return m_chartKeys3;
      
    }
    private long[] m_chartValues3;
    public void setChartValues3(long[] chartValues3)
    {
      m_chartValues3 = chartValues3;
    }
    public long[] getChartValues3()
    {
      return m_chartValues3;
      
    }
    private String[] m_paramNames3;
    public void setParamNames3(String[] paramNames3)
    {
      m_paramNames3 = paramNames3;
    }
    public String[] getParamNames3()
    {
      return m_paramNames3;
      
    }
  }
  // By the time the implementation's renderNoFlush runs, the arguments are already in the
  // ImplData, so it takes only the writer.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
    
  }
  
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
  
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Needs a public constructor taking a TemplateManager and this ImplData; checked reflection
      // failures are rethrown unchecked, and runtime ones pass through as they are.
      return p_class.getConstructor(
        org.jamon.TemplateManager.class, EventCharts.ImplData.class)
        .newInstance(
          getTemplateManager(), getImplData());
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
    // Builds EventChartsImpl over the same ImplData that renderNoFlush has just filled.
    return new EventChartsImpl(getTemplateManager(), getImplData());
    }
  
  
  public org.jamon.Renderer makeRenderer(final String[] chartKeys1, final long[] chartValues1, final String[] paramNames1, final String[] chartKeys2, final long[] chartValues2, final String[] paramNames2, final String[] chartKeys3, final long[] chartValues3, final String[] paramNames3)
  {
      // The returned Renderer keeps references to the nine arrays and renders with them on each
      // renderTo call, flushing at the end.
      return new org.jamon.AbstractRenderer() {
        @Override
        public void renderTo(Writer jamonWriter)
          throws IOException
        {
          render(jamonWriter, chartKeys1, chartValues1, paramNames1, chartKeys2, chartValues2, paramNames2, chartKeys3, chartValues3, paramNames3);
          }
        };
      }
  
  public void render(final Writer jamonWriter, final String[] chartKeys1, final long[] chartValues1, final String[] paramNames1, final String[] chartKeys2, final long[] chartValues2, final String[] paramNames2, final String[] chartKeys3, final long[] chartValues3, final String[] paramNames3)
    throws IOException
  {
    renderNoFlush(jamonWriter
                , chartKeys1, chartValues1, paramNames1, chartKeys2, chartValues2, paramNames2, chartKeys3, chartValues3, paramNames3);
    jamonWriter.flush();
    }
  
  public void renderNoFlush(final Writer jamonWriter, final String[] chartKeys1, final long[] chartValues1, final String[] paramNames1, final String[] chartKeys2, final long[] chartValues2, final String[] paramNames2, final String[] chartKeys3, final long[] chartValues3, final String[] paramNames3)
    throws IOException
  {
    ImplData implData = getImplData();
    // All nine arguments must be set before the implementation is constructed, because its
    // constructor copies them into final fields; setting one afterwards would not affect this
    // render.
    implData.setChartKeys1(chartKeys1);
    implData.setChartValues1(chartValues1);
    implData.setParamNames1(paramNames1);
    implData.setChartKeys2(chartKeys2);
    implData.setChartValues2(chartValues2);
    implData.setParamNames2(paramNames2);
    implData.setChartKeys3(chartKeys3);
    implData.setChartValues3(chartValues3);
    implData.setParamNames3(paramNames3);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    // Replaces the argument data so the next render starts from fresh arguments rather than these
    // arrays.
    reset();
    }
  
}
