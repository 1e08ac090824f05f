/*
 * Renders the tab strip for one role type of a service by handing all the work to the shared Tabs
 * template. The tab links come from CmfPath.mapTo for the service and role type, the tab labels
 * come from CmfPath.tabsForRoleType, and the title joins the service name and the role type.
 */
package com.wellerix.server.web.cmf.include.tabs;

import com.wellerix.server.web.cmf.CmfPath;

public class RoleTypeTabsImpl extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.tabs.RoleTypeTabs.Intf
{
  
  
  /**
   * Fills in no defaults; the data passes unchanged to the superclass.
   */
  protected static RoleTypeTabs.ImplData __jamon_setOptionalArguments(RoleTypeTabs.ImplData p_implData)
  {
    return p_implData;
  }
  
  
  public RoleTypeTabsImpl(org.jamon.TemplateManager p_manager, RoleTypeTabs.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    roleType = p_implData.getRoleType();
    selectedPathType = p_implData.getSelectedPathType();
  }
  
  
  
  
  private final com.wellerix.cmf.model.DbService service;
  
  
  private final java.lang.String roleType;
  
  
  private final com.wellerix.server.web.cmf.CmfPath.Type selectedPathType;
  
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.cmf.include.tabs.Tabs __jamon_tabs0 = new com.wellerix.server.web.cmf.include.tabs.Tabs(getTemplateManager());
      {
        __jamon_tabs0.setMapToPaths(CmfPath.mapTo(service, roleType));
      }
      {
        __jamon_tabs0.setSelectedPathType(selectedPathType);
      }
      // The service must be non-null, since its name is read; a service named db1 with role type
      // primary gives the title "db1 primary".
      __jamon_tabs0.renderNoFlush(jamonWriter, service.getName() + " " + roleType, CmfPath.tabsForRoleType);
    }
  }

}
