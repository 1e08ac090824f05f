/*
 * Renders the chart-builder search form as HTML into a caller-supplied Writer. The form has a
 * query textarea with build, suggestion and save controls, a time range and chart type bar, a
 * facet list and a collapsible options panel. renderNoFlush writes the page from top to bottom. It
 * hands sections to the protected inner-unit methods and to the TimeRangeSelection,
 * ChartTypeSelector and DataGranularitySelector templates, all of which write into the same Writer
 * in call order. The instance keeps only mode, read in the constructor; a dashboard-authority flag
 * is read once per render. Every translated string passes through Jamon escaping, and the markup
 * carries Knockout data-bind attributes, so element ids and binding names form a contract with
 * client-side script.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TimeRangeSelection;

/**
 * Each instance is bound to one ImplData, and mode is fixed when it is built, so rendering under a
 * different mode needs a new instance.
 */
public class ChartsSearchImpl extends
  org.jamon.AbstractTemplateImpl implements ChartsSearch.Intf
{

  /**
   * No optional arguments are declared, so the data is returned unchanged. The method is static
   * because the constructor calls it inside the super(...) argument, before the instance exists.
   */
  protected static ChartsSearch.ImplData __jamon_setOptionalArguments(ChartsSearch.ImplData p_implData)
  {
    return p_implData;
  }

  /**
   * Takes the template manager, which later sub-templates reuse, and the argument holder that
   * supplies mode.
   */
  public ChartsSearchImpl(org.jamon.TemplateManager p_templateManager, ChartsSearch.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // mode may be null or empty. renderNoFlush tests both cases, so no normalising happens here.
    mode = p_implData.getMode();
  }

  /**
   * Writes the whole form without flushing, so the caller owns the Writer and decides when to
   * flush. An IOException from any write ends output partway, and whatever markup was already
   * written stays in the Writer.
   */
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // Read once per render. When false, the Save button markup is not written at all, rather than
    // being hidden on the client.
    final boolean hasDashboardsAuthority = ViewUtils.isDashboardUser();
    jamonWriter
      .write("<div class=\"form-group\">\n  <div class=\"row-fluid keep clearfix\">\n    <div class=\"col-sm-8 span8\">\n        <textarea class=\"form-control input-block-level tsqueryInput\" data-bind=\"value: tsquery, valueUpdate: 'afterkeydown'\" placeholder=\"");
    // Text that sits inside a double-quoted attribute, like this placeholder, goes through
    // STRICT_HTML. Text between tags goes through HTML. The whole file keeps that pairing.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(
        "label.enterTimeSeriesQuery",
        "SELECT cpu_percent, physical_memory_used WHERE category=host")), jamonWriter);
    // The question-mark icon calls toggleChartsExamples on the bound view model. The title becomes
    // its tooltip.
    jamonWriter
      .write("\"></textarea>\n    </div>\n\n    <div class=\"col-sm-4 span4\">\n      <div class=\"pull-right showTooltip\" data-bind=\"click: toggleChartsExamples\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartsExamples.toggleChartExamples")), jamonWriter);
    jamonWriter
      .write("\">\n        <i class=\"text-muted fa fa-question-circle\"></i>\n      </div>\n\n      <button class=\"btn btn-primary\" data-bind=\"click: handleClick\">");
    // The label is element text, so the plain HTML escaping is used. The click runs handleClick on
    // the view model.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.buildChart")), jamonWriter);
    jamonWriter.write("</button>\n\n      ");
    // The test "".equals(mode) cannot throw on null because the literal is the receiver. For
    // example, mode "" or null renders the recent-queries dropdown, and any other string skips it.
    if ("".equals(mode) || mode == null) {
      // The css binding adds the disabled class while recentList() is empty, so the toggle cannot
      // open an empty menu.
      jamonWriter
        .write("\n      <div class=\"inlineBlock btn-group alignRight\">\n        <button class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\" data-bind=\"css: { disabled: !recentList().length }\">\n          ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
        .t("label.form.suggestions")), jamonWriter);
      jamonWriter
        .write(" <span class=\"caret\"></span>\n        </button>\n        <ul class=\"dropdown-menu\">\n            <li class=\"dropdown-header nav-header\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
        .t("label.recent")), jamonWriter);
      // Knockout's containerless foreach writes one link per recent entry. The click is bound to
      // $root, so handleRecentClick runs with the root view model as this, not the entry.
      jamonWriter
        .write("</li>\n            <!-- ko foreach: recentList -->\n            <li><a data-bind=\"text: $data, click: $root.handleRecentClick.bind($root)\"></a></li>\n            <!-- /ko -->\n        </ul>\n      </div>\n      ");
    }
    jamonWriter.write("\n\n      ");
    if (hasDashboardsAuthority) {
      // The button is written already disabled, and the attr binding enables it only once
      // hasTsQuery() is true. It stays unusable until the Knockout bindings are applied.
      jamonWriter
        .write("\n        <button class=\"btn btn-default save-plot-button\" disabled=\"true\" data-bind=\"click: saveChart, attr: {disabled: !hasTsQuery()}\">\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
        .t("label.save")), jamonWriter);
      jamonWriter.write("\n        </button>\n      ");
    }
    // The spinner is written hidden, and client-side script is left to show it.
    jamonWriter
      .write("\n      <i class=\"charts-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n    </div>\n  </div>\n");
    // Only an empty mode skips this row. A null mode makes the test true, so null renders both
    // this row and the recent dropdown. The value "" renders only the dropdown, and any other
    // value renders only this row.
    if (!"".equals(mode)) {
      // The inline display:none keeps the row hidden until Knockout's visible binding sees at
      // least one entry in contextKeyValues.
      jamonWriter
        .write("\n  <div data-bind=\"visible: contextKeyValues().length > 0\" style=\"display: none\">\n    <span class=\"showTooltip\" data-placement=\"bottom\" rel=\"tooltip\" title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
        .t("label.unboundVariables.tooltip")), jamonWriter);
      jamonWriter
        .write("\">\n        <!-- ko foreach: contextKeyValues -->\n        <strong data-bind=\"text: name\"></strong> = <strong data-bind=\"text: value\"></strong>&nbsp;\n        <!-- /ko -->\n        <i aria-hidden=\"true\" class=\"fa fa-question-circle\"></i>\n    </span>\n  </div>\n");
    }

    jamonWriter.write("\n</div>\n\n<div class=\"pills-container\">\n    ");
    // The show/hide options links are written before the pull-right time range, inside the same
    // pills container.
    __jamon_innerUnit__additionalOptionsButtons(jamonWriter);
    jamonWriter.write("\n    <div class=\"pull-right\">\n      ");
    // A new sub-template that shares this template's manager renders inline into the same writer,
    // so its markup lands exactly between the surrounding writes.
    final TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter
      .write("\n    </div>\n    <label class=\"showTooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartType.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartType")), jamonWriter);
    jamonWriter
      .write("</label>\n    <div class=\"pills-container-wrapper\">\n      ");
    // Like the time range, the chart type selector is rendered in place inside its wrapper div.
    final ChartTypeSelector chartTypeSelector = new ChartTypeSelector(getTemplateManager());
    chartTypeSelector.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    </div>\n</div>\n\n");
    // The facet markup refers to the Knockout template named tmpl-facet-selector-line, whose
    // script block is written only at the very end of renderNoFlush. Knockout finds a named
    // template by element id when bindings are applied, so both pieces must stay in the page, but
    // their order does not matter.
    __jamon_innerUnit__facetSelector(jamonWriter);
    // The whole options panel stays hidden until hasTsQuery is truthy. The groups below add their
    // own visible conditions based on chart type and expanded().
    jamonWriter
      .write("\n\n<div class=\"chart-options-form form-horizontal\" data-bind=\"visible: hasTsQuery\" style=\"display: none;\">\n    <div class=\"row-fluid keep\">\n        <div class=\"col-sm-5 span5\">\n            <div class=\"control-group\">\n                <label class=\"control-label\" for=\"inputChartTitle\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.title")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls\">\n                    <input type=\"text\" class=\"form-control input-large\" id=\"inputChartTitle\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartTitle.placeholder")), jamonWriter);
    // The scale control appears for an unstacked time series or for a heatmap. A stacked time
    // series hides it.
    jamonWriter
      .write("\" data-bind=\"value: viewModel.title\">\n                </div>\n            </div>\n            <div class=\"control-group\" data-bind=\"visible: (viewModel.isTimeSeries() && !viewModel.isStacked()) || viewModel.isHeatmap()\">\n                <label class=\"control-label showTooltip\" for=\"inputChartScale\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.scales.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.scale")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls form-inline\">\n                    ");
    __jamon_innerUnit__scaleSelector(jamonWriter);
    // From here on, most groups also require expanded(). That flag is flipped by the two links
    // from __jamon_innerUnit__additionalOptionsButtons, so these rows stay hidden until the user
    // asks for options.
    jamonWriter
      .write("\n                </div>\n            </div>\n\n            <div class=\"control-group\" data-bind=\"visible: expanded() && (viewModel.isTimeSeries() || viewModel.isTable())\">\n                <label class=\"control-label showTooltip\" for=\"inputChartDesiredRollup\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.dataGranularity.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.dataGranularity")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls\">\n                    ");
    // The granularity select comes from its own template and is bound by that template's markup,
    // not here.
    final DataGranularitySelector dataGranularitySelector = new DataGranularitySelector(getTemplateManager());
    dataGranularitySelector.renderNoFlush(jamonWriter);
    jamonWriter
      .write("\n                </div>\n            </div>\n\n            <div class=\"control-group\" data-bind=\"visible: expanded() && (viewModel.isHistogram() || viewModel.isDensityPlot())\">\n                <label class=\"control-label showTooltip\" for=\"inputChartBuckets\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.bins.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.bins")), jamonWriter);
    // The bin list is free text bound to buckets. Its placeholder is a fixed English literal
    // rather than a translated key, and it is not parsed on the server side.
    jamonWriter
      .write("</label>\n                <div class=\"controls\">\n                    <input type=\"text\" class=\"form-control input-medium\" id=\"inputChartBuckets\" placeholder=\"Enter comma-separated values\" data-bind=\"value: buckets\">\n                </div>\n            </div>\n            <div class=\"control-group\" data-bind=\"visible: expanded() && viewModel.isDensityPlot()\">\n                <label class=\"control-label showTooltip\" for=\"inputChartSlices\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.slices.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.slices")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls\">\n                    <input type=\"text\" class=\"form-control input-medium\" id=\"inputChartSlices\" placeholder=\"Enter number of slices\" data-bind=\"value: slices\">\n                </div>\n            </div>\n            <div class=\"control-group\" data-bind=\"visible: expanded() && viewModel.isTable()\">\n                <label class=\"control-label\" for=\"inputChartTableLayout\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.tableLayout")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls\">\n                    ");
    // Table layout appears only for table charts while the panel is expanded.
    __jamon_innerUnit__tableLayoutSelector(jamonWriter);
    jamonWriter
      .write("\n                </div>\n            </div>\n            <div class=\"control-group\" data-bind=\"visible: expanded() && viewModel.isTimeSeries() && !viewModel.isStacked()\">\n                <label class=\"control-label showTooltip\" for=\"inputChartErrorStyle\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.errorStyle.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.errorStyle")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls\">\n                    ");
    // The global error-style select is built from Plot.ErrorStyle, unlike the fixed per-metric
    // list further down.
    __jamon_innerUnit__errorStyleSelector(jamonWriter);
    jamonWriter
      .write("\n                </div>\n            </div>\n            <div class=\"control-group\" data-bind=\"visible: expanded() && viewModel.isTimeSeries()\">\n                <label class=\"control-label showTooltip\" for=\"inputChartInterpolation\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.interpolation.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.interpolation")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls\">\n                    ");
    // Interpolation is offered for any time series, stacked or not, once expanded.
    __jamon_innerUnit__interpolationSelector(jamonWriter);
    jamonWriter
      .write("\n                </div>\n            </div>\n        </div>\n        <div class=\"col-sm-7 span7\">\n            <div class=\"control-group\">\n                <label class=\"control-label showTooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.dimension.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.dimension")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls form-inline\">\n                    <label for=\"inputChartWidth\"><span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.width")), jamonWriter);
    // The browser steps width in 50s from a floor of 250. For example, the arrows move 550 to 600
    // or 500, and never below 250. data-default-value is a plain attribute left for client script
    // to read.
    jamonWriter
      .write("</span></label>\n                    <input type=\"number\" step=\"50\" min=\"250\" data-default-value=\"550\" id=\"inputChartWidth\" class=\"form-control input-small\" placeholder=\"Width\" data-bind=\"numericValue: viewModel.width\">\n                    <label for=\"inputChartHeight\"><span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.height")), jamonWriter);
    // Height steps in 25s from 150, with a default of 250. The attr binding disables it while
    // resizeProportionally is checked, so only width is edited then.
    jamonWriter
      .write("</span></label>\n                    <input type=\"number\" step=\"25\" min=\"150\" data-default-value=\"250\" id=\"inputChartHeight\" class=\"form-control input-small\" placeholder=\"Height\" data-bind=\"numericValue: viewModel.height, attr: {disabled: viewModel.resizeProportionally}\">\n                    <div class=\"checkbox\">\n                        <label>\n                        <input type=\"checkbox\" data-bind=\"checked: viewModel.resizeProportionally\"> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.resizeProportionally")), jamonWriter);
    jamonWriter
      .write("\n                        </label>\n                    </div>\n                </div>\n            </div>\n            <div class=\"control-group\" data-bind=\"visible: viewModel.isTimeSeries() || viewModel.isHeatmap()\">\n                <label class=\"control-label showTooltip\" data-placement=\"right\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.yRange.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.yRange")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls form-inline\">\n                    <label for=\"inputChartMin\"><span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.min")), jamonWriter);
    // Min and max are text inputs bound through numericValue, a custom binding name that the
    // client script must define.
    jamonWriter
      .write("</span></label>\n                    <input type=\"text\" id=\"inputChartMin\" class=\"form-control input-small\" placeholder=\"Min\" data-bind=\"numericValue: viewModel.ymin\">\n                    <label for=\"inputChartMax\"><span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.max")), jamonWriter);
    jamonWriter
      .write("</span></label>\n                    <input type=\"text\" id=\"inputChartMax\" class=\"form-control input-small\" placeholder=\"Max\" data-bind=\"numericValue: viewModel.ymax\">\n                    <div class=\"checkbox showTooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.expandRange.tooltip")), jamonWriter);
    jamonWriter
      .write("\">\n                        <label>\n                        <input type=\"checkbox\" data-bind=\"checked: viewModel.expandRange\"> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.expandRange")), jamonWriter);
    jamonWriter
      .write("\n                        </label>\n                    </div>\n                </div>\n            </div>\n            <div class=\"control-group\" data-bind=\"visible: expanded()\">\n                <label class=\"control-label showTooltip\" for=\"inputUnitOverride\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.unitOverride.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.unitOverride")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls\">\n                    <input type=\"text\" class=\"form-control input-medium\" id=\"inputUnitOverride\" placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.unitOverride.placeholder")), jamonWriter);
    jamonWriter
      .write("\" data-bind=\"value: viewModel.unitOverride\">\n                </div>\n            </div>\n            <div class=\"control-group\" data-bind=\"visible: expanded()\">\n                <label class=\"control-label\" for=\"inputChartDescription\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.description")), jamonWriter);
    jamonWriter
      .write("</label>\n                <div class=\"controls\">\n                    <textarea class=\"form-control\" id=\"inputChartDescription\" rows=\"1\" data-bind=\"value: viewModel.description, event: {focus: expandDescription}\"></textarea>\n                    <div class=\"checkbox showTooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.showDescription.tooltip")), jamonWriter);
    jamonWriter
      .write("\">\n                        <label>\n                        <input type=\"checkbox\" data-bind=\"checked: viewModel.showDescription\"> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.showDescription")), jamonWriter);
    // The ko if comment removes the tab block from the DOM unless the panel is expanded, the chart
    // is a time series and metricDetails is non-empty. Tab ids come from the loop index; for
    // example, the second metric gets pane id tabMetricName1 and link href #tabMetricName1. Index
    // 0 is marked active, so the first tab opens by default.
    jamonWriter
      .write("\n                        </label>\n                    </div>\n                </div>\n            </div>\n        </div>\n\n    </div>\n    <!-- ko if: expanded() && viewModel.isTimeSeries() && viewModel.metricDetails().length > 0 -->\n    <div class=\"metric-options-container tabbable\" data-bind=\"visible: hasTsQuery()\" style=\"display: none;\">\n        <ul class=\"nav nav-tabs metric-options-tabs\" data-bind=\"foreach: viewModel.metricDetails\">\n            <li data-bind=\"css: {active: $index() === 0}\">\n                <a data-toggle=\"tab\" data-bind=\"text: metricName(), attr: {href: '#tabMetricName' + $index()}\"></a>\n            </li>\n        </ul>\n        <div class=\"tab-content\" data-bind=\"foreach: viewModel.metricDetails\">\n            <div class=\"tab-pane\" data-bind=\"css: {active: $index() === 0}, attr: {id: 'tabMetricName' + $index()}\">\n                <div class=\"control-group\">\n                    <label class=\"control-label\" for=\"inputMetricDetailChartType\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartType")), jamonWriter);
    // The empty-value option labelled label.chartType.same lets a metric inherit the chart-wide
    // type. The other four values are written as literals, not taken from an enum.
    jamonWriter
      .write("</label>\n                    <div class=\"controls\">\n                        <select class=\"form-control input-medium\" id=\"inputMetricDetailChartType\" data-bind=\"value: chartType\">\n                            <option value=\"\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartType.same")), jamonWriter);
    jamonWriter.write("</option>\n                            <option value=\"line\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartType.line")), jamonWriter);
    jamonWriter.write("</option>\n                            <option value=\"stackarea\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartType.stackarea")), jamonWriter);
    jamonWriter.write("</option>\n                            <option value=\"bar\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartType.bar")), jamonWriter);
    jamonWriter.write("</option>\n                            <option value=\"scatter\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chartType.scatter")), jamonWriter);
    jamonWriter
      .write("</option>\n                        </select>\n                    </div>\n                </div>\n                <div class=\"control-group\">\n                    <label class=\"control-label showTooltip\" for=\"inputMetricDetailErrorStyle\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.errorStyle.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.errorStyle")), jamonWriter);
    // This per-metric list is fixed at auto, area, bars, dashed and none. It shares the
    // ui.errorStyle.* label keys with __jamon_innerUnit__errorStyleSelector but not its source, so
    // adding a Plot.ErrorStyle constant changes only the global select.
    jamonWriter
      .write("</label>\n                    <div class=\"controls\">\n                        <select class=\"form-control input-medium\" id=\"inputMetricDetailErrorStyle\" data-bind=\"value: errorStyle\">\n                            <option value=\"auto\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.errorStyle.auto")), jamonWriter);
    jamonWriter.write("</option>\n                            <option value=\"area\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.errorStyle.area")), jamonWriter);
    jamonWriter.write("</option>\n                            <option value=\"bars\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.errorStyle.bars")), jamonWriter);
    jamonWriter.write("</option>\n                            <option value=\"dashed\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.errorStyle.dashed")), jamonWriter);
    jamonWriter.write("</option>\n                            <option value=\"none\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("ui.errorStyle.none")), jamonWriter);
    jamonWriter
      .write("</option>\n                        </select>\n                    </div>\n                </div>\n                <div class=\"control-group\">\n                    <label class=\"control-label\" for=\"inputMetricDetailColor\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.colors")), jamonWriter);
    // Remove passes the metric ($parent) and the colour index into removeMetricColor, with
    // viewModel as this. The trailing script block defines the facet line template used by
    // __jamon_innerUnit__facetSelector; a line is active when facetting() equals that facet's
    // name.
    jamonWriter
      .write("</label>\n                    <div class=\"controls\">\n                        <!-- ko foreach: colors -->\n                        <div class=\"inlineBlock\">\n                            <input type=\"color\" data-bind=\"value: $data.value\">\n                            <a href=\"#\" data-bind=\"click: $root.viewModel.removeMetricColor.bind($root.viewModel, $parent, $index())\"><i class=\"fa fa-minus-square-o\"></i></a>\n                        </div>\n                        <!-- /ko -->\n                        <a href=\"#\" data-bind=\"click: $root.viewModel.addMetricColor\"><i class=\"fa fa-plus-square-o\"></i></a>\n                    </div>\n                </div>\n            </div>\n        </div>\n    </div>\n    <!-- /ko -->\n</div>\n\n<script type=\"text/html\" id=\"tmpl-facet-selector-line\">\n    <li data-bind=\"css: { active: $root.viewModel.facetting() === $data.name }\">\n        <a href=\"#\" data-bind=\"click: $root.clickFacet.bind($root)\">\n            <span data-bind=\"text: $data.displayName\"></span>\n            <span class=\"text-muted\" data-bind=\"text: '(' + $data.count + ')'\"></span>\n        </a>\n    </li>\n</script>\n\n\n");
  }

  /**
   * Writes two links for the same toggleExpanded action. While hasTsQuery() is true, exactly one
   * is visible depending on expanded(); otherwise both stay hidden.
   */
  protected void __jamon_innerUnit__additionalOptionsButtons(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter
      .write("<a href=\"#\" class=\"pull-right\" data-bind=\"visible: hasTsQuery() && !expanded(), click: toggleExpanded\" style=\"display: none;\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chart.showOptions")), jamonWriter);
    jamonWriter
      .write("</a>\n    <a href=\"#\" class=\"pull-right\" data-bind=\"visible: hasTsQuery() && expanded(), click: toggleExpanded\" style=\"display: none;\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.chart.hideOptions")), jamonWriter);
    jamonWriter.write("</a>\n");
  }

  /**
   * Writes one option per Plot.ErrorStyle constant, in declaration order as values() returns them.
   * The option value is toJson(), and the label key is "ui.errorStyle." plus that name. For
   * example, a constant whose toJson() is "area" yields value "area" and key ui.errorStyle.area,
   * so each constant needs a matching translation key.
   */
  protected void __jamon_innerUnit__errorStyleSelector(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter
      .write("<select id=\"inputChartErrorStyle\" class=\"form-control input-medium\" data-bind=\"value:viewModel.errorStyle\">\n        ");
    for (Plot.ErrorStyle errorStyle : Plot.ErrorStyle.values()) {
      jamonWriter.write("\n        ");
      final String errorStyleName = errorStyle.toJson();
      jamonWriter.write("<option value=\"");
      // The enum name is escaped like any other attribute value, even though it comes from code
      // rather than from translations.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(errorStyleName), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
        .t("ui.errorStyle." + errorStyleName)), jamonWriter);
      jamonWriter.write("</option>\n        ");
    }
    jamonWriter.write("\n    </select>\n");
  }

  /**
   * Same pattern as the error-style select: one option per Plot.Interpolation constant, with
   * labels looked up under the "label.interpolation." prefix plus each constant's toJson() name.
   */
  protected void __jamon_innerUnit__interpolationSelector(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter
      .write("<select id=\"inputChartInterpolation\" class=\"form-control input-medium\" data-bind=\"value:viewModel.interpolation\">\n        ");
    for (Plot.Interpolation interpolation : Plot.Interpolation.values()) {
      jamonWriter.write("\n        ");
      final String interpolationName = interpolation.toJson();
      jamonWriter.write("<option value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(interpolationName), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
        .t("label.interpolation." + interpolationName)), jamonWriter);
      jamonWriter.write("</option>\n        ");
    }
    jamonWriter.write("\n    </select>\n");
  }

  /**
   * Writes the facet pills for time-series and heatmap charts. Each pill is drawn through the
   * shared tmpl-facet-selector-line template, and facets that do not fit are collected into a More
   * dropdown.
   */
  protected void __jamon_innerUnit__facetSelector(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    // The ko if comment drops the block entirely for other chart types. Inside it, the visible
    // binding still hides it until a query exists.
    jamonWriter
      .write("<!-- ko if: viewModel.isTimeSeries() || viewModel.isHeatmap() -->\n    <div class=\"pills-container\" data-bind=\"visible: hasTsQuery\" style=\"display: none;\">\n        <label class=\"showTooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.facets.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.facets")), jamonWriter);
    // Visible facets are listed inline. hiddenActiveFacet is appended after them so a selected
    // facet from the overflow stays on screen. The More menu lists only hidden facets whose name
    // differs from facetting(), so the active one is never shown twice.
    jamonWriter
      .write("</label>\n        <div class=\"pills-container-wrapper\">\n            <ul class=\"inlineBlock list-unstyled unstyled chart-builder-pills\">\n                <!-- ko foreach: viewModel.facets -->\n                    <!-- ko template:{ name: 'tmpl-facet-selector-line', if: $data.visible} --><!-- /ko -->\n                <!-- /ko -->\n                <!-- ko template:{ name: 'tmpl-facet-selector-line', data: viewModel.hiddenActiveFacet, if: viewModel.hiddenActiveFacet } --><!-- /ko -->\n            </ul>\n            <div class=\"btn-group inline-block\" data-bind=\"visible: viewModel.hasHiddenFacets\" style=\"display: none;\">\n                <button class=\"btn btn-default btn-xs btn-mini dropdown-toggle\" data-toggle=\"dropdown\">\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.more")), jamonWriter);
    jamonWriter
      .write("</a> <span class=\"caret\"></span>\n                </button>\n                <ul class=\"dropdown-menu\" data-bind=\"foreach: viewModel.facets\">\n                    <!-- ko template:{ name: 'tmpl-facet-selector-line', if: !$data.visible && $root.viewModel.facetting() !== $data.name } --><!-- /ko -->\n                </ul>\n            </div>\n        </div>\n    </div>\n<!-- /ko -->\n");
  }

  /**
   * The first option has an empty value and uses the auto label. Every Plot.TableLayout constant
   * follows in declaration order, keyed by its toJson() name under "label.tableLayout.".
   */
  protected void __jamon_innerUnit__tableLayoutSelector(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter
      .write("<select id=\"inputChartTableLayout\" class=\"form-control input-medium\" data-bind=\"value:viewModel.tableLayout\">\n        <option value=\"\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.tableLayout.auto")), jamonWriter);
    jamonWriter.write("</option>\n        ");
    for (Plot.TableLayout tableLayout : Plot.TableLayout.values()) {
      jamonWriter.write("\n        ");
      final String tableLayoutName = tableLayout.toJson();
      jamonWriter.write("<option value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableLayoutName), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
        .t("label.tableLayout." + tableLayoutName)), jamonWriter);
      jamonWriter.write("</option>\n        ");
    }
    jamonWriter.write("\n    </select>\n");
  }

  /**
   * Lists every Plot.Scale constant the same way as the other enum selects. It then writes an
   * exponent input that belongs to the power scale only.
   */
  protected void __jamon_innerUnit__scaleSelector(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter
      .write("<select id=\"inputChartScale\" class=\"form-control input-medium\" data-bind=\"value:viewModel.scale\">\n        ");
    for (Plot.Scale scale : Plot.Scale.values()) {
      jamonWriter.write("\n        ");
      final String scaleName = scale.toJson();
      jamonWriter.write("<option value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(scaleName), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
        .t("label.scale." + scaleName)), jamonWriter);
      jamonWriter.write("</option>\n        ");
    }
    // The exponent label and input show only when scale() equals the string 'power', so they
    // depend on one Plot.Scale constant having exactly that toJson() value. If that constant's
    // JSON name changes, the exponent field stops appearing.
    jamonWriter
      .write("\n    </select>\n    <label for=\"inputChartPowerScaleExponent\" data-bind=\"visible: viewModel.scale() === 'power'\">\n        <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n
      .t("label.exponent")), jamonWriter);
    jamonWriter
      .write("</span>\n    </label>\n    <input type=\"text\" class=\"form-control input-mini\"\n        id=\"inputChartPowerScaleExponent\"\n        data-bind=\"numericValue: viewModel.powerScaleExponent, visible: viewModel.scale() === 'power'\">\n");
  }

  /**
   * Set once from ImplData in the constructor. null, "" and any other value each select a
   * different combination of the two mode-dependent blocks in renderNoFlush.
   */
  private final java.lang.String mode;

}
