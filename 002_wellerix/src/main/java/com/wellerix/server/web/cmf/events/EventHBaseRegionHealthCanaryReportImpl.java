/*
 * Writes the body of the canary report page. The constructor first lets EventsBaseImpl fill
 * defaults for the optional arguments, then copies the eleven arguments from ImplData into final
 * fields. child_render_4 writes a label and value table for the report summary, then up to three
 * sections: canary errors, unhealthy hosts and per-table unhealthy regions. A section is left out,
 * heading and all, when its list or map is null or empty. Labels come from I18n keys, and every
 * value passes through Jamon HTML escaping before it reaches the writer. The title bar is drawn
 * separately by an embedded TitleBar template.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.HBaseRegionHealthCanaryEventBuilder;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.List;
import java.util.NavigableMap;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class EventHBaseRegionHealthCanaryReportImpl
  extends com.wellerix.server.web.cmf.events.EventsBaseImpl
  implements EventHBaseRegionHealthCanaryReport.Intf
{
  /**
   * Sets defaults for optional arguments. This template adds none of its own, so it only delegates
   * to EventsBaseImpl and returns the same object. It is static so it can run inside the super
   * call, before the parent constructor reads the data.
   */
  protected static EventHBaseRegionHealthCanaryReport.ImplData __jamon_setOptionalArguments(EventHBaseRegionHealthCanaryReport.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.events.EventsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * ImplData is read only once, here. Later changes to the holder do not reach this instance, but
   * the lists and the map are still the caller's own objects.
   */
  public EventHBaseRegionHealthCanaryReportImpl(org.jamon.TemplateManager p_templateManager, EventHBaseRegionHealthCanaryReport.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    event = p_implData.getEvent();
    startTime = p_implData.getStartTime();
    endTime = p_implData.getEndTime();
    canaryDuration = p_implData.getCanaryDuration();
    numUnhealthyRegions = p_implData.getNumUnhealthyRegions();
    numUnhealthyTables = p_implData.getNumUnhealthyTables();
    numUnhealthyHosts = p_implData.getNumUnhealthyHosts();
    service = p_implData.getService();
    hostLinks = p_implData.getHostLinks();
    canaryErrors = p_implData.getCanaryErrors();
    tableResults = p_implData.getTableResults();
  }
  
  private final Event event;
  private final Instant startTime;
  private final Instant endTime;
  private final Duration canaryDuration;
  private final int numUnhealthyRegions;
  private final int numUnhealthyTables;
  private final int numUnhealthyHosts;
  private final String service;
  private final NavigableMap<String,String> hostLinks;
  private final List<String> canaryErrors;
  private final List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> tableResults;
  
  /**
   * Page body, written to the writer the layout hands in. The three count rows show the counts
   * exactly as the caller passed them. They are not derived from tableResults, so they can differ
   * from the per-table sizes further down. Times go through JodaUtil.FORMATTER, and the canary
   * duration is made readable by Humanize.humanizeDuration.
   */
  @Override
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"table\">\n    <tr>\n        <td><strong>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.service")), jamonWriter);
    jamonWriter.write("\n        </strong></td>\n        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service ), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n\n    <tr>\n        <td><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.summary")), jamonWriter);
    jamonWriter.write("</strong></td>\n        <td>");
    // event has no null check, unlike the lists below, so it must be non-null for getContent to be
    // called.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( event.getContent() ), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n\n    <tr>\n        <td><strong>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.start")), jamonWriter);
    jamonWriter.write("\n        </strong></td>\n        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( JodaUtil.FORMATTER.print(startTime) ), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n\n    <tr>\n        <td><strong>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.end")), jamonWriter);
    jamonWriter.write("\n        </strong></td>\n        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( JodaUtil.FORMATTER.print(endTime) ), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n\n    <tr>\n        <td><strong>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.duration")), jamonWriter);
    jamonWriter.write("\n        </strong></td>\n        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeDuration(canaryDuration) ), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n\n    <tr>\n        <td><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.numUnhealthyRegions")), jamonWriter);
    jamonWriter.write("</strong></td>\n        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( numUnhealthyRegions ), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n\n    <tr>\n        <td><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.numUnhealthyTables")), jamonWriter);
    jamonWriter.write("</strong></td>\n        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( numUnhealthyTables ), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n\n\n    <tr>\n        <td><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.numUnhealthyHosts")), jamonWriter);
    jamonWriter.write("</strong></td>\n        <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( numUnhealthyHosts ), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n</table>\n\n");
    
    // A null list and an empty list both skip the whole section, heading included.
    if (canaryErrors != null && !canaryErrors.isEmpty())
    {
      jamonWriter.write("\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.canaryErrors")), jamonWriter);
      jamonWriter.write("</h2>\n");
      
      // Writes one paragraph per error string, in list order. Each message is HTML-escaped, so any
      // markup in it shows as text.
      for (final String error : canaryErrors)
      {
        jamonWriter.write("\n    <p>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( error ), jamonWriter);
        jamonWriter.write("<p>\n");
      }
      
      jamonWriter.write("\n");
    }
    
    jamonWriter.write("\n\n");
    
    // Same rule as the errors: a null or empty map writes no host heading and no list.
    if (hostLinks != null && !hostLinks.isEmpty())
    {
      jamonWriter.write("\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.unhealthyHosts")), jamonWriter);
      jamonWriter.write("</h2>\n<ul>\n    ");
      
      // navigableKeySet walks the keys in the map's ascending order, so hosts are listed in key
      // order, not in the order the caller added them. For example, with natural String order,
      // keys "web1" then "db2" list as db2, web1.
      for (final String host : hostLinks.navigableKeySet())
      {
        jamonWriter.write("\n    <li><a href=\"");
        // The link target sits inside a quoted href attribute, so it goes through STRICT_HTML
        // escaping. The host name shown as link text uses ordinary HTML escaping.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( hostLinks.get(host) ), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host ), jamonWriter);
        jamonWriter.write("</a></li>\n    ");
      }
      
      jamonWriter.write("\n</ul>\n");
    }
    
    jamonWriter.write("\n\n");
    
    if (tableResults != null && !tableResults.isEmpty())
    {
      jamonWriter.write("\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.unhealthyTablesReport")), jamonWriter);
      jamonWriter.write("</h2>\n\n");
      
      // Tables appear in list order, each under its own name heading.
      for (final HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults table : tableResults)
      {
        jamonWriter.write("\n<h3>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( table.getTableName() ), jamonWriter);
        jamonWriter.write("</h3>\n\n");
        
        // A disabled table gets a bold marker line, but its regions are still counted and listed
        // below.
        if (table.getTableDisabled())
        {
          jamonWriter.write("\n<b>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.tableDisabled")), jamonWriter);
          jamonWriter.write("</b>\n<br />\n");
        }
        
        jamonWriter.write("\n\n");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.eventHBaseRegionHealthCanaryReport.numUnhealthyRegions")), jamonWriter);
        jamonWriter.write(": ");
        // This count is the size of this table's own region list. For example, a table with three
        // region results shows 3 here, whatever numUnhealthyRegions was passed for the summary
        // row.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( table.getRegionResults().size() ), jamonWriter);
        jamonWriter.write("\n\n<ul>\n    ");
        
        // Each region result is written as the text StandardEmitter.valueOf makes of it,
        // HTML-escaped, one list item per entry.
        for (final HBaseRegionHealthCanaryEventBuilder.HBaseRegionHealthResult region : table.getRegionResults())
        {
          jamonWriter.write("\n    <li>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( region ), jamonWriter);
          jamonWriter.write("</li>\n    ");
        }
        
        jamonWriter.write("\n</ul>\n");
      }
      
      jamonWriter.write("\n");
    }
    
    jamonWriter.write("\n");
  }
  
  /**
   * Supplies the renderTitleBar method listed in the proxy's annotation. It draws a new TitleBar
   * template on this page's TemplateManager, titled with the report's localized label.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TitleBar _jamon_embedded_renderer_titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    _jamon_embedded_renderer_titleBar.renderNoFlush(jamonWriter, I18n.t("label.eventHBaseRegionHealthCanaryReport"));
    jamonWriter.write("\n");
  }
}
