/*
 * Renders a time-browsing control as HTML plus an inline script, driven by a TimeControlModel and
 * four layout options. The constructor fills defaults for options the caller left unset, then
 * copies them into final fields that renderNoFlush reads. When the model's mode is not DISABLED,
 * the output is a table holding a chart area and zoom buttons. In INTERACTIVE mode with showRange
 * it also gets quick-range links and a hidden custom-date form, and a script builds a TimeControl2
 * from the model's ranges and a one-context cluster CPU chart description. In DISABLED mode only a
 * small auto-update script is written; with a null model only whitespace is written.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmf.Environment;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.chart.MetricBuddyGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.server.web.cmon.ContextJSONGenerator;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptor;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptorJSONGenerator;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.SwitchToCurrent;

import java.util.Arrays;
import java.util.List;

/**
 * A Jamon template body that carries the arguments fixed at construction and turns them into
 * markup each time renderNoFlush is called; it keeps no other state between calls.
 */
public class TimeControlImpl extends
        org.jamon.AbstractTemplateImpl implements
        com.wellerix.server.web.cmon.include.TimeControl.Intf {
    /**
     * Fills in each optional argument the caller did not set explicitly, editing the passed
     * ImplData in place and returning that same object. Defaults are width "100%", height "40px",
     * id "cmsTimeControl" and a minimum update interval of 30000 ms, which is 30 seconds. The
     * timeControlModel gets no default here and may stay null, which renderNoFlush handles by
     * writing whitespace only.
     */
    protected static com.wellerix.server.web.cmon.include.TimeControl.ImplData __jamon_setOptionalArguments(
            com.wellerix.server.web.cmon.include.TimeControl.ImplData implData) {
        if (!implData.getWidth__IsNotDefault())
            implData.setWidth("100%");
        if (!implData.getMinUpdateIntervalInMS__IsNotDefault())
            implData.setMinUpdateIntervalInMS(30000);
        if (!implData.getId__IsNotDefault())
            implData.setId("cmsTimeControl");
        if (!implData.getHeight__IsNotDefault())
            implData.setHeight("40px");
        return implData;
    }

    /**
     * Defaults are applied inside the super call, so by the time the getters below run on the same
     * ImplData, each optional field holds either the caller's value or its default. Reading them
     * before that step would not see the defaults. Example: a caller that sets only the model gets
     * id "cmsTimeControl", width "100%", height "40px" and a 30000 ms interval.
     */
    public TimeControlImpl(org.jamon.TemplateManager jamonManager,
            com.wellerix.server.web.cmon.include.TimeControl.ImplData jamonImplData) {
        super(jamonManager,
                __jamon_setOptionalArguments(jamonImplData));
        this.timeControlModel = jamonImplData.getTimeControlModel();
        this.width = jamonImplData.getWidth();
        this.minUpdateIntervalInMS = jamonImplData
                .getMinUpdateIntervalInMS();
        this.id = jamonImplData.getId();
        this.height = jamonImplData.getHeight();
    }

    /**
     * Writes the control into jamonWriter without flushing it; the caller owns the writer and
     * decides when to flush. Output is written strictly in document order. The SubNav div opened
     * in the full-control branch is closed only by the last string of that branch, after the
     * script element, so any new exit from that branch would leave the div open.
     */
    @Override
    public void renderNoFlush(final java.io.Writer jamonWriter)
            throws java.io.IOException {
        // A null model is the only case in which neither the control nor the auto-update script is
        // written; only blank lines go out.
        if (timeControlModel != null) {
            jamonWriter.write("\n");
            // Any mode other than DISABLED gets the full control. The quick-range links and the
            // custom-date dialog further down also need INTERACTIVE mode together with showRange
            // true.
            if (timeControlModel.getMode() != TimeControlModel.Mode.DISABLED) {
                jamonWriter
                        .write("\n<div class=\"SubNav\">\n");
                if (Environment.getDevMode()) {
                    jamonWriter.write("\n    ");
                } else {
                    jamonWriter.write("\n");
                }
                jamonWriter.write("\n");
                // The chart always describes one fixed context, the service named "cluster",
                // whatever the model holds. It is wrapped in a one-element list because the
                // generator takes a list, and the resulting string becomes the contexts param of
                // the script.
                Context ctx = new Context("cluster",
                        ContextType.SERVICE);
                String contextsJSON = new ContextJSONGenerator()
                        .generateJSONFromContexts(Arrays
                                .asList(ctx));

                // The same metric object feeds both the chart descriptors and the metric id
                // written into the script params. Changing it here changes both, so the two never
                // disagree.
                MetricEnum bgMetric = MetricEnum.CPU_PERCENT;
                // The buddy group is keyed by the label key "label.buddy.aggCpuPct" and holds only
                // the CPU percentage metric. Its descriptors are computed for the cluster context
                // above and serialised for the timeSeriesDescriptors param.
                MetricBuddyGroup timeCtrlBg = new MetricBuddyGroup(
                        "label.buddy.aggCpuPct", new MetricEnum[] { bgMetric });
                List<TimeSeriesChartDescriptor> timeSeriesChartDescriptors = timeCtrlBg
                        .getTimeSeriesChartDescriptors(ctx);
                TimeSeriesChartDescriptorJSONGenerator jsonGenerator = new TimeSeriesChartDescriptorJSONGenerator();
                String timeSeriesChartDescriptorsJSON = jsonGenerator
                        .generateJSON(timeSeriesChartDescriptors);

                // The current instant is taken once per render and used only to look up the
                // time-zone display name shown beside both date inputs, so the two labels always
                // match.
                org.joda.time.Instant instant = new org.joda.time.Instant();

                // The table tooltip is the localised average-cluster-CPU label. It is HTML-escaped
                // because it sits inside a quoted attribute.
                jamonWriter
                        .write("<table class=\"TimeBrowser width1of1\" title=\"");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                I18n.t("label.averageClusterCPU")),
                        jamonWriter);
                jamonWriter
                        .write("\">\n    <tr>\n        <td class=\"timeControl\">\n            <span id=\"");
                // The configured id becomes the chart span's own id. Every other element id below
                // is this id plus an underscore suffix, and the script receives the same id, so
                // the id must be unique on the page. With the default id, for example, the marker
                // span becomes "cmsTimeControl_marker".
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(id),
                        jamonWriter);
                // Width and height land inside one style attribute, so they must be CSS lengths.
                // The defaults produce "width: 100%; height: 40px; display: inline-block;".
                jamonWriter.write("\" style=\"width: ");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(width),
                        jamonWriter);
                jamonWriter.write("; height: ");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(height),
                        jamonWriter);
                jamonWriter
                        .write("; display: inline-block;\"></span><br/>\n            <span id=\"");
                // This draggable marker span holds the instant icon; its id is the one the
                // script's markerSelector names with a leading "#".
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(id),
                        jamonWriter);
                jamonWriter
                        .write("_marker\" class=\"draggable\"><span class=\"instantMarkerLargeIcon\"></span></span>\n            <span id=\"");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(id),
                        jamonWriter);
                jamonWriter.write("_installFlash\" class=\"hidden\">");
                // The installFlash message is written with NONE escaping, so the localised text
                // goes out as-is, markup included. The span starts with the hidden class, and the
                // script removes that class when the version check fails.
                org.jamon.escaping.Escaping.NONE
                        .write(
                                org.jamon.emit.StandardEmitter
                                        .valueOf(I18n
                                                .t("message.installFlash")),
                                jamonWriter);
                jamonWriter
                        .write("</span>\n        </td>\n        <td class=\"nowrap\">\n            <div class=\"buttonContainer\">\n                ");
                // The switch-to-current button is a separate template rendered through the same
                // manager into the same writer, so its markup appears in place, before the zoom
                // links.
                SwitchToCurrent switchToCurrent = new SwitchToCurrent(
                        getTemplateManager());
                switchToCurrent.renderNoFlush(jamonWriter);
                jamonWriter
                        .write("\n                <a href=\"#\" title=\"");
                org.jamon.escaping.Escaping.STRICT_HTML
                        .write(
                                org.jamon.emit.StandardEmitter
                                        .valueOf(I18n
                                                .t("label.zoomOut")),
                                jamonWriter);
                // The zoom buttons get ids ending in "_zoomOut" and "_zoomIn" and carry localised
                // titles; each shows only an icon span as visible content.
                jamonWriter.write("\" id=\"");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(id),
                        jamonWriter);
                jamonWriter
                        .write("_zoomOut\"><span class=\"icon-zoom-out\"></span></a>\n                <a href=\"#\" title=\"");
                org.jamon.escaping.Escaping.STRICT_HTML
                        .write(
                                org.jamon.emit.StandardEmitter
                                        .valueOf(I18n
                                                .t("label.zoomIn")),
                                jamonWriter);
                jamonWriter.write("\" id=\"");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(id),
                        jamonWriter);
                jamonWriter.write("_zoomIn\"><span class=\"icon-zoom-in\"></span></a>\n            ");
                // Writes quick-range links for 30 minutes and for 1, 2, 6, 12 and 24 hours, plus a
                // calendar link for a custom range. Each link's id ends in a suffix such as "_30m"
                // or "_24h". Each shows the ".short" variant of its label as text and the full
                // label as its title. The same condition guards the custom-date dialog below, so
                // the calendar link and the dialog are written together or not at all.
                if (timeControlModel.getMode() == TimeControlModel.Mode.INTERACTIVE
                        && timeControlModel.getShowRange()) {
                    jamonWriter
                            .write("\n                <a href=\"#\" title=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last30m")),
                                    jamonWriter);
                    jamonWriter.write("\" id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter.write("_30m\">");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last30m.short")),
                                    jamonWriter);
                    jamonWriter
                            .write("</a>\n                <a href=\"#\" title=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last1h")),
                                    jamonWriter);
                    jamonWriter.write("\" id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter.write("_1h\">");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last1h.short")),
                                    jamonWriter);
                    jamonWriter
                            .write("</a>\n                <a href=\"#\" title=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last2h")),
                                    jamonWriter);
                    jamonWriter.write("\" id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter.write("_2h\">");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last2h.short")),
                                    jamonWriter);
                    jamonWriter
                            .write("</a>\n                <a href=\"#\" title=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last6h")),
                                    jamonWriter);
                    jamonWriter.write("\" id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter.write("_6h\">");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last6h.short")),
                                    jamonWriter);
                    jamonWriter
                            .write("</a>\n                <a href=\"#\" title=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last12h")),
                                    jamonWriter);
                    jamonWriter.write("\" id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter.write("_12h\">");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last12h.short")),
                                    jamonWriter);
                    jamonWriter
                            .write("</a>\n                <a href=\"#\" title=\"");
                    org.jamon.escaping.Escaping.STRICT_HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last24h")),
                                    jamonWriter);
                    jamonWriter.write("\" id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter.write("_24h\">");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.last24h.short")),
                                    jamonWriter);
                    jamonWriter
                            .write("</a>\n                <a href=\"#\" title=\"");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.customTimeRange")),
                                    jamonWriter);
                    jamonWriter.write("\" id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter
                            .write("_dateSelector\"><span class=\"icon-calendar\"></span></a>\n            ");
                }
                // Closes the button cell and the table; the SubNav div stays open until after the
                // script.
                jamonWriter.write("\n            </div>\n        </td>\n    </tr>\n</table>\n\n");
                // The dialog starts with display:none. Its inputs, OK button and error div all get
                // ids derived from the configured id, for example
                // "cmsTimeControl_customDateDialog_startDate" with the default id.
                if (timeControlModel.getMode() == TimeControlModel.Mode.INTERACTIVE
                        && timeControlModel.getShowRange()) {
                    jamonWriter.write("\n<div class=\"TimeBrowser nowrap\" id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter
                            .write("_customDateDialog\" style=\"display:none\">\n    <form class=\"form-horizontal\">\n        <div class=\"control-group\">\n            <label class=\"control-label\" for=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter.write("_customDateDialog_startDate\">");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.from")),
                                    jamonWriter);
                    jamonWriter
                            .write(":</label>\n            <div class=\"controls\">\n                <input  id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter
                            .write("_customDateDialog_startDate\" class=\"span2\" type=\"text\"/>\n                ");
                    // Labels the start input with the time-zone display name for the instant
                    // captured earlier; the end input gets the same text.
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(Humanize
                                                    .getTimezoneDisplayName(instant)),
                                    jamonWriter);
                    jamonWriter
                            .write("\n            </div>\n        </div>\n        <div class=\"control-group\">\n            <label class=\"control-label\" for=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter.write("_customDateDialog_endDate\">");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.to")),
                                    jamonWriter);
                    jamonWriter
                            .write(":</label>\n            <div class=\"controls\">\n                <input  id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter
                            .write("_customDateDialog_endDate\" class=\"span2\" type=\"text\"/>\n                ");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(Humanize
                                                    .getTimezoneDisplayName(instant)),
                                    jamonWriter);
                    jamonWriter
                            .write("\n                <button id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter
                            .write("_customDateDialog_ok\" class=\"btn-primary\">");
                    org.jamon.escaping.Escaping.HTML
                            .write(
                                    org.jamon.emit.StandardEmitter
                                            .valueOf(I18n
                                                    .t("label.ok")),
                                    jamonWriter);
                    jamonWriter.write("</button>\n                <div id=\"");
                    org.jamon.escaping.Escaping.HTML.write(
                            org.jamon.emit.StandardEmitter.valueOf(id),
                            jamonWriter);
                    jamonWriter.write("_customDateDialog_error\" class=\"error\"></div>\n            </div>\n        </div>\n\n    </form>\n</div>\n");
                }
                // The script loads the Util and TimeControl2 modules. On document ready it builds
                // a TimeControl2 from the params object and the id, then runs the version check. A
                // failed check unhides the installFlash span, and any exception the check throws
                // is caught and ignored.
                jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/Util\",\n    \"cloudera/chart/TimeControl2\"\n], function(Util, TimeControl2) {\n\n  jQuery(function($) {\n    var checkFlashVersion = function() {\n      try {\n        if (!Util.hasRequiredFlashVersion()) {\n          jQuery(\"#");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(id),
                        jamonWriter);
                jamonWriter
                        .write("_installFlash\").removeClass(\"hidden\");\n        }\n      } catch (ex) {\n        // ignore.\n      }\n    };\n\n    var params = {\n      firstVisibleDate: new Date(");
                // Java values are spliced directly into the JavaScript source. The start and end
                // times go inside new Date(...), so their string form must be something that
                // constructor accepts, such as a millisecond count. The visible range comes from
                // getTimeRange and the outer bounds come from getTotalTimeRange.
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeControlModel.getTimeRange()
                                        .getStartTime()),
                        jamonWriter);
                jamonWriter.write("),\n      lastVisibleDate: new Date(");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeControlModel.getTimeRange()
                                        .getEndTime()),
                        jamonWriter);
                jamonWriter.write("),\n      firstDate: new Date(");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeControlModel.getTotalTimeRange()
                                        .getStartTime()),
                        jamonWriter);
                jamonWriter.write("),\n      lastDate: new Date(");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeControlModel.getTotalTimeRange()
                                        .getEndTime()),
                        jamonWriter);
                jamonWriter.write("),\n      markerDate: new Date(");
                // The marker position is the model's marker instant in epoch milliseconds; for
                // example, 60000 becomes new Date(60000), one minute after the epoch.
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeControlModel.getMarkerInstant()
                                        .getMillis()),
                        jamonWriter);
                jamonWriter.write("),\n      markerSelector: \"#");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(id),
                        jamonWriter);
                jamonWriter
                        .write("_marker\",\n      markerContainer: \".timeControl\",\n      showMarker: ");
                // Booleans are written as the bare words true or false, which are JavaScript
                // literals, so these params carry no quotes.
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeControlModel.getShowMarker()),
                        jamonWriter);
                jamonWriter.write(",\n      showRange: ");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeControlModel.getShowRange()),
                        jamonWriter);
                jamonWriter.write(",\n      mode: \"");
                // The mode's toString result is written inside quotes as a string, while
                // isCurrentMode that follows is a bare boolean.
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeControlModel.getMode().toString()),
                        jamonWriter);
                jamonWriter.write("\",\n      isCurrentMode: ");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeControlModel.isCurrentMode()),
                        jamonWriter);
                jamonWriter.write(",\n      contexts : ");
                // The contexts JSON and the descriptor JSON are inserted without surrounding
                // quotes, so each string must already be a JavaScript expression.
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(contextsJSON),
                        jamonWriter);
                jamonWriter
                        .write(",\n      timeSeriesDescriptors: ");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                timeSeriesChartDescriptorsJSON),
                        jamonWriter);
                jamonWriter.write(",\n      metric: \"");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                bgMetric.getUniqueMetricId()),
                        jamonWriter);
                jamonWriter.write("\",\n      jsonURL: \"");
                // The chart data URL is a constant path. It is the only value passed through the
                // JavaScript escaper, since it sits inside a string literal.
                org.jamon.escaping.Escaping.JAVASCRIPT
                        .write(
                                org.jamon.emit.StandardEmitter
                                        .valueOf("/cmf/monitor/host_chart_json"),
                                jamonWriter);
                jamonWriter.write("\",\n      minUpdateIntervalInMS: ");
                // The minimum update interval, 30000 by default, is written as a bare number of
                // milliseconds.
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                minUpdateIntervalInMS),
                        jamonWriter);
                jamonWriter.write("\n    };\n    var id = \"");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(id),
                        jamonWriter);
                // This string ends the script and then closes the SubNav div opened at the start
                // of the full-control branch.
                jamonWriter
                        .write("\";\n    var tc = new TimeControl2(params, id);\n    checkFlashVersion();\n  });\n});\n</script>\n</div>\n");
            } else {
                // In DISABLED mode no markup is written, only a SimpleAutoUpdater whose
                // updateIntervalInMS is the minUpdateIntervalInMS value, for example 30000 with
                // the default.
                jamonWriter
                        .write("\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/chart/SimpleAutoUpdater\"\n], function(SimpleAutoUpdater) {\n    jQuery(function($) {\n        var options = {\n            updateIntervalInMS: ");
                org.jamon.escaping.Escaping.HTML.write(
                        org.jamon.emit.StandardEmitter.valueOf(
                                minUpdateIntervalInMS),
                        jamonWriter);
                jamonWriter
                        .write("\n        };\n        var updater = new SimpleAutoUpdater(options);\n    });\n});\n</script>\n");
            }
            jamonWriter.write("\n");
        }
        jamonWriter.write("\n\n");
    }

    /**
     * May be null, in which case only whitespace is rendered. Otherwise its mode, ranges, marker
     * and flags decide both which markup is written and the values of the script params.
     */
    private final com.wellerix.server.web.common.TimeControlModel timeControlModel;

    /**
     * CSS width text placed in the chart span's style attribute; "100%" unless the caller set it.
     */
    private final String width;

    /**
     * Interval in milliseconds. It feeds the minUpdateIntervalInMS param in the full control and
     * the updateIntervalInMS option in DISABLED mode.
     */
    private final int minUpdateIntervalInMS;

    /**
     * Prefix for every element id the control writes, and the id handed to the script;
     * "cmsTimeControl" unless set.
     */
    private final String id;

    /**
     * CSS height text placed in the same style attribute as the width; "40px" unless the caller
     * set it.
     */
    private final String height;
}
