/*
 * Renders the status tab body for one role type of a service: the role-type tab strip with the
 * status tab selected, then the service status tables narrowed to that role type. It also adds a
 * header that pulls in the shared stylesheet and makes the browser reload the page. All four
 * inputs are copied from the template's ImplData once, in the constructor, so they must be set
 * before the template manager builds this object.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.ContentBaseImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Status tab for role types. Shows the status of all instances of a particular
 * role type in the service.
 */
public class RoleTypeStatusImpl extends com.wellerix.server.web.common.ContentBaseImpl
  implements RoleTypeStatus.Intf
{
  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final String roleType;
  private final List<DbCommand> activeCommands;
  
  /**
   * Static so it can run inside the super(...) argument, before any field exists; it only applies
   * the base page's defaults, since this template adds no optional arguments of its own.
   */
  protected static RoleTypeStatus.ImplData __jamon_setOptionalArguments(RoleTypeStatus.ImplData p_implData) {
    ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RoleTypeStatusImpl(org.jamon.TemplateManager p_templateManager, RoleTypeStatus.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    roleType = p_implData.getRoleType();
    activeCommands = p_implData.getActiveCommands();
  }
  
  @Override
  protected void child_render_2(Writer jamonWriter)
    throws IOException
  {
    {
      com.wellerix.server.web.cmf.include.tabs.RoleTypeTabs p_jamon_0 = new com.wellerix.server.web.cmf.include.tabs.RoleTypeTabs(getTemplateManager(  ));
      p_jamon_0.renderNoFlush(jamonWriter, service, roleType, CmfPath.Type.STATUS);
    }
    jamonWriter.write("\n\n");
    {
      com.wellerix.server.web.cmf.include.ServiceStatusTables p_jamon_1 = new com.wellerix.server.web.cmf.include.ServiceStatusTables(getTemplateManager(  ));
      // The role type is set before rendering so the tables list only instances of this role type
      // rather than every role in the service.
      p_jamon_1.setRoleType(roleType);
      p_jamon_1.renderNoFlush(jamonWriter, service, activeCommands, serviceHandler);
    }
  }
  
  @Override
  protected void __jamon_innerUnit__extraheader(Writer jamonWriter)
    throws IOException
  {
    // The CSS block is written first, so the stylesheet comes ahead of the refresh tag in the
    // head.
    __jamon_innerUnit__cmfCSS(jamonWriter);
    // Reload the page every 20 seconds
    jamonWriter.write("\n    <meta http-equiv=\"refresh\" content=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( 20 ), jamonWriter);
    jamonWriter.write("\" />\n");
  }
  
}
