/*
 * Renders the audit table through a template manager. A caller passes the audit list, paging
 * offset and limit, time range and container id to render or renderNoFlush. Those values are
 * stored in this proxy's ImplData, and the manager then builds an Intf implementation from it, by
 * default AuditTableImpl. That instance writes the HTML, and reset is called on the proxy
 * afterwards. makeRenderer defers the same call until a writer is supplied.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.audits.AuditInfo;
import com.wellerix.server.web.common.TimeRange;

import java.util.List;

import org.jamon.AbstractTemplateProxy;

/**
 * The required arguments are listed in the same order as the parameters of render, renderNoFlush
 * and makeRenderer.
 */
@org.jamon.annotations.Template(signature="4F4F63597A93EC3A852859C605EC2E62"
, requiredArguments={@org.jamon.annotations.Argument(name="audits", type="List<AuditInfo>"),
@org.jamon.annotations.Argument(name="offset", type="int"),
@org.jamon.annotations.Argument(name="limit", type="int"),
@org.jamon.annotations.Argument(name="timeRange", type="TimeRange"),
@org.jamon.annotations.Argument(name="containerId", type="String")})
public class AuditTable
  extends org.jamon.AbstractTemplateProxy
{
  // Sub-templates in this package are built this way, with the caller's manager, so nested renders
  // share one manager.
  public AuditTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AuditTable(String p_path)
  {
    super(p_path);
  }

  // The path must match this class's package location, because it names the template to be looked
  // up.
  public AuditTable()
  {
    super("/com/wellerix/server/web/cmf/include/AuditTable");
  }

  // Holds the five arguments between the setter calls in renderNoFlush and the implementation's
  // constructor, which reads each one back once.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setAudits(List<AuditInfo> p_audits) { m_audits = p_audits; }
    private List<AuditInfo> m_audits;
    public List<AuditInfo> getAudits() { return m_audits; }

    public void setOffset(int p_offset) { m_offset = p_offset; }
    private int m_offset;
    public int getOffset() { return m_offset; }

    public void setLimit(int p_limit) { m_limit = p_limit; }
    private int m_limit;
    public int getLimit() { return m_limit; }

    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange() { return m_timeRange; }

    public void setContainerId(String p_containerId) { m_containerId = p_containerId; }
    private String m_containerId;
    public String getContainerId() { return m_containerId; }

  }
  // renderNoFlush casts whatever the manager builds to this interface, so any implementation must
  // provide a writer-only render.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // The base class calls this to create its data holder, and returning this subclass is what lets
  // the cast in getImplData succeed.
  @SuppressWarnings("unchecked")
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData() 
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective route for a chosen implementation class, which must declare a public
  // (TemplateManager, ImplData) constructor. Reflection's checked exceptions are wrapped in
  // RuntimeException, and runtime exceptions are rethrown unchanged.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try 
    {
      return p_class
        .getConstructor(new Class [] { 
          org.jamon.TemplateManager.class,
          AuditTable.ImplData.class })
        .newInstance(new Object [] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  // The default route skips reflection and builds AuditTableImpl directly.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return 
      new AuditTableImpl(
        getTemplateManager(),
        getImplData()
        );
  }

  // The arguments are captured as finals, and nothing is rendered until renderTo runs, which then
  // goes through render and flushes.
  public org.jamon.Renderer makeRenderer(final List<AuditInfo> audits, final int offset, final int limit, final TimeRange timeRange, final String containerId)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AuditTable.this.render(
          jamonWriter,
          audits,
          offset,
          limit,
          timeRange,
          containerId);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, List<AuditInfo> audits, int offset, int limit, TimeRange timeRange, String containerId)
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
      audits,
      offset,
      limit,
      timeRange,
      containerId);
    // Only render flushes, so callers that nest this table inside a larger page use renderNoFlush
    // and flush once at the end.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, List<AuditInfo> audits, int offset, int limit, TimeRange timeRange, String containerId)
    throws java.io.IOException
  {
    // All setters must run before constructImpl, because the implementation copies the values into
    // final fields in its constructor.
    AuditTable.ImplData implData = getImplData();
    implData.setAudits(audits);
    implData.setOffset(offset);
    implData.setLimit(limit);
    implData.setTimeRange(timeRange);
    implData.setContainerId(containerId);
    AuditTable.Intf instance = (AuditTable.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after the output is written, so a following call starts from new data rather than this
    // call's arguments.
    reset();
  }

}
