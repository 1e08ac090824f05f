/*
 * Template proxy for a log-charts fragment that takes two key arrays and two value arrays. It
 * stores them in its ImplData and has the template manager build a LogChartsImpl to write the
 * markup. renderNoFlush sets all four values before building the implementation and calls reset
 * after rendering. render does the same and then flushes the writer, and makeRenderer delays the
 * whole call until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature = "29AF974404761CB8B08B35309981C129",
  requiredArguments = {
    @Argument(name = "chartKeys1", type = "String[]"),
    @Argument(name = "chartValues1", type = "long[]"),
    @Argument(name = "chartKeys2", type = "String[]"),
    @Argument(name = "chartValues2", type = "long[]")})
public class LogCharts
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the four arrays by reference, because the setters store the array objects as given.
  // Changes a caller makes to them before rendering therefore show up in the output.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setChartKeys1(String[] chartKeys1) { m_chartKeys1 = chartKeys1; }
    public String[] getChartKeys1() { return m_chartKeys1; }
    private String[] m_chartKeys1;
    public void setChartValues1(long[] chartValues1) { m_chartValues1 = chartValues1; }
    public long[] getChartValues1() { return m_chartValues1; }
    private long[] m_chartValues1;
    public void setChartKeys2(String[] chartKeys2) { m_chartKeys2 = chartKeys2; }
    public String[] getChartKeys2() { return m_chartKeys2; }
    private String[] m_chartKeys2;
    public void setChartValues2(long[] chartValues2) { m_chartValues2 = chartValues2; }
    public long[] getChartValues2() { return m_chartValues2; }
    private long[] m_chartValues2;
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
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

  // Constructs the implementation by reflection through its (TemplateManager, ImplData)
  // constructor. Unchecked exceptions are rethrown as they are, and checked ones, including a
  // missing constructor, are wrapped in RuntimeException.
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

  // Constructs LogChartsImpl directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LogChartsImpl(
      getTemplateManager(),
      getImplData()
     );
  }

  public LogCharts(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Passes a template path to the parent proxy; the no-argument constructor below passes this
  // template's own path.
  protected LogCharts(String p_path)
  {
    super(p_path);
  }

  public LogCharts()
  {
    super("/com/wellerix/server/web/cmf/include/LogCharts");
  }

  public org.jamon.Renderer makeRenderer(
    final String[] chartKeys1,
    final long[] chartValues1,
    final String[] chartKeys2,
    final long[] chartValues2)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(
          jamonWriter,
          chartKeys1,
          chartValues1,
          chartKeys2,
          chartValues2
         );
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String[] chartKeys1, final long[] chartValues1, final String[] chartKeys2, final long[] chartValues2)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, chartKeys1, chartValues1, chartKeys2, chartValues2);
    jamonWriter.flush();
  }

  // The arrays must be set on the impl data before constructImpl, since the implementation is
  // built from that data. No length or null checks are made here.
  public void renderNoFlush(final java.io.Writer jamonWriter, final String[] chartKeys1, final long[] chartValues1, final String[] chartKeys2, final long[] chartValues2)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setChartKeys1(chartKeys1);
    implData.setChartValues1(chartValues1);
    implData.setChartKeys2(chartKeys2);
    implData.setChartValues2(chartValues2);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
