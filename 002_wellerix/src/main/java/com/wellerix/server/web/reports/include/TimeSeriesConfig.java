/*
 * A Jamon template proxy that takes a time aggregation, a time range and an aggregation target,
 * and hands rendering to TimeSeriesConfigImpl. renderNoFlush stores the three arguments in this
 * proxy's ImplData and asks the template manager to build an implementation from that data. The
 * implementation then writes the markup, after which reset() discards the per-call data. render
 * adds a flush after that sequence, and makeRenderer delays the same call until a writer is
 * supplied.
 */
package com.wellerix.server.web.reports.include;

import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.reports.TimeAggregation;
import com.wellerix.reports.TimeRange;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The required arguments are declared in the same order that render, renderNoFlush and
 * makeRenderer take them.
 */
@Template(
  signature = "36C8BAFE9CE07BD988B62EC233599FAA",
  requiredArguments = {
    @Argument(name = "timeAggregation", type = "TimeAggregation"),
    @Argument(name = "timeRange", type = "TimeRange"),
    @Argument(name = "aggregationTarget", type = "TimeSeriesEntityType")})
public class TimeSeriesConfig
    extends org.jamon.AbstractTemplateProxy
{
  // Carries the argument values from the moment renderNoFlush sets them until the implementation's
  // constructor reads them; no null checks happen here.
  public static class ImplData
      extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setTimeAggregation(TimeAggregation p_timeAggregation) { m_timeAggregation = p_timeAggregation; }
    private TimeAggregation m_timeAggregation;
    public TimeAggregation getTimeAggregation() { return m_timeAggregation; }

    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange() { return m_timeRange; }

    public void setAggregationTarget(TimeSeriesEntityType p_aggregationTarget) { m_aggregationTarget = p_aggregationTarget; }
    private TimeSeriesEntityType m_aggregationTarget;
    public TimeSeriesEntityType getAggregationTarget() { return m_aggregationTarget; }

  }

  public TimeSeriesConfig(org.jamon.TemplateManager p_manager)
  { super(p_manager); }

  // The path form lets subclasses supply a different template path, while the no-argument
  // constructor below uses this template's fixed path.
  protected TimeSeriesConfig(String p_path)
  { super(p_path); }

  public TimeSeriesConfig()
  { super("/com/wellerix/server/web/reports/include/TimeSeriesConfig"); }

  // Supplies this template's own ImplData type, which is why the cast in getImplData succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Builds an implementation by reflection through a constructor taking (TemplateManager,
  // ImplData). RuntimeExceptions are rethrown unchanged, while checked ones, such as
  // NoSuchMethodException when that constructor is missing, are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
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
  // Direct construction path that always builds TimeSeriesConfigImpl from the current ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TimeSeriesConfigImpl(getTemplateManager(), getImplData());
  }
  // Captures the three arguments and renders nothing yet; each renderTo call renders afresh and
  // flushes through render.
  public org.jamon.Renderer makeRenderer(final TimeAggregation timeAggregation,
                                         final TimeRange timeRange,
                                         final TimeSeriesEntityType aggregationTarget)
  {
    return new org.jamon.AbstractRenderer()
        {
          @Override
          public void renderTo(final java.io.Writer jamonWriter)
            throws java.io.IOException
          {
            render(jamonWriter
              , timeAggregation
              , timeRange
              , aggregationTarget
            );
          }
        };
  }
  // Same as renderNoFlush, plus a final flush of the writer.
  public void render(java.io.Writer jamonWriter,
                     TimeAggregation timeAggregation,
                     TimeRange timeRange,
                     TimeSeriesEntityType aggregationTarget)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
      , timeAggregation
      , timeRange
      , aggregationTarget
    );
    jamonWriter.flush();
  }
  public interface Intf
      extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  public void renderNoFlush(final java.io.Writer jamonWriter,
                            final TimeAggregation timeAggregation,
                            final TimeRange timeRange,
                            final TimeSeriesEntityType aggregationTarget)
    throws java.io.IOException
  {
    // The arguments must be stored before constructImpl runs, because the implementation copies
    // them in its constructor; setting them afterwards would have no effect on that render.
    ImplData implData = getImplData();
    implData.setTimeAggregation(timeAggregation);
    implData.setTimeRange(timeRange);
    implData.setAggregationTarget(aggregationTarget);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only if rendering returns normally, so an IOException from the writer skips it.
    reset();
  }
}
