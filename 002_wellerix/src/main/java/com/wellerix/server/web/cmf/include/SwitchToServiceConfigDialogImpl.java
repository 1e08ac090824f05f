/*
 * Writes the body, title and footer of the switch-to-service-config alert from the role and search
 * query copied in at construction. The footer builds the target link, either highlighting the role
 * group's config key or carrying the search query, and places it beside a dismiss button.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigTableUtil;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import org.apache.commons.lang.StringUtils;

public class SwitchToServiceConfigDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements SwitchToServiceConfigDialog.Intf
{

  /**
   * Declares no optional arguments of its own, so only the base dialog's defaults are applied.
   */
  protected static SwitchToServiceConfigDialog.ImplData __jamon_setOptionalArguments(SwitchToServiceConfigDialog.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public SwitchToServiceConfigDialogImpl(org.jamon.TemplateManager p_templateManager, SwitchToServiceConfigDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    searchQuery = p_implData.getSearchQuery();
  }
  
  private final DbRole role;
  private final String searchQuery;
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    // The translated message is written with no escaping, so any markup inside the message text
    // reaches the page as HTML.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("message.switchToServiceConfigDialogContent")
      ), jamonWriter);
    jamonWriter.write("</p>\n\n");
  }
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("label.alert")
      ), jamonWriter);
  }
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The key identifies the role's config group within the service configuration and is used only
    // when no search query is given.
    ConfigContext groupCC = new ConfigContext(role.getRoleConfigGroup());
    String key = ConfigTableUtil.getServiceConfigGroupKey(groupCC);
    DbService service = role.getService();
    // StringUtils.isEmpty treats both null and "" as empty. With no query, the link highlights the
    // group key; with a query such as "heap", the link carries that query instead of the key.
    String url = StringUtils.isEmpty(searchQuery)
      ? CmfPath.Service.getConfigPathWithHighlight(service, "", key)
      : CmfPath.Service.getConfigPathWithQuery(service, searchQuery);

    __jamon_innerUnit__dismissButton(jamonWriter, I18n.t("label.continueEditingRoleInstance"), "btn-link");
    jamonWriter.write("\n\n<a href=\"");
    // The URL is escaped with strict HTML escaping because it sits inside a quoted href attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      url
      ), jamonWriter);
    jamonWriter.write("\" class=\"btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("label.editServiceConfiguration")
      ), jamonWriter);
    jamonWriter.write("</a>\n");
  }
}
