/*
 * Proxy for the Jamon template that draws an activity chart panel from an element id prefix, an
 * optional parent id, a chart model and a time range. Callers give the proxy a TemplateManager and
 * call render, renderNoFlush or makeRenderer. renderNoFlush writes the four arguments into
 * ImplData, has the manager build the implementation, which copies them in its constructor, lets
 * it write and then resets the proxy. ActivitiesImpl calls it with the id cmsCharts.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.server.web.cmon.ContextChartModel;
import com.wellerix.server.web.common.TimeRange;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The four required arguments appear in the order render and renderNoFlush accept them.
 */
@Template(signature="BD4EF82BEF8A5E1AF3F84F58CB4D6EC1", requiredArguments={@Argument(name="id", type="String"), @Argument(name="parentId", type="String"), @Argument(name="chartModel", type="ContextChartModel"), @Argument(name="timeRange", type="TimeRange")})
public class ActivityChartsV2
  extends AbstractTemplateProxy
{
  public ActivityChartsV2(TemplateManager p_manager) { super(p_manager); }
  
  protected ActivityChartsV2(String p_path) { super(p_path); }
  

  public ActivityChartsV2() { super("/com/cloudera/server/web/cmon/include/ActivityChartsV2"); }
  

  // Holds the four arguments until the implementation's constructor reads them; parentId may be
  // null, which the implementation treats as the cluster-wide case.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private String m_id;
    

    public void setId(String p_id) { m_id = p_id; }
    public String getId() { return m_id; }
    
    private String m_parentId;
    
    public void setParentId(String p_parentId) { m_parentId = p_parentId; }
    public String getParentId() { return m_parentId; }
    
    private ContextChartModel m_chartModel;
    
    public void setChartModel(ContextChartModel p_chartModel) { m_chartModel = p_chartModel; }
    public ContextChartModel getChartModel() { return m_chartModel; }
    
    private TimeRange m_timeRange;
    
    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    public TimeRange getTimeRange() { return m_timeRange;
    }
  }
  

  public static abstract interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  

  // Returning this subtype lets getImplData cast the superclass's data back to it.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData)super.getImplData(); }
  
  // Uses reflection to create an implementation class picked at run time from the manager and this
  // ImplData. Runtime exceptions propagate unchanged, and any other exception is wrapped in a
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  // The direct path to ActivityChartsV2Impl, reading whatever ImplData currently holds.
  protected AbstractTemplateImpl constructImpl() {
    return new ActivityChartsV2Impl(getTemplateManager(), getImplData());
  }
  
  // All four values are captured, and nothing is written until renderTo calls render.
  public Renderer makeRenderer(final String id, final String parentId, final ContextChartModel chartModel, final TimeRange timeRange) {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        render(jamonWriter, id, parentId, chartModel, timeRange);
      }
    };
  }
  
  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(Writer jamonWriter, String id, String parentId, ContextChartModel chartModel, TimeRange timeRange) throws IOException {
    renderNoFlush(jamonWriter, id, parentId, chartModel, timeRange);
    jamonWriter.flush();
  }
  

  // The order matters: the arguments are set, the implementation is built from them, the markup is
  // written, and only then does reset clear the data.
  public void renderNoFlush(Writer jamonWriter, String id, String parentId, ContextChartModel chartModel, TimeRange timeRange)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setId(id);
    implData.setParentId(parentId);
    implData.setChartModel(chartModel);
    implData.setTimeRange(timeRange);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
