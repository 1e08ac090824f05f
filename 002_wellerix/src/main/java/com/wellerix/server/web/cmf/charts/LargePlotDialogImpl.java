/*
 * Renders a large modal dialog for inspecting one chart in detail. The dialog has a sidebar with a
 * time range control and tabbed legend, details, distribution and statistics panes, a header with
 * the query and data granularity, and an empty chart area. After that comes a set of text/html
 * script templates bound with Knockout-style data-bind attributes. Construction first fills any
 * optional arguments the caller left at their defaults, then passes the completed data to the
 * modal base class and copies the resolved values into fields. At render time the title, footer
 * and body hooks overridden here each write markup straight to the supplied Writer, with every
 * translated label taken from I18n.t and escaped on output.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TimeRangeSelector;

/**
 * Extends the modal dialog base and implements LargePlotDialog.Intf, overriding only the title,
 * footer and body output hooks.
 */
public class LargePlotDialogImpl extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements LargePlotDialog.Intf
{


    /**
     * Fills in a default only for an optional argument whose IsNotDefault flag is false, so a
     * value the caller set explicitly is never overwritten: an unset dialog class becomes
     * "modal-xl", and unset visibility and destroy-on-close flags become false. It then lets the
     * base class apply defaults for its own optional arguments on the same object and returns that
     * object, which is what allows the constructor to call it inline inside super(...).
     */
    protected static LargePlotDialog.ImplData __jamon_setOptionalArguments(LargePlotDialog.ImplData p_implData)
    {
      if(!p_implData.getDefaultVisible__IsNotDefault())
      {
        p_implData.setDefaultVisible(false);
      }
      if(!p_implData.getDialogClass__IsNotDefault())
      {
        p_implData.setDialogClass("modal-xl");
      }
      if(!p_implData.getDestroyOnClose__IsNotDefault())
      {
        p_implData.setDestroyOnClose(false);
      }
      com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
      return p_implData;
    }
    
    
    /**
     * These four final fields hold the argument values as they stand after defaults were applied;
     * each is set exactly once in the constructor.
     */
    private final String dialogClass;
    private final String id;
    private final boolean defaultVisible;
    private final boolean destroyOnClose;
  public LargePlotDialogImpl(org.jamon.TemplateManager p_templateManager, LargePlotDialog.ImplData p_implData)
  {
    // The defaults have to be applied inside the super call because Java runs the superclass
    // constructor first. This way the base receives complete data, and the getters below already
    // return defaulted values; for example, a caller that never set a dialog class reads
    // "modal-xl" here.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  /**
   * Writes nothing, so the dialog's title section produces no output.
   */
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
  
  
  /**
   * The footer holds two controls: the close button from the inherited closeButton unit with its
   * default class option, followed by a back button.
   */
  @Override
  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default());
    // The back button and the spinner inside it both start with display: none, so as written the
    // footer shows only the close button. The back-button and charts-result-spinner classes are
    // how these elements can be located on the page.
    jamonWriter.write("\n<button class=\"btn btn-default back-button\" style=\"display: none;\">\n");
    jamonWriter.write("  <i class=\"cui-spinner charts-result-spinner\" style=\"display: none\"></i>\n");
    jamonWriter.write("  ");
    // The translated label passes through HTML escaping, so a character such as < or & in a
    // translation appears as text instead of becoming markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.back")), jamonWriter);
    jamonWriter.write("\n</button>\n");
  }
  
  /**
   * Writes the dialog body in one pass: the visible layout first, then a series of script blocks
   * of type text/html that the browser does not execute and that hold templates looked up by id.
   * Elements opened in one write call are often closed in a later one, so moving or dropping a
   * literal piece breaks the nesting of everything after it.
   */
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The disables-auto-update class marks the whole container; the sidebar, header and chart
    // regions are siblings inside it.
    jamonWriter.write("<div class=\"large-plot-container disables-auto-update\">\n    <div class=\"large-plot-sidebar\">\n        <div class=\"large-plot-time-control\">\n        ");
    // The time range selector is a separate template rendered into the same writer with
    // renderNoFlush, so its markup lands inside the time-control div without a flush mid-page; it
    // shares this dialog's template manager.
    TimeRangeSelector timeRangeSelector = new TimeRangeSelector(getTemplateManager());
    timeRangeSelector.renderNoFlush(jamonWriter);
    // Each tab link's href must match the id of a tab-pane written further down; for example,
    // #tab-ts-legend pairs with the div whose id is tab-ts-legend, and renaming one side alone
    // leaves the tab pointing at nothing. The spinner inside the tabbable block starts hidden.
    jamonWriter.write("\n        </div>\n        <div class=\"tabbable\">\n            <i class=\"charts-result-spinner cui-spinner cui-spinner-md\" style=\"display: none\"></i>\n            <ul class=\"nav nav-tabs\">\n                <li><a data-toggle=\"tab\" href=\"#tab-ts-legend\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.legend")), jamonWriter);
    jamonWriter.write("</a></li>\n                <li><a data-toggle=\"tab\" href=\"#tab-histogram-legend\">");
    // Three tabs (time series, histogram and density plot legends) all use the same label.legend
    // text, so they differ only in their target pane ids.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.legend")), jamonWriter);
    jamonWriter.write("</a></li>\n                <li><a data-toggle=\"tab\" href=\"#tab-stream-information\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);
    jamonWriter.write("</a></li>\n                <li><a data-toggle=\"tab\" href=\"#tab-distribution\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.distribution")), jamonWriter);
    jamonWriter.write("</a></li>\n                <li><a data-toggle=\"tab\" href=\"#tab-stats\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.statistics")), jamonWriter);
    jamonWriter.write("</a></li>\n                <li><a data-toggle=\"tab\" href=\"#tab-density-plot-legend\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.legend")), jamonWriter);
    jamonWriter.write("</a></li>\n                <li><a data-toggle=\"tab\" href=\"#tab-density-plot-stats\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.statistics")), jamonWriter);
    // Most panes are written empty for the client to fill; the stream information pane starts with
    // a message asking the user to select a point. A bin information tab and its pane sit inside
    // HTML comments, so the browser shows neither.
    jamonWriter.write("</a></li>\n                <!--<li><a data-toggle=\"tab\" href=\"#tab-bin-information\"> Bin </a></li>-->\n            </ul>\n            <div class=\"tab-content\">\n                <div class=\"tab-pane\" id=\"tab-ts-legend\"></div>\n                <div class=\"tab-pane\" id=\"tab-histogram-legend\"></div>\n                <div class=\"tab-pane\" id=\"tab-stream-information\">\n                    <div class=\"text-muted message text-center\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.selectPointForInformationMessage")), jamonWriter);
    // The header's definition list is visible only when the bound model reports both a selected
    // point and a supported view; its tsquery cell is written empty.
    jamonWriter.write("</div>\n                </div>\n                <div class=\"tab-pane\" id=\"tab-distribution\"></div>\n                <div class=\"tab-pane\" id=\"tab-stats\"></div>\n                <div class=\"tab-pane\" id=\"tab-density-plot-legend\"></div>\n                <div class=\"tab-pane\" id=\"tab-density-plot-stats\"></div>\n                <!--<div class=\"tab-pane\" id=\"tab-bin-information\"></div>-->\n            </div>\n        </div>\n    </div>\n    <div class=\"large-plot-header\">\n        <dl class=\"dl-horizontal\" data-bind=\"visible: hasPoint() && supported()\">\n            <dt>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.query")), jamonWriter);
    jamonWriter.write("</dt>\n            <dd class=\"tsquery\"></dd>\n            <dt class=\"desired-rollup showTooltip\" title=\"");
    // Text placed inside a quoted title attribute goes through STRICT_HTML escaping, while element
    // content elsewhere uses HTML escaping; this split holds for every tooltip in the file.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.dataGranularity.tooltip")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.dataGranularity")), jamonWriter);
    jamonWriter.write("</dt>\n");
    jamonWriter.write("            <dd class=\"desired-rollup\">");
    // The data granularity selector renders inline into the dd the same way as the time range
    // selector, with the same template manager.
    DataGranularitySelector dataGranularitySelector = new DataGranularitySelector(getTemplateManager());
    dataGranularitySelector.renderNoFlush(jamonWriter);
    // After the layout come the template script blocks. The density plot statistics template shows
    // a prompt while no slice (cell) is selected and a heading once one is.
    jamonWriter.write("</dd>\n        </dl>\n    </div>\n    <div class=\"large-plot-chart\">\n        <div class=\"large-plot-view-container\"></div>\n    </div>\n</div>\n\n<script type=\"text/html\" id=\"tmpl-density-plot-stats\">\n");
    // Each stats entry shows its value when value is non-null. Otherwise it shows displayName, as
    // plain text when url is null and as a link when url is set; for example, an entry with a null
    // value and a url renders a link labelled with its displayName. The same three-way rule recurs
    // in the bin and large-plot stats templates.
    jamonWriter.write("    <div class=\"text-muted message text-center select-slice-message\" data-bind=\"visible: !hasCell()\"> Select a slice for more information </div>\n    <h4 data-bind=\"visible: hasCell()\"> Statistics for the Current Slice </h4>\n    <dl class=\"dl-horizontal\" data-bind=\"foreach: stats\">\n        <dt data-bind=\"text: label\"></dt>\n        <!-- ko if: value !== null -->\n            <dd data-bind=\"text: value\"></dd>\n        <!-- /ko -->\n        <!-- ko if: value === null && url === null -->\n            <dd data-bind=\"text: displayName\"></dd>\n        <!-- /ko -->\n        <!-- ko if: value === null && url !== null -->\n            <dd>\n                <a data-bind=\"text: displayName, attr: {href: url, title: displayName}\"></a>\n            </dd>\n        <!-- /ko -->\n    </dl>\n");
    jamonWriter.write("</script>\n\n<script type=\"text/html\" id=\"tmpl-bin-information\">\n");
    jamonWriter.write("    <div class=\"text-muted message text-center select-bin-message\" data-bind=\"visible: !hasCell()\"> Select a bin for more information </div>\n    <dl class=\"dl-horizontal\" data-bind=\"foreach: stats\">\n        <dt data-bind=\"text: label\"></dt>\n        <!-- ko if: value !== null -->\n            <dd data-bind=\"text: value\"></dd>\n        <!-- /ko -->\n        <!-- ko if: value === null && url === null -->\n            <dd data-bind=\"text: displayName\"></dd>\n        <!-- /ko -->\n        <!-- ko if: value === null && url !== null -->\n            <dd>\n                <a data-bind=\"text: displayName, attr: {href: url, title: displayName}\"></a>\n            </dd>\n        <!-- /ko -->\n    </dl>\n");
    // The distribution template has two independent messages, one while no point is selected and
    // one while the view is unsupported, so both can show at once. The header appears only when
    // neither applies, that is, when hasPoint() and supported() are both true.
    jamonWriter.write("</script>\n\n<script type=\"text/html\" id=\"tmpl-large-plot-distribution\">\n");
    jamonWriter.write("    <div class=\"text-muted message text-center select-point-message\" data-bind=\"visible: !hasPoint()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.selectPointForDistributionMessage")), jamonWriter);
    jamonWriter.write("</div>\n    <div class=\"text-muted message text-center\" data-bind=\"visible: !supported()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.unsupportedDistributionMessage")), jamonWriter);
    jamonWriter.write("</div>\n");
    // The header repeats the series swatch, entity and metric names and the formatted time of the
    // selected point; the distribution-view-container written after it is left empty.
    jamonWriter.write("    <div class=\"distribution-header\" data-bind=\"visible: hasPoint() && supported()\">\n        <div class=\"hover-title\">\n            <span class=\"swatch\" data-bind=\"style: {backgroundColor: seriesColor}\"></span>\n            <div data-bind=\"text: entityDisplayName\"></div>\n        </div>\n        <div data-bind=\"text: metricDisplayName\"></div>\n        <table>\n            <tbody>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.time")), jamonWriter);
    jamonWriter.write("</td>\n                    <td data-bind=\"text: formattedDate\"></td>\n                </tr>\n            </tbody>\n        </table>\n    </div>\n");
    jamonWriter.write("    <div class=\"distribution-view-container\"></div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-large-plot-stats\">\n");
    // The not-available message is visible exactly when the stats array is empty, in which case
    // the foreach below produces no rows.
    jamonWriter.write("    <div class=\"text-muted message text-center\" data-bind=\"visible: stats().length === 0\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.notAvailable")), jamonWriter);
    jamonWriter.write("</div>\n");
    jamonWriter.write("    <dl class=\"dl-horizontal\" data-bind=\"foreach: stats\">\n        <dt data-bind=\"text: label\"></dt>\n        <!-- ko if: value !== null -->\n            <dd data-bind=\"text: value\"></dd>\n        <!-- /ko -->\n        <!-- ko if: value === null && url === null -->\n            <dd data-bind=\"text: displayName\"></dd>\n        <!-- /ko -->\n        <!-- ko if: value === null && url !== null -->\n            <dd>\n                <a data-bind=\"text: displayName, attr: {href: url, title: displayName}\"></a>\n            </dd>\n        <!-- /ko -->\n    </dl>\n");
    // The hover details template always shows the summary. When expanded, it adds a close link,
    // the attributes table and, for heatmaps that are not work streams, a chart area. The buttons
    // sit outside the hover-details div and also appear only when expanded.
    jamonWriter.write("</script>\n\n<script type=\"text/html\" id=\"tmpl-hover-details\">\n");
    // Templates refer to each other by name strings such as 'tmpl-hover-details-summary', and each
    // must match the id of a script block written in this method.
    jamonWriter.write("    <div class=\"hover-details\">\n        <!-- ko template:{ name: 'tmpl-hover-details-summary' } --><!-- /ko -->\n        <!-- ko if: expanded -->\n            <a class=\"close\" data-bind=\"click: close\">&times;</a>\n            <!-- ko template:{ name: 'tmpl-hover-details-attributes' } --><!-- /ko -->\n            <!-- ko if: !isWorkStream() && isHeatmap -->\n                <!-- ko template:{ name: 'tmpl-hover-details-chart' } --><!-- /ko -->\n            <!-- /ko -->\n        <!-- /ko -->\n    </div>\n    <!-- ko if: expanded -->\n        <!-- ko template:{ name: 'tmpl-hover-details-buttons' } --><!-- /ko -->\n    <!-- /ko -->\n");
    jamonWriter.write("</script>\n\n<script type=\"text/html\" id=\"tmpl-hover-details-summary\">\n");
    // The summary picks exactly one point layout: expanded density plots use the density template;
    // other expanded points use the expanded-point template unless the stream has a single point;
    // every other case uses the collapsed layout. For example, an expanded, non-density,
    // single-point stream fails both tests and gets the collapsed layout. The click-to-expand hint
    // shows only while the point is collapsed and expandable.
    jamonWriter.write("    <div class=\"hover-title\">\n        <span class=\"swatch\" data-bind=\"style: {backgroundColor: seriesColor}\"></span>\n        <div data-bind=\"text: entityDisplayName\"></div>\n    </div>\n    <div data-bind=\"text: metricDisplayName\"></div>\n    <!-- ko if: expanded && isDensityPlot -->\n        <!-- ko template:{ name: 'tmpl-density-plot-hover-details-expanded' } --><!-- /ko-->\n    <!-- /ko -->\n    <!-- ko ifnot: expanded && isDensityPlot -->\n        <!-- ko if: expanded && !isSinglePointStream() -->\n            <!-- ko template:{ name: 'tmpl-hover-details-expanded-point' } --><!-- /ko -->\n        <!-- /ko -->\n        <!-- ko ifnot: expanded && !isSinglePointStream() -->\n            <!-- ko template:{ name: 'tmpl-hover-details-collapsed-point' } --><!-- /ko -->\n        <!-- /ko -->\n    <!-- /ko -->\n    <!-- ko if: !expanded && canExpand -->\n        <div class=\"expand-message\">[ ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.clickToExpand")), jamonWriter);
    jamonWriter.write(" ]</div>\n    <!-- /ko -->\n");
    jamonWriter.write("</script>\n\n<script type=\"text/html\" id=\"tmpl-density-plot-hover-details-expanded\">\n");
    // The statistics table renders only when statistics, topValues and bottomValues are all
    // non-null. Max is read from the first topValues entry and min from the first bottomValues
    // entry.
    jamonWriter.write("    <!-- ko if: point.value.statistics !== null && point.value.topValues !== null && point.value.bottomValues !== null -->\n        <table>\n            <tbody>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.histogram.statistics.count")), jamonWriter);
    jamonWriter.write("</td>\n                    <td data-bind=\"text: point.value.statistics.count\"></td>\n                </tr>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.max")), jamonWriter);
    // Math.round(x * 10) / 10 keeps one decimal place: 12.345 becomes 123.45, rounds to 123 and
    // divides back to 12.3. Max, min and sum use this form; mean and standard deviation use the *
    // 100 / 100 form for two places, so 3.14159 gives 3.14.
    jamonWriter.write("</td>\n                    <td data-bind=\"text: Math.round(point.value.topValues[0].value * 10) / 10\"></td>\n                </tr>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.mean")), jamonWriter);
    jamonWriter.write("</td>\n                    <td data-bind=\"text: Math.round(point.value.statistics.mean * 100) / 100\"></td>\n                </tr>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.min")), jamonWriter);
    jamonWriter.write("</td>\n                    <td data-bind=\"text: Math.round(point.value.bottomValues[0].value * 10) / 10\"></td>\n                </tr>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.sum")), jamonWriter);
    jamonWriter.write("</td>\n                    <td data-bind=\"text: Math.round(point.value.statistics.sum * 10) / 10\"></td>\n                </tr>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.standardDeviation")), jamonWriter);
    jamonWriter.write("</td>\n                    <td data-bind=\"text: Math.round(point.value.statistics.standardDeviation * 100) / 100\">\n                    </td>\n                <tr>\n            </tbody>\n        </table>\n");
    jamonWriter.write("    <!-- /ko -->\n");
    jamonWriter.write("</script>\n\n<script type=\"text/html\" id=\"tmpl-hover-details-collapsed-point\">\n");
    jamonWriter.write("    <table>\n        <tbody>\n            <tr>\n                <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.time")), jamonWriter);
    // With no rollup statistics, or for a single-point stream, the collapsed layout shows a single
    // value row; otherwise it shows max, mean and min. The two blocks use the same condition, once
    // with if and once with ifnot, so exactly one of them renders.
    jamonWriter.write("</td>\n                <td data-bind=\"text: formattedDate\"></td>\n            </tr>\n            <!-- ko if: !hasRollupStats() || isSinglePointStream() -->\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.value")), jamonWriter);
    // In the rollup rows, the row whose field equals selectedRollupField() gets the highlighted
    // class; 'mean', for example, highlights only the mean row. The mean row shows
    // formattedYValue, while max and min pass the rollup values through yFormatter.
    jamonWriter.write("</td>\n                    <td><span data-bind=\"text: formattedYValue\"></span><span data-bind=\"text: rawYValue\"></span></td>\n                </tr>\n            <!-- /ko -->\n            <!-- ko ifnot: !hasRollupStats() || isSinglePointStream() -->\n                <tr data-bind=\"css: {highlighted: selectedRollupField() === 'max'}\">\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.max")), jamonWriter);
    jamonWriter.write("</td>\n                    <td data-bind=\"text: yFormatter(rollupStatistics().max)\"></td>\n                </tr>\n                <tr data-bind=\"css: {highlighted: selectedRollupField() === 'mean'}\">\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.mean")), jamonWriter);
    jamonWriter.write("</td>\n                    <td><span data-bind=\"text: formattedYValue\"></span></td>\n                </tr>\n                <tr data-bind=\"css: {highlighted: selectedRollupField() === 'min'}\">\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.min")), jamonWriter);
    jamonWriter.write("</td>\n                    <td data-bind=\"text: yFormatter(rollupStatistics().min)\"></td>\n                </tr>\n            <!-- /ko -->\n        </tbody>\n    </table>\n");
    // The expanded point layout is a header with navigation buttons, then a three-column table.
    // Single-value cells use colspan="2" so they span the value and time columns used by the max
    // and min rows.
    jamonWriter.write("</script>\n\n\n<script type=\"text/html\" id=\"tmpl-hover-details-expanded-point\">\n");
    jamonWriter.write("    <div class=\"rollup\">\n        <div class=\"header\">\n            <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.pointAttributes")), jamonWriter);
    // The zoom button is conditional, but previous and next are always offered. Their &lt; and
    // &gt; are entity-escaped so they display as arrows rather than being read as tags.
    jamonWriter.write("</h4>\n            <div class=\"nav-buttons\">\n                <!-- ko if: canZoomIn() -->\n                    <a class=\"btn btn-default\" href=\"#\" data-bind=\"click: zoomIn\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.zoomToPoint")), jamonWriter);
    jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-search-plus\"></i></a>\n                <!-- /ko -->\n                <a class=\"btn btn-default previous\" data-bind=\"click: previousPoint\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.navigateToPreviousPoint")), jamonWriter);
    jamonWriter.write("\">&lt;</a>\n                <a class=\"btn btn-default next\" data-bind=\"click: nextPoint\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.navigateToNextPoint")), jamonWriter);
    // Without rollup statistics, the table shows just time and value. The hasRollupStats() block
    // below replaces them with a time range and the full rollup breakdown, and only one of the two
    // blocks renders for a given point.
    jamonWriter.write("\">&gt;</a>\n            </div>\n        </div>\n        <table>\n            <tbody>\n                <!-- ko if: !hasRollupStats() -->\n                    <tr>\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.time")), jamonWriter);
    jamonWriter.write("</td>\n                        <td colspan=\"2\" data-bind=\"text: formattedDate\"></td>\n                    </tr>\n                    <tr>\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.value")), jamonWriter);
    jamonWriter.write("</td>\n                        <td colspan=\"2\"><span data-bind=\"text: formattedYValue\"></span> <span data-bind=\"text: rawYValue\"></span></td>\n                    </tr>\n                <!-- /ko -->\n                <!-- ko if: hasRollupStats() -->\n                    <tr title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.timeRange.tooltip")), jamonWriter);
    jamonWriter.write("\">\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.time")), jamonWriter);
    // The max and min rows carry a third cell with the time at which that extreme occurred, taken
    // from rollupStatistics().maxTime and minTime.
    jamonWriter.write("</td>\n                        <td class=\"text-right\" colspan=\"2\" data-bind=\"text: formattedDateRange\"></td>\n                    </tr>\n                    <tr data-bind=\"css: {highlighted: selectedRollupField() === 'max'}\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.max.tooltip")), jamonWriter);
    jamonWriter.write("\">\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.max")), jamonWriter);
    // The extra entity row appears only when maxEntityUrl() is non-null. It uses the max row's
    // highlight condition, so the two rows highlight together, and its link opens in a new tab.
    // The min side repeats this pattern with minEntityUrl().
    jamonWriter.write("</td>\n                        <td data-bind=\"text: yFormatter(rollupStatistics().max)\"></td>\n                        <td class=\"text-right\" data-bind=\"text: rollupStatistics().maxTime\"></td>\n                    </tr>\n                    <!-- ko if: maxEntityUrl() !== null -->\n                        <tr data-bind=\"css: {highlighted: selectedRollupField() === 'max'}\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.maxEntity.tooltip")), jamonWriter);
    jamonWriter.write("\">\n");
    jamonWriter.write("                            <td colspan=\"3\" class=\"text-right\">\n                                <a target=\"_blank\" data-bind=\"attr: {href: maxEntityUrl}, text: maxEntityDisplayName\"></a>\n                            </td>\n                        </tr>\n                    <!-- /ko -->\n                    <tr data-bind=\"css: {highlighted: selectedRollupField() === 'mean'}\"  title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.mean.tooltip")), jamonWriter);
    jamonWriter.write("\">\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.mean")), jamonWriter);
    jamonWriter.write("</td>\n                        <td colspan=\"2\"><span data-bind=\"text: formattedYValue\"></span> <span data-bind=\"text: rawYValue\"></span></td>\n                    </tr>\n                    <tr data-bind=\"css: {highlighted: selectedRollupField() === 'min'}\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.min.tooltip")), jamonWriter);
    jamonWriter.write("\">\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.min")), jamonWriter);
    jamonWriter.write("</td>\n                        <td data-bind=\"text: yFormatter(rollupStatistics().min)\"></td>\n                        <td class=\"text-right\" data-bind=\"text: rollupStatistics().minTime\"></td>\n                    </tr>\n                    <!-- ko if: minEntityUrl() !== null -->\n                        <tr data-bind=\"css: {highlighted: selectedRollupField() === 'min'}\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.minEntity.tooltip")), jamonWriter);
    jamonWriter.write("\">\n");
    jamonWriter.write("                            <td colspan=\"3\" class=\"text-right\">\n                                <a target=\"_blank\" data-bind=\"attr: {href: minEntityUrl}, text: minEntityDisplayName\"></a>\n                            </td>\n                        </tr>\n                    <!-- /ko -->\n                    <tr title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.standardDeviation.tooltip")), jamonWriter);
    jamonWriter.write("\">\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.standardDeviation")), jamonWriter);
    // Standard deviation goes through yFormatter like max and min, while the sample count is
    // written as the raw count with no formatter.
    jamonWriter.write("</td>\n                        <td colspan=\"2\" data-bind=\"text: yFormatter(rollupStatistics().stdDev)\"></td>\n                    </tr>\n                    <tr title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.numberOfSamples.tooltip")), jamonWriter);
    jamonWriter.write("\">\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.numberOfSamples")), jamonWriter);
    // The data granularity and collection frequency rows sit outside the rollup block, so each can
    // appear whether or not the point has rollup statistics, provided its own value is non-null.
    jamonWriter.write("</td>\n                        <td colspan=\"2\" data-bind=\"text: rollupStatistics().count\"></td>\n                    </tr>\n                <!-- /ko -->\n                <!-- ko if: rollupLevelLabel() !== null -->\n                    <tr title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.dataGranularity.tooltip")), jamonWriter);
    jamonWriter.write("\">\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.dataGranularity")), jamonWriter);
    jamonWriter.write("</td>\n                        <td colspan=\"2\" data-bind=\"text: rollupLevelLabel\"></td>\n                    </tr>\n                <!-- /ko -->\n                <!-- ko if: collectionFrequency() !== null -->\n                    <tr title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rollup.collectionFrequency.tooltip")), jamonWriter);
    jamonWriter.write("\">\n                        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.collectionFrequency")), jamonWriter);
    jamonWriter.write("</td>\n                        <td colspan=\"2\" data-bind=\"text: collectionFrequency\"></td>\n                    </tr>\n                <!-- /ko -->\n            </tbody>\n        </table>\n    </div>\n");
    jamonWriter.write("</script>\n\n<script type=\"text/html\" id=\"tmpl-hover-details-attributes\">\n");
    // The attributes section renders only when there is at least one attribute, and each attribute
    // row only when its visible flag is set. The name cell shows the description as a tooltip, and
    // the value is a plain span when url is null or a link opening in a new tab when url is set.
    jamonWriter.write("    <!-- ko if: attributes().length > 0 -->\n        <div class=\"attributes\">\n            <div class=\"header\">\n                <h4 data-bind=\"text: streamAttributesHeader\"></h4>\n            </div>\n            <table>\n                <tbody data-bind=\"foreach: attributes()\">\n                    <!-- ko if: visible -->\n                        <tr>\n                            <td data-bind=\"text: name, attr: {title: description}\"></td>\n                            <td>\n                                <!-- ko if: url === null -->\n                                    <span class=\"value\" data-bind=\"text: value, attr: {title: valueTitle}\"></span>\n                                <!-- /ko -->\n                                <!-- ko if: url !== null -->\n                                    <a class=\"value\" target=\"_blank\" data-bind=\"text: value, attr: {href: url, title: valueTitle}\"></a>\n                                <!-- /ko -->\n                            </td>\n                        </tr>\n                    <!-- /ko -->\n                </tbody>\n            </table>\n        </div>\n    <!-- /ko -->\n");
    jamonWriter.write("</script>\n\n<script type=\"text/html\" id=\"tmpl-hover-details-buttons\">\n");
    // The buttons container appears only if at least one button will. The entity button shows when
    // entityUrl() is non-null, and the chart button when chartUrl() is non-null and the stream is
    // not a work stream. The outer test is the OR of the two inner ones, so changing either inner
    // condition means changing the outer one to match.
    jamonWriter.write("    <!-- ko if: entityUrl() !== null || (!isWorkStream() && chartUrl() !== null) -->\n        <div class=\"buttons\">\n            <!-- ko if: entityUrl() !== null -->\n                <a class=\"btn btn-default\" target=\"_blank\" data-bind=\"text: viewEntityButtonLabel, attr: { href:entityUrl }\"></a>\n            <!-- /ko -->\n            <!-- ko if: !isWorkStream() && chartUrl() !== null -->\n                <a class=\"btn btn-default\" target=\"_blank\" data-bind=\"attr: { href:chartUrl }\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.viewEntityChart")), jamonWriter);
    jamonWriter.write("</a>\n            <!-- /ko -->\n        </div>\n    <!-- /ko -->\n");
    // The chart template is just an empty plot-container; it is used only through the
    // hover-details template, for heatmaps that are not work streams.
    jamonWriter.write("</script>\n\n<script type=\"text/html\" id=\"tmpl-hover-details-chart\">\n");
    jamonWriter.write("    <div class=\"plot-container\"></div>\n");
    jamonWriter.write("</script>\n");
  }
  
}
