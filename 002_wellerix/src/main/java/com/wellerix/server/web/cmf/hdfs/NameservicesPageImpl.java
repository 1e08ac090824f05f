/*
 * Implementation of the nameservices page. The constructor fills in defaults for unset optional
 * arguments and copies every argument out of ImplData. The page content then delegates entirely to
 * NameservicesRegion, passing the service, the nameservice list, the handler and the role map.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceBaseImpl;

import java.util.List;
import java.util.Map;

public class NameservicesPageImpl
  extends ServiceBaseImpl
  implements NameservicesPage.Intf
{
  
  /**
   * selectedPathType defaults to DETAILS, and nameservices is set to null only when the caller
   * never set it. The base class's defaults are applied last.
   */
  protected static NameservicesPage.ImplData __jamon_setOptionalArguments(NameservicesPage.ImplData p_implData)
  {
    if(!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.DETAILS);
    }
    if(!p_implData.getNameservices__IsNotDefault())
    {
      p_implData.setNameservices(null);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final ServiceHandler serviceHandler;
  private final Map<DbRole,RoleStatus> roles;
  private final List<NameserviceInfo> nameservices;
  
  public NameservicesPageImpl(org.jamon.TemplateManager p_templateManager, NameservicesPage.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so both the base constructor and the field
    // assignments below read completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    serviceHandler = p_implData.getServiceHandler();
    roles = p_implData.getRoles();
    nameservices = p_implData.getNameservices();
  }
  
  /**
   * Passes nameservices on as it is, so the region receives null when the caller did not set a
   * list.
   */
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.hdfs.
      NameservicesRegion
      __jamon__var_22 = new com.wellerix.server.web.cmf.hdfs.
      NameservicesRegion(getTemplateManager());
    __jamon__var_22
      .renderNoFlush(jamonWriter
        , service
        , nameservices
        , serviceHandler
        , roles
      );
    jamonWriter.write("\n");
  }}
