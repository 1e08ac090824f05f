/*
 * Jamon template proxy for the Impala utilization report page. A call to render or renderNoFlush
 * stores the cluster, the two services, the two feature flags, the time range, the two URLs, the
 * config list and the selected config on this proxy's ImplData. It then asks the TemplateManager
 * to build an implementation from that ImplData, renders through the Intf view of the
 * implementation, and calls reset(). makeRenderer defers this whole sequence until a Writer is
 * available. makeParentRenderer leaves the cluster to be supplied by a parent template.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;

import java.util.List;

/**
 * The required argument names and types match the parameter order of render and renderNoFlush. The
 * optional arguments and listed methods are the ones the page inherits through
 * UtilizationReportsBase.
 */
@org.jamon.annotations.Template(
  signature="1AAEF9BEABD454C74EB20985F6B9A9F1",
  inheritanceDepth=4,
  requiredArguments={
    @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
    @org.jamon.annotations.Argument(name="yarnService", type="DbService"),
    @org.jamon.annotations.Argument(name="impalaService", type="DbService"),
    @org.jamon.annotations.Argument(name="isContainerMetricCollectionEnabled", type="boolean"),
    @org.jamon.annotations.Argument(name="isAdmissionControlEnabled", type="boolean"),
    @org.jamon.annotations.Argument(name="timeRange", type="TimeRange"),
    @org.jamon.annotations.Argument(name="dataSourceUrl", type="String"),
    @org.jamon.annotations.Argument(name="configureImpalaUrl", type="String"),
    @org.jamon.annotations.Argument(name="configs", type="List<UtilizationReportConfig>"),
    @org.jamon.annotations.Argument(name="selectedConfig", type="UtilizationReportConfig")},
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
public class UtilizationImpalaPage
  extends UtilizationReportsBase
{
  // Uses the given manager; this is the proxy that render later asks to construct the
  // implementation.
  public UtilizationImpalaPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected UtilizationImpalaPage(String p_path)
  {
    super(p_path);
  }

  // The string is the template path under which this page's implementation is looked up.
  public UtilizationImpalaPage()
  {
    super("/com/wellerix/server/web/reports/UtilizationImpalaPage");
  }

  // Holds the page-specific arguments. The cluster is not declared here: renderNoFlush stores it
  // with setCluster on the inherited base ImplData.
  public static class ImplData
    extends UtilizationReportsBase.ImplData
  {
    public void setYarnService(DbService yarnService) { m_yarnService = yarnService; }
    private DbService m_yarnService;
    public DbService getYarnService() { return m_yarnService; }
    public void setImpalaService(DbService impalaService) { m_impalaService = impalaService; }
    private DbService m_impalaService;
    public DbService getImpalaService() { return m_impalaService; }
    public void setIsContainerMetricCollectionEnabled(boolean isContainerMetricCollectionEnabled) { m_isContainerMetricCollectionEnabled = isContainerMetricCollectionEnabled; }
    private boolean m_isContainerMetricCollectionEnabled;
    public boolean getIsContainerMetricCollectionEnabled() { return m_isContainerMetricCollectionEnabled; }
    public void setIsAdmissionControlEnabled(boolean isAdmissionControlEnabled) { m_isAdmissionControlEnabled = isAdmissionControlEnabled; }
    private boolean m_isAdmissionControlEnabled;
    public boolean getIsAdmissionControlEnabled() { return m_isAdmissionControlEnabled; }
    public void setTimeRange(TimeRange timeRange) { m_timeRange = timeRange; }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange() { return m_timeRange; }
    public void setDataSourceUrl(String dataSourceUrl) { m_dataSourceUrl = dataSourceUrl; }
    private String m_dataSourceUrl;
    public String getDataSourceUrl() { return m_dataSourceUrl; }
    public void setConfigureImpalaUrl(String configureImpalaUrl) { m_configureImpalaUrl = configureImpalaUrl; }
    private String m_configureImpalaUrl;
    public String getConfigureImpalaUrl() { return m_configureImpalaUrl; }
    public void setConfigs(List<UtilizationReportConfig> configs) { m_configs = configs; }
    private List<UtilizationReportConfig> m_configs;
    public List<UtilizationReportConfig> getConfigs() { return m_configs; }
    public void setSelectedConfig(UtilizationReportConfig selectedConfig) { m_selectedConfig = selectedConfig; }
    private UtilizationReportConfig m_selectedConfig;
    public UtilizationReportConfig getSelectedConfig() { return m_selectedConfig; }
  }
  // Each implementation built for this page is cast to this interface, so it must expose a
  // renderNoFlush that takes only the Writer.
  public interface Intf
    extends UtilizationReportsBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Returning this subclass is what makes the downcast in getImplData succeed.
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


  // Builds an implementation reflectively. The class must declare a public constructor taking a
  // TemplateManager and this page's ImplData. Runtime exceptions pass through unchanged, while
  // checked reflection failures, such as a missing constructor or a constructor that throws, are
  // wrapped in a RuntimeException.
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


  // Default implementation class, built directly from the current ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new UtilizationImpalaPageImpl(getTemplateManager(), getImplData());
  }

  // Captures all ten arguments in final fields of an anonymous renderer. Nothing is stored on
  // ImplData until renderTo runs, and that call goes through render, so the writer is flushed.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final DbService yarnService, final DbService impalaService, final boolean isContainerMetricCollectionEnabled, final boolean isAdmissionControlEnabled, final TimeRange timeRange, final String dataSourceUrl, final String configureImpalaUrl, final List<UtilizationReportConfig> configs, final UtilizationReportConfig selectedConfig)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        UtilizationImpalaPage.this.render(jamonWriter, cluster, yarnService, impalaService, isContainerMetricCollectionEnabled, isAdmissionControlEnabled, timeRange, dataSourceUrl, configureImpalaUrl, configs, selectedConfig);
      }
    };
  }

  // Same as renderNoFlush, followed by one flush of the writer once the whole page has been
  // written.
  public void render(java.io.Writer jamonWriter, DbCluster cluster, DbService yarnService, DbService impalaService, boolean isContainerMetricCollectionEnabled, boolean isAdmissionControlEnabled, TimeRange timeRange, String dataSourceUrl, String configureImpalaUrl, List<UtilizationReportConfig> configs, UtilizationReportConfig selectedConfig)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster, yarnService, impalaService, isContainerMetricCollectionEnabled, isAdmissionControlEnabled, timeRange, dataSourceUrl, configureImpalaUrl, configs, selectedConfig);
    jamonWriter.flush();
  }

  // Every setter runs before constructImpl, so the implementation sees this call's values and not
  // those of an earlier call. reset() runs only after a successful render; if rendering throws, it
  // is skipped because there is no finally block.
  public void renderNoFlush(java.io.Writer jamonWriter, DbCluster cluster, DbService yarnService, DbService impalaService, boolean isContainerMetricCollectionEnabled, boolean isAdmissionControlEnabled, TimeRange timeRange, String dataSourceUrl, String configureImpalaUrl, List<UtilizationReportConfig> configs, UtilizationReportConfig selectedConfig)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setYarnService(yarnService);
    implData.setImpalaService(impalaService);
    implData.setIsContainerMetricCollectionEnabled(isContainerMetricCollectionEnabled);
    implData.setIsAdmissionControlEnabled(isAdmissionControlEnabled);
    implData.setTimeRange(timeRange);
    implData.setDataSourceUrl(dataSourceUrl);
    implData.setConfigureImpalaUrl(configureImpalaUrl);
    implData.setConfigs(configs);
    implData.setSelectedConfig(selectedConfig);
    // The manager decides which implementation class to build; the cast requires that class to
    // implement this page's Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Takes every argument except the cluster, which the parent passes to renderChild. The child is
  // written with renderNoFlush, so flushing is left to the parent's caller.
  public ParentRenderer makeParentRenderer(final DbService yarnService, final DbService impalaService, final boolean isContainerMetricCollectionEnabled, final boolean isAdmissionControlEnabled, final TimeRange timeRange, final String dataSourceUrl, final String configureImpalaUrl, final List<UtilizationReportConfig> configs, final UtilizationReportConfig selectedConfig)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbCluster cluster)
        throws java.io.IOException
      {
        UtilizationImpalaPage.this.renderNoFlush(jamonWriter, cluster, yarnService, impalaService, isContainerMetricCollectionEnabled, isAdmissionControlEnabled, timeRange, dataSourceUrl, configureImpalaUrl, configs, selectedConfig);
      }
    };
  }
}
