/*
 * Writes the audit table as HTML. A header row carries four translated column labels. The body
 * then holds either a single no-results row with a time-range expander, or one row per audit, and
 * a pagination control always follows the table. Each row is written by the inner row method from
 * the audit, service, role, acting user and command held in one AuditInfo. The pagination receives
 * a partial URL built from the limit, the container id and the time range.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.audits.AuditInfo;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeRange;
import com.wellerix.server.web.common.include.TimeRangeExpand;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class AuditTableImpl extends org.jamon.AbstractTemplateImpl
  implements AuditTable.Intf
{


   /**
    * Copied from ImplData once in the constructor, so one instance renders exactly one set of
    * arguments.
    */
   private final List<AuditInfo> audits;
   private final int offset;
   private final int limit;
   private final TimeRange timeRange;
   private final String containerId;
  /**
   * This table has no optional arguments, so the data passes through unchanged.
   */
  @SuppressWarnings("unchecked")
  protected static AuditTable.ImplData __jamon_setOptionalArguments(AuditTable.ImplData p_implData)
  {
    return p_implData;
  }
  public AuditTableImpl(org.jamon.TemplateManager p_templateManager, AuditTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    audits = p_implData.getAudits();
    offset = p_implData.getOffset();
    limit = p_implData.getLimit();
    timeRange = p_implData.getTimeRange();
    containerId = p_implData.getContainerId();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"DataTable\" id=\"");
    // The container id goes into an attribute value with strict escaping, and the suffix "Table"
    // is appended to it. For example, "audits" gives the id "auditsTable".
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(containerId), jamonWriter);
    // The span of 4 matches the four header cells below and the colspan of the empty-result row.
    jamonWriter.write("Table\">\n    <col class=\"cmfContextCols\" span=4>\n    <thead>\n        <tr>\n            <th><div>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.context")), jamonWriter);
    jamonWriter.write("</div></th>\n            <th><div>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.message")), jamonWriter);
    jamonWriter.write("</div></th>\n            <th><div>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.date")), jamonWriter);
    jamonWriter.write("</div></th>\n            <th><div>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.byUser")), jamonWriter);
    jamonWriter.write("</div></th>\n        </tr>\n    </thead>\n    <tbody>\n        ");
    // The message is shown only on the first page, when the list is null or empty. With offset 25
    // and an empty list, the else branch runs and writes no rows, but the pagination below is
    // still written.
    if (offset == 0 && (audits == null || audits.size() == 0) )
    {
      jamonWriter.write("\n            <tr>\n                <td colspan=\"4\">\n                <span>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noResultsFoundWithinRange")), jamonWriter);
      jamonWriter.write("</span> ");
      // The expander takes no arguments and is written right after the message, inside the same
      // cell.
      TimeRangeExpand timeRangeExpand = new com.wellerix.server.web.common.include.TimeRangeExpand(getTemplateManager());
      timeRangeExpand.renderNoFlush(jamonWriter);
      jamonWriter.write("\n                </td>\n            </tr>\n        ");
    } else
    {
      jamonWriter.write("\n            ");
      for (AuditInfo af : audits)
      {
        jamonWriter.write("\n                ");
        // Each AuditInfo field is passed separately, and any of them may be null except as the row
        // method requires.
        __jamon_innerUnit__row(jamonWriter, af.dbAudit, af.dbService, af.dbRole, af.dbActingUser, af.dbCommand);
        jamonWriter.write("\n            ");
      }

      jamonWriter.write("\n        ");
    }

      // Both branches reach this point, so the table is closed and the pagination is written
      // whether or not rows were found.
      jamonWriter.write("\n    </tbody>\n</table>\n");
      // For example, limit 25, container id "audits" and no time range give
      // "auditTable?limit=25&containerId=audits&startTime=-1&endTime=-1". When a time range is
      // set, its start and end values replace the -1s.
      String partialUrl = "auditTable?limit=" + limit + "&containerId=" + containerId;
      if (timeRange != null)
        partialUrl += "&startTime=" + timeRange.getStartTime() + "&endTime=" + timeRange.getEndTime();
      else
        partialUrl += "&startTime=-1" + "&endTime=-1";
      // The partial URL must be set before renderNoFlush, because the pagination reads it during
      // that call. The final true is passed as a fixed argument.
      com.wellerix.server.web.cmf.include.Pagination pagination = new com.wellerix.server.web.cmf.include.Pagination(getTemplateManager());
      pagination.setPartialUrl(partialUrl);
      pagination.renderNoFlush(jamonWriter, audits, offset, limit, containerId, true);
      jamonWriter.write("\n");
    
  }


  /**
   * Writes one four-cell row. The first cell shows the context: an optional command link followed
   * by "on", then either the service link or the role link with its host. When service is null,
   * this branch calls role.getHost(), so role must be present.
   */
  private void __jamon_innerUnit__row(Writer jamonWriter, DbAudit audit, DbService service, DbRole role, DbUser actingUser, DbCommand dbCommand)
    throws IOException
  {
    jamonWriter.write("<tr>\n    <td>\n        ");
    if (dbCommand != null)
    {
      jamonWriter.write("\n            <a href=\"");
      Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DETAILS, dbCommand)), jamonWriter);
      jamonWriter.write("\">");
      Escaping.HTML.write(StandardEmitter.valueOf(dbCommand.getName()), jamonWriter);
      jamonWriter.write("</a> on \n        ");
    }
    jamonWriter.write("\n        ");
    if (service != null)
    {
      jamonWriter.write("\n            ");
      ServiceLink serviceLink = new ServiceLink(getTemplateManager());
      // Rows show the service's internal name, and each link is given "Audit Table" as its source
      // label.
      serviceLink.setShowInternalName(true);
      serviceLink.renderNoFlush(jamonWriter, service, "Audit Table");
      jamonWriter.write("\n        ");
    } else
    {
      jamonWriter.write("\n            ");
      RoleLink roleLink = new RoleLink(getTemplateManager());
      roleLink.renderNoFlush(jamonWriter, role, "Audit Table");
      jamonWriter.write("\n            on ");
      HostLink hostLink = new HostLink(getTemplateManager());
      hostLink.renderNoFlush(jamonWriter, role.getHost(), "Audit Table");
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </td>\n    <td class=\"wrap\"><p class=\"cmfStatusMessage\">");
    Escaping.HTML.write(StandardEmitter.valueOf(audit.getMessage()), jamonWriter);
    jamonWriter.write("</p></td>\n    <td>");
    // The creation instant is shown in medium date-time format with the time zone.
    Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeDateTimeMediumAndTZ(audit.getCreatedInstant())), jamonWriter);
    jamonWriter.write("</td>\n    ");
    // A missing acting user still gets an empty cell, so every row keeps four columns under the
    // four headers.
    if (actingUser != null)
    {
      jamonWriter.write("\n        <td>");
      Escaping.HTML.write(StandardEmitter.valueOf(actingUser.getName()), jamonWriter);
      jamonWriter.write("</td>\n    ");
    } else
    {
      jamonWriter.write("\n        <td></td>\n    ");
    }
    jamonWriter.write("\n</tr>\n");
  }
}
