/*
 * Jamon proxy for the activity table template, whose two required arguments are an
 * ActivityPageModel and a TimeRange. The entry points are render, renderNoFlush, and the Renderer
 * returned by makeRenderer, and all of them end in renderNoFlush. That method stores both
 * arguments in the ImplData and has the TemplateManager construct the implementation,
 * ActivityTableImpl by default. It then renders and resets.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.server.web.cmon.ActivityPageModel;
import com.wellerix.server.web.common.TimeRange;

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
  signature="E925CF3D3999A42DC37F759CD58AD373",
  requiredArguments={ @Argument(name="pageModel", type="ActivityPageModel"), @Argument(name="timeRange", type="TimeRange") },
  methods={ @Method(name="renderToolbar"), @Method(name="renderColumnFilterButton"), @Method(name="renderSearchFilter") }
)
public class ActivityTable
  extends AbstractTemplateProxy
{
  // Carries the two arguments from the setters in renderNoFlush to the implementation constructor,
  // which reads them once.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    public void setPageModel(ActivityPageModel p_pageModel) { m_pageModel = p_pageModel; }
    private ActivityPageModel m_pageModel;
    public ActivityPageModel getPageModel() { return m_pageModel; }
    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange() { return m_timeRange; }
  }
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    // The cast holds because makeImplData supplies this subclass.
    return (ImplData) super.getImplData();
  }
  
  public ActivityTable(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ActivityTable(String p_path)
  {
    super(p_path);
  }
  
  public ActivityTable()
  {
    super("/com/wellerix/server/web/cmon/include/ActivityTable");
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflective construction requires the given class to have a public (TemplateManager,
      // ImplData) constructor. Checked failures such as a missing constructor are wrapped in
      // RuntimeException, while runtime exceptions propagate unchanged.
      return (AbstractTemplateImpl) p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ActivityTableImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final ActivityPageModel pageModel, final TimeRange timeRange)
  {
    // The returned Renderer captures both arguments and performs a flushing render each time
    // renderTo is called.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        ActivityTable.this.render(jamonWriter, pageModel, timeRange);
      }
    };
  }
  
  public void render(Writer jamonWriter, ActivityPageModel pageModel, TimeRange timeRange)
    throws IOException
  {
    renderNoFlush(jamonWriter, pageModel, timeRange);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, ActivityPageModel pageModel, TimeRange timeRange)
    throws IOException
  {
    ImplData implData = getImplData();
    // Arguments must be set before constructImpl, because the implementation copies them in its
    // constructor.
    implData.setPageModel(pageModel);
    implData.setTimeRange(timeRange);
    // The manager chooses which implementation to build for this proxy, using the constructImpl
    // methods above.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful render. If renderNoFlush throws, reset is skipped.
    reset();
  }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
