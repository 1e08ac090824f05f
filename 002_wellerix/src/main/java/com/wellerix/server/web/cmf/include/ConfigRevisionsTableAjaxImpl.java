/*
 * Renders the outer frame of the configuration revisions table. The header holds three column
 * labels, a "current revision" section with one server-rendered row, and a "past revisions"
 * section head with two toggle links above an empty tbody. A script block then loads a client-side
 * table module and passes it the "revisions/table" URL, the time range's start and end as URL
 * parameters, and selectors for the empty tbody and its outer div. The constructor copies the time
 * range and current revision from the ImplData. renderNoFlush writes the markup and calls the
 * private row method for the current revision.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ConfigRevisionInfo;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeRange;
import com.google.common.collect.ImmutableMap;

public class ConfigRevisionsTableAjaxImpl extends
  org.jamon.AbstractTemplateImpl
  implements ConfigRevisionsTableAjax.Intf
{
  /**
   * No optional arguments are declared for this template, so the ImplData passes through unchanged
   * before the superclass constructor receives it.
   */
  protected static ConfigRevisionsTableAjax.ImplData __jamon_setOptionalArguments(ConfigRevisionsTableAjax.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ConfigRevisionsTableAjaxImpl(org.jamon.TemplateManager p_templateManager, ConfigRevisionsTableAjax.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Both values are held in final fields that renderNoFlush reads; nothing else in this class
    // reads the ImplData.
    timeRange = p_implData.getTimeRange();
    currentConfigRevision = p_implData.getCurrentConfigRevision();
  }
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {

// These ids tie the markup to the script below. The tbody gets containerId, the wrapping div gets
// containerId plus "Outer", and the script receives them as "#configRevisionsTableContainer" and
// "#configRevisionsTableContainerOuter".
String tableUrl = "revisions/table";
// Three matches the three header cells (message, date, user), so each section-head cell below
// spans the full width.
int totalColumnCount = 3;
String tableId = "configRevisionsTable";
String containerId = tableId + "Container";
    jamonWriter.write("<div id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId  ), jamonWriter);
    jamonWriter.write("Outer\">\n    <table class=\"DataTable\" id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( tableId  ), jamonWriter);
    jamonWriter.write("\">\n        <thead>\n            <tr>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.message")  ), jamonWriter);
    jamonWriter.write("</th>\n                <th><div class=\"alignRight\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.date")  ), jamonWriter);
    jamonWriter.write("</div></th>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.byUser")  ), jamonWriter);
    jamonWriter.write("</th>\n            </tr>\n            <tr>\n                <th colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( totalColumnCount  ), jamonWriter);
    jamonWriter.write("\" class=\"sectionHead\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.currentRevision")  ), jamonWriter);
    jamonWriter.write("</th>\n            </tr>\n            ");
     // Only the current revision is written on the server, inside thead; no past-revision rows are
     // written here, and the tbody is left empty for the script to fill.
     __jamon_innerUnit__row(jamonWriter, currentConfigRevision);
    jamonWriter.write("\n            <tr>\n                <th colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( totalColumnCount  ), jamonWriter);
    jamonWriter.write("\" class=\"sectionHead\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.pastRevisions")  ), jamonWriter);
    // The "show all" span starts with class "selected" and the time-range span with "notSelected".
    // Both links point at "#", so any behaviour comes from script rather than navigation.
    jamonWriter.write(":\n                &nbsp;&nbsp;<span class=\"showAll selected\"><a href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.showAll")  ), jamonWriter);
    jamonWriter.write("</a></span> | <span class=\"showSelectedTimeRange notSelected\"><a href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.showSelectedTimeRange")  ), jamonWriter);
    jamonWriter.write("</a></span>\n                </th>\n            </tr>\n        </thead>\n        <tbody id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId  ), jamonWriter);
    // The tbody's id equals containerId, which is the containerSelector handed to the script, so
    // this empty element is where that module is pointed.
    jamonWriter.write("\"></tbody>\n    </table><!-- id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( tableId  ), jamonWriter);
    jamonWriter.write("\" DataTable -->\n</div><!-- id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId  ), jamonWriter);
    jamonWriter.write("Outer\" -->\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ConfigRevisionsTable\"\n], function(ConfigRevisionsTable) {\n\n    jQuery(function($){\n\n        var urlParams = {\n            startTime: ");
    // The start and end times are written unquoted, so they land in the object literal as
    // JavaScript expressions; a value that renders as 1500 becomes startTime: 1500.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeRange.getStartTime()  ), jamonWriter);
    jamonWriter.write(",\n            endTime: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeRange.getEndTime()  ), jamonWriter);
    jamonWriter.write("\n        };\n\n        var options = {\n            url: \"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( tableUrl  ), jamonWriter);
    jamonWriter.write("\",\n            urlParams: urlParams,\n            containerSelector: \"");
    // Prefixing "#" turns each id written above into a CSS id selector, so renaming tableId
    // changes both the markup and the selectors together.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "#" + containerId  ), jamonWriter);
    jamonWriter.write("\",\n            outerContainerSelector: \"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "#" + containerId + "Outer"  ), jamonWriter);
    jamonWriter.write("\"\n        };\n\n        var page = new ConfigRevisionsTable(options);\n    });\n});\n</script>\n");
  }
  
  /**
   * Writes one revision as a row of th cells: its message plus a "details" link, its creation
   * time, and the acting user's name. The link target depends on the revision's context: a service
   * URL when it has a service, the hosts diff URL when it has only a config container. A revision
   * with neither throws an Error, which aborts rendering of the whole table. The revision id is
   * the only query parameter.
   */
  private void __jamon_innerUnit__row(final java.io.Writer jamonWriter, ConfigRevisionInfo revision)
    throws java.io.IOException
  {

ConfigRevisionInfo dbRevision = revision;
// revision and dbRevision are the same object, and it is dereferenced here, so the caller must
// pass a non-null revision.
DbUser user = revision.getActingUser();
DbService dbService = dbRevision.getService();
DbConfigContainer dbConfigContainer = dbRevision.getConfigContainer();
    jamonWriter.write("<tr>\n    <th>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( dbRevision.getMessage()  ), jamonWriter);
    jamonWriter.write("\n        ");
     ImmutableMap<String, Object> params = ImmutableMap.of("id", dbRevision.getId());
     String href;
                     // The service is checked first, so a revision that has both a service and a
                     // config container gets the service URL.
                     if (dbService != null) {
                       href = CmfPath.Service.buildGetUrl(dbService, "config/revisions/diff", params);
                     } else if (dbConfigContainer != null) {  
                       href = CmfPath.Hosts.buildGetUrl("hosts/config/revisions/diff", params);
                     } else {
                       throw new Error("Config context is not a service or a config container");
                     }
    jamonWriter.write("(<a class=\"AjaxLink\"\n            href=\"");
    // The href uses STRICT_HTML escaping, which also escapes quote characters, because the value
    // sits inside a double-quoted attribute; cell text uses plain HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( href  ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.details")  ), jamonWriter);
    jamonWriter.write("...</a>)\n    </th>\n    <th><div class=\"alignRight\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeDateTimeMediumAndTZ(dbRevision.getCreatedInstant())  ), jamonWriter);
    jamonWriter.write("</div></th>\n    ");
     // With no acting user, an empty cell is still written, so the row keeps its three columns.
     if (user != null) { 
    jamonWriter.write("\n    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( user.getName()  ), jamonWriter);
    jamonWriter.write("</th>\n    ");
     } else { 
    jamonWriter.write("\n    <th></th>\n    ");
     } 
    jamonWriter.write("\n</tr>\n");
  }
  private final TimeRange timeRange;
  private final ConfigRevisionInfo currentConfigRevision;
}
