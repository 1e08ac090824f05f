/*
 * Exposes the chart region template as an object that callers configure and then render. Required
 * values are passed as render arguments, while service, role and host are optional and are set
 * beforehand through chainable setters. All values land in one shared ImplData. renderNoFlush
 * fills that data and asks the template manager for the implementing template that writes the
 * markup. Order matters: optional setters must run before render, because rendering hands the data
 * to a new implementation and then calls reset().
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptor;
import com.wellerix.server.web.common.TimeRange;

import java.util.List;

/**
 * Records which arguments are required and which are optional. The required ones match the render
 * parameters, and the optional ones match the three setters below. The signature value is kept as
 * given.
 */
@org.jamon.annotations.Template(
    signature = "290348E1B1F0D7C77CB351E5F2F230EE",
                requiredArguments =     {
      @org.jamon.annotations.Argument(name = "width", type = "String"),
      @org.jamon.annotations.Argument(name = "height", type = "int"),
      @org.jamon.annotations.Argument(name = "id", type = "String"),
      @org.jamon.annotations.Argument(name = "timeSeriesChartDescriptors", type = "List<TimeSeriesChartDescriptor>"),
      @org.jamon.annotations.Argument(name = "selectedChartIds", type = "List<String>"),
      @org.jamon.annotations.Argument(name = "timeRange", type = "TimeRange"),
      @org.jamon.annotations.Argument(name = "key", type = "String")    },
                optionalArguments =     {
      @org.jamon.annotations.Argument(name = "service", type = "DbService"),
      @org.jamon.annotations.Argument(name = "role", type = "DbRole"),
      @org.jamon.annotations.Argument(name = "host", type = "DbHost")    }
)
public class ServiceCharts
  extends org.jamon.AbstractTemplateProxy
{
  // Holds every argument value between configuration and rendering; the implementation reads all
  // of its fields once, in its constructor.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_width;
    public void setWidth(String p_width) { m_width = p_width; }
    public String getWidth() { return m_width; }
    
    private int m_height;
    public void setHeight(int p_height) { m_height = p_height; }
    public int getHeight() { return m_height; }
    
    private String m_id;
    public void setId(String p_id) { m_id = p_id; }
    public String getId() { return m_id; }
    
    private List<TimeSeriesChartDescriptor> m_timeSeriesChartDescriptors;
    public void setTimeSeriesChartDescriptors(List<TimeSeriesChartDescriptor> p_timeSeriesChartDescriptors) { m_timeSeriesChartDescriptors = p_timeSeriesChartDescriptors; }
    public List<TimeSeriesChartDescriptor> getTimeSeriesChartDescriptors() { return m_timeSeriesChartDescriptors; }
    
    private List<String> m_selectedChartIds;
    public void setSelectedChartIds(List<String> p_selectedChartIds) { m_selectedChartIds = p_selectedChartIds; }
    public List<String> getSelectedChartIds() { return m_selectedChartIds; }
    
    private TimeRange m_timeRange;
    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    public TimeRange getTimeRange() { return m_timeRange; }
    
    private String m_key;
    public void setKey(String p_key) { m_key = p_key; }
    public String getKey() { return m_key; }
    
    private DbService m_service;
    /**
     * Starts false and becomes true on any call to setService, even one passing null, so an unset
     * optional argument can be told apart from one set explicitly.
     */
    private boolean m_service__IsNotDefault;
    public void setService(DbService p_service) { m_service = p_service; m_service__IsNotDefault = true; }
    public DbService getService() { return m_service; }
    public boolean getService__IsNotDefault() { return m_service__IsNotDefault; }
    
    private DbRole m_role;
    private boolean m_role__IsNotDefault;
    public void setRole(DbRole p_role) { m_role = p_role; m_role__IsNotDefault = true; }
    public DbRole getRole() { return m_role; }
    public boolean getRole__IsNotDefault() { return m_role__IsNotDefault; }
    
    private DbHost m_host;
    private boolean m_host__IsNotDefault;
    public void setHost(DbHost p_host) { m_host = p_host; m_host__IsNotDefault = true; }
    public DbHost getHost() { return m_host; }
    public boolean getHost__IsNotDefault() { return m_host__IsNotDefault; }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // Supplies this class's own ImplData type, which is what lets getImplData below cast without
  // failing.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }
  
  @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  protected DbService service;
  // Writes straight into the shared ImplData and returns the proxy so calls can be chained, e.g.
  // new ServiceCharts(manager).setRole(r).render(...).
  public final ServiceCharts setService(DbService p_service)
  {
    getImplData().setService(p_service);
    return this;
  }
  
  protected DbRole role;
  public final ServiceCharts setRole(DbRole p_role)
  {
    getImplData().setRole(p_role);
    return this;
  }
  
  protected DbHost host;
  public final ServiceCharts setHost(DbHost p_host)
  {
    getImplData().setHost(p_host);
    return this;
  }
  
  public ServiceCharts(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected ServiceCharts(String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to the template's fixed path rather than to a given manager.
  public ServiceCharts()
  {
    super("/com/wellerix/server/web/cmf/include/ServiceCharts");
  }
  
  // Builds an implementation reflectively through its public constructor taking a TemplateManager
  // and an ImplData, so any class passed in must declare exactly that constructor. Unchecked
  // exceptions pass through unchanged, while checked ones, such as a missing constructor, are
  // wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
      try
      {
          return p_class
            .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
            .newInstance(new Object [] { this.getTemplateManager(), this.getImplData() });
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
  // Without a class argument, creates ServiceChartsImpl directly with no reflection.
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceChartsImpl(this.getTemplateManager(), this.getImplData());
  }
  
  
  // Captures the seven required values in an anonymous renderer so rendering can be deferred.
  // renderTo goes through render, so the writer is flushed afterwards.
  public org.jamon.Renderer makeRenderer(final String width, final int height, final String id, final List<TimeSeriesChartDescriptor> timeSeriesChartDescriptors, final List<String> selectedChartIds, final TimeRange timeRange, final String key)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceCharts.this.render(jamonWriter, width, height, id, timeSeriesChartDescriptors, selectedChartIds, timeRange, key);
      }
    };
  }
  
  // Same as renderNoFlush, but flushes the writer once the markup is written.
  public void render(final java.io.Writer jamonWriter, final String width, final int height, final String id, final List<TimeSeriesChartDescriptor> timeSeriesChartDescriptors, final List<String> selectedChartIds, final TimeRange timeRange, final String key)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, width, height, id, timeSeriesChartDescriptors, selectedChartIds, timeRange, key);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String width, final int height, final String id, final List<TimeSeriesChartDescriptor> timeSeriesChartDescriptors, final List<String> selectedChartIds, final TimeRange timeRange, final String key)
    throws java.io.IOException
  {
    // The required arguments are copied into the same ImplData that the optional setters already
    // filled, so both sets reach the implementation together.
    final ServiceCharts.ImplData _jamon_implData = getImplData();
    _jamon_implData.setWidth(width);
    _jamon_implData.setHeight(height);
    _jamon_implData.setId(id);
    _jamon_implData.setTimeSeriesChartDescriptors(timeSeriesChartDescriptors);
    _jamon_implData.setSelectedChartIds(selectedChartIds);
    _jamon_implData.setTimeRange(timeRange);
    _jamon_implData.setKey(key);
    
    // The implementation is obtained from the template manager rather than built here, then
    // rendered without flushing.
    ServiceCharts.Intf _jamon_instance = ((ServiceCharts.Intf) this.getTemplateManager().constructImpl(this));
    _jamon_instance.renderNoFlush(jamonWriter);
    // reset() is called only after the body is written, so every argument must already be set when
    // rendering starts.
    reset();
  }
}
