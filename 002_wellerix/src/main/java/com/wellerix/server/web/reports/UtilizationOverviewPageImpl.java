/*
 * Renders the utilization overview report page with Jamon. The constructor copies every argument
 * out of ImplData into final fields. child_render_4 writes the CPU and memory panels, the inline
 * Knockout templates they use and a bootstrap script, and __jamon_innerUnit__renderTitleBar writes
 * the breadcrumb header. Server values reach the browser only through that bootstrap script, as
 * properties of the options object passed to the client UtilizationOverviewPage module. The markup
 * carries no data itself: its data-bind expressions name values such as loading, messages,
 * overallCpuData and overallMemoryData, which must resolve on the Knockout view model.
 */
package com.wellerix.server.web.reports;

import com.wellerix.server.web.common.I18n;

public class UtilizationOverviewPageImpl
  extends com.wellerix.server.web.reports.UtilizationReportsBaseImpl
  implements UtilizationOverviewPage.Intf
{
  

  /**
   * Passes the same ImplData to the base class's static helper so the base-level optional
   * arguments get their defaults. It then returns the object unchanged so the call can sit inside
   * the super(...) argument list.
   */
  protected static com.wellerix.server.web.reports.UtilizationOverviewPage.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.reports.UtilizationOverviewPage.ImplData p_implData)
  {
    com.wellerix.server.web.reports.UtilizationReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  


  public UtilizationOverviewPageImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.reports.UtilizationOverviewPage.ImplData p_implData)
  {
    // Java requires super(...) to come first, so the defaults are applied inside its argument
    // expression and the base constructor already sees a completed ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Each argument is read once into a final field, so later setter calls on p_implData do not
    // change what this instance renders.
    cluster = p_implData.getCluster();
    yarnService = p_implData.getYarnService();
    impalaService = p_implData.getImpalaService();
    isContainerMetricCollectionEnabled = p_implData.getIsContainerMetricCollectionEnabled();
    isAdmissionControlEnabled = p_implData.getIsAdmissionControlEnabled();
    timeRange = p_implData.getTimeRange();
    dataSourceUrl = p_implData.getDataSourceUrl();
    configureYarnUrl = p_implData.getConfigureYarnUrl();
    configs = p_implData.getConfigs();
    selectedConfig = p_implData.getSelectedConfig();
  }
  



  /**
   * Writes the body in a fixed order: the two resource panels, the two text/html templates they
   * reference, the module script include, and last the require() bootstrap. The bootstrap waits
   * for DOM ready through jQuery(function) before it builds the page on '.report-page'.
   */
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Panel content is hidden both by the ko if and by display:none plus a visible binding, so
    // nothing shows until loading is false and there are no errors. Messages appear only after
    // loading, and only when the messages array is not empty.
    jamonWriter.write("<div class=\"report-page\">\n  <div class=\"container-fluid cui-overlay-container\" data-bind=\"css: { 'cui-loading-overlay': loading }\">\n    <!-- ko if: !loading() && messages().length > 0 -->\n      <!-- ko template:{name: 'tmpl-report-messages', data: {messages: messages} } --><!-- /ko -->\n    <!-- /ko -->\n\n    <!-- ko if: !loading() && !hasErrors() -->\n    <div data-bind=\"visible: !loading() && !hasErrors()\" style=\"display: none;\">\n      <div class=\"report-column\">\n        <div class=\"metric-container panel panel-default\">\n          <div class=\"panel-heading\">\n            <div class=\"panel-title\">\n            ");
    // Translated labels go through HTML escaping because they land in element text.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.cpuUtilization")), jamonWriter);
    // The help popover text comes from $root.helpText with a fixed key. The CPU and memory panels
    // differ only in that key and in the data object they pass to the shared template.
    jamonWriter.write("\n            <i class=\"fa fa-question-circle\"\n              data-bind=\"popover: {content: $root.helpText('overview.CpuUtilization'), trigger: 'click'}\"></i>\n            </div>\n          </div>\n          <div class=\"panel-body\">\n          <!-- ko template:{name: 'tmpl-report-overall-utilization', data: overallCpuData } --><!-- /ko -->\n          </div>\n        </div>\n      </div>\n\n      <div class=\"report-column\">\n        <div class=\"metric-container panel panel-default\">\n          <div class=\"panel-heading\">\n            <div class=\"panel-title\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.memoryUtilization")), jamonWriter);
    // The shared template switches on resourceType. For the CPU panel, 'cpu' shows the CPU total
    // label and builds tooltip keys such as 'cpu.totalClusterPhysicalResource'; 'memory' works the
    // same way.
    jamonWriter.write("\n            <i class=\"fa fa-question-circle\"\n              data-bind=\"popover: {content: $root.helpText('overview.MemoryUtilization'), trigger: 'click'}\"></i>\n            </div>\n          </div>\n          <div class=\"panel-body\">\n            <!-- ko template:{name: 'tmpl-report-overall-utilization', data: overallMemoryData } --><!-- /ko -->\n          </div>\n        </div>\n      </div>\n    </div>\n    <!-- ko component: downloadButtons --><!-- /ko -->\n    <!-- /ko -->\n  </div>\n</div>\n\n<script type=\"text/html\" id=\"tmpl-report-overall-utilization\">\n<div class=\"metric-body\" data-bind=\"css: resourceType\">\n  <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.overallClusterUtilization")), jamonWriter);
    // The three bars read the 'mean', 'max' and 'avgOfDailyMax' values of clusterMetric. The chart
    // link shows only when clusterTimeseriesUrl is not null.
    jamonWriter.write("</h4>\n  <dl class=\"dl-horizontal dl-utilization\">\n    <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.totalClusterPhysicalResource')}\">\n      <span data-bind=\"visible: resourceType === 'cpu'\"><span data-bind=\"i18n: 'ui.reports.cpu.totalClusterPhysicalResource'\"></span></span>\n      <span data-bind=\"visible: resourceType === 'memory'\"><span data-bind=\"i18n: 'ui.reports.memory.totalClusterPhysicalResource'\"></span></span>\n    </dt>\n    <dd data-bind=\"text: $root.getRoundedFormattedMetricValue(clusterTotalMetric, 'mean')\"></dd>\n\n    <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.averageClusterUtilization')}\"><span data-bind=\"i18n: 'ui.reports.averageUtilization'\"></span></dt>\n    <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {percentage: $root.getMetricValue(clusterMetric, 'mean') } } --><!-- /ko --></dd>\n    <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.maxPeakClusterUtilization')}\"><span data-bind=\"i18n: 'ui.reports.maxPeakUtilization'\"></span></dt>\n    <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {percentage: $root.getMetricValue(clusterMetric, 'max')} } --><!-- /ko --></dd>\n    <dt></dt>\n    <dd>\n      <span data-bind=\"text: $root.getFormattedMaxTimeForMetric(clusterMetric)\"></span>\n      <!-- ko template:{name: 'tmpl-report-time-dropdown', data: {applicationsUrl: clusterMaxApplicationsUrl, queriesUrl: clusterMaxQueriesUrl} }  --><!-- /ko -->\n    </dd>\n    <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.averagePeakClusterUtilization')}\"><span data-bind=\"i18n: 'ui.reports.averagePeakUtilization'\"></span></dt>\n    <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {percentage: $root.getMetricValue(clusterMetric, 'avgOfDailyMax')} } --><!-- /ko --></dd>\n    <dt></dt>\n    <dd data-bind=\"visible: clusterTimeseriesUrl !== null\">\n      <a target=\"_blank\" data-bind=\"attr: {href: clusterTimeseriesUrl}\"><small>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.viewTimeSeriesChart")), jamonWriter);
    // The services block renders only if container metric collection is enabled or an Impala
    // service exists. Its three headings split the remaining cases so exactly one shows: both true
    // gives the combined heading, only collection gives the yarnUtilization heading, and only
    // Impala gives the impalaUtilization heading.
    jamonWriter.write("</small></a>\n    </dd>\n  </dl>\n  <!-- ko if: $root.isContainerMetricCollectionEnabled() || $root.hasImpalaService() -->\n    <h4 data-bind=\"visible: $root.isContainerMetricCollectionEnabled() && $root.hasImpalaService()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.yarnAndImpalaUtilization")), jamonWriter);
    jamonWriter.write("</h4>\n    <h4 data-bind=\"visible: $root.isContainerMetricCollectionEnabled() && !$root.hasImpalaService()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.yarnUtilization")), jamonWriter);
    jamonWriter.write("</h4>\n    <h4 data-bind=\"visible: !$root.isContainerMetricCollectionEnabled() && $root.hasImpalaService()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.impalaUtilization")), jamonWriter);
    // Mirrors the cluster section but reads yarnImpalaPercentageMetric, maxApplicationsUrl,
    // maxQueriesUrl and timeseriesUrl, with tooltip keys such as
    // 'memory.averageServicesUtilization'.
    jamonWriter.write("</h4>\n    <dl class=\"dl-horizontal dl-utilization\">\n      <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.averageServicesUtilization')}\"><span data-bind=\"i18n: 'ui.reports.averageUtilization'\"></span></dt>\n      <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {percentage: $root.getMetricValue(yarnImpalaPercentageMetric, 'mean')} } --><!-- /ko --></dd>\n      <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.maxPeakUtilization')}\"><span data-bind=\"i18n: 'ui.reports.maxPeakUtilization'\"></span></dt>\n      <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {percentage: $root.getMetricValue(yarnImpalaPercentageMetric, 'max')} } --><!-- /ko --></dd>\n      <dt></dt>\n      <dd>\n        <span data-bind=\"text: $root.getFormattedMaxTimeForMetric(yarnImpalaPercentageMetric)\"></span>\n        <!-- ko template:{name: 'tmpl-report-time-dropdown', data: {applicationsUrl: maxApplicationsUrl, queriesUrl: maxQueriesUrl} }  --><!-- /ko -->\n      </dd>\n      <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.averagePeakUtilization')}\"><span data-bind=\"i18n: 'ui.reports.averagePeakUtilization'\"></span></dt>\n      <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {percentage: $root.getMetricValue(yarnImpalaPercentageMetric, 'avgOfDailyMax')} } --><!-- /ko --></dd>\n      <dt></dt>\n      <dd data-bind=\"visible: timeseriesUrl !== null\">\n        <a target=\"_blank\" data-bind=\"attr: {href: timeseriesUrl}\"><small>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.viewTimeSeriesChart")), jamonWriter);
    jamonWriter.write("</small></a>\n      </dd>\n    </dl>\n    <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reports.utilizationByTenant")), jamonWriter);
    // The tenant template only hosts a chart; its columns and options come from $root getters
    // keyed by resourceType.
    jamonWriter.write("</h4>\n    <!-- ko template:{name: 'tmpl-report-tenant-utilization', data: {resourceType: resourceType}} --><!-- /ko -->\n  <!-- /ko -->\n</div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-report-tenant-utilization\">\n<div class=\"metric-body\">\n  <div data-bind=\"chartColumns: $root.getUtilizationChartData(resourceType), chartOptions: $root.getUtilizationChartOptions(resourceType)\"></div>\n</div>\n</script>\n\n");
    // The module include goes through ProdScript with renderNoFlush, so the writer is not flushed
    // mid-page. It is written before the inline require() that names the same module path.
    com.wellerix.server.web.common.include.ProdScript prodScript = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/reports/UtilizationOverviewPage");
    // The bootstrap builds a single options object literal. URL strings are JavaScript-escaped and
    // placed inside single quotes so they stay string literals.
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire(['cloudera/cmf/reports/UtilizationOverviewPage'], function(UtilizationOverviewPage) {\n  jQuery(function($) {\n    var page = new UtilizationOverviewPage({\n        container: '.report-page',\n        dataSourceUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(dataSourceUrl), jamonWriter);
    jamonWriter.write("',\n        configureYarnUrl: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(configureYarnUrl), jamonWriter);
    jamonWriter.write("',\n        selectedConfig: ");
    // selectedConfig is serialized to JSON, passed through Util.escapeForJS and written with no
    // Jamon escaping. It is therefore emitted as a raw JavaScript expression rather than a quoted
    // string.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(com.wellerix.enterprise.JsonUtil.valueAsString(selectedConfig))), jamonWriter);
    jamonWriter.write(",\n        ");
    // clusterName, yarnServiceName and yarnServiceId are emitted only when yarnService is
    // non-null. Each optional group ends with its own trailing comma, so the keys that always
    // follow still form valid object syntax.
    if (yarnService != null) {
      jamonWriter.write("\n          clusterName: \"");
      // The cluster name is taken from the service's own cluster, not from the cluster field, and
      // sits inside double quotes.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(yarnService.getCluster().getName())), jamonWriter);
      jamonWriter.write("\",\n          yarnServiceName: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(yarnService.getName())), jamonWriter);
      jamonWriter.write("\",\n          yarnServiceId: ");
      // Written unquoted, so the client receives a number literal.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(yarnService.getId()), jamonWriter);
      jamonWriter.write(",\n        ");
    }
    jamonWriter.write("\n        ");
    // Same pattern: impalaServiceId is absent from the object when impalaService is null.
    if (impalaService != null) {
      jamonWriter.write("\n          impalaServiceId: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(impalaService.getId()), jamonWriter);
      jamonWriter.write(",\n        ");
    }
    // Booleans go through String.valueOf and print as bare true or false literals.
    jamonWriter.write("\n        isContainerMetricCollectionEnabled: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(isContainerMetricCollectionEnabled), jamonWriter);
    jamonWriter.write(",\n        isAdmissionControlEnabled: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(isAdmissionControlEnabled), jamonWriter);
    jamonWriter.write(",\n        timeRange: ");
    // Serialized like selectedConfig. As the last property it has no trailing comma before the
    // closing brace.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(com.wellerix.enterprise.JsonUtil.valueAsString(timeRange))), jamonWriter);
    jamonWriter.write("\n    });\n  });\n});\n</script>\n");
  }
  


  /**
   * Used only to build the title bar breadcrumbs and menu items.
   */
  private final com.wellerix.cmf.model.DbCluster cluster;
  

  /**
   * May be null. The bootstrap checks it before emitting the service keys, and it is also passed
   * to the title menu items.
   */
  private final com.wellerix.cmf.model.DbService yarnService;
  

  /**
   * May be null; decides whether impalaServiceId is emitted and is passed to the title menu items.
   */
  private final com.wellerix.cmf.model.DbService impalaService;
  

  /**
   * Printed as a literal into the client options, where the markup's
   * $root.isContainerMetricCollectionEnabled() checks read it.
   */
  private final boolean isContainerMetricCollectionEnabled;
  

  private final boolean isAdmissionControlEnabled;
  

  /**
   * Serialized to JSON for the client, and also passed to the title bar's menu items and selector.
   */
  private final com.wellerix.reports.TimeRange timeRange;
  

  /**
   * Written as a quoted JavaScript string in the bootstrap; nothing else on the server reads it.
   */
  private final String dataSourceUrl;
  

  private final String configureYarnUrl;
  

  /**
   * Read only by the title bar, which receives both this full list and selectedConfig.
   */
  private final java.util.List<com.wellerix.reports.UtilizationReportConfig> configs;
  
  private final com.wellerix.reports.UtilizationReportConfig selectedConfig;
  
  /**
   * Writes the breadcrumb header through the base helper. It passes the translated report title,
   * menu items from CmfPath.UtilizationReport built from the same cluster, services, time range
   * and selected config, and the translated 'overview' label. These are followed by a null
   * argument, then the cluster, time range, configs and selected config, and the method ends by
   * writing a newline.
   */
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t("label.reports.utilization.title"), com.wellerix.server.web.cmf.CmfPath.UtilizationReport
      .getMenuItems(cluster, yarnService, impalaService, timeRange, selectedConfig), I18n.t("label.overview"), null, cluster, timeRange, configs, selectedConfig);
    jamonWriter.write("\n");
  }
}
