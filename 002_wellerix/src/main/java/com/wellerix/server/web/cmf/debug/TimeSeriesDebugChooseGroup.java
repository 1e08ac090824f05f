/*
 * Jamon template proxy for the page that lists time series groups found by a search and lets the
 * user pick one. Its two required arguments, the FindTimeSeriesGroupsResponse and the TimeRange,
 * travel through ImplData. Each render path stores them there, has the TemplateManager build an
 * implementation that reads them, writes the page to the caller's Writer, and resets the proxy.
 * The optional loggedIn and selectedAppTab arguments come from DebugBase.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmon.firehose.nozzle.FindTimeSeriesGroupsResponse;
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
    signature = "EDEAB2B7E9AD28406B6BE4BA0421052E",
    inheritanceDepth = 3,
    requiredArguments = {@Argument(name="timeSeriesGroups", type="FindTimeSeriesGroupsResponse"), @Argument(name="timeRange", type="TimeRange")},
    optionalArguments = {@Argument(name="loggedIn", type="boolean"),
                         @Argument(name="selectedAppTab", type="String")},
    methods = {@Method(name="title"), @Method(name="bodyclass")}
)
public class TimeSeriesDebugChooseGroup extends DebugBase
{
  public TimeSeriesDebugChooseGroup(TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected TimeSeriesDebugChooseGroup(String p_path)
  {
    super(p_path);
  }
  public TimeSeriesDebugChooseGroup()
  {
    super("/com/wellerix/server/web/cmf/debug/TimeSeriesDebugChooseGroup");
  }
  // Carries this page's arguments from the proxy to the implementation; both fields stay null
  // until renderNoFlush sets them.
  public static class ImplData extends DebugBase.ImplData
  {
    private FindTimeSeriesGroupsResponse m_timeSeriesGroups;
    public void setTimeSeriesGroups(FindTimeSeriesGroupsResponse p_timeSeriesGroups)
    {
      m_timeSeriesGroups = p_timeSeriesGroups;
    }
    public FindTimeSeriesGroupsResponse getTimeSeriesGroups() { return m_timeSeriesGroups; }
    private TimeRange m_timeRange;
    public void setTimeRange(TimeRange p_timeRange)
    {
      m_timeRange = p_timeRange;
    }
    public TimeRange getTimeRange() { return m_timeRange; }
  }
  public interface Intf extends DebugBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new TimeSeriesDebugChooseGroup.ImplData();
  }
  
  // Narrows the base class's ImplData; the cast depends on makeImplData creating this class's
  // ImplData.
  @Override
  public TimeSeriesDebugChooseGroup.ImplData getImplData() {
    return (TimeSeriesDebugChooseGroup.ImplData) super.getImplData();
  }
  
  // Finds a public (TemplateManager, TimeSeriesDebugChooseGroup.ImplData) constructor on the
  // chosen class and calls it with this proxy's manager and data. Runtime exceptions are rethrown
  // unchanged, and checked reflection exceptions are wrapped in RuntimeException.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class) 
  {
    try {
      return p_class
        .getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          TimeSeriesDebugChooseGroup.ImplData.class })
      .newInstance(new Object [] { getTemplateManager(),
        getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new TimeSeriesDebugChooseGroupImpl(getTemplateManager(), getImplData());
  }
  // Captures both arguments in final locals so rendering can happen later, when renderTo is
  // called; that path flushes the writer.
  public Renderer makeRenderer(final FindTimeSeriesGroupsResponse timeSeriesGroups, final TimeRange timeRange)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        TimeSeriesDebugChooseGroup.this.render(jamonWriter, timeSeriesGroups, timeRange);
      }
    }
    ;
  }
  
  public void render(Writer jamonWriter, FindTimeSeriesGroupsResponse timeSeriesGroups, TimeRange timeRange)
    throws IOException
  {
    renderNoFlush(jamonWriter, timeSeriesGroups, timeRange);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, FindTimeSeriesGroupsResponse timeSeriesGroups, TimeRange timeRange)
    throws IOException
  {
    // The arguments must be stored before constructImpl, because the implementation copies them
    // from ImplData in its constructor. Setting them afterwards would leave it with stale or null
    // values.
    TimeSeriesDebugChooseGroup.ImplData implData = getImplData();
    implData.setTimeSeriesGroups(timeSeriesGroups);
    implData.setTimeRange(timeRange);
    TimeSeriesDebugChooseGroup.Intf instance = (TimeSeriesDebugChooseGroup.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // For use when this page is nested in a DebugBase layout: the parent calls renderChild, which
  // renders without flushing.
  public DebugBase.ParentRenderer makeParentRenderer(final FindTimeSeriesGroupsResponse timeSeriesGroups, final TimeRange timeRange)
  {
    return new DebugBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        TimeSeriesDebugChooseGroup.this.renderNoFlush(jamonWriter, timeSeriesGroups, timeRange
        );
      }
    }
    ;
  }
  
}
