package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.LinkRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * The rows of a service summary that every service shares, written into the caller's table body:
 * the status of each role of roleStatusByRole (a link to the role and its state), then the
 * service's web UI links (those of the given nameservice's NameNodes only, when there is one).
 * A row with nothing to list is left out.
 */
public class GenericServiceSummaryRowsImpl
  extends AbstractTemplateImpl
  implements GenericServiceSummaryRows.Intf
{
  /**
   * Fills in null for each optional argument the caller left unset; runs before the fields are
   * copied, so the fields never miss a default.
   */
  protected static GenericServiceSummaryRows.ImplData __jamon_setOptionalArguments(GenericServiceSummaryRows.ImplData p_implData)
  {
    if(! p_implData.getNameservice__IsNotDefault())
    {
      p_implData.setNameservice(null);
    }
    if(! p_implData.getRoleStatusByRole__IsNotDefault())
    {
      p_implData.setRoleStatusByRole(null);
    }
    return p_implData;
  }
  
  public GenericServiceSummaryRowsImpl(TemplateManager p_templateManager, GenericServiceSummaryRows.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    sh = p_implData.getSh();
    nameservice = p_implData.getNameservice();
    roleStatusByRole = p_implData.getRoleStatusByRole();
  }
  private final DbService service;
  private final ServiceHandler sh;
  private final String nameservice;
  private final Map<DbRole,? extends RoleStatus> roleStatusByRole;
  
  
  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    if (roleStatusByRole != null && !roleStatusByRole.isEmpty())
    {
      writeLabel(jamonWriter, "label.status");
      for (DbRole role : Util.sortRolesByHostNames(roleStatusByRole.keySet()))
      {
        jamonWriter.write("\n               <div>");
        RoleLink roleLink = new RoleLink(getTemplateManager());
        roleLink.setShowIcon(false);
        roleLink.renderNoFlush(jamonWriter, role, "Service Summary");
        Escaping.HTML.write(StandardEmitter.valueOf(getState(roleStatusByRole.get(role), role)), jamonWriter);
        jamonWriter.write("</div>");
      }
      jamonWriter.write("\n            </td>\n        </tr>\n    ");
    }

    List<Link> webUILinks = EntityLinkHelper.getWebUILinks(service, sh, roleStatusByRole, nameservice);
    if (!webUILinks.isEmpty())
    {
      writeLabel(jamonWriter, "label.webui");
      for (Link link : webUILinks)
      {
        jamonWriter.write("\n               <div>");
        new LinkRenderer(getTemplateManager()).renderNoFlush(jamonWriter, link);
        jamonWriter.write("</div>");
      }
      jamonWriter.write("\n            </td>\n        </tr>\n    ");
    }
  }

  /** Opens a row: its label cell, and the value cell that the caller fills and closes. */
  private static void writeLabel(Writer jamonWriter, String labelId)
    throws IOException
  {
    jamonWriter.write("\n        <tr>\n            <td class=\"field-label\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(labelId)), jamonWriter);
    jamonWriter.write("\n            </td>\n            <td class=\"field-value\">");
  }

  /**
   * The state shown after a role: the active or standby state of a highly available role, else
   * the status of the role from its state and health, e.g. " (Active)" or " (Unknown)".
   */
  private static String getState(RoleStatus status, DbRole role)
  {
    String activeState = RoleHelper.getActiveState(status, role);
    return activeState.isEmpty() ? " (" + I18n.t(status.getDisplayStatus().resourceId) + ")" : activeState;
  }
}
