/*
 * Renders a utilization overview report page for one cluster, as a Jamon template proxy extending
 * UtilizationReportsBase. Callers pass the cluster, the YARN and Impala services, two feature
 * flags, a time range, two URLs and the report configs with the selected one. renderNoFlush stores
 * these on this instance's ImplData, asks the TemplateManager to build the implementation object
 * and has it write to the writer. makeRenderer and makeParentRenderer defer that call. Because the
 * arguments sit in ImplData shared by this instance, one render must finish before another begins
 * on the same proxy.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * The ten required arguments appear in the same order as the parameters of render after the
 * writer, and each declared method lists the arguments it needs.
 */
@org.jamon.annotations.Template(
  signature="02DBBD6807B7970573D73B47C2317C6F",
  requiredArguments={
    @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
    @org.jamon.annotations.Argument(name="yarnService", type="DbService"),
    @org.jamon.annotations.Argument(name="impalaService", type="DbService"),
    @org.jamon.annotations.Argument(name="isContainerMetricCollectionEnabled", type="boolean"),
    @org.jamon.annotations.Argument(name="isAdmissionControlEnabled", type="boolean"),
    @org.jamon.annotations.Argument(name="timeRange", type="TimeRange"),
    @org.jamon.annotations.Argument(name="dataSourceUrl", type="String"),
    @org.jamon.annotations.Argument(name="configureYarnUrl", type="String"),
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
    @org.jamon.annotations.Method(name="renderDateSelector", requiredArguments={@org.jamon.annotations.Argument(name="cluster", type="DbCluster"), @org.jamon.annotations.Argument(name="timeRange", type="TimeRange")}),
    @org.jamon.annotations.Method(name="renderConfigDetails", requiredArguments={@org.jamon.annotations.Argument(name="selectedConfig", type="UtilizationReportConfig")}),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="renderConfigSelector", requiredArguments={@org.jamon.annotations.Argument(name="cluster", type="DbCluster"), @org.jamon.annotations.Argument(name="timeRange", type="TimeRange"), @org.jamon.annotations.Argument(name="configs", type="List<UtilizationReportConfig>"), @org.jamon.annotations.Argument(name="selectedConfig", type="UtilizationReportConfig")}),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="renderTitleBreadcrumbs", requiredArguments={@org.jamon.annotations.Argument(name="title", type="String"), @org.jamon.annotations.Argument(name="tabs", type="List<MenuItem>"), @org.jamon.annotations.Argument(name="selectedTabText", type="String"), @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"), @org.jamon.annotations.Argument(name="cluster", type="DbCluster"), @org.jamon.annotations.Argument(name="timeRange", type="TimeRange"), @org.jamon.annotations.Argument(name="configs", type="List<UtilizationReportConfig>"), @org.jamon.annotations.Argument(name="selectedConfig", type="UtilizationReportConfig")})},
  inheritanceDepth=4)
public class UtilizationOverviewPage
  extends UtilizationReportsBase
{
  // Uses the given manager to look up and build the implementation for this template.
  public UtilizationOverviewPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass template pass its own path in place of this page's path.
  protected UtilizationOverviewPage(String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to this page's own template path with no manager given.
  public UtilizationOverviewPage()
  {
    super("/com/wellerix/server/web/reports/UtilizationOverviewPage");
  }
  
  // Holds the page-specific arguments between renderNoFlush and the implementation's rendering;
  // the cluster is kept by the inherited setCluster. Each setter stores the reference as given, so
  // the configs list is shared with the caller, not copied.
  static public class ImplData
    extends com.wellerix.server.web.reports.UtilizationReportsBase.ImplData
  {
    public void setYarnService(DbService p_yarnService)
    {
      m_yarnService = p_yarnService;
    }
    private DbService m_yarnService;
    public DbService getYarnService()
    {
      return m_yarnService;
    }
    public void setImpalaService(DbService p_impalaService)
    {
      m_impalaService = p_impalaService;
    }
    private DbService m_impalaService;
    public DbService getImpalaService()
    {
      return m_impalaService;
    }
    public void setIsContainerMetricCollectionEnabled(boolean p_isContainerMetricCollectionEnabled)
    {
      m_isContainerMetricCollectionEnabled = p_isContainerMetricCollectionEnabled;
    }
    private boolean m_isContainerMetricCollectionEnabled;
    public boolean getIsContainerMetricCollectionEnabled()
    {
      return m_isContainerMetricCollectionEnabled;
    }
    public void setIsAdmissionControlEnabled(boolean p_isAdmissionControlEnabled)
    {
      m_isAdmissionControlEnabled = p_isAdmissionControlEnabled;
    }
    private boolean m_isAdmissionControlEnabled;
    public boolean getIsAdmissionControlEnabled()
    {
      return m_isAdmissionControlEnabled;
    }
    public void setTimeRange(TimeRange p_timeRange)
    {
      m_timeRange = p_timeRange;
    }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange()
    {
      return m_timeRange;
    }
    public void setDataSourceUrl(String p_dataSourceUrl)
    {
      m_dataSourceUrl = p_dataSourceUrl;
    }
    private String m_dataSourceUrl;
    public String getDataSourceUrl()
    {
      return m_dataSourceUrl;
    }
    public void setConfigureYarnUrl(String p_configureYarnUrl)
    {
      m_configureYarnUrl = p_configureYarnUrl;
    }
    private String m_configureYarnUrl;
    public String getConfigureYarnUrl()
    {
      return m_configureYarnUrl;
    }
    public void setConfigs(List<UtilizationReportConfig> p_configs)
    {
      m_configs = p_configs;
    }
    private List<UtilizationReportConfig> m_configs;
    public List<UtilizationReportConfig> getConfigs()
    {
      return m_configs;
    }
    public void setSelectedConfig(UtilizationReportConfig p_selectedConfig)
    {
      m_selectedConfig = p_selectedConfig;
    }
    private UtilizationReportConfig m_selectedConfig;
    public UtilizationReportConfig getSelectedConfig()
    {
      return m_selectedConfig;
    }
  }
  
  // Contract the built implementation must meet: write the page from the already filled ImplData
  // without flushing the writer.
  public static abstract interface Intf
    extends com.wellerix.server.web.reports.UtilizationReportsBase.Intf
  {
    /**
     * Expects every ImplData setter to have run first, since the writer is its only argument.
     */
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Overrides the factory so the base proxy holds this page's ImplData subtype, which is what lets
  // getImplData below cast safely.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // The cast relies on makeImplData having created the object; any other ImplData type would throw
  // ClassCastException here.
  public ImplData getImplData()
  {
    return ((ImplData)super.getImplData());
  }
  
  // Builds an implementation by reflection, so the class must declare a public constructor taking
  // exactly (TemplateManager, this page's ImplData); getConstructor finds only public ones.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl)p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged so callers see the original type.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures, such as a missing constructor or one that throws, are wrapped
      // as unchecked, so this method declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }
  
  // Default path that skips reflection and builds the standard implementation with the shared
  // ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new UtilizationOverviewPageImpl(getTemplateManager(), getImplData());
  }
  
  // Nothing is rendered here; the arguments are captured and passed to render only when renderTo
  // runs. Objects changed after this call, such as the configs list, are seen in their state at
  // render time.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final DbService yarnService, final DbService impalaService, final boolean isContainerMetricCollectionEnabled, final boolean isAdmissionControlEnabled, final TimeRange timeRange, final String dataSourceUrl, final String configureYarnUrl, final List<UtilizationReportConfig> configs, final UtilizationReportConfig selectedConfig)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        UtilizationOverviewPage.this.render(jamonWriter, cluster, yarnService, impalaService, isContainerMetricCollectionEnabled, isAdmissionControlEnabled, timeRange, dataSourceUrl, configureYarnUrl, configs, selectedConfig);
      }
    };
  }
  
  // The same as renderNoFlush followed by a flush, so all output reaches the writer's target
  // before returning.
  public void render(Writer jamonWriter, DbCluster cluster, DbService yarnService, DbService impalaService, boolean isContainerMetricCollectionEnabled, boolean isAdmissionControlEnabled, TimeRange timeRange, String dataSourceUrl, String configureYarnUrl, List<UtilizationReportConfig> configs, UtilizationReportConfig selectedConfig)
    throws IOException
  {
    renderNoFlush(jamonWriter, cluster, yarnService, impalaService, isContainerMetricCollectionEnabled, isAdmissionControlEnabled, timeRange, dataSourceUrl, configureYarnUrl, configs, selectedConfig);
    
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbCluster cluster, DbService yarnService, DbService impalaService, boolean isContainerMetricCollectionEnabled, boolean isAdmissionControlEnabled, TimeRange timeRange, String dataSourceUrl, String configureYarnUrl, List<UtilizationReportConfig> configs, UtilizationReportConfig selectedConfig)
    throws IOException
  {
    // Fills the ImplData first because the implementation built on the next lines gets its
    // arguments from this object, not as parameters.
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setYarnService(yarnService);
    implData.setImpalaService(impalaService);
    implData.setIsContainerMetricCollectionEnabled(isContainerMetricCollectionEnabled);
    implData.setIsAdmissionControlEnabled(isAdmissionControlEnabled);
    implData.setTimeRange(timeRange);
    implData.setDataSourceUrl(dataSourceUrl);
    implData.setConfigureYarnUrl(configureYarnUrl);
    implData.setConfigs(configs);
    implData.setSelectedConfig(selectedConfig);
    // The manager picks and builds the implementation for this proxy; the cast fails with
    // ClassCastException if that object does not implement Intf.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the output is written, so the arguments stored above stay in place for the
    // whole render.
    reset();
  }
  
  // Takes every argument except the cluster, which arrives later through renderChild. An enclosing
  // template that drives the ParentRenderer can then supply the cluster and wrap this page's
  // output.
  public ParentRenderer makeParentRenderer(final DbService yarnService, final DbService impalaService, final boolean isContainerMetricCollectionEnabled, final boolean isAdmissionControlEnabled, final TimeRange timeRange, final String dataSourceUrl, final String configureYarnUrl, final List<UtilizationReportConfig> configs, final UtilizationReportConfig selectedConfig)
  {
    return new ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, DbCluster cluster)
        throws IOException
      {
        // Calls the no-flush form, leaving any flush of the shared writer to whichever caller
        // started the outer render.
        UtilizationOverviewPage.this.renderNoFlush(jamonWriter, cluster, yarnService, impalaService, isContainerMetricCollectionEnabled, isAdmissionControlEnabled, timeRange, dataSourceUrl, configureYarnUrl, configs, selectedConfig);
      }
    };
  }
}
