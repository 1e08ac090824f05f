/*
 * Renders the YARN utilization report page as HTML driven by Knockout bindings, followed by a
 * script that starts the client-side page module. The constructor copies every template argument
 * from the ImplData into final fields, after the base class has filled in its optional arguments.
 * child_render_4 writes the tab bar, the tab bodies and the inline client templates. It then
 * writes a require() call whose options object carries those fields, each escaped for the context
 * it lands in. __jamon_innerUnit__renderTitleBar uses the cluster, services, time range and
 * configs to build the breadcrumb title.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Template implementation that inherits the shared report layout and overrides two hooks: the page
 * body (child_render_4) and the title bar. All of its state is final and fixed at construction, so
 * each render of one instance writes output from the same inputs.
 */
public class UtilizationYarnPageImpl extends UtilizationReportsBaseImpl
  implements UtilizationYarnPage.Intf
{


  /**
   * Static so it can run inside the super(...) argument, before any instance exists. It returns
   * the same ImplData it was given, after the base class has filled in that class's optional
   * arguments.
   */
  protected static UtilizationYarnPage.ImplData __jamon_setOptionalArguments(UtilizationYarnPage.ImplData p_implData)
  {
    // The base version is called first so that inherited optional arguments are in place before
    // the base constructor reads them.
    UtilizationReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * Takes every page input from p_implData; nothing is computed here, and the getters' results are
   * stored as they are.
   */
  public UtilizationYarnPageImpl(TemplateManager p_templateManager, UtilizationYarnPage.ImplData p_implData)
  {
    // __jamon_setOptionalArguments is evaluated as the super argument, which orders it before the
    // base constructor and before the field copies below.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The copies run after super() returns, so the base constructor cannot see these fields.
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
   * Read only by the title bar, where it feeds both the breadcrumb menu items and the breadcrumb
   * call itself. The script's clusterName is taken from yarnService's own cluster, not from this
   * field.
   */
  private final DbCluster cluster;
  /**
   * May be null. When it is null, clusterName, yarnServiceName and yarnServiceId are left out of
   * the client options, and the title bar passes null to the menu-item builder.
   */
  private final DbService yarnService;
  /**
   * May be null. When it is null, only impalaServiceId is dropped from the client options.
   */
  private final DbService impalaService;
  /**
   * Passed to the page module as a JavaScript boolean literal. The markup's
   * isContainerMetricCollectionEnabled() binding decides between the "not configured" warning and
   * the CPU/memory tables on the utilization tab.
   */
  private final boolean isContainerMetricCollectionEnabled;
  private final boolean isAdmissionControlEnabled;
  /**
   * Serialized to JSON for the client and also passed to the breadcrumb builder.
   */
  private final TimeRange timeRange;
  private final String dataSourceUrl;
  /**
   * Used twice with different escaping: once inside a data-bind attribute in the warning, and once
   * as a single-quoted JavaScript string in the script.
   */
  private final String configureYarnUrl;
  /**
   * The full list of report configs goes only to the title bar. selectedConfig is also sent to the
   * client as JSON.
   */
  private final List<UtilizationReportConfig> configs;
  private final UtilizationReportConfig selectedConfig;

  /**
   * Writes the whole page body in one pass: the tab bar, the tab panels, the inline Knockout
   * templates, the ProdScript output for the page module and the bootstrapping script. Static text
   * and escaped values alternate, so any edit to a literal must keep tags and binding comments
   * balanced across the write calls.
   */
  @Override
  protected void child_render_4(final Writer jamonWriter) throws IOException
  {
    // The nav is hidden by inline style until the bindings run. The utilization tab is always
    // listed. The fairShare and contention tabs appear only when schedulerType() is 'FAIR', and
    // the capacity tab only when it is 'CAPACITY'; all three also need isPoolView().
    jamonWriter.write("<div class=\"report-page\">\n  <div class=\"page-header cmf-page-nav\" data-bind=\"visible: !loading() && !hasErrors()\" style=\"display: none\">\n    <ul class=\"nav nav-tabs report-sections-nav\">\n      <li data-bind=\"css: {active: selectedTab() === 'utilization'}\">\n        <a href=\"#\" data-bind=\"click: function() { activateTab('utilization'); }\"><span data-bind=\"i18n: 'ui.reports.utilization'\"></span></a>\n      </li>\n      <!-- ko if: schedulerType() === 'FAIR' -->\n      <li data-bind=\"css: {active: selectedTab() === 'fairShare'}, visible: isPoolView()\">\n        <a href=\"#\" data-bind=\"click: function() { activateTab('fairShare'); }\">");
    // Server-side labels are localized with I18n.t and HTML-escaped, because they are written as
    // element text.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.fairShareAllocations")), jamonWriter);
    jamonWriter.write("</a>\n      </li>\n      <!-- /ko -->\n      <!-- ko if: schedulerType() === 'CAPACITY' -->\n      <li data-bind=\"css: {active: selectedTab() === 'capacity'}, visible: isPoolView()\">\n        <a href=\"#\" data-bind=\"click: function() { activateTab('capacity'); }\">");
    // The capacity tab's link text is written with the same label key as the fair-share tab.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.fairShareAllocations")), jamonWriter);
    jamonWriter.write("</a>\n      </li>\n      <!-- /ko -->\n      <!-- ko if: schedulerType() === 'FAIR' -->\n      <li data-bind=\"css: {active: selectedTab() === 'contention'}, visible: isPoolView()\">\n        <a href=\"#\" data-bind=\"click: function() { activateTab('contention'); }\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.fairShareAllocationsDuringContention")), jamonWriter);
    // Each tab body below is guarded by a selectedTab() value, and these values must match the
    // strings passed to activateTab in the nav above. Messages are shown whenever loading has
    // finished, even when there are errors, while the tab bodies need both no loading and no
    // errors.
    jamonWriter.write("</a>\n      </li>\n      <!-- /ko -->\n    </ul>\n  </div>\n\n  <div class=\"container-fluid cui-overlay-container\" data-bind=\"css: { 'cui-loading-overlay': loading }\">\n    <!-- ko if: !loading() && messages().length > 0 -->\n      <!-- ko template:{name: 'tmpl-report-messages', data: {messages: messages} } --><!-- /ko -->\n    <!-- /ko -->\n\n    <!-- ko if: !loading() && !hasErrors() -->\n    <div data-bind=\"visible: !loading() && !hasErrors()\" style=\"display: none;\">\n        <!-- ko if: selectedTab() === 'utilization' && !isContainerMetricCollectionEnabled() -->\n          <div class=\"alert alert-warning alert-with-icon\">\n            <span data-bind=\"i18n: { key: 'ui.reports.error.yarnNotConfigured', html: true, args: '");
    // STRICT_HTML is used because the URL sits inside a single-quoted args string inside a
    // double-quoted data-bind attribute, so quote characters as well as markup characters must be
    // escaped.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(configureYarnUrl), jamonWriter);
    // The CPU and memory panels share one client template, tmpl-report-utilization-table, and
    // differ only in the data object bound to it (cpuData or memoryData).
    jamonWriter.write("' }\"></span>\n          </div>\n        <!-- /ko -->\n        <!-- ko if: selectedTab() === 'utilization' && isContainerMetricCollectionEnabled() -->\n          <div class=\"clearfix\">\n            <div class=\"report-column\">\n              <div class=\"metric-container panel panel-default\">\n                <div class=\"panel-heading\">\n                  <div class=\"panel-title\">\n                    ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.cpuUtilization")), jamonWriter);
    jamonWriter.write("\n                    <i class=\"fa fa-question-circle\" data-bind=\"popover: {content: $root.helpText('yarn.utilizationTab.cpu'), trigger: 'click'}\"></i>\n                  </div>\n                </div>\n                <!-- ko template:{name: 'tmpl-report-utilization-table', data: cpuData } --><!-- /ko -->\n              </div>\n            </div>\n            <div class=\"report-column\">\n              <div class=\"metric-container panel panel-default\">\n                <div class=\"panel-heading\">\n                  <div class=\"panel-title\">\n                    ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.memoryUtilization")), jamonWriter);
    // Help popovers are looked up by key through $root.helpText, so the key strings here must
    // exist in the client module's help text.
    jamonWriter.write("\n                    <i class=\"fa fa-question-circle\" data-bind=\"popover: {content: $root.helpText('yarn.utilizationTab.memory'), trigger: 'click'}\"></i>\n                  </div>\n                </div>\n                <!-- ko template:{name: 'tmpl-report-utilization-table', data: memoryData } --><!-- /ko -->\n              </div>\n            </div>\n          </div>\n        <!-- /ko -->\n\n        <!-- ko if: selectedTab() === 'fairShare' -->\n          <div class=\"report-column large\">\n            <div class=\"metric-container panel panel-default\">\n              <div class=\"panel-heading\">\n                <div class=\"panel-title\">\n                  ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.tenantCapacities")), jamonWriter);
    // The fairShare and capacity panels pass the same shareTenantsCollection and use different row
    // templates (tmpl-report-fair-share and tmpl-report-capacity), which read different tenant
    // fields.
    jamonWriter.write("\n                  <i class=\"fa fa-question-circle\"\n                    data-bind=\"popover: {content: $root.helpText('yarn.capacityPlanningTab'), trigger: 'click'}\"></i>\n                </div>\n              </div>\n              <!-- ko template:{name: 'tmpl-report-fair-share', data: {tenantsCollection: shareTenantsCollection} } --><!-- /ko -->\n            </div>\n          </div>\n        <!-- /ko -->\n\n        <!-- ko if: selectedTab() === 'capacity' -->\n          <div class=\"report-column large\">\n            <div class=\"metric-container panel panel-default\">\n              <div class=\"panel-heading\">\n                <div class=\"panel-title\">\n                  ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.tenantCapacities")), jamonWriter);
    // The contention tab renders one chart template twice, with resourceType set to 'cpu' and then
    // 'memory'. That string is passed to $root.getContentionChartData and
    // $root.getContentionChartOptions.
    jamonWriter.write("\n                  <i class=\"fa fa-question-circle\"\n                    data-bind=\"popover: {content: $root.helpText('yarn.capacityPlanningTab'), trigger: 'click'}\"></i>\n                </div>\n              </div>\n              <!-- ko template:{name: 'tmpl-report-capacity', data: {tenantsCollection: shareTenantsCollection} } --><!-- /ko -->\n            </div>\n          </div>\n        <!-- /ko -->\n\n        <!-- ko if: selectedTab() === 'contention' -->\n          <div class=\"report-column\">\n            <div class=\"metric-container panel panel-default\">\n              <div class=\"panel-heading\">\n                <div class=\"panel-title\">\n                  ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cpu")), jamonWriter);
    jamonWriter.write("\n                  <i class=\"fa fa-question-circle\"\n                    data-bind=\"popover: {content: $root.helpText('yarn.contentionTab.cpu'), trigger: 'click'}\"></i>\n                </div>\n              </div>\n              <div class=\"metric-body panel-body\">\n                <!-- ko template:{name: 'tmpl-report-fair-share-contention', data: {resourceType: 'cpu'} } --><!-- /ko -->\n              </div>\n            </div>\n          </div>\n          <div class=\"report-column\">\n            <div class=\"metric-container panel panel-default\">\n              <div class=\"panel-heading\">\n                <div class=\"panel-title\">\n                  ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.memory")), jamonWriter);
    // The text/html script blocks start here. Their id values are the template names referenced by
    // the ko template bindings above, so renaming either side breaks the binding. In the
    // utilization table, sorting defaults to 'difference' descending, so the tenants with the
    // largest unused capacity come first.
    jamonWriter.write("\n                  <i class=\"fa fa-question-circle\"\n                    data-bind=\"popover: {content: $root.helpText('yarn.contentionTab.memory'), trigger: 'click'}\"></i>\n                </div>\n              </div>\n              <div class=\"metric-body panel-body\">\n                <!-- ko template:{name: 'tmpl-report-fair-share-contention', data: {resourceType: 'memory'} } --><!-- /ko -->\n              </div>\n            </div>\n          </div>\n        <!-- /ko -->\n    </div>\n    <!-- ko component: downloadButtons --><!-- /ko -->\n    <!-- /ko -->\n\n  </div>\n</div>\n\n<script type=\"text/html\" id=\"tmpl-report-utilization-table\">\n<div data-bind=\"css: resourceType\" class=\"panel-body\">\n  <!-- ko template:{name: 'tmpl-report-yarn-utilization' } --><!-- /ko -->\n</div>\n  <table class=\"utilization-table table\" data-bind=\"css: resourceType, sortContext: tenantsCollection, defaultSort:'difference', defaultDirection:'desc', usePagination: true\">\n    <thead>\n      <tr>\n        <th data-bind=\"sortableColumn: 'name'\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.tenantName")), jamonWriter);
    // $index() % 2 === 1 highlights every second tenant (indexes 1, 3, 5 and so on). The detail
    // row uses the same test, so a tenant's summary row and its expandable row share one band. The
    // colspan of 5 matches the five header cells: name, allocation, utilization, unused capacity
    // and the chevron.
    jamonWriter.write("</th>\n        <th class=\"text-right\" data-bind=\"sortableColumn: 'allocation'\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.yarn.averageAllocation')}\">\n            <span data-bind=\"i18n: 'ui.reports.averageAllocation'\"></span>\n          </span><br/>\n          <small class=\"text-muted\"> (<span data-bind=\"text: units\"></span>)</small>\n        </th>\n        <th class=\"text-right\" data-bind=\"sortableColumn: 'utilization'\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.yarn.averageUtilization')}\">\n            <span data-bind=\"i18n: 'ui.reports.averageUtilization'\"></span>\n          </span><br/>\n          <small class=\"text-muted\"> (<span data-bind=\"text: units\"></span>)</small>\n        </th>\n        <th class=\"text-right\" data-bind=\"sortableColumn: 'difference'\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.yarn.unusedCapacity')}\">\n            <span data-bind=\"i18n: 'ui.reports.unusedCapacity'\"></span>\n          </span><br/>\n          <small class=\"text-muted\"> (<span data-bind=\"text: units\"></span>)</small>\n        </th>\n        <th>\n          <i class=\"cui-chevron\" data-bind=\"click: $root.toggleAllTenants.bind($root, tenantsCollection), css: {'cui-chevron-down': !tenantsCollection.allTenantsCollapsed()}\"></i>\n        </th>\n      </tr>\n    </thead>\n    <tbody data-bind=\"foreach: {data: tenantsCollection.paginator.currentItems, as: 'tenant'}\">\n      <tr data-bind=\"css: {highlight: $index() % 2 === 1}\">\n        <td data-bind=\"text: tenant.name\"></td>\n        <td class=\"text-right\" data-bind=\"text: tenant.formattedAllocation\"></td>\n        <td class=\"text-right\" data-bind=\"text: tenant.formattedUtilization\"></td>\n        <td class=\"text-right\" data-bind=\"text: tenant.formattedDifference\"></td>\n        <td>\n          <i class=\"cui-chevron\" data-bind=\"click: $root.toggleTenant.bind($root, tenant), css: {'cui-chevron-down': tenant.expanded}, visible: tenant.expandable\"></i>\n        </td>\n      </tr>\n      <tr class=\"detail-row\" data-bind=\"css: {collapsed: !tenant.expanded(), highlight: $index() % 2 === 1}\">\n        <td colspan=\"5\">\n          <div data-bind=\"slideVisible: tenant.expanded\">\n            <dl>\n              <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.maxPeakAllocationTime")), jamonWriter);
    // The peak-time entries pass the tenant's allocation or utilization metric to
    // $root.getFormattedMaxTimeForMetric, and offer an applications dropdown built from the
    // matching URL.
    jamonWriter.write("</dt>\n              <dd>\n                <span data-bind=\"text: $root.getFormattedMaxTimeForMetric(tenant.allocationMetric)\"></span>\n                <!-- ko template:{name: 'tmpl-report-time-dropdown', data: {applicationsUrl: maxAllocationApplicationsUrl} } --><!-- /ko -->\n              </dd>\n              <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.maxPeakUtilizationTime")), jamonWriter);
    // The time-series link is hidden through a visibility test but takes its href from
    // tenant.timeseriesUrl.
    jamonWriter.write("</dt>\n              <dd>\n                <span data-bind=\"text: $root.getFormattedMaxTimeForMetric(tenant.utilizationMetric)\"></span>\n                <!-- ko template:{name: 'tmpl-report-time-dropdown', data: {applicationsUrl: maxUtilizationApplicationsUrl}} --><!-- /ko -->\n              </dd>\n              <dt></dt>\n              <dd>\n                <a target=\"_blank\" data-bind=\"visible: timeseriesUrl !== null, attr: {href: tenant.timeseriesUrl}\"><small>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.viewTimeSeriesChart")), jamonWriter);
    // The overall summary bars take their percentage from overallPercentageMetric and their
    // displayed value from overallMetric. The statistic names 'mean', 'max' and 'avgOfDailyMax'
    // select the mean, the maximum and the average of daily maxima.
    jamonWriter.write("</small></a>\n              </dd>\n            </dl>\n            <div class=\"utilization-chart\" data-bind=\"chartColumns: $root.getUtilizationChartData(tenant.tenantInfo, $parent.resourceType),\n              chartOptions: $root.getUtilizationChartOptions(tenant.tenantInfo, $parent.resourceType)\">\n            </div>\n\n          </div>\n        </td>\n      </tr>\n    </tbody>\n  </table>\n  <div class=\"panel-footer\">\n    <!-- ko component: { name: 'cui-pagination', params: { paginator: tenantsCollection.paginator } } --><!-- /ko -->\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-report-yarn-utilization\">\n<div>\n  <dl class=\"dl-horizontal dl-utilization\">\n    <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.yarn.averageUtilization')}\"><span data-bind=\"i18n: 'ui.reports.averageUtilization'\"></span></dt>\n    <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {percentage: $root.getMetricValue(overallPercentageMetric, 'mean'), formattedValue: $root.getFormattedMetricValue(overallMetric, 'mean')} } --><!-- /ko --></dd>\n    <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.yarn.maxPeakUtilization')}\"><span data-bind=\"i18n: 'ui.reports.maxPeakUtilization'\"></span></dt>\n    <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {percentage: $root.getMetricValue(overallPercentageMetric, 'max'), formattedValue: $root.getFormattedMetricValue(overallMetric, 'max')} } --><!-- /ko --></dd>\n    <dt></dt>\n    <dd>\n      <span data-bind=\"text: $root.getFormattedMaxTimeForMetric(overallPercentageMetric)\"></span>\n      <!-- ko template:{name: 'tmpl-report-time-dropdown', data: {applicationsUrl: applicationsUrl} } --><!-- /ko -->\n    </dd>\n    <dt data-bind=\"tooltip: {title: $root.tooltipText(resourceType + '.yarn.averagePeakUtilization')}\"><span data-bind=\"i18n: 'ui.reports.averagePeakUtilization'\"></span></dt>\n    <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {percentage: $root.getMetricValue(overallPercentageMetric, 'avgOfDailyMax'), formattedValue: $root.getFormattedMetricValue(overallMetric, 'avgOfDailyMax')} } --><!-- /ko --></dd>\n    <dt></dt>\n    <dd data-bind=\"visible: timeseriesUrl !== null\">\n      <a target=\"_blank\" data-bind=\"attr: {href: timeseriesUrl}\"><small>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.viewTimeSeriesChart")), jamonWriter);
    // The fair-share table sorts by waitRatioDuringContention descending by default. Its unit
    // captions come from $root.cpuData and $root.memoryData, because this template's data holds
    // only tenantsCollection.
    jamonWriter.write("</small></a>\n    </dd>\n  </dl>\n</div>\n</script>\n\n\n<script type=\"text/html\" id=\"tmpl-report-fair-share\">\n  <table class=\"utilization-table table\" data-bind=\"sortContext: tenantsCollection, defaultSort:'waitRatioDuringContention', defaultDirection:'desc', usePagination: true\">\n    <thead>\n      <tr>\n        <th data-bind=\"sortableColumn: 'name'\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.tenantName")), jamonWriter);
    jamonWriter.write("</th>\n        <th class=\"text-right\" data-bind=\"sortableColumn: 'cpuSteadyFairShare'\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('yarn.cpuSteadyFairShare')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.cpuSteadyFairShare")), jamonWriter);
    jamonWriter.write("</span><br/>\n          <small class=\"text-muted\"> (<span data-bind=\"text: $root.cpuData.units\"></span>)</small>\n        </th>\n        <th class=\"text-right\" data-bind=\"sortableColumn: 'memorySteadyFairShare'\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('yarn.memorySteadyFairShare')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.memorySteadyFairShare")), jamonWriter);
    jamonWriter.write("</span><br/>\n          <small class=\"text-muted\"> (<span data-bind=\"text: $root.memoryData.units\"></span>)</small>\n        </th>\n        <th class=\"text-right\" data-bind=\"sortableColumn: 'waitRatioDuringContention'\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('yarn.waitRatioDuringContention')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.waitRatioDuringContention")), jamonWriter);
    // The contention template is a single chart element. The capacity table has the same layout as
    // the fair-share table, but shows guaranteed vcores and MB instead of steady fair shares.
    jamonWriter.write("</span>\n        </th>\n      </tr>\n    </thead>\n    <tbody data-bind=\"foreach: {data: tenantsCollection.paginator.currentItems, as: 'tenant'}\">\n      <tr data-bind=\"css: {highlight: $index() % 2 === 1}\">\n        <td data-bind=\"text: tenant.name\"></td>\n        <td class=\"text-right\" data-bind=\"text: tenant.formattedCpuSteadyFairShare\"></td>\n        <td class=\"text-right\" data-bind=\"text: tenant.formattedMemorySteadyFairShare\"></td>\n        <td class=\"text-right\" data-bind=\"text: tenant.formattedWaitRatioDuringContention\"></td>\n      </tr>\n    </tbody>\n  </table>\n  <div class=\"panel-footer\">\n    <!-- ko component: { name: 'cui-pagination', params: { paginator: tenantsCollection.paginator } } --><!-- /ko -->\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-report-fair-share-contention\">\n<div data-bind=\"chartColumns: $root.getContentionChartData(resourceType), chartOptions: $root.getContentionChartOptions(resourceType)\"></div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-report-capacity\">\n  <table class=\"utilization-table table\" data-bind=\"sortContext: tenantsCollection, defaultSort:'waitRatioDuringContention', defaultDirection:'desc', usePagination: true\">\n    <thead>\n      <tr>\n        <th data-bind=\"sortableColumn: 'name'\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.tenantName")), jamonWriter);
    jamonWriter.write("</th>\n        <th class=\"text-right\" data-bind=\"sortableColumn: 'guaranteedVcores'\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('yarn.guaranteedVcores')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.guaranteedVcores")), jamonWriter);
    jamonWriter.write("</span><br/>\n          <small class=\"text-muted\"> (<span data-bind=\"text: $root.cpuData.units\"></span>)</small>\n        </th>\n        <th class=\"text-right\" data-bind=\"sortableColumn: 'guaranteedMB'\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('yarn.guaranteedMB')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.guaranteedMB")), jamonWriter);
    jamonWriter.write("</span><br/>\n          <small class=\"text-muted\"> (<span data-bind=\"text: $root.memoryData.units\"></span>)</small>\n        </th>\n        <th class=\"text-right\" data-bind=\"sortableColumn: 'waitRatioDuringContention'\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('yarn.waitRatioDuringContention')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.waitRatioDuringContention")), jamonWriter);
    jamonWriter.write("</span>\n        </th>\n      </tr>\n    </thead>\n    <tbody data-bind=\"foreach: {data: tenantsCollection.paginator.currentItems, as: 'tenant'}\">\n      <tr data-bind=\"css: {highlight: $index() % 2 === 1}\">\n        <td data-bind=\"text: tenant.name\"></td>\n        <td class=\"text-right\" data-bind=\"text: tenant.formattedGuaranteedVcoresMetric\"></td>\n        <td class=\"text-right\" data-bind=\"text: tenant.formattedGuaranteedMBMetric\"></td>\n        <td class=\"text-right\" data-bind=\"text: tenant.formattedWaitRatioDuringContention\"></td>\n      </tr>\n    </tbody>\n  </table>\n  <div class=\"panel-footer\">\n    <!-- ko component: { name: 'cui-pagination', params: { paginator: tenantsCollection.paginator } } --><!-- /ko -->\n  </div>\n</script>\n\n");
    // ProdScript is rendered with the same module path that the require() call below loads, so the
    // two strings must stay in step. renderNoFlush leaves flushing to whoever owns the writer.
    ProdScript __jamon_thisTmpl = new ProdScript(getTemplateManager());
    __jamon_thisTmpl.renderNoFlush(jamonWriter, "cloudera/cmf/reports/UtilizationYarnPage");
    // The options object literal is assembled piece by piece. Every optional block below ends with
    // its own trailing comma, and the always-present isContainerMetricCollectionEnabled follows
    // it, so the literal stays valid whichever blocks are written.
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire(['cloudera/cmf/reports/UtilizationYarnPage'], function(UtilizationYarnPage) {\n  jQuery(function($) {\n    var page = new UtilizationYarnPage({\n        container: '.report-page',\n        dataSourceUrl: '");
    // Both URLs go inside single-quoted JavaScript strings, so they use JAVASCRIPT escaping rather
    // than HTML escaping.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(dataSourceUrl), jamonWriter);
    jamonWriter.write("',\n        configureYarnUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(configureYarnUrl), jamonWriter);
    jamonWriter.write("',\n        selectedConfig: ");
    // The config is serialized to JSON and written with NONE escaping, so it lands as a bare
    // object literal rather than a string. Its escaping is done only by Util.escapeForJS.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(selectedConfig))), jamonWriter);
    jamonWriter.write(",\n        ");
    // Example: with yarnService null and impalaService set, the options contain container,
    // dataSourceUrl, configureYarnUrl, selectedConfig, impalaServiceId, the two flags and
    // timeRange, with no cluster or YARN names.
    if(yarnService != null) {
      jamonWriter.write("\n          clusterName: \"");
      // The cluster name is read through yarnService.getCluster(), which is why this block depends
      // on yarnService rather than on the cluster field. The value goes inside a double-quoted
      // string and passes through both Util.escapeForJS and JAVASCRIPT escaping.
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(yarnService.getCluster().getName())), jamonWriter);
      jamonWriter.write("\",\n          yarnServiceName: \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(yarnService.getName())), jamonWriter);
      jamonWriter.write("\",\n          yarnServiceId: ");
      // The id is written bare, as a literal, not inside quotes.
      Escaping.HTML.write(StandardEmitter.valueOf(yarnService.getId()), jamonWriter);
      jamonWriter.write(",\n        ");
    }
    jamonWriter.write("\n        ");
    // This block is independent of the YARN block, so the Impala id can be present without any
    // YARN fields, and the reverse.
    if(impalaService != null) {
      jamonWriter.write("\n          impalaServiceId: ");
      Escaping.HTML.write(StandardEmitter.valueOf(impalaService.getId()), jamonWriter);
      jamonWriter.write(",\n        ");
    }
    // A Java boolean is written as true or false, which are also JavaScript literals, so HTML
    // escaping leaves them unchanged.
    jamonWriter.write("\n        isContainerMetricCollectionEnabled: ");
    Escaping.HTML.write(StandardEmitter.valueOf(isContainerMetricCollectionEnabled), jamonWriter);
    jamonWriter.write(",\n        isAdmissionControlEnabled: ");
    Escaping.HTML.write(StandardEmitter.valueOf(isAdmissionControlEnabled), jamonWriter);
    jamonWriter.write(",\n        timeRange: ");
    // timeRange is the last property and has no trailing comma, so it must remain last unless a
    // comma is added. Like selectedConfig, it is written as raw JSON.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(timeRange))), jamonWriter);
    jamonWriter.write("\n    });\n  });\n});\n</script>\n");
  }

  /**
   * Replaces the base title bar with breadcrumbs for the YARN utilization report, then writes a
   * newline.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter) throws IOException
  {
    // Builds the menu items from the cluster, both services, the time range and the selected
    // config. It passes them, with the localized report title and YARN subtitle, the cluster, the
    // time range and both the full and selected configs, to the inherited breadcrumb unit.
    __jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t("label.reports.utilization.title"), CmfPath.UtilizationReport.getMenuItems(cluster, yarnService, impalaService, timeRange, selectedConfig), I18n.t("label.reports.utilization.yarn"), null, cluster, timeRange, configs, selectedConfig);
    jamonWriter.write("\n");
  }


}
