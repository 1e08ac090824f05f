/*
 * Jamon template proxy for the utilization page shown when no report configuration exists; it
 * needs only a cluster and a time range. render and renderNoFlush store both values on the proxy's
 * ImplData, have the TemplateManager build the implementation from it, render through Intf and
 * then call reset(). makeRenderer defers the same steps, and makeParentRenderer lets a parent
 * template supply the cluster.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.reports.TimeRange;

/**
 * It declares the same optional arguments and inherited methods as the other utilization pages,
 * but only cluster and timeRange are required.
 */
@org.jamon.annotations.Template(
  signature="30B48A7AD4763C9E0D5ACF7932ACFB19",
  inheritanceDepth=4,
  requiredArguments={
    @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
    @org.jamon.annotations.Argument(name="timeRange", type="TimeRange")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
  methods={
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderDateSelector",
      requiredArguments={
        @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
        @org.jamon.annotations.Argument(name="timeRange", type="TimeRange")}),
    @org.jamon.annotations.Method(name="renderConfigDetails",
      requiredArguments=@org.jamon.annotations.Argument(name="selectedConfig", type="UtilizationReportConfig")),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="renderConfigSelector",
      requiredArguments={
        @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
        @org.jamon.annotations.Argument(name="timeRange", type="TimeRange"),
        @org.jamon.annotations.Argument(name="configs", type="List<UtilizationReportConfig>"),
        @org.jamon.annotations.Argument(name="selectedConfig", type="UtilizationReportConfig")}),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="renderTitleBreadcrumbs",
      requiredArguments={
        @org.jamon.annotations.Argument(name="title", type="String"),
        @org.jamon.annotations.Argument(name="tabs", type="List<MenuItem>"),
        @org.jamon.annotations.Argument(name="selectedTabText", type="String"),
        @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
        @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
        @org.jamon.annotations.Argument(name="timeRange", type="TimeRange"),
        @org.jamon.annotations.Argument(name="configs", type="List<UtilizationReportConfig>"),
        @org.jamon.annotations.Argument(name="selectedConfig", type="UtilizationReportConfig")})})
public class UtilizationNoConfigPage
  extends UtilizationReportsBase
{
  public UtilizationNoConfigPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected UtilizationNoConfigPage(String p_path)
  {
    super(p_path);
  }

  public UtilizationNoConfigPage()
  {
    super("/com/wellerix/server/web/reports/UtilizationNoConfigPage");
  }

  // Adds only the time range; the cluster lives on the inherited base ImplData.
  public static class ImplData
    extends UtilizationReportsBase.ImplData
  {
    public void setTimeRange(TimeRange timeRange) { m_timeRange = timeRange; }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange() { return m_timeRange; }
  }
  public interface Intf
    extends UtilizationReportsBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Supplying this subclass keeps the cast in getImplData valid.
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


  // The reflective constructor lookup needs a (TemplateManager, ImplData) constructor. Checked
  // reflection failures are wrapped in a RuntimeException, and runtime exceptions are rethrown as
  // they are.
  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(org.jamon.TemplateManager.class, ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


  // UtilizationNoConfigPageImpl is the default implementation for this proxy.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new UtilizationNoConfigPageImpl(getTemplateManager(), getImplData());
  }

  // Both arguments are captured and used only when renderTo is called, which goes through render
  // and therefore flushes.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final TimeRange timeRange)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        UtilizationNoConfigPage.this.render(jamonWriter, cluster, timeRange);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbCluster cluster, TimeRange timeRange)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster, timeRange);
    jamonWriter.flush();
  }

  // Both values are set before constructImpl so the new implementation reads them in its
  // constructor. reset() is skipped if rendering throws.
  public void renderNoFlush(java.io.Writer jamonWriter, DbCluster cluster, TimeRange timeRange)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setTimeRange(timeRange);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // The parent supplies the cluster to renderChild; output is not flushed here.
  public ParentRenderer makeParentRenderer(final TimeRange timeRange)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbCluster cluster)
        throws java.io.IOException
      {
        UtilizationNoConfigPage.this.renderNoFlush(jamonWriter, cluster, timeRange);
      }
    };
  }
}
