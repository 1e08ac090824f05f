/*
 * Renders the host status page body in order: an optional error alert, the HostSummary include, a
 * two-column table of roles and their display status, an optional host monitor link, and an empty
 * view container whose data attributes name the chart view. All seven arguments are copied from
 * the ImplData once, in the constructor. Every dynamic value is HTML-escaped before it is written.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import java.util.Map;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

public class HostStatusPageImpl
  extends HostBaseImpl
  implements HostStatusPage.Intf
{
  protected static HostStatusPage.ImplData __jamon_setOptionalArguments(HostStatusPage.ImplData p_implData)
  {
    HostBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostStatusPageImpl(org.jamon.TemplateManager p_templateManager, HostStatusPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    rolesStatus = p_implData.getRolesStatus();
    errorMessage = p_implData.getErrorMessage();
    shr = p_implData.getShr();
    hmonLink = p_implData.getHmonLink();
    useDefaultView = p_implData.getUseDefaultView();
    view = p_implData.getView();
  }

  private final Map<DbRole,RoleStatus> rolesStatus;
  private final String errorMessage;
  private final ServiceHandlerRegistry shr;
  private final String hmonLink;
  private final boolean useDefaultView;
  private final View view;

  private final DbHost host;

  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    if (errorMessage != null)
    {
    jamonWriter.write("<div class=\"alert alert-danger\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(errorMessage), jamonWriter);
    jamonWriter.write("</div>\n");
    }
    new com.wellerix.server.web.cmf.include.HostSummary(getTemplateManager()).renderNoFlush(jamonWriter, host);
    jamonWriter.write("\n<table class=\"table RolesStatusTable\">\n<thead><tr><th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
    jamonWriter.write("</th><th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
    jamonWriter.write("</th></tr></thead>\n<tbody>\n");
    // Rows follow the order Humanize.sortRoles gives the map's keys; rolesStatus must be non-null,
    // and an empty map leaves only the header.
    for (DbRole role : Humanize.sortRoles(rolesStatus.keySet()))
    {
      RoleStatus status = rolesStatus.get(role);
    jamonWriter.write("<tr><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(role.getDisplayName()), jamonWriter);
    jamonWriter.write("</td><td>");
      // A role whose status or display status is missing still gets a row, with an empty status
      // cell.
      if (status != null && status.getDisplayStatus() != null)
      {
    // The cell shows the enum's toString turned into title case by Humanize.getTitleCase.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.getTitleCase(status.getDisplayStatus().toString())), jamonWriter);
      }
    jamonWriter.write("</td></tr>\n");
    }
    jamonWriter.write("</tbody>\n</table>\n");
    if (hmonLink != null)
    {
    jamonWriter.write("<a class=\"HostMonitorLink\" href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(hmonLink), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hostMonitor")), jamonWriter);
    jamonWriter.write("</a>\n");
    }
    // the charts of the view are fetched by the page's script from the charts controller
    jamonWriter.write("<div class=\"ViewContainer\" data-view-name=\"");
    // A null view writes an empty data-view-name.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(view == null ? "" : view.getName()), jamonWriter);
    jamonWriter.write("\" data-default-view=\"");
    // The boolean goes into data-default-view as its text form.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useDefaultView), jamonWriter);
    jamonWriter.write("\"></div>\n");
  }
}
