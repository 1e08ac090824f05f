/*
 * Writes the role-assignment page: a tab bar, a heading, and a POST form whose host and role
 * choices come from HostRoleSelector. The constructor copies the five arguments out of ImplData
 * into final fields, and child_render_2 reads them in a single pass.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.include.HostRoleSelector;
import com.wellerix.server.web.cmf.include.tabs.Tabs;
import com.wellerix.server.web.common.ContentBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.util.List;
import java.util.Set;

public class RoleInstancesAssignImpl
  extends com.wellerix.server.web.common.ContentBaseImpl
  implements RoleInstancesAssign.Intf
{
  
  
  protected static RoleInstancesAssign.ImplData __jamon_setOptionalArguments(RoleInstancesAssign.ImplData p_implData)
  {
    ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RoleInstancesAssignImpl(org.jamon.TemplateManager p_templateManager, RoleInstancesAssign.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    roleType = p_implData.getRoleType();
    hosts = p_implData.getHosts();
    roleTypeHostIds = p_implData.getRoleTypeHostIds();
  }
  
  protected void child_render_2(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // A null role type selects the service's tab set, titled with the service name. Otherwise the
    // role type's tab set is used, titled with the role type. Both mark the details tab as
    // selected.
    if (roleType == null)
    {
      jamonWriter.write("\n    ");
      Tabs tabs = new Tabs(getTemplateManager());
      tabs.setMapToPaths(CmfPath.mapTo(service));
      tabs.setSelectedPathType(CmfPath.Type.DETAILS);
      tabs.renderNoFlush(jamonWriter, service.getName(), CmfPath.tabsForService);
      jamonWriter.write("\n");
    }
    else 
    {
      jamonWriter.write("\n    ");
      Tabs tabs = new Tabs(getTemplateManager());
      tabs.setMapToPaths(CmfPath.mapTo(service, roleType));
      tabs.setSelectedPathType(CmfPath.Type.DETAILS);
      tabs.renderNoFlush(jamonWriter, roleType, CmfPath.tabsForRoleType);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n<div class=\"Traditional\">\n    <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.assignRoles")), jamonWriter);
    jamonWriter.write("</h1>\n\n    <form action=\"");
    // The form posts to the add-instances path for the service and role type, and roleType is
    // passed even when it is null.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.ADD_INSTANCES, service, roleType)), jamonWriter);
    jamonWriter.write("\" method=POST>\n        ");
    HostRoleSelector hostRoleSelector = new HostRoleSelector(getTemplateManager());
    // The selector receives all role handlers of the service, the candidate hosts, the host-id set
    // and the service, with null as the final argument.
    hostRoleSelector.renderNoFlush(jamonWriter, serviceHandler.getRoleHandlers(), hosts, roleTypeHostIds, service, null);
    // Both buttons share the name submit, so the form sends only the value of the button that was
    // clicked, either Continue or Cancel.
    jamonWriter.write("\n    \n        <p>\n            <input type=submit name=\"submit\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "Continue"), jamonWriter);
    jamonWriter.write("\" />\n            <input type=submit name=\"submit\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "Cancel"), jamonWriter);
    jamonWriter.write("\" />\n        </p>\n    </form>\n</div>");
  }
  
  /**
   * These fields are copied from ImplData at construction and only read afterwards.
   */
  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final String roleType;
  private final List<DbHost> hosts;
  private final Set<String> roleTypeHostIds;
}
