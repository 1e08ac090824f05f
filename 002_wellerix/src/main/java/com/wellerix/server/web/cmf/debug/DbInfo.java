/*
 * Proxy side of the Jamon page that shows database diagnostics. Callers pass five required values
 * to render, renderNoFlush, makeRenderer or makeParentRenderer. These store the values in this
 * proxy's ImplData and ask the template manager for a DbInfoImpl, which writes the HTML. Optional
 * page arguments inherited from DebugBase and SimpleBase travel in the same ImplData. Every render
 * writes into the one ImplData held by this proxy, so renders on a single instance must not
 * overlap, and reset() is called once the implementation has written its output.
 */
package com.wellerix.server.web.cmf.debug;

import java.util.List;
import java.util.Map;

import org.hibernate.stat.Statistics;

@org.jamon.annotations.Template(
    signature="005C384F983151B85D997E5EDE192CF1",
    requiredArguments={
        @org.jamon.annotations.Argument(name="dbstats", type="List<String[]>"),@org.jamon.annotations.Argument(name="counts", type="List<String[]>"),@org.jamon.annotations.Argument(name="stats", type="Statistics"),@org.jamon.annotations.Argument(name="emfProperties", type="Map<String,Object>"),@org.jamon.annotations.Argument(name="coalescedCounters", type="Map<String,Map<String,Long>>")},
    inheritanceDepth=3,
    methods={
        @org.jamon.annotations.Method(name="bodyclass"),@org.jamon.annotations.Method(name="renderTitleBar"),@org.jamon.annotations.Method(name="pageclass"),@org.jamon.annotations.Method(name="title")},
    optionalArguments={
        @org.jamon.annotations.Argument(name="pageId", type="String"),@org.jamon.annotations.Argument(name="pageClass", type="String"),@org.jamon.annotations.Argument(name="loggedIn", type="boolean"),@org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),@org.jamon.annotations.Argument(name="bodyClass", type="String"),@org.jamon.annotations.Argument(name="selectedAppTab", type="String")})
public class DbInfo
  extends DebugBase
{
  // Binds the proxy to a template manager, which later builds the implementation through
  // constructImpl(this).
  public DbInfo(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass name its own template path instead of the fixed DbInfo path.
  protected DbInfo(String p_path)
  {
    super(p_path);
  }

  // Uses this page's fixed template path, so a default-constructed proxy always resolves to the
  // DbInfo template.
  public DbInfo()
  {
    super("/com/wellerix/server/web/cmf/debug/DbInfo");
  }

  // Holds the five required arguments next to the inherited optional ones. Each field stays null
  // until its setter runs, and renderNoFlush sets all five before any implementation is built.
  public static class ImplData
    extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData
  {
    private List<String[]> m_dbstats;

    public void setDbstats(List<String[]> p_dbstats)
    {
      m_dbstats = p_dbstats;
    }

    public List<String[]> getDbstats()
    {
      return m_dbstats;
    }
    private List<String[]> m_counts;

    public void setCounts(List<String[]> p_counts)
    {
      m_counts = p_counts;
    }

    public List<String[]> getCounts()
    {
      return m_counts;
    }
    private Statistics m_stats;

    public void setStats(Statistics p_stats)
    {
      m_stats = p_stats;
    }

    public Statistics getStats()
    {
      return m_stats;
    }
    private Map<String,Object> m_emfProperties;

    public void setEmfProperties(Map<String,Object> p_emfProperties)
    {
      m_emfProperties = p_emfProperties;
    }

    public Map<String,Object> getEmfProperties()
    {
      return m_emfProperties;
    }
    private Map<String,Map<String,Long>> m_coalescedCounters;

    public void setCoalescedCounters(Map<String,Map<String,Long>> p_coalescedCounters)
    {
      m_coalescedCounters = p_coalescedCounters;
    }

    public Map<String,Map<String,Long>> getCoalescedCounters()
    {
      return m_coalescedCounters;
    }

  }
  public static interface Intf
    extends com.wellerix.server.web.cmf.debug.DebugBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Supplies the DbInfo subtype so the five argument setters exist on the proxy's data object.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    // Narrows the type so callers reach the argument setters. It relies on makeImplData having
    // produced a DbInfo.ImplData.
    return (ImplData) super.getImplData();
  }

  // Builds any implementation class that has a public (TemplateManager, DbInfo.ImplData)
  // constructor. Unchecked exceptions pass through unchanged. Checked reflection failures, such as
  // NoSuchMethodException when that constructor is absent, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
          ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct path that always builds a DbInfoImpl, without reflection.
    return new DbInfoImpl(getTemplateManager(), getImplData());
  }
  // Captures the five arguments now and renders later through render, so each renderTo call also
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(final List<String[]> dbstats, final List<String[]> counts, final Statistics stats, final Map<String,Object> emfProperties, final Map<String,Map<String,Long>> coalescedCounters) {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, dbstats, counts, stats, emfProperties, coalescedCounters);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final List<String[]> dbstats, final List<String[]> counts, final Statistics stats, final Map<String,Object> emfProperties, final Map<String,Map<String,Long>> coalescedCounters)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, dbstats, counts, stats, emfProperties, coalescedCounters);
    // The flush happens only after the whole page is written; callers of renderNoFlush keep
    // control of flushing.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final List<String[]> dbstats, final List<String[]> counts, final Statistics stats, final Map<String,Object> emfProperties, final Map<String,Map<String,Long>> coalescedCounters)
    throws java.io.IOException
  {
    // The arguments must be in the ImplData before the implementation is constructed, because
    // DbInfoImpl copies them into final fields in its constructor.
    ImplData implData = getImplData();
    implData.setDbstats(dbstats);
    implData.setCounts(counts);
    implData.setStats(stats);
    implData.setEmfProperties(emfProperties);
    implData.setCoalescedCounters(coalescedCounters);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // The returned renderer's optional-argument setters act on this same proxy. Values such as a
  // page id therefore land in the ImplData that renderNoFlush later fills, and the body is written
  // without a flush.
  public DebugBase.ParentRenderer makeParentRenderer(final List<String[]> dbstats, final List<String[]> counts, final Statistics stats, final Map<String,Object> emfProperties, final Map<String,Map<String,Long>> coalescedCounters) {
    return new DebugBase.ParentRenderer() 
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        renderNoFlush(jamonWriter, dbstats, counts, stats, emfProperties, coalescedCounters);
      }
    };
  }
  
}
