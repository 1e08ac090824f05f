/*
 * Writes the table rows for a set of roles. An empty set gives a single row with a localized
 * message. Otherwise each role gets one row with seven cells: a checkbox or hidden cell, a role
 * link, a short role type, a host link, the rack, a state icon and a health icon. The link and
 * icon cells come from nested templates that share this template's manager and writer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.RoleHealthAndState;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class InstancesTableBodyImpl extends
    AbstractTemplateImpl
  implements InstancesTableBody.Intf
{


  /**
   * When the caller never set checkboxes it defaults to true; an explicit setCheckboxes(false) is
   * kept, because the flag is already raised.
   */
  protected static InstancesTableBody.ImplData __jamon_setOptionalArguments(InstancesTableBody.ImplData p_implData)
  {
    if (!p_implData.getCheckboxes__IsNotDefault())
    {
      p_implData.setCheckboxes(true);
    }
    return p_implData;
  }
  public InstancesTableBodyImpl(TemplateManager p_templateManager, InstancesTableBody.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    roles = p_implData.getRoles();
    checkboxes = p_implData.getCheckboxes();
  }
  private final RoleHealthAndState roles;
  private final boolean checkboxes;
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    
// roles.getRoles() must not be null. An empty collection gives a single message cell spanning
// seven columns, the same width as a role row.
if (roles.getRoles().isEmpty()) {
  
    jamonWriter.write("\n    <tr>\n        <td colspan=\"7\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noRolesFound")), jamonWriter);
    jamonWriter.write("</td>\n    </tr>\n");
    
} else {
  
    jamonWriter.write("\n");
    
  for (DbRole role : roles.getRoles()) {
  
    jamonWriter.write("\n    <tr id=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(role.getId()), jamonWriter);
    jamonWriter.write("\">\n        ");
    
        // A checkbox appears only when enabled and the current user is an admin. Otherwise an
        // empty hidden cell is written, so every row still has seven cells.
        if (checkboxes && CurrentUser.isAdmin()) {
      
    jamonWriter.write("\n        <td class=\"checkbox\"><input type=checkbox name=\"id\" value=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(role.getId()), jamonWriter);
    jamonWriter.write("\"></td>\n        ");
    
        } else {
      
    jamonWriter.write("\n        <td class=\"hidden\"></td>\n        ");
    
        }
      
    jamonWriter.write("\n        <!-- Identity -->\n        <td class=\"roleType\">\n            ");
    // Nested templates write into the same writer without flushing, so their output lands in place
    // in the row.
    RoleLink roleLink = new RoleLink(getTemplateManager());
    roleLink.renderNoFlush(jamonWriter, role, "Instances Table");
    jamonWriter.write("\n        </td>\n        <td>\n            <span>");
    // Shows only the first four characters of the role type, so the type must have at least four;
    // for example, an eight-letter type shows its first four letters.
    Escaping.HTML.write(StandardEmitter.valueOf(role.getRoleType().substring(0,4)), jamonWriter);
    jamonWriter.write("</span>\n        </td>\n        <td class=\"host\"><a href=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.STATUS, role.getHost())), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(role.getHost().getHostId()), jamonWriter);
    jamonWriter.write("</a></td>\n        <td class=\"rack\">");
    Escaping.HTML.write(StandardEmitter.valueOf(role.getHost().getRackId()), jamonWriter);
    jamonWriter.write("</td>\n        <!-- Status -->\n        <td class=\"roleState\">");
    RoleStateAndIcon roleStateAndIcon = new RoleStateAndIcon(getTemplateManager());
    // Both the state and the config-staleness flag for this role come from the same roles object,
    // which pairs each role with its status.
    roleStateAndIcon.renderNoFlush(jamonWriter, roles.getRoleState(role), roles.isConfigStale(role));
    jamonWriter.write("</td>\n        <td class=\"roleHealth\">");
    HealthAndIcon healthAndIcon = new HealthAndIcon(getTemplateManager());
    healthAndIcon.renderNoFlush(jamonWriter, roles.getHealth(role));
    jamonWriter.write("</td>\n    </tr>\n");
    
  }
  
    jamonWriter.write("\n");
    
}
    jamonWriter.write("\n");
  }

}
