/*
 * Renders the body of the Flume metrics page as HTML written straight to a Writer. The constructor
 * copies the time control model, the Flume components summary and the user settings map out of the
 * ImplData. child_render_4 then writes one of two things first. If there is no summary, it writes
 * a connection error. If there is one, it writes a truncation warning when needed, followed by
 * three header-only tables for channels, sinks and sources. It always writes an empty refresh
 * container, and with a summary it adds a script that seeds the tables from JSON and wires up
 * time-controlled reloading.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.flume.FlumeComponentsSummary;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;
import org.joda.time.Instant;

public class FlumeMetricsPageImpl extends com.wellerix.server.web.cmf.ServiceBaseImpl implements FlumeMetricsPage.Intf
{
  /**
   * May be null; the script's timestamp then falls back to the current time instead of the marker
   * instant.
   */
  private final TimeControlModel timeControlModel;
  /**
   * Null means the monitoring data could not be fetched, which switches the page to the
   * connection-error branch and drops the tables and script.
   */
  private final FlumeComponentsSummary flumeSummary;
  /**
   * Looked up with the three table keys built from UserSettingsEnum, giving each table its saved
   * settings JSON.
   */
  private final Map<String, String> userSettings;

  /**
   * Sets no defaults of its own and only lets ServiceBaseImpl fill in the optional arguments it
   * owns. It is called inside the super(...) argument list so the defaults exist before the parent
   * constructor reads them.
   */
  protected static FlumeMetricsPage.ImplData __jamon_setOptionalArguments(FlumeMetricsPage.ImplData p_implData)
  {
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public FlumeMetricsPageImpl(org.jamon.TemplateManager p_templateManager, FlumeMetricsPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
    flumeSummary = p_implData.getFlumeSummary();
    userSettings = p_implData.getUserSettings();
  }
  
  /**
   * Runs two null checks on flumeSummary. The first picks error or tables, and the second decides
   * whether the script is emitted. The refresh container between them is written in both cases.
   */
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Must stay equal to the literal written as the div id further down. The script builds its
    // selector from this variable, so changing only one of them leaves TimeControlledContent
    // targeting a missing element.
    String containerId = "flumeAjaxRefreshContainer";
    // Relative URL that TimeControlledContent requests when the time control changes.
    String contentUrl = "flumeMetricsTables";
    
    // Each key is used twice: to read the stored settings from userSettings and, as a string, for
    // the script's settingsKey. The client therefore refers to the same entry the server read.
    String channelsSettingsKey = UserSettingsEnum.FLUME_CHANNELS_TABLE.toString();
    String sourcesSettingsKey = UserSettingsEnum.FLUME_SOURCES_TABLE.toString();
    String sinksSettingsKey = UserSettingsEnum.FLUME_SINKS_TABLE.toString();
    jamonWriter.write("\n");
    
    if (flumeSummary != null)
    {
      jamonWriter.write("    ");
      
      // A truncated summary still shows the tables, with a warning above them. The groups context
      // limit is passed to the message as a decimal string, for example "50" for a limit of 50.
      if (!flumeSummary.isComplete())
      {
        jamonWriter.write("\n\t    <div class=\"ValidationBlock alert alert-block error\">\n\t        <p>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("error.flume.tooManyComponents", String.valueOf(flumeSummary.getGroupsContextLimit()))), jamonWriter);
        jamonWriter.write("</p>\n\t    </div>\n    ");
      }
      jamonWriter.write("\n    ");
      __jamon_innerUnit__showFlumeMetricsTables(jamonWriter);
      jamonWriter.write("\n");
    }
    else
    {
      // Only the error is shown here; no tables are written and the later script block is skipped.
      jamonWriter.write("    <div class=\"ValidationBlock alert alert-block error\">\n        <p>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("error.smon.connectionError")), jamonWriter);
      jamonWriter.write("</p>\n    </div>\n");
    }
    // Written in both branches, so the container is present even when the summary is null.
    jamonWriter.write("\n\n<div id=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf("flumeAjaxRefreshContainer"), jamonWriter);
    jamonWriter.write("\">\n</div>\n\n");
    if (flumeSummary != null)
    {
      // Opens a script that loads the two table and chart modules and runs after the DOM is ready.
      // Each of the three options objects pairs one component list with its settings key and
      // settings JSON.
      jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/chart/TimeControlledContent\",\n    \"cloudera/cmf/page/FlumeMetricsTables\",\n    \"cloudera/Util\"\n], function(TimeControlledContent, FlumeMetricsTables, Util) {\n    jQuery(function($){\n        var channelsOptions = {\n            channels : ");
      // Written with no escaping so the summary JSON becomes a JavaScript literal. The settings
      // keys and settings JSON that follow are instead JavaScript-escaped inside double-quoted
      // strings.
      Escaping.NONE.write(StandardEmitter.valueOf(flumeSummary.getChannelSummariesJson()), jamonWriter);
      jamonWriter.write(",\n            settingsKey : \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(channelsSettingsKey), jamonWriter);
      jamonWriter.write("\",\n            settingsJson : \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(userSettings.get(channelsSettingsKey)), jamonWriter);
      jamonWriter.write("\"\n        };\n        var sinksOptions = {\n            sinks : ");
      Escaping.NONE.write(StandardEmitter.valueOf(flumeSummary.getSinkSummariesJson()), jamonWriter);
      jamonWriter.write(",\n            settingsKey : \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(sinksSettingsKey), jamonWriter);
      jamonWriter.write("\",\n            settingsJson : \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(userSettings.get(sinksSettingsKey)), jamonWriter);
      jamonWriter.write("\"\n        };\n        var sourcesOptions = {\n            sources : ");
      Escaping.NONE.write(StandardEmitter.valueOf(flumeSummary.getSourceSummariesJson()), jamonWriter);
      jamonWriter.write(",\n            settingsKey : \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(sourcesSettingsKey), jamonWriter);
      jamonWriter.write("\",\n            settingsJson : \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(userSettings.get(sourcesSettingsKey)), jamonWriter);
      // The query string after '?' is parsed and applied as table filters. If the URL has no '?',
      // indexOf gives -1 and slice(0) passes the whole href to Util.unparam. Later data arrives
      // through the FlumeMetricsTablesReload event, which hands the three JSON lists to
      // reloadData.
      jamonWriter.write("\"\n        };\n\n        // Set up the datatables\n        var href = window.location.href;\n        var vars = Util.unparam(href.slice(href.indexOf('?') + 1));\n\n        var tableCtrl = new FlumeMetricsTables(channelsOptions, sinksOptions, sourcesOptions);\n        tableCtrl.applyFilters(vars);\n        $.subscribe(\"FlumeMetricsTablesReload\", function(channelsJson, sinksJson, sourcesJson) {\n            tableCtrl.reloadData(channelsJson, sinksJson, sourcesJson);\n        });\n\n        // Set up time control\n        var urlParams = {\n            timestamp: ");
      // Emitted as a bare number of epoch milliseconds. A marker at 1970-01-01T00:00:01Z, for
      // example, writes 1000; without a model the value is whatever the clock reads at render
      // time.
      Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel == null ? new Instant().getMillis() : timeControlModel.getMarkerInstant().getMillis()), jamonWriter);
      jamonWriter.write("\n        };\n\n        var tcOptions = {\n            url: \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(contentUrl), jamonWriter);
      jamonWriter.write("\",\n            urlParams: urlParams,\n            containerSelector: \"");
      // Produces "#flumeAjaxRefreshContainer", the selector for the empty div written above.
      Escaping.HTML.write(StandardEmitter.valueOf("#" + containerId), jamonWriter);
      // updateOnPageLoad is false, so the module makes no request on page load and the tables
      // start from the inline JSON.
      jamonWriter.write("\",\n            updateOnPageLoad: false\n        };\n\n        var module = new TimeControlledContent(tcOptions);\n    });\n});\n</script>\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Writes the tables in the order channels, sinks, sources, each under a localized h2 heading.
   */
  private void __jamon_innerUnit__showFlumeMetricsTables(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.channels")), jamonWriter);
    jamonWriter.write("</h2>\n");
    __jamon_innerUnit__showFlumeChannels(jamonWriter);
    jamonWriter.write("\n\n<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.sinks")), jamonWriter);
    jamonWriter.write("</h2>\n");
    __jamon_innerUnit__showFlumeSinks(jamonWriter);
    jamonWriter.write("\n\n<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.sources")), jamonWriter);
    jamonWriter.write("</h2>\n");
    __jamon_innerUnit__showFlumeSources(jamonWriter);
    jamonWriter.write("\n");
  }
  
  /**
   * Six header columns: a hidden role-name column, role, component and three right-aligned
   * metrics. The filter row also has six cells, with text inputs only under role and component,
   * and the two counts must match when a column is added. The body is left empty for the script to
   * fill.
   */
  private void __jamon_innerUnit__showFlumeSinks(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"DataTable\" id=\"SinksTable\">\n    <thead>\n        <tr>\n            <th class=\"hidden\"><!--Role Name--></th>\n            <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.component")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.sink.eventDrainSuccessRate")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.sink.eventDrainUncommitted")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.sink.totalConnectionFailures")), jamonWriter);
    jamonWriter.write("</th>\n        </tr>\n        <tr class=\"cmfTableFilterRow\">\n            <th class=\"hidden\"></th>\n            <th><label>\n                <input class=\"input-small filter\" id=\"filterSinkRole\" type=\"text\" placeholder=\"");
    // STRICT_HTML is used because the text goes inside a quoted placeholder attribute rather than
    // element content.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.anyRole")), jamonWriter);
    jamonWriter.write("\">\n            </label></th>\n            <th><label>\n                <input class=\"input-small filter\" id=\"filterSinkComponent\" type=\"text\" placeholder=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.anyComponent")), jamonWriter);
    jamonWriter.write("\">\n            </label></th>\n            <th></th>\n            <th></th>\n            <th></th>\n        </tr>\n    </thead>\n    <tbody>\n    </tbody>\n</table>\n");
  }
  
  /**
   * Same layout as the sinks table with two metric columns, giving five header cells and five
   * filter cells. The filter input ids differ, using filterSourceRole and filterSourceComponent.
   */
  private void __jamon_innerUnit__showFlumeSources(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"DataTable\" id=\"SourcesTable\">\n    <thead>\n        <tr>\n            <th class=\"hidden\"><!--Role Name--></th>\n            <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.component")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.source.eventReceiveSuccessRate")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.source.eventReceiveUncommitted")), jamonWriter);
    jamonWriter.write("</th>\n        </tr>\n        <tr class=\"cmfTableFilterRow\">\n            <th class=\"hidden\"></th>\n            <th><label>\n                <input class=\"input-small filter\" id=\"filterSourceRole\" type=\"text\" placeholder=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.anyRole")), jamonWriter);
    jamonWriter.write("\">\n            </label></th>\n            <th><label>\n                <input class=\"input-small filter\" id=\"filterSourceComponent\" type=\"text\" placeholder=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.anyComponent")), jamonWriter);
    jamonWriter.write("\">\n            </label></th>\n            <th></th>\n            <th></th>\n        </tr>\n    </thead>\n    <tbody>\n    </tbody>\n</table>\n");
  }
  
  /**
   * Eleven header columns: hidden role name, role, component, capacity, then seven metrics.
   * Capacity is the only metric header without alignRight. The filter row holds three cells
   * followed by eight empty ones, so its count of eleven matches the header.
   */
  private void __jamon_innerUnit__showFlumeChannels(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"DataTable\" id=\"ChannelsTable\">\n    <thead>\n        <tr>\n            <th class=\"hidden\"><!--Role Name--></th>\n            <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.component")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.capacity")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.size")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.fillRatio")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.sizeChangePerSec")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.channel.minutesTillFull")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.channel.putSuccessRate")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.channel.putUncommitted")), jamonWriter);
    jamonWriter.write("</th>\n            <th class=\"alignRight\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flume.channel.takeSuccessRate")), jamonWriter);
    jamonWriter.write("</th>\n        </tr>\n        <tr class=\"cmfTableFilterRow\">\n            <th class=\"hidden\"></th>\n            <th><label>\n                <input class=\"input-small filter\" id=\"filterChannelRole\" type=\"text\" placeholder=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.anyRole")), jamonWriter);
    jamonWriter.write("\">\n            </label></th>\n            <th><label>\n                <input class=\"input-small filter\" id=\"filterChannelComponent\" type=\"text\" placeholder=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.anyComponent")), jamonWriter);
    jamonWriter.write("\">\n            </label></th>\n            <th></th>\n            <th></th>\n            <th></th>\n            <th></th>\n            <th></th>\n            <th></th>\n            <th></th>\n            <th></th>\n        </tr>\n    </thead>\n    <tbody>\n    </tbody>\n</table>\n");
  }
}
