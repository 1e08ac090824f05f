/*
 * Renders only the rows of the past configuration revisions, with no surrounding table or tbody,
 * so the output is meant to go inside an existing table body. One row is written per entry whose
 * id differs from the current revision's. When the list is null or empty, or every entry matches
 * the current revision, a single "no revisions found within range" cell is written instead,
 * followed by the time-range-expand template. The private row method uses td cells and matches the
 * link and user rules of the shell's row.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ConfigRevisionInfo;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TimeRangeExpand;
import com.google.common.collect.ImmutableMap;

import java.util.List;

public class ConfigRevisionsTableImpl extends
  org.jamon.AbstractTemplateImpl
  implements ConfigRevisionsTable.Intf
{
  protected static ConfigRevisionsTable.ImplData __jamon_setOptionalArguments(ConfigRevisionsTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ConfigRevisionsTableImpl(org.jamon.TemplateManager p_templateManager, ConfigRevisionsTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    entries = p_implData.getEntries();
    currentConfigRevision = p_implData.getCurrentConfigRevision();
  }
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {

// Used as the colspan of the no-revisions message cell.
int totalColumnCount = 4;

 // A null list and an empty list are handled the same way, so callers may pass either.
 if (entries == null || entries.size() == 0) { 
    jamonWriter.write("\n    <tr>\n        <td colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( totalColumnCount  ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noRevisionsFoundWithinRange")  ), jamonWriter);
    jamonWriter.write(" ");
    // TimeRangeExpand is built with this template's manager and rendered without flushing, so its
    // markup continues inside the same cell as the message.
    TimeRangeExpand timeRangeExpandProxy = new TimeRangeExpand(getTemplateManager()); timeRangeExpandProxy.renderNoFlush(jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n");
     } else { 
    jamonWriter.write("\n    ");
     // Counting rendered rows lets the empty message also appear when every entry was skipped. For
     // example, a list holding only the current revision renders 0 rows, and the message is shown.
     int entriesDisplayed = 0;
    // Rows appear in list order; nothing here sorts or deduplicates the entries.
    for (ConfigRevisionInfo entry : entries) { 
    jamonWriter.write("\n        ");
     // The current revision is rendered separately, so it is skipped here.
     if (currentConfigRevision.getId() != entry.getId()) { 
    // currentConfigRevision is dereferenced for each entry, so it must be non-null whenever
    // entries is non-empty.
    jamonWriter.write("\n        ");
     __jamon_innerUnit__row(jamonWriter, entry);
    jamonWriter.write("\n        ");
     entriesDisplayed++; } 
    jamonWriter.write("\n    ");
     } 
    jamonWriter.write("\n    ");
     if (entriesDisplayed == 0) { 
    jamonWriter.write("\n        <td colspan=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( totalColumnCount  ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noRevisionsFoundWithinRange")  ), jamonWriter);
    jamonWriter.write(" ");
    TimeRangeExpand timeRangeExpandProxy = new TimeRangeExpand(getTemplateManager()); timeRangeExpandProxy.renderNoFlush(jamonWriter);
    jamonWriter.write("</td>\n    ");
     } 
    jamonWriter.write("\n");
     } 
    jamonWriter.write("\n");
  }
  
  /**
   * Writes one past revision as a row of td cells: message and "details" link, creation time
   * right-aligned, and the acting user's name or an empty cell. The link uses the service diff URL
   * when the revision has a service, otherwise the hosts diff URL when it has a config container,
   * and throws an Error when it has neither. The row is keyed by the revision id.
   */
  private void __jamon_innerUnit__row(final java.io.Writer jamonWriter, ConfigRevisionInfo revision)
    throws java.io.IOException
  {

    ConfigRevisionInfo dbRevision = revision;
    DbUser user = revision.getActingUser();
    DbService dbService = dbRevision.getService();
    DbConfigContainer dbConfigContainer = dbRevision.getConfigContainer();
    jamonWriter.write("<tr>\n    <td>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( dbRevision.getMessage()  ), jamonWriter);
    jamonWriter.write("\n        ");
     ImmutableMap<String, Object> params = ImmutableMap.of("id", dbRevision.getId());
     String href;
                     // The service wins over the config container when both are present.
                     if (dbService != null) {
                       href = CmfPath.Service.buildGetUrl(dbService, "config/revisions/diff", params);
                     } else if (dbConfigContainer != null) {  
                       href = CmfPath.Hosts.buildGetUrl("hosts/config/revisions/diff", params);
                     } else {
                       throw new Error("Config context is not a service or a config container");
                     }
    jamonWriter.write("(<a class=\"AjaxLink\"\n            href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( href  ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.details")  ), jamonWriter);
    jamonWriter.write("...</a>)\n    </td>\n    <td class=\"alignRight\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeDateTimeMediumAndTZ(dbRevision.getCreatedInstant())  ), jamonWriter);
    jamonWriter.write("</td>\n    ");
     // The empty cell for a missing user keeps every row the same width.
     if (user != null) { 
    jamonWriter.write("\n    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( user.getName()  ), jamonWriter);
    jamonWriter.write("</td>\n    ");
     } else { 
    jamonWriter.write("\n    <td></td>\n    ");
     } 
    jamonWriter.write("\n</tr>\n");
  }
  private final List<ConfigRevisionInfo> entries;
  private final ConfigRevisionInfo currentConfigRevision;
}
