/*
 * Renders the body and title bar of a utilization report page for the impala service, as a Jamon
 * template class that writes HTML straight to a Writer. The constructor copies every template
 * argument into final fields, and the two render overrides only read them. child_render_4 writes
 * Knockout-bound markup, three client-side text/html templates and an inline script. That script
 * builds a page object from the URLs, service ids, flags, selected config and time range held in
 * the fields. __jamon_innerUnit__renderTitleBar passes the cluster, services, time range and
 * configs to the shared breadcrumb renderer from the base class.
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
 * Page-specific part of the utilization report template: the base class supplies the surrounding
 * page and calls the two overrides below, while this class fills in the impala tabs and bootstrap
 * script.
 */
public class UtilizationImpalaPageImpl extends UtilizationReportsBaseImpl implements UtilizationImpalaPage.Intf
{


/**
 * Applies only the base template's optional-argument defaults, because this page declares none of
 * its own, and returns the same object so it can be used inline as a constructor argument.
 */
protected static UtilizationImpalaPage.ImplData __jamon_setOptionalArguments(UtilizationImpalaPage.ImplData p_implData)
{
  // Sets the inherited optional arguments to their defaults before the base constructor reads
  // them.
  UtilizationReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
  return p_implData;
}
  /**
   * Stores every argument from the impl data once; the renders only read these final fields, so
   * one instance writes the same page on each call.
   */
  public UtilizationImpalaPageImpl(TemplateManager p_templateManager, UtilizationImpalaPage.ImplData p_implData)
  {
    // The defaults must be filled in before super runs, and super must come first in a
    // constructor, so the defaulting call is nested inside the super argument.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    yarnService = p_implData.getYarnService();
    impalaService = p_implData.getImpalaService();
    isContainerMetricCollectionEnabled = p_implData.getIsContainerMetricCollectionEnabled();
    isAdmissionControlEnabled = p_implData.getIsAdmissionControlEnabled();
    timeRange = p_implData.getTimeRange();
    dataSourceUrl = p_implData.getDataSourceUrl();
    configureImpalaUrl = p_implData.getConfigureImpalaUrl();
    configs = p_implData.getConfigs();
    selectedConfig = p_implData.getSelectedConfig();
  }

  /**
   * Used only by the title bar, both for its breadcrumb menu and as a direct breadcrumb argument.
   */
  private final DbCluster cluster;
  /**
   * May be null; the bootstrap script leaves out yarnServiceId entirely in that case.
   */
  private final DbService yarnService;
  /**
   * May be null; impalaServiceId is then left out of the bootstrap script the same way.
   */
  private final DbService impalaService;
  /**
   * Written into the script as a bare true or false literal.
   */
  private final boolean isContainerMetricCollectionEnabled;
  private final boolean isAdmissionControlEnabled;
  /**
   * Used twice: serialized to JSON for the page script and passed to the title bar breadcrumbs.
   */
  private final TimeRange timeRange;
  /**
   * Emitted inside a single-quoted script string, hence the JavaScript escaping at the write site.
   */
  private final String dataSourceUrl;
  private final String configureImpalaUrl;
  /**
   * Read only by the title bar, which gets both this list and the selected entry.
   */
  private final List<UtilizationReportConfig> configs;
  /**
   * Serialized to JSON for the page script and also handed to the title bar.
   */
  private final UtilizationReportConfig selectedConfig;
  /**
   * Writes the page body in fixed order: tab bar, loading and message area, the three tab panels,
   * the text/html templates those panels reference by id, the script include, and finally the
   * inline script that creates the client page object. Translated labels come from I18n.t and are
   * HTML-escaped; everything else is literal markup.
   */
  @Override
  protected void child_render_4(Writer jamonWriter) throws IOException
  {
    // The tab bar starts hidden with display none and is shown by Knockout only once loading() is
    // false and hasErrors() is false; the memory tab link is also hidden unless isPoolView() is
    // true.
    jamonWriter.write("<div class=\"report-page\">\n  <div class=\"page-header cmf-page-nav\" data-bind=\"visible: !loading() && !hasErrors()\" style=\"display: none\">\n    <ul class=\"nav nav-tabs\">\n      <li data-bind=\"css: {active: selectedTab() === 'overview'}\">\n        <a href=\"#\" data-bind=\"click: function() { activateTab('overview'); }\">");
    // Each I18n label is HTML-escaped as element text, so any markup in a translation shows as
    // text.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.queries")), jamonWriter);
    jamonWriter.write("</a>\n      </li>\n      <li data-bind=\"css: {active: selectedTab() === 'memory'}\">\n        <a href=\"#\" data-bind=\"click: function() { activateTab('memory'); }, visible: isPoolView()\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.peakMemoryUsage")), jamonWriter);
    jamonWriter.write("</a>\n      </li>\n      <li data-bind=\"css: {active: selectedTab() === 'spill'}\">\n        <a href=\"#\" data-bind=\"click: function() { activateTab('spill'); }\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.memorySpilled")), jamonWriter);
    // Messages appear only after loading ends and only if the list is non-empty; the content block
    // below needs loading done and no errors. The overview and spill panels use ko if, so they are
    // absent from the DOM when their tab is not selected.
    jamonWriter.write("</a>\n      </li>\n    </ul>\n  </div>\n\n  <div class=\"container-fluid cui-overlay-container\" data-bind=\"css: { 'cui-loading-overlay': loading }\">\n    <!-- ko if: !loading() && messages().length > 0 -->\n      <!-- ko template:{name: 'tmpl-report-messages', data: {messages: messages} } --><!-- /ko -->\n    <!-- /ko -->\n\n    <!-- ko if: !loading() && !hasErrors()-->\n    <div data-bind=\"visible: !loading() && !hasErrors()\" style=\"display: none;\">\n        <!-- ko if: selectedTab() === 'overview' -->\n          <div class=\"report-column large impala-memory-container\">\n            <div class=\"metric-container panel panel-default\">\n              <div class=\"panel-heading\">\n                <div class=\"panel-title\">\n                  ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.queries")), jamonWriter);
    // The queries panel body comes from the tmpl-report-impala-queries template written further
    // down, rendered against the root view model.
    jamonWriter.write("\n                  <i class=\"fa fa-question-circle\"\n                    data-bind=\"popover: {content: $root.helpText('impala.overviewTab'), trigger: 'click'}\"></i>\n                </div>\n              </div>\n              <!-- ko template:{name: 'tmpl-report-impala-queries' } --><!-- /ko -->\n            </div>\n          </div>\n        <!-- /ko -->\n        <div class=\"report-column large impala-memory-container\" data-bind=\"visible: selectedTab() === 'memory'\" style=\"display: none;\">\n          <div class=\"metric-container panel panel-default memory\">\n            <div class=\"panel-heading\">\n              <div class=\"panel-title\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.summary")), jamonWriter);
    // The memory panels use visible bindings instead of ko if, so they stay in the DOM, hidden,
    // while another tab is active. The summary panel passes overallData as data, the same shape
    // each tenant gets below.
    jamonWriter.write("\n                <i class=\"fa fa-question-circle\"\n                   data-bind=\"popover: {content: $root.helpText('impala.memoryTab'), trigger: 'click'}\"></i>\n              </div>\n            </div>\n            <div class=\"metric-body panel-body\">\n            <!-- ko template:{name: 'tmpl-report-impala-memory', data: {data: overallData} } --><!-- /ko -->\n            </div>\n          </div>\n        </div>\n        <div class=\"report-column large impala-memory-container\" data-bind=\"visible: selectedTab() === 'memory'\" style=\"display: none;\">\n          <div class=\"metric-container panel panel-default memory\">\n            <div class=\"panel-heading\">\n              <div class=\"panel-title\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.utilizationByTenant")), jamonWriter);
    // One memory section per entry in memoryTenants, each passed as data to the shared memory
    // template. The spill section loops spillTenants, but its template reads the foreach alias
    // tenant directly rather than a data parameter.
    jamonWriter.write("</div>\n            </div>\n            <div class=\"metric-body panel-body\">\n              <!-- ko foreach: {data: memoryTenants, as: 'tenant'} -->\n                <h3 data-bind=\"text: tenant.displayName\"></h3>\n                <!-- ko template:{name: 'tmpl-report-impala-memory', data: {data: tenant} } --><!-- /ko -->\n              <!-- /ko -->\n            </div>\n          </div>\n        </div>\n        <!-- ko if: selectedTab() === 'spill' -->\n          <div class=\"report-column \">\n            <div class=\"metric-container spilled-memory-container panel panel-default\">\n              <div class=\"panel-heading\">\n                <div class=\"panel-title\">\n                  ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.memorySpilled")), jamonWriter);
    // The download buttons component sits inside the no-errors block, so it is hidden whenever
    // errors exist. Next comes the memory template, which reads every value through data, so it
    // works for overallData and for a single tenant alike.
    jamonWriter.write("\n                  <i class=\"fa fa-question-circle\"\n                    data-bind=\"popover: {content: $root.helpText('impala.spillTab'), trigger: 'click'}\"></i>\n                </div>\n              </div>\n              <div class=\"metric-body panel-body\">\n                  <!-- ko foreach: {data: spillTenants, as: 'tenant'} -->\n                    <h4 data-bind=\"text: tenant.displayName\"></h4>\n                    <!-- ko template:{name: 'tmpl-report-impala-spill' } --><!-- /ko -->\n                  <!-- /ko -->\n              </div>\n            </div>\n          </div>\n        <!-- /ko -->\n    </div>\n    <!-- ko component: downloadButtons --><!-- /ko -->\n    <!-- /ko -->\n\n  </div>\n</div>\n\n<script type=\"text/html\" id=\"tmpl-report-impala-memory\">\n<div class=\"row-fluid keep\">\n  <div class=\"col-sm-6 span6 reserved\">\n    <h4 class=\"text-center\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.maxReservedMemory")), jamonWriter);
    jamonWriter.write("</h4>\n    <dl class=\"dl-horizontal dl-utilization\">\n      <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.peakAllocationTime')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.peakAllocationTime")), jamonWriter);
    // Shows when the reserved peak happened, plus a dropdown built from the URL listing queries
    // around that peak.
    jamonWriter.write("</dt>\n      <dd>\n        <span data-bind=\"text: $root.getFormattedMaxTimeForMetric(data.reservedMetric)\"></span>\n        <!-- ko template:{name: 'tmpl-report-time-dropdown', data: {queriesUrl: data.maxReservedQueriesUrl} } --><!-- /ko -->\n      </dd>\n      <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.maxReservedMemory')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.maxReservedMemory")), jamonWriter);
    // Each bar takes a preformatted value and a percentage; here the percentage is the precomputed
    // data.reservedPercentile.
    jamonWriter.write("</dt>\n      <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: $root.getFormattedMetricValue(data.reservedMetric, 'max'), percentage: data.reservedPercentile} } --><!-- /ko --></dd>\n      <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.utilizedAtMaxReserved')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.utilizedAtMaxReserved")), jamonWriter);
    // The second bar takes its percentage from the metric itself through getMetricValue. The chart
    // link is hidden when reservedTimeseriesUrl is null, so a missing chart leaves an empty row.
    jamonWriter.write("</dt>\n      <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: $root.getFormattedMetricValue(data.reservedMetric, 'utilizedWhenMaxReserved'), percentage: $root.getMetricValue(data.reservedMetric, 'utilizedPercentageWhenMaxReserved') } } --><!-- /ko --></dd>\n      <dt></dt>\n      <dd>\n        <a target=\"_blank\" data-bind=\"visible: data.reservedTimeseriesUrl !== null, attr: {href: data.reservedTimeseriesUrl}\"><small>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.viewTimeSeriesChart")), jamonWriter);
    jamonWriter.write("</small></a>\n      </dd>\n    </dl>\n    <span data-bind=\"tooltip: {title: $root.tooltipText('impala.distributionAllocatedByImpalad')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.distributionAllocatedByImpalad")), jamonWriter);
    // The histogram container carries which tenant it belongs to, an empty string when data.name
    // is falsy as for overallData, and which histogram key to plot.
    jamonWriter.write("</span>\n    <div\n      class=\"plot-container impala-histogram-container\"\n      data-bind=\"attr: {'data-tenant': data.name || '', 'data-histogram': 'reservedHistogram'}\"\n      data-title=\"");
    // This label lands inside a double-quoted data-title attribute and is written with Jamon's
    // strict HTML escaping rather than the plain one used for element text.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.distributionAllocatedByImpalad")), jamonWriter);
    jamonWriter.write("\">\n    </div>\n  </div>\n  <div class=\"col-sm-6 span6 utilized\">\n    <h4 class=\"text-center\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.maxUtilizedMemory")), jamonWriter);
    // The utilized column mirrors the reserved one with the two metrics swapped: peak usage time,
    // maximum utilized, and reserved at that moment.
    jamonWriter.write("</h4>\n    <dl class=\"dl-horizontal dl-utilization\">\n      <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.peakUsageTime')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.peakUsageTime")), jamonWriter);
    jamonWriter.write("</dt>\n      <dd>\n        <span data-bind=\"text: $root.getFormattedMaxTimeForMetric(data.utilizedMetric)\"></span>\n        <!-- ko template:{name: 'tmpl-report-time-dropdown', data: {queriesUrl: data.maxUtilizedQueriesUrl} } --><!-- /ko -->\n      </dd>\n      <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.maxUtilizedMemory')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.maxUtilizedMemory")), jamonWriter);
    jamonWriter.write("</dt>\n      <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: $root.getFormattedMetricValue(data.utilizedMetric, 'max'), percentage: data.utilizedPercentile} } --><!-- /ko --></dd>\n      <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.reservedAtMaxUtilized')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.reservedAtMaxUtilized")), jamonWriter);
    // Reserved-at-max-utilized reads reservedWhenMaxUtilized and its percentage from the utilized
    // metric, the inverse of the pairing in the reserved column.
    jamonWriter.write("</dt>\n      <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: $root.getFormattedMetricValue(data.utilizedMetric, 'reservedWhenMaxUtilized'), percentage: $root.getMetricValue(data.utilizedMetric, 'reservedPercentageWhenMaxUtilized') } } --><!-- /ko --></dd>\n      <dt></dt>\n      <dd>\n        <a target=\"_blank\" data-bind=\"visible: data.utilizedTimeseriesUrl !== null, attr: {href: data.utilizedTimeseriesUrl}\"><small>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.viewTimeSeriesChart")), jamonWriter);
    jamonWriter.write("</small></a>\n      </dd>\n    </dl>\n    <span data-bind=\"tooltip: {title: $root.tooltipText('impala.distributionUtilizedByImpalad')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.distributionUtilizedByImpalad")), jamonWriter);
    jamonWriter.write("</span>\n    <div\n      class=\"plot-container impala-histogram-container\"\n      data-bind=\"attr: {'data-tenant': data.name || '', 'data-histogram': 'utilizedHistogram'}\"\n      data-title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.distributionUtilizedByImpalad")), jamonWriter);
    // The spill template's average spill bar is always shown and passes hidePercentage, so only
    // the formatted amount appears beside the bar.
    jamonWriter.write("\">\n    </div>\n  </div>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-report-impala-spill\">\n<dl class=\"dl-horizontal dl-utilization\">\n  <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.avgSpilledMemory')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.avgSpilledMemory")), jamonWriter);
    jamonWriter.write("</dt>\n  <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: tenant.formattedAvgSpilled, percentage: tenant.avgSpillPercentage, class: 'spill', hidePercentage: true} } --><!-- /ko --></dd>\n  <!-- ko if: $root.isPoolView() -->\n    <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.maxSpilledMemory')}\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.impala.maxSpilledMemory")), jamonWriter);
    // Maximum spill and its peak time appear only in pool view; the peak time and the chart link
    // also require maxSpillPercentage above zero, so tenants that never spilled show just the
    // average.
    jamonWriter.write("</dt>\n    <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: tenant.formattedMaxSpilled, percentage: tenant.maxSpillPercentage, class: 'spill', hidePercentage: true} } --><!-- /ko --></dd>\n    <!-- ko if: tenant.maxSpillPercentage > 0 -->\n      <dt></dt>\n      <dd>\n        <span data-bind=\"text: $root.getFormattedMaxTimeForMetric(tenant.spilledMetric)\"></span>\n        <!-- ko template:{name: 'tmpl-report-time-dropdown', data: {queriesUrl: tenant.maxSpilledQueriesUrl} } --><!-- /ko -->\n      </dd>\n    <!-- /ko -->\n  <!-- /ko -->\n  <!-- ko if: tenant.maxSpillPercentage > 0 -->\n    <dt></dt>\n    <dd>\n      <a target=\"_blank\" data-bind=\"visible: tenant.spilledTimeseriesUrl !== null, attr: {href: tenant.spilledTimeseriesUrl}\"><small>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.viewTimeSeriesChart")), jamonWriter);
    // The query breakdown sits inside a totalQueries > 0 check, which also keeps each percentage,
    // 100 * count / total, from dividing by zero; 40 successful of 50 total gives 80. The tenant
    // table starts sorted by totalQueries descending, is paginated, and marks odd rows. A count
    // shows as a link when above zero and as plain text when exactly zero, so a value that is
    // neither, such as null, shows nothing.
    jamonWriter.write("</small></a>\n    </dd>\n  <!-- /ko -->\n</dl>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-report-impala-queries\">\n<div class=\"panel-body\">\n<div class=\"row-fluid keep\">\n  <div class=\"col-sm-6 span6\">\n    <dl class=\"dl-horizontal dl-utilization\">\n      <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.totalQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.totalQueries'\"></span></dt>\n      <dd><a target=\"_blank\" data-bind=\"text: overallData.totalQueries, attr: {href: overallData.totalQueriesUrl}\"></a></dd>\n      <!-- ko if: overallData.totalQueries > 0 -->\n        <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.waitTime.hourlyAverage')}\"><span data-bind=\"i18n: 'ui.reports.impala.waitTime.hourlyAverage'\"></span></dt>\n        <dd data-bind=\"text: $root.getFormattedMetricValue(overallData.averageWaitTimeMetric, 'mean')\"></dd>\n      <!-- /ko -->\n    </dl>\n  </div>\n  <!-- ko if: overallData.totalQueries > 0 -->\n    <div class=\"col-sm-6 span6\">\n      <dl class=\"dl-horizontal dl-utilization\">\n        <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.successfulQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.successfulQueries'\"></span></dt>\n        <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: overallData.successfulQueries, percentage: 100 * overallData.successfulQueries / overallData.totalQueries, class: 'successful', url: overallData.successfulQueriesUrl} } --><!-- /ko --></dd>\n        <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.oomQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.oomQueries'\"></span></dt>\n        <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: overallData.oomQueries, percentage: 100 * overallData.oomQueries / overallData.totalQueries, class: 'oom', url: overallData.oomQueriesUrl} } --><!-- /ko --></dd>\n        <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.timedOutQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.timedOutQueries'\"></span></dt>\n        <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: overallData.timedOutQueries, percentage: 100 * overallData.timedOutQueries / overallData.totalQueries, class: 'timed-out', url: overallData.timedOutQueriesUrl} } --><!-- /ko --></dd>\n        <dt data-bind=\"tooltip: {title: $root.tooltipText('impala.rejectedQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.rejectedQueries'\"></span></dt>\n        <dd><!-- ko template:{name: 'tmpl-report-horizontal-bar', data: {formattedValue: overallData.rejectedQueries, percentage: 100 * overallData.rejectedQueries / overallData.totalQueries, class: 'rejected', url: overallData.rejectedQueriesUrl} } --><!-- /ko --></dd>\n      </dl>\n    </div>\n  <!-- /ko -->\n</div>\n</div>\n\n  <table class=\"utilization-table table\" data-bind=\"sortContext: tenantsCollection, defaultSort:'totalQueries', defaultDirection:'desc', usePagination: true\">\n    <thead>\n      <tr>\n        <th data-bind=\"sortableColumn: 'name'\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reports.tenantName")), jamonWriter);
    jamonWriter.write("</th>\n        <th data-bind=\"sortableColumn: 'totalQueries'\" class=\"text-right\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('impala.totalQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.totalQueries'\"></span></span>\n        </th>\n        <th data-bind=\"sortableColumn: 'successfulQueries'\" class=\"text-right\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('impala.successfulQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.successfulQueries'\"></span></span>\n        </th>\n        <th data-bind=\"sortableColumn: 'oomQueries'\" class=\"text-right\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('impala.oomQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.oomQueries'\"></span></span>\n        </th>\n        <th data-bind=\"sortableColumn: 'timedOutQueries'\" class=\"text-right\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('impala.timedOutQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.timedOutQueries'\"></span></span>\n        </th>\n        <th data-bind=\"sortableColumn: 'rejectedQueries'\" class=\"text-right\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('impala.rejectedQueries')}\"><span data-bind=\"i18n: 'ui.reports.impala.rejectedQueries'\"></span></span>\n        </th>\n        <th data-bind=\"sortableColumn: 'averageWaitTime'\" class=\"text-right\">\n          <span data-bind=\"tooltip: {title: $root.tooltipText('impala.waitTime.hourlyAverage')}\"><span data-bind=\"i18n: 'ui.reports.impala.waitTime.hourlyAverage'\"></span></span>\n        </th>\n      </tr>\n    </thead>\n    <tbody data-bind=\"foreach: {data: tenantsCollection.paginator.currentItems, as: 'tenant'}\">\n      <tr data-bind=\"css: {highlight: $index() % 2 === 1}\">\n        <td data-bind=\"text: tenant.displayName\"></td>\n        <td class=\"text-right\">\n          <a target=\"_blank\" data-bind=\"text: tenant.totalQueries, attr: {href: totalQueriesUrl}, visible: tenant.totalQueries > 0\"></a>\n          <span data-bind=\"text: tenant.totalQueries, visible: tenant.totalQueries === 0\"></span>\n        </td>\n        <td class=\"text-right\">\n          <a target=\"_blank\" data-bind=\"text: tenant.successfulQueries, attr: {href: successfulQueriesUrl}, visible: tenant.successfulQueries > 0\"></a>\n          <span data-bind=\"text: tenant.successfulQueries, visible: tenant.successfulQueries === 0\"></span>\n        </td>\n        <td class=\"text-right\">\n          <a target=\"_blank\" data-bind=\"text: tenant.oomQueries, attr: {href: oomQueriesUrl}, visible: tenant.oomQueries > 0\"></a>\n          <span data-bind=\"text: tenant.oomQueries, visible: tenant.oomQueries === 0\"></span>\n        </td>\n        <td class=\"text-right\">\n          <a target=\"_blank\" data-bind=\"text: tenant.timedOutQueries, attr: {href: timedOutQueriesUrl}, visible: tenant.timedOutQueries > 0\"></a>\n          <span data-bind=\"text: tenant.timedOutQueries, visible: tenant.timedOutQueries === 0\"></span>\n        </td>\n        <td class=\"text-right\">\n          <a target=\"_blank\" data-bind=\"text: tenant.rejectedQueries, attr: {href: rejectedQueriesUrl}, visible: tenant.rejectedQueries > 0\"></a>\n          <span data-bind=\"text: tenant.rejectedQueries, visible: tenant.rejectedQueries === 0\"></span>\n        </td>\n        <td class=\"text-right\">\n          <span data-bind=\"text: tenant.formattedAverageWaitTime\"></span>\n        </td>\n      </tr>\n    </tbody>\n  </table>\n  <div class=\"panel-footer\">\n    <!-- ko component: { name: 'cui-pagination', params: { paginator: tenantsCollection.paginator } } --><!-- /ko -->\n  </div>\n</script>\n\n");

// Writes the include for the same module path that the inline script requires next; renderNoFlush
// writes without flushing the output.
ProdScript prodScript = new ProdScript(getTemplateManager());
prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/reports/UtilizationImpalaPage");
    // The page object is built on DOM ready and given the .report-page selector, matching the
    // outer div written at the start of this method.
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire(['cloudera/cmf/reports/UtilizationImpalaPage'], function(UtilizationImpalaPage) {\n  jQuery(function($) {\n    var page = new UtilizationImpalaPage({\n        container: '.report-page',\n        dataSourceUrl: '");
    // Both URLs sit inside single-quoted script string literals, so they get JavaScript escaping
    // rather than HTML escaping.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(dataSourceUrl), jamonWriter);
    jamonWriter.write("',\n        configureImpalaUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(configureImpalaUrl), jamonWriter);
    jamonWriter.write("',\n        selectedConfig: ");
    // The config becomes JSON, goes through Util.escapeForJS, and is written with no further
    // escaping, because it is placed as a bare object literal, not inside quotes.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(selectedConfig))), jamonWriter);
    jamonWriter.write(",\n        ");
     // Each optional key is written with its own trailing comma and sits between required keys, so
     // leaving it out still yields a valid object literal; the page object then sees no
     // yarnServiceId property at all.
     if (yarnService != null) { 
    jamonWriter.write("\n          yarnServiceId: ");
    // The id is written unquoted, so its text becomes a script expression rather than a string.
    Escaping.HTML.write(StandardEmitter.valueOf(yarnService.getId()), jamonWriter);
    jamonWriter.write(",\n        ");
     } 
    jamonWriter.write("\n        ");
     // Same pattern as the service check above: with no impala service the impalaServiceId key is
     // simply absent.
     if (impalaService != null) { 
    jamonWriter.write("\n          impalaServiceId: ");
    Escaping.HTML.write(StandardEmitter.valueOf(impalaService.getId()), jamonWriter);
    jamonWriter.write(",\n        ");
     } 
    jamonWriter.write("\n        isContainerMetricCollectionEnabled: ");
    // valueOf turns the booleans into the text true or false, which the script reads as boolean
    // literals.
    Escaping.HTML.write(StandardEmitter.valueOf(isContainerMetricCollectionEnabled), jamonWriter);
    jamonWriter.write(",\n        isAdmissionControlEnabled: ");
    Escaping.HTML.write(StandardEmitter.valueOf(isAdmissionControlEnabled), jamonWriter);
    jamonWriter.write(",\n        timeRange: ");
    // The time range is the last key, written without a trailing comma, and is encoded the same
    // way as the selected config.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(timeRange))), jamonWriter);
    jamonWriter.write("\n    });\n  });\n});\n</script>\n");
  }
  /**
   * Writes the title bar through the base breadcrumb renderer: report title, menu items built from
   * cluster, both services, time range and selected config, then the impala page label, a null
   * argument, and the cluster, range, config list and selection again; a newline follows.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter) throws IOException
  {
    __jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t("label.reports.utilization.title"), CmfPath.UtilizationReport.getMenuItems(cluster, yarnService, impalaService, timeRange, selectedConfig), I18n.t("label.reports.utilization.impala"), null, cluster, timeRange, configs, selectedConfig);
    jamonWriter.write("\n");
  }
}
