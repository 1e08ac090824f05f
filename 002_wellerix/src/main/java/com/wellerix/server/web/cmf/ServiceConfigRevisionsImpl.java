/*
 * Writes the body of the service configuration history page by delegating to the ConfigRevisions
 * include. Before the parent's defaults are applied, selectedPathType defaults to CONFIG when the
 * caller did not set it. The include receives a data URL under the service's path, an instruction
 * text that is empty for services without a cluster, and a setting that hides context.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.include.ConfigRevisions;
import com.wellerix.server.web.common.I18n;

public class ServiceConfigRevisionsImpl
  extends com.wellerix.server.web.cmf.ServiceBaseImpl
  implements ServiceConfigRevisions.Intf
{
  
  // Fills in this template's defaults for optional arguments not set by the caller.
  protected static ServiceConfigRevisions.ImplData __jamon_setOptionalArguments(ServiceConfigRevisions.ImplData p_implData)
  {
    // A selectedPathType set by the caller is kept; only an unset one becomes CONFIG.
    if(! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.CONFIG);
    }
    com.wellerix.server.web.cmf.ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ServiceConfigRevisionsImpl(org.jamon.TemplateManager p_templateManager, ServiceConfigRevisions.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    serviceHandler = p_implData.getServiceHandler();
  }
  private final DbService service;
  
  private final CmfPath.Type selectedPathType;
  
  private final ServiceHandler serviceHandler;
  
  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Without a cluster, the include receives an empty instruction.
    String instruction = "";
    // Only services in a cluster get a link to the cluster-wide history.
    if ( service.getCluster() != null )  {
      // The translated text receives the cluster's revision page path and the service display name
      // as its two arguments.
      instruction = I18n.t("label.configurationHistory.service", CmfPath.to(CmfPath.Type.CONFIG_REVISIONS, service.getCluster()), service.getDisplayName());
    }
    ConfigRevisions configRevisions = new ConfigRevisions(getTemplateManager());
    // The suffix is appended directly to the service's prefix path, with no separator added here.
    configRevisions.setDataUrl(CmfPath.to(CmfPath.Type.PREFIX, service) + "config/revisions/data");
    configRevisions.setInstruction(instruction);
    configRevisions.setShowContext(false);
    configRevisions.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }
  
}
