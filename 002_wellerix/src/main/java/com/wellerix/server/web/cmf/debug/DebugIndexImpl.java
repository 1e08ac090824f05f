/*
 * Renders the body of a debugging index page as HTML: a header paragraph with the build version,
 * the current time and the locale, then grouped lists of links and hidden POST forms that lead to
 * debug endpoints. The constructor first runs the optional-argument defaults, then passes the data
 * to DebugBaseImpl and copies the trace setting into a final field. Two protected methods do the
 * writing: child_render_3 writes the page content and __jamon_innerUnit__renderTitleBar writes the
 * title bar. Neither is called inside this class, so the superclass decides when they run and in
 * what order.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.VersionData;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;

import org.joda.time.Instant;

/**
 * Implementation half of the DebugIndex template: it receives its arguments through
 * DebugIndex.ImplData and implements DebugIndex.Intf, the interface through which it is rendered.
 */
public class DebugIndexImpl extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements DebugIndex.Intf
{
  
  /**
   * Hook for defaulting optional arguments. This template adds none of its own, so it only
   * delegates to the parent's defaults and returns the same ImplData object. Returning the object
   * is what lets the constructor call it inline as the super(...) argument.
   */
  protected static DebugIndex.ImplData __jamon_setOptionalArguments(DebugIndex.ImplData p_implData)
  {
    // This must run before the superclass constructor reads the data, which is why it is invoked
    // inside the super(...) argument list rather than in a later statement.
    com.wellerix.server.web.cmf.debug.DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public DebugIndexImpl(org.jamon.TemplateManager p_templateManager, DebugIndex.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after super(...) returns, so the value seen is the one left after the optional-argument
    // defaults ran.
    traceSetting = p_implData.getTraceSetting();
  }
  
  /**
   * Writes the page body as a fixed alternation of literal chunks and escaped values. Most literal
   * chunks end mid-attribute, after href=" or action=", so the next call can insert the URL
   * prefix, and the chunk after that closes the quote and goes on. Any edit must keep this
   * alternation balanced or the markup breaks.
   */
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>\nBuild time: ");
    // Dynamic values go through StandardEmitter.valueOf to become a string and then through HTML
    // escaping, so characters like < or & in the version text cannot break the markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(VersionData.getLongVersion()), jamonWriter);
    jamonWriter.write("<br/>\nTime now: ");
    // The instant is taken at render time, so each page load shows a fresh timestamp, formatted
    // with the shared JodaUtil formatter.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(JodaUtil.FORMATTER.print(new Instant())), jamonWriter);
    jamonWriter.write("<br/>\n\nYour Locale: ");
    // Locale.toString yields a form such as en_US, which is escaped before output like the other
    // values.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.getLocale().toString()), jamonWriter);
    jamonWriter.write("\n</p>\n\n<h2>Process Stuff</h2>\n<ul>\n    <li><a href=\"");
    // The constant prefix /cmf/ is escaped as well, but it contains no special characters, so it
    // comes out as literal text; together with the next chunk this gives href="/cmf/debug/jmx".
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/jmx\">JMX Data</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/stacks\">Stack Dump</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/urlMappings\">URL Mappings</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // Each h2 section heading is opened inside the literal that closes the previous list, so
    // moving a section means moving the closing </ul> and the opening <h2><ul> together.
    jamonWriter.write("jsConfig\">JavaScript Config</a></li>\n</ul>\n\n<h2>SCM Runtime Status</h2>\n<ul>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/agentCpuUsage\">Agent CPU Usage</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/commands\">Commands (history)</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/dbinfo\">DB Info and Statistics</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // Query strings sit inside the literal chunks and are not escaped, so the & here is written
    // as-is into the href. The two ehCache links differ only in which of dumpElements and
    // dumpStatistics is true.
    jamonWriter.write("debug/ehCacheDump/?dumpElements=false&dumpStatistics=true\">Dump ehCache statistics</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/ehCacheDump/?dumpElements=true&dumpStatistics=false\">Dump ehCache elements</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/heartbeatHandlerInfoCache\">Heartbeat Handler Info Cache</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/JAMon\">JAMon</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/poorManProfiler\">Poor Man's Profiler</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/cmHealth\">Cloudera Manager Server Health</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // These entries target POST endpoints. Instead of a plain link, each one pairs an href="#"
    // anchor with a hidden form placed right after it. The anchor carries class FormSubmitLink and
    // data-form-direction=next, which points at that following form, so the form must stay right
    // after its anchor.
    jamonWriter.write("debug/whoami\">Who am I?</a></li>\n</ul>\n\n<h2>SCM Interact and Explore</h2>\n<ul>\n    <li><a href=\"#\" class=\"FormSubmitLink\" data-form-direction=\"next\">Clear DB Caches</a><form class=\"hidden\" method=\"POST\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/clearDbCaches\"><input type=\"submit\" value=\"Clear DB Caches\"></form></li>\n    <li><a href=\"#\" class=\"FormSubmitLink\" data-form-direction=\"next\">Clear Heartbeat</a><form class=\"hidden\" method=\"POST\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/clearHeartbeats\"><input type=\"submit\" value=\"Clear Heartbeats\"></form></li>\n    <li><a href=\"#\" class=\"FormSubmitLink\" data-form-direction=\"next\">Rebuild Search Indexes</a><form class=\"hidden\" method=\"POST\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/dirtySearchRepo\"><input type=\"submit\" value=\"rebuild index\"></form></li>\n    <li><a href=\"#\" class=\"FormSubmitLink\" data-form-direction=\"next\">Reinitialize Translations</a><form class=\"hidden\" method=\"POST\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // The form's submit button reuses the value "rebuild index" even though the anchor text names
    // translations; only the anchor is visible because the form has class hidden.
    jamonWriter.write("debug/reinitializeTranslations\"><input type=\"submit\" value=\"rebuild index\"></form></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/scmCommandMap\">Command Listing</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/scmPorts\">Managed Port Information</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/eventSchema\">Event Schema</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/healthChecks\">Health Check Listing</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/metricSchema\">Metrics Schema</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/monitoredMetrics\">Monitored Metrics</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // The dummyHostCount and dummyCredentialCount parameters ask those pages, per the link text,
    // for 100, 2000 or 200 dummy rows.
    jamonWriter.write("hardware/hosts?dummyHostCount=100\">Enter Hosts Overview with 100 dummy hosts</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("hardware/hosts?dummyHostCount=2000\">Enter Hosts Overview with 2000 dummy hosts</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("cluster/credentials?dummyCredentialCount=200\">Enter Kerberos Administration with 200 dummy credentials</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/query\">Execute Query</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/import\">Import (old CLI form)</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/exportCLI\">Export (old CLI style)</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // Two anchors share one list item: the second points at the same exception endpoint with
    // frame=false added.
    jamonWriter.write("debug/exception\">Generates a server-side exception</a> <a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/exception?frame=false\">(or, without stack frames)</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/logLevel\">Set Log Levels</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // The link carries no seconds parameter; as its text says, the caller adds ?seconds=N by hand.
    jamonWriter.write("debug/sleep\">Sleep for a specified time (takes ?seconds=N)</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/configuration\">Configuration Parameters</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // The sample name is pre-encoded with + for the space, matching the link text's note that the
    // report needs ?name= or ?id=.
    jamonWriter.write("debug/commandTracingReport?name=First+Run&hideNavBar=false\">Display command tracing report (requires ?name= or ?id=, use + or %20 for space)</a></li>\n</ul>\n\n<h2>SCM Demos</h2>\n<ul>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // This demo goes through a page endpoint that takes a jsPath parameter, not a debug/ path; the
    // other demos share debug/demos and differ only in the type value.
    jamonWriter.write("page?jsPath=cloudera/cmf/debug/DemoPage\">New Demo Page</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/demos?type=progress\">Progress Demo</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/demos?type=acceptChangesTable\">Accept Changes Table Demo</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/demos?type=userSettings\">User Settings Demo</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/demos?type=globalSettings\">Global Settings Demo</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/demos?type=parcelProgress\">Parcel Progress Bar Demo</a></li>\n</ul>\n\n<h2>Enterprise Daemons</h2>\n<ul>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/alerts\">List Alerts</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/events\">List Events</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/newestEvent\">Newest Event</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/oldestEvent\">Oldest Event</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/timeseries\">Time Series</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/impalaProfileDecoder\">Impala Profile Decoder</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/impalaProfileLogIngester\">Impala Profile Log Ingester</a></li>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    jamonWriter.write("debug/testMultiRenderer\">Charts - Test Multiple Renderers</a></li>\n</ul>\n\n<h2>Quick Fixes</h2>\n<ul>\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/"), jamonWriter);
    // The final chunk closes the last list; nothing is written after it.
    jamonWriter.write("debug/reconcileProcessesStatus\">Reconcile role statuses with the agent reported statuses</a></li>\n</ul>\n");
  }
  
  /**
   * Title bar hook: renders the TitleBar template with a fixed, untranslated caption and then a
   * newline. renderNoFlush leaves flushing to whoever owns the writer.
   */
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    TitleBar _jamon_titleBar = new TitleBar(getTemplateManager());
    _jamon_titleBar.renderNoFlush(jamonWriter, "Debugging Screens");
    jamonWriter.write("\n");
  }
  
  /**
   * Set once from ImplData in the constructor and final thereafter.
   */
  private final boolean traceSetting;
}
