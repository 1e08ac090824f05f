/*
 * Proxy for a Jamon include called ReportConfig that takes a time range, a DiskGraphValue, a time
 * aggregation, a map named keep and an int limit. render, makeRenderer and renderNoFlush all
 * funnel into renderNoFlush. It stores the five values in this proxy's ImplData, asks the
 * TemplateManager for an implementation bound to it, writes, then calls reset.
 */
package com.wellerix.server.web.reports.include;

import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.reports.TimeAggregation;
import com.wellerix.reports.TimeRange;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * All five arguments are required and none is optional. Their order here matches the parameters of
 * render and renderNoFlush.
 */
@Template(signature="DEAC87FF1823AA5F6F1D0A4F404E4A1A", requiredArguments={ @Argument(name="timeRange", type="TimeRange"), @Argument(name="diskGraphValue", type="DiskGraphValue"), @Argument(name="timeAggregation", type="TimeAggregation"), @Argument(name="keep", type="Map<String,Object>"), @Argument(name="limit", type="int"), })
public class ReportConfig extends AbstractTemplateProxy
{
  public
  ReportConfig(TemplateManager p_own)
  {
    super(p_own);
  }

  protected
  ReportConfig(String p_path)
  {
    super(p_path);
  }

  public
  ReportConfig()
  {
    super("/com/wellerix/server/web/reports/include/ReportConfig");
  }

  // Object fields start null and limit starts at 0 until renderNoFlush sets them.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    private TimeRange m_timeRange;
    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    public TimeRange getTimeRange() { return m_timeRange; }
    private DiskGraphValue m_diskGraphValue;
    public void setDiskGraphValue(DiskGraphValue p_diskGraphValue) { m_diskGraphValue = p_diskGraphValue; }
    public DiskGraphValue getDiskGraphValue() { return m_diskGraphValue; }
    private TimeAggregation m_timeAggregation;
    public void setTimeAggregation(TimeAggregation p_timeAggregation) { m_timeAggregation = p_timeAggregation; }
    public TimeAggregation getTimeAggregation() { return m_timeAggregation; }
    /**
     * Only the reference is stored, so changes the caller makes to the map before the
     * implementation reads it are visible to it.
     */
    private Map<String,Object> m_keep;
    public void setKeep(Map<String,Object> p_keep) { m_keep = p_keep; }
    public Map<String,Object> getKeep() { return m_keep; }
    /**
     * A primitive int, so it has no unset state distinct from 0.
     */
    private int m_limit;
    public void setLimit(int p_limit) { m_limit = p_limit; }
    public int getLimit() { return m_limit; }
  }

  public interface Intf extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer p_out) throws IOException;
  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ReportConfig.ImplData();
  }

  @Override
  public ReportConfig.ImplData getImplData() {
    return (ReportConfig.ImplData) super.getImplData();
  }

  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      // Requires an implementation constructor taking exactly (TemplateManager, ImplData). Checked
      // reflection errors are rethrown wrapped in RuntimeException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ReportConfig.ImplData.class}).newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new com.wellerix.server.web.reports.include.ReportConfigImpl(getTemplateManager(), getImplData());
  }

  // The values are captured now, and rendering with flush happens on each renderTo call.
  public Renderer makeRenderer(final TimeRange timeRange, final DiskGraphValue diskGraphValue, final TimeAggregation timeAggregation, final Map<String,Object> keep, final int limit)
  {
    return new AbstractRenderer() {
      public void renderTo(Writer out) throws IOException {
        render(out, timeRange, diskGraphValue, timeAggregation, keep, limit);
      }
    };
  }
  public void render(Writer p_out, TimeRange timeRange, DiskGraphValue diskGraphValue, TimeAggregation timeAggregation, Map<String,Object> keep, int limit)
    throws IOException
  {
    renderNoFlush(p_out, timeRange, diskGraphValue, timeAggregation, keep, limit);
    // Flushes after the full output. Callers embedding this in a larger page use renderNoFlush
    // instead.
    p_out.flush();
  }

  public void renderNoFlush(Writer p_out, TimeRange timeRange, DiskGraphValue diskGraphValue, TimeAggregation timeAggregation, Map<String,Object> keep, int limit)
    throws IOException
  {
    ReportConfig.ImplData implData = getImplData();
    implData.setTimeRange(timeRange);
    implData.setDiskGraphValue(diskGraphValue);
    implData.setTimeAggregation(timeAggregation);
    implData.setKeep(keep);
    implData.setLimit(limit);
    // The cast assumes the manager returns an implementation of this template's Intf.
    ReportConfig.Intf instance = (ReportConfig.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_out);
    // Runs only if rendering completes. An exception skips it and leaves these arguments in
    // ImplData.
    reset();
  }
}
