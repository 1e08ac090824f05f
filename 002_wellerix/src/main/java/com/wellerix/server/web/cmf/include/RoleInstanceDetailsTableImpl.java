/*
 * Writes an HTML summary table for one role instance. One row shows the host's status icon and
 * link together with the role's log-file links. When event-search links can be built from the time
 * range, a second row lists them. Each cell's content comes from a nested template that writes to
 * the same writer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.LinkListRenderer;

import java.util.List;

public class RoleInstanceDetailsTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements RoleInstanceDetailsTable.Intf
{
  
  protected static RoleInstanceDetailsTable.ImplData __jamon_setOptionalArguments(RoleInstanceDetailsTable.ImplData p_implData) { return p_implData; }
  
  public RoleInstanceDetailsTableImpl(org.jamon.TemplateManager p_templateManager, RoleInstanceDetailsTable.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    roleHandler = p_implData.getRoleHandler();
    hostHealthAndState = p_implData.getHostHealthAndState();
    timeControlModel = p_implData.getTimeControlModel();
  }
  private final DbRole role; private final RoleHandler roleHandler; private final HostHealthAndState hostHealthAndState; @Override
  public void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException { List<Link> eventLinks = null;
    if (this.timeControlModel != null) {
      // The start and end times of the range are boxed to Long for EntityLinkHelper.
      eventLinks = EntityLinkHelper.getEventSearchLinks(this.role, Long.valueOf(this.timeControlModel.getTimeRange().getStartTime()), Long.valueOf(this.timeControlModel.getTimeRange().getEndTime()));
    }
    // hostHealthAndState and role must not be null, since both are dereferenced here before any
    // output.
    DisplayStatus hostDisplayStatus = this.hostHealthAndState.getDisplayStatus(this.role.getHost());
    jamonWriter.write("<h2>");
    // Translated labels are HTML-escaped; the fixed markup around them is written raw.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.summary")), jamonWriter);
    jamonWriter.write("</h2>\n<table class=\"DataTable wrap\">\n    <tbody>\n        <tr>\n            <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.host")), jamonWriter);
    jamonWriter.write(" </td>\n            <td class=\"field-value\">\n                ");
    DisplayStatusAndIcon displayStatusAndIcon = new DisplayStatusAndIcon(getTemplateManager());
    // Hides the status text so the cell shows only the icon beside the host link.
    displayStatusAndIcon.setShowText(false);
    displayStatusAndIcon.renderNoFlush(jamonWriter, hostDisplayStatus);
    jamonWriter.write("\n                ");
    HostLink hostLink = new HostLink(getTemplateManager());
    hostLink.renderNoFlush(jamonWriter, this.role.getHost(), "Role Instance Details Table");
    jamonWriter.write("\n            </td>\n            <td>\n                ");
    RoleLogLinks roleLogLinks = new RoleLogLinks(getTemplateManager());
    // Optional arguments are set before renderNoFlush; the time control model is passed even when
    // it is null.
    roleLogLinks.setTimeControlModel(this.timeControlModel);
    roleLogLinks.setLabel(I18n.t("label.logFile"));
    roleLogLinks.renderNoFlush(jamonWriter, this.role, this.roleHandler);
    jamonWriter.write("\n            </td>\n        </tr>\n        ");
    // Skips the row for a null or empty list, so no label appears without links.
    if ((eventLinks != null) && (eventLinks.size() > 0)) {
      jamonWriter.write("\n\t            <tr>\n\t                <td colspan=\"3\">\n                    <strong class=\"cmfParamName\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.eventSearch")), jamonWriter);
      jamonWriter.write(":</strong>\n                    ");
      LinkListRenderer linkListRenderer = new LinkListRenderer(getTemplateManager());
      // Passes 3 as LinkListRenderer's numberToShow argument.
      linkListRenderer.setNumberToShow(3);
      linkListRenderer.renderNoFlush(jamonWriter, eventLinks);
      jamonWriter.write("\n\t                </td>\n\t            </tr>\n        ");
    }
    // Closes the table whether or not the event row was written.
    jamonWriter.write("\n    </tbody>\n</table>\n");
  }
  
  private final TimeControlModel timeControlModel; }
