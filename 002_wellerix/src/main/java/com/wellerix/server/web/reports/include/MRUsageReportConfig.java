/*
 * Proxy for a Jamon include that renders the MapReduce usage report's settings form from a time
 * aggregation and a time range. render and makeRenderer both go through renderNoFlush. It stores
 * the two values in this proxy's ImplData, has the TemplateManager build an implementation that
 * reads them once, writes the output and then calls reset.
 */
package com.wellerix.server.web.reports.include;

import com.wellerix.reports.TimeAggregation;
import com.wellerix.reports.TimeRange;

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
 * Both arguments are required and there are no optional ones, which is why the implementation's
 * optional-argument hook does nothing.
 */
@Template(signature="F11731EBE17869E3BB30B30BD1868495", requiredArguments={ @Argument(name="timeAggregation", type="TimeAggregation"), @Argument(name="timeRange", type="TimeRange"), })
public class MRUsageReportConfig extends AbstractTemplateProxy
{
  public
  MRUsageReportConfig(TemplateManager p_own)
  {
    super(p_own);
  }

  protected
  MRUsageReportConfig(String p_path)
  {
    super(p_path);
  }

  public
  MRUsageReportConfig()
  {
    super("/com/wellerix/server/web/reports/include/MRUsageReportConfig");
  }

  // Both fields are null until renderNoFlush sets them. A null aggregation leaves every option
  // unselected in the implementation.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    private TimeAggregation m_timeAggregation;
    public void setTimeAggregation(TimeAggregation p_timeAggregation) { m_timeAggregation = p_timeAggregation; }
    public TimeAggregation getTimeAggregation() { return m_timeAggregation; }
    private TimeRange m_timeRange;
    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    public TimeRange getTimeRange() { return m_timeRange; }
  }

  public interface Intf extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer p_out) throws IOException;
  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new MRUsageReportConfig.ImplData();
  }

  @Override
  public MRUsageReportConfig.ImplData getImplData() {
    return (MRUsageReportConfig.ImplData) super.getImplData();
  }

  // Reflective construction needs a (TemplateManager, ImplData) constructor. Checked failures come
  // back wrapped in RuntimeException, and unchecked ones are rethrown as they are.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, MRUsageReportConfig.ImplData.class}).newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new com.wellerix.server.web.reports.include.MRUsageReportConfigImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final TimeAggregation timeAggregation, final TimeRange timeRange)
  {
    return new AbstractRenderer() {
      public void renderTo(Writer out) throws IOException {
        render(out, timeAggregation, timeRange);
      }
    };
  }
  // Flushes once after the whole form is written.
  public void render(Writer p_out, TimeAggregation timeAggregation, TimeRange timeRange)
    throws IOException
  {
    renderNoFlush(p_out, timeAggregation, timeRange);
    p_out.flush();
  }

  public void renderNoFlush(Writer p_out, TimeAggregation timeAggregation, TimeRange timeRange)
    throws IOException
  {
    MRUsageReportConfig.ImplData implData = getImplData();
    implData.setTimeAggregation(timeAggregation);
    implData.setTimeRange(timeRange);
    // The built implementation copies both values in its constructor, so reset afterwards does not
    // affect this render.
    MRUsageReportConfig.Intf instance = (MRUsageReportConfig.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_out);
    // Skipped if rendering throws, leaving the last arguments in ImplData.
    reset();
  }
}
