/*
 * Proxy half of a Jamon template for the YARN utilization report page. Every entry point ends in
 * renderNoFlush: render, the Renderer from makeRenderer and the ParentRenderer from
 * makeParentRenderer all reach it. renderNoFlush copies the ten required values into the ImplData
 * from getImplData, asks the TemplateManager for an implementation bound to that ImplData, lets it
 * write to the Writer, then calls reset. The implementation comes either from a given class found
 * by reflection or from direct construction of UtilizationYarnPageImpl. Every call writes into the
 * one ImplData held by this proxy, so overlapping renders on a single proxy share those values.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The required list here matches, name for name and in order, the value parameters of render and
 * renderNoFlush. The six optional page values and the named methods have no parameters in this
 * class.
 */
@Template(signature="02DBBD6807B7970573D73B47C2317C6F", inheritanceDepth=4, requiredArguments={ @Argument(name="cluster", type="DbCluster"), @Argument(name="yarnService", type="DbService"), @Argument(name="impalaService", type="DbService"), @Argument(name="isContainerMetricCollectionEnabled", type="boolean"), @Argument(name="isAdmissionControlEnabled", type="boolean"), @Argument(name="timeRange", type="TimeRange"), @Argument(name="dataSourceUrl", type="String"), @Argument(name="configureYarnUrl", type="String"), @Argument(name="configs", type="List<UtilizationReportConfig>"), @Argument(name="selectedConfig", type="UtilizationReportConfig"), }, optionalArguments={ @Argument(name="pageId", type="String"), @Argument(name="pageClass", type="String"), @Argument(name="loggedIn", type="boolean"), @Argument(name="allowNoLicense", type="boolean"), @Argument(name="bodyClass", type="String"), @Argument(name="selectedAppTab", type="String"), }, methods={ @Method(name="bodyclass"), @Method(name="renderDateSelector", requiredArguments={ @Argument(name="cluster", type="DbCluster"), @Argument(name="timeRange", type="TimeRange"), }), @Method(name="renderConfigDetails", requiredArguments={ @Argument(name="selectedConfig", type="UtilizationReportConfig"), }), @Method(name="renderTitleBar"), @Method(name="renderConfigSelector", requiredArguments={ @Argument(name="cluster", type="DbCluster"), @Argument(name="timeRange", type="TimeRange"), @Argument(name="configs", type="List<UtilizationReportConfig>"), @Argument(name="selectedConfig", type="UtilizationReportConfig"), }), @Method(name="pageclass"), @Method(name="title"), @Method(name="renderTitleBreadcrumbs", requiredArguments={ @Argument(name="title", type="String"), @Argument(name="tabs", type="List<MenuItem>"), @Argument(name="selectedTabText", type="String"), @Argument(name="breadcrumbs", type="List<Link>"), @Argument(name="cluster", type="DbCluster"), @Argument(name="timeRange", type="TimeRange"), @Argument(name="configs", type="List<UtilizationReportConfig>"), @Argument(name="selectedConfig", type="UtilizationReportConfig"), }) })
public class UtilizationYarnPage extends UtilizationReportsBase
{
  // The TemplateManager given here is the one renderNoFlush and both constructImpl variants use to
  // build the implementation.
  public
  UtilizationYarnPage(TemplateManager p_own)
  {
    super(p_own);
  }

  // Lets a subclass proxy point at its own template path instead of this page's.
  protected
  UtilizationYarnPage(String p_path)
  {
    super(p_path);
  }

  // Uses this template's own path, so callers need not pass it.
  public
  UtilizationYarnPage()
  {
    super("/com/wellerix/server/web/reports/UtilizationYarnPage");
  }

  // Carries the nine page-specific arguments from renderNoFlush to the implementation. The cluster
  // is set through the inherited part, which is why renderNoFlush can call setCluster though it is
  // not declared here. Until set, object fields are null and the two flags are false.
  public static class ImplData extends UtilizationReportsBase.ImplData
  {
    private DbService m_yarnService;
    public void setYarnService(DbService p_yarnService) { m_yarnService = p_yarnService; }
    public DbService getYarnService() { return m_yarnService; }
    private DbService m_impalaService;
    public void setImpalaService(DbService p_impalaService) { m_impalaService = p_impalaService; }
    public DbService getImpalaService() { return m_impalaService; }
    /**
     * A primitive, so an unset value reads as false, not null.
     */
    private boolean m_isContainerMetricCollectionEnabled;
    public void setIsContainerMetricCollectionEnabled(boolean p_isContainerMetricCollectionEnabled) { m_isContainerMetricCollectionEnabled = p_isContainerMetricCollectionEnabled; }
    public boolean getIsContainerMetricCollectionEnabled() { return m_isContainerMetricCollectionEnabled; }
    private boolean m_isAdmissionControlEnabled;
    public void setIsAdmissionControlEnabled(boolean p_isAdmissionControlEnabled) { m_isAdmissionControlEnabled = p_isAdmissionControlEnabled; }
    public boolean getIsAdmissionControlEnabled() { return m_isAdmissionControlEnabled; }
    private TimeRange m_timeRange;
    public void setTimeRange(TimeRange p_timeRange) { m_timeRange = p_timeRange; }
    public TimeRange getTimeRange() { return m_timeRange; }
    private String m_dataSourceUrl;
    public void setDataSourceUrl(String p_dataSourceUrl) { m_dataSourceUrl = p_dataSourceUrl; }
    public String getDataSourceUrl() { return m_dataSourceUrl; }
    private String m_configureYarnUrl;
    public void setConfigureYarnUrl(String p_configureYarnUrl) { m_configureYarnUrl = p_configureYarnUrl; }
    public String getConfigureYarnUrl() { return m_configureYarnUrl; }
    private List<UtilizationReportConfig> m_configs;
    public void setConfigs(List<UtilizationReportConfig> p_configs) { m_configs = p_configs; }
    public List<UtilizationReportConfig> getConfigs() { return m_configs; }
    private UtilizationReportConfig m_selectedConfig;
    public void setSelectedConfig(UtilizationReportConfig p_selectedConfig) { m_selectedConfig = p_selectedConfig; }
    public UtilizationReportConfig getSelectedConfig() { return m_selectedConfig; }
  }

  // The implementation reads every argument from ImplData when it is built, so rendering needs
  // only the Writer.
  public interface Intf extends UtilizationReportsBase.Intf
  {
    public void renderNoFlush(Writer p_out) throws IOException;
  }

  // Must return this subclass, because getImplData casts to it.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new UtilizationYarnPage.ImplData();
  }

  // Narrows the inherited result. The cast holds as long as makeImplData returns this ImplData
  // type or a subclass of it.
  @Override
  public UtilizationYarnPage.ImplData getImplData() {
    return (UtilizationYarnPage.ImplData) super.getImplData();
  }

  // Looks up a public constructor taking exactly (TemplateManager, ImplData) and passes it this
  // proxy's manager and argument holder. A class without that constructor fails here with a
  // wrapped NoSuchMethodException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, UtilizationYarnPage.ImplData.class}).newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      // Unchecked failures pass through unchanged.
      throw e;
    } catch (Exception e) {
      // Checked reflection failures are wrapped so the method can stay free of a throws clause.
      // This includes an InvocationTargetException from a constructor that itself threw.
      throw new RuntimeException(e);
    }
  }

  // Same result as the reflective path for the default implementation, with no lookup.
  protected AbstractTemplateImpl constructImpl() {
    return new com.wellerix.server.web.reports.UtilizationYarnPageImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments in final locals so rendering can be postponed until renderTo is called.
  // Each renderTo goes through render, so it also flushes.
  public Renderer makeRenderer(final DbCluster cluster, final DbService yarnService, final DbService impalaService, final boolean isContainerMetricCollectionEnabled, final boolean isAdmissionControlEnabled, final TimeRange timeRange, final String dataSourceUrl, final String configureYarnUrl, final List<UtilizationReportConfig> configs, final UtilizationReportConfig selectedConfig)
  {
    return new AbstractRenderer() {
      public void renderTo(Writer out) throws IOException {
        render(out, cluster, yarnService, impalaService, isContainerMetricCollectionEnabled, isAdmissionControlEnabled, timeRange, dataSourceUrl, configureYarnUrl, configs, selectedConfig);
      }
    };
  }
  // Flushes only after the whole page is written. Use renderNoFlush when this page is part of a
  // larger output that the caller will flush.
  public void render(Writer p_out, DbCluster cluster, DbService yarnService, DbService impalaService, boolean isContainerMetricCollectionEnabled, boolean isAdmissionControlEnabled, TimeRange timeRange, String dataSourceUrl, String configureYarnUrl, List<UtilizationReportConfig> configs, UtilizationReportConfig selectedConfig)
    throws IOException
  {
    renderNoFlush(p_out, cluster, yarnService, impalaService, isContainerMetricCollectionEnabled, isAdmissionControlEnabled, timeRange, dataSourceUrl, configureYarnUrl, configs, selectedConfig);
    p_out.flush();
  }

  public void renderNoFlush(Writer p_out, DbCluster cluster, DbService yarnService, DbService impalaService, boolean isContainerMetricCollectionEnabled, boolean isAdmissionControlEnabled, TimeRange timeRange, String dataSourceUrl, String configureYarnUrl, List<UtilizationReportConfig> configs, UtilizationReportConfig selectedConfig)
    throws IOException
  {
    UtilizationYarnPage.ImplData implData = getImplData();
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
    // The cast relies on the built implementation also implementing this page's Intf.
    UtilizationYarnPage.Intf instance = (UtilizationYarnPage.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_out);
    // Runs only after the implementation returns. If rendering throws, the arguments set above
    // stay in this proxy's ImplData.
    reset();
  }
  // Fixes nine of the ten arguments now and leaves the cluster to whoever calls renderChild. That
  // lets an enclosing template supply the cluster at the moment it renders this page.
  public ParentRenderer makeParentRenderer(final DbService yarnService, final DbService impalaService, final boolean isContainerMetricCollectionEnabled, final boolean isAdmissionControlEnabled, final TimeRange timeRange, final String dataSourceUrl, final String configureYarnUrl, final List<UtilizationReportConfig> configs, final UtilizationReportConfig selectedConfig) {
    return new ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter, DbCluster cluster) throws IOException {
        // Writes through the same proxy, so the ImplData and reset behavior of renderNoFlush apply
        // here as well.
        UtilizationYarnPage.this.renderNoFlush(jamonWriter, cluster, yarnService, impalaService, isContainerMetricCollectionEnabled, isAdmissionControlEnabled, timeRange, dataSourceUrl, configureYarnUrl, configs, selectedConfig);
      }
    };
  }
}
