/*
 * Writes the status table rows, one per ServiceModel, each with four cells: status icon and
 * service link, badges, maintenance-mode link, and an admin-only command menu. When the list is
 * empty it writes a single row holding the message instead. Every nested template gets a fresh
 * proxy per row, built from this implementation's TemplateManager.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.LandingPageController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.include.LinkRenderer;
import com.wellerix.server.web.common.menu.MenuDropdown;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LandingPageStatusTableBodyImpl
  extends org.jamon.AbstractTemplateImpl
  implements LandingPageStatusTableBody.Intf
{
  private final List<LandingPageController.ServiceModel> services;
  private final String message;
  
  /**
   * The template has no optional arguments, so the ImplData passes through unchanged.
   */
  protected static LandingPageStatusTableBody.ImplData __jamon_setOptionalArguments(LandingPageStatusTableBody.ImplData p_implData)
  {
    return p_implData;
  }
  
  public LandingPageStatusTableBodyImpl(org.jamon.TemplateManager p_templateManager, LandingPageStatusTableBody.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    services = p_implData.getServices();
    message = p_implData.getMessage();
  }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // An empty list yields one row whose cell spans all four columns, and the loop below then
    // writes nothing. A non-empty list skips this row and message is never printed.
    if (services.isEmpty())
    {
      jamonWriter.write("\n  <tr>\n    <td colspan=\"4\">");
      Escaping.HTML.write(StandardEmitter.valueOf(message), jamonWriter);
      jamonWriter.write("</td>\n  </tr>\n");
    }
    jamonWriter.write("\n");
    for (LandingPageController.ServiceModel serviceModel : services)
    {
      jamonWriter.write("\n<tr class=\"service\">\n    <td class=\"service-status-and-name\">\n        <a class=\"display-status\" href=\"");
      // STRICT_HTML escaping is used because the service URL sits inside an href attribute.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DEFAULT, serviceModel.service)), jamonWriter);
      jamonWriter.write("\">\n            ");
      DisplayStatusAndIcon displayStatusAndIcon = new DisplayStatusAndIcon(getTemplateManager());
      // Only the status icon is drawn inside the link, since the service name is written
      // separately by ServiceLink.
      displayStatusAndIcon.setShowText(false);
      displayStatusAndIcon.renderNoFlush(jamonWriter, serviceModel.displayStatus);
      jamonWriter.write("\n        </a>\n        ");
      ServiceLink serviceLink = new ServiceLink(getTemplateManager());
      // The fixed text "Landing Page Status Table" is passed to ServiceLink with the service.
      serviceLink.renderNoFlush(jamonWriter, serviceModel.service, "Landing Page Status Table");
      jamonWriter.write("\n    </td>\n    <td>\n        ");
      Badges badges = new Badges(getTemplateManager());
      // Restricts the badges to this row's service by its name.
      badges.setServiceFilter(serviceModel.service.getName());
      badges.renderNoFlush(jamonWriter, serviceModel.badgesModel);
      jamonWriter.write("\n    </td>\n    <td class=\"widthMin\">\n        ");
      LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
      linkRenderer.renderNoFlush(jamonWriter, serviceModel.maintenanceModeLink);
      jamonWriter.write("\n    </td>\n    <td class=\"widthMin alignRight\">\n        ");
      // For non-admins this cell is still written, just empty, so every row keeps four columns to
      // match the colspan of the empty-list row.
      if (CurrentUser.isAdmin())
      {
        jamonWriter.write("\n            <div class=\"serviceCommands currentModeOnly btn-group alignRight showTooltip\">\n                ");
        MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
        menuDropdown.setClazz("btn btn-mini");
        menuDropdown.renderNoFlush(jamonWriter, serviceModel.menuItem);
        jamonWriter.write("\n            </div>\n        ");
      }
      jamonWriter.write("\n    </td>\n</tr>\n");
    }
    jamonWriter.write("\n");
  }
  
}
