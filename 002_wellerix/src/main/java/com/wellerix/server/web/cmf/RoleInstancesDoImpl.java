/*
 * Writes the body of the role instances command page. The constructor first applies the inherited
 * optional-argument defaults, then copies the service, handler and role type out of the proxy's
 * data. child_render_3 writes the service tabs with the instances tab selected, followed by a
 * heading and a link back to the instances list.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;

public class RoleInstancesDoImpl
  extends ServicesBaseImpl
  implements RoleInstancesDo.Intf
{


  /**
   * Static so that it can run inside the super(...) call, before this object exists. It adds no
   * optional arguments of its own.
   */
  protected static RoleInstancesDo.ImplData __jamon_setOptionalArguments(RoleInstancesDo.ImplData p_implData)
  {
    ServicesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public RoleInstancesDoImpl(org.jamon.TemplateManager p_templateManager, RoleInstancesDo.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    roleType = p_implData.getRoleType();
  }


  /**
   * The parent template calls this to fill the body. The roleType field is read in but not used in
   * the output.
   */
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    {
      com.wellerix.server.web.cmf.include.tabs.ServiceTabs __jamon_ServiceTabs0 = new com.wellerix.server.web.cmf.include.tabs.ServiceTabs(getTemplateManager());
      __jamon_ServiceTabs0.setSelectedTab("Instances")
        ;
      {
        // The tabs receive the same service and handler that the page got. The block ends before
        // the static HTML below.
        __jamon_ServiceTabs0.renderNoFlush(jamonWriter, service, serviceHandler);
      }
    }
    jamonWriter.write("\n\n    <h1>Role Instances Command</h1>\n\n    <p>TODO: Invoke command from instances dispatcher</p>\n\n    <p><a href=\"../instances\">Go back to instances list</a></p>\n");
  }


  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final String roleType;
}
