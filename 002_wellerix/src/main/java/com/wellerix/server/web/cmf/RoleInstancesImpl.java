/*
 * Writes the body of the service's instances page from the data its proxy filled in. The
 * constructor applies the inherited optional defaults, then copies the service, handler, role
 * health and state, validations and user settings into final fields. child_render_3 then writes
 * three parts in order: service tabs with the instances tab selected, a validation list limited to
 * one category, and a table of instances. Each part is a nested template given the same
 * TemplateManager.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class RoleInstancesImpl
  extends ServicesBaseImpl
  implements RoleInstances.Intf
{


  /**
   * Static because it runs as an argument to super(...). This template has no optional arguments
   * of its own.
   */
  protected static RoleInstances.ImplData __jamon_setOptionalArguments(RoleInstances.ImplData p_implData)
  {
    ServicesBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public RoleInstancesImpl(org.jamon.TemplateManager p_templateManager, RoleInstances.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    roles = p_implData.getRoles();
    validations = p_implData.getValidations();
    userSettings = p_implData.getUserSettings();
  }

  /**
   * The blank-line writes between the parts only separate them in the HTML output.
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
        __jamon_ServiceTabs0.renderNoFlush(jamonWriter, service, serviceHandler);
      }
    }
    jamonWriter.write("\n\n");
    {
      com.wellerix.server.web.cmf.include.ValidationList __jamon_ValidationList1 = new com.wellerix.server.web.cmf.include.ValidationList(getTemplateManager());
      // The optional arguments are set before rendering. A null filter context is passed
      // explicitly, and only validations in the CASTING category are requested.
      __jamon_ValidationList1.setFilterParamContext(null)
                        .setCategory(ValidationContext.Category.CASTING)
                        ;
      {
        __jamon_ValidationList1.renderNoFlush(jamonWriter, validations);
      }
    }
    jamonWriter.write("\n\n");
    {
      com.wellerix.server.web.cmf.include.InstancesTable __jamon_InstancesTable2 = new com.wellerix.server.web.cmf.include.InstancesTable(getTemplateManager());
      // The service and handler go to the table through its optional setters. The roles and user
      // settings go as required render arguments.
      __jamon_InstancesTable2.setService(service)
                        .setServiceHandler(serviceHandler)
                        ;
      {
        __jamon_InstancesTable2.renderNoFlush(jamonWriter, roles, userSettings);
      }
    }
    jamonWriter.write("\n");
  }


  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final RoleHealthAndState roles;
  private final ValidationCollection validations;
  private final Map<String,String> userSettings;
}
