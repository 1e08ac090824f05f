/*
 * Renders an audit table for a given time range, offset and limit through a Jamon template proxy.
 * The render methods copy the three arguments into this proxy's ImplData. They then ask the
 * TemplateManager to build an implementation from that data, let it write to the Writer, and call
 * reset. makeRenderer captures the same arguments and postpones that sequence until its Renderer
 * is asked to write. The arguments travel only through ImplData, so they must be set before the
 * implementation is built, which reads them once in its constructor.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.TimeRange;

@org.jamon.annotations.Template(
    signature="1E421150E500265D752B04669E7C7E93",
    requiredArguments=
    {
      @org.jamon.annotations.Argument(name = "timeRange", type = "TimeRange"),
      @org.jamon.annotations.Argument(name = "offset", type = "int"),
      @org.jamon.annotations.Argument(name = "limit", type = "int")
    })
public class AuditTableAjax
  extends org.jamon.AbstractTemplateProxy
{
  public AuditTableAjax(org.jamon.TemplateManager p_manager) { super(p_manager); }

  protected AuditTableAjax(String p_path) { super(p_path); }

  // The path string names the template, and the TemplateManager resolves that name to an
  // implementation.
  public AuditTableAjax() { super("/com/wellerix/server/web/cmf/include/AuditTableAjax"); }

  // ImplData carries the arguments from the proxy to the implementation, whose constructor reads
  // them through these getters.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange() { return m_timeRange; }
    public void setOffset(int p_offset) { m_offset = p_offset; }
    private int m_offset;
    public int getOffset() { return m_offset; }
    public void setLimit(int p_limit) { m_limit = p_limit; }
    private int m_limit;
    public int getLimit() { return m_limit; }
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

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    // The reflective lookup needs a public constructor taking (TemplateManager, ImplData) in the
    // given class. Runtime exceptions pass through unchanged, and checked reflection failures are
    // wrapped in RuntimeException.
    try
    {
      return p_class
        .getConstructor(
           new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Without a substitute class, the default implementation is built directly from the current
    // ImplData.
    return new AuditTableAjaxImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
    final TimeRange p_timeRange, final int p_offset, final int p_limit)
  {
    // Nothing is written when the Renderer is created; each renderTo call runs render with the
    // captured arguments, which includes the flush.
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AuditTableAjax.this.render(jamonWriter, p_timeRange, p_offset, p_limit);
      }
    };
  }

  public void render(
     final java.io.Writer jamonWriter,
     final TimeRange p_timeRange,
     final int p_offset,
     final int p_limit)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_timeRange, p_offset, p_limit);
    // render adds only this flush; callers that embed the output in a larger write use
    // renderNoFlush.
    jamonWriter.flush();
  }

  public void renderNoFlush(
     final java.io.Writer jamonWriter,
     final TimeRange p_timeRange,
     final int p_offset,
     final int p_limit)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setTimeRange(p_timeRange);
    implData.setOffset(p_offset);
    implData.setLimit(p_limit);
    // The TemplateManager chooses which implementation to build, and the result is used only
    // through Intf.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs after writing so that this call's arguments are not left on the proxy for the
    // next render.
    reset();
  }
}
