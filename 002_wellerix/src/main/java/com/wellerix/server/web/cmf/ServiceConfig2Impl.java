/*
 * Implementation half of the configuration-page template. Its constructor first fills in the
 * defaults for any optional argument the caller did not set, then copies the template data into
 * final fields. It supplies the page body by handing the service, cluster details and user
 * settings to the GenericConfigAndFilters template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.include.GenericConfigAndFilters;
import com.wellerix.server.web.common.I18n;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceConfig2Impl
  extends com.wellerix.server.web.cmf.ServiceBaseImpl
  implements ServiceConfig2.Intf
{
  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final String metadataJsonUrl;
  private final String allClustersJsonUrl;
  private final boolean multiClusterService;
  private final List<DbCluster> otherClustersWithService;
  private final Map<String,String> userSettings;
  private final Set<String> requiredAuthorities;
  private final String title;
  /**
   * Applies defaults only to the arguments whose __IsNotDefault flag is false: the path type
   * becomes CONFIG, requiredAuthorities null, and the title the translated "label.configuration"
   * text. For example, a caller who used setTitle("Foo") keeps "Foo". The method then chains to
   * ServiceBaseImpl so the inherited optional arguments get their defaults as well.
   */
  protected static ServiceConfig2.ImplData __jamon_setOptionalArguments(ServiceConfig2.ImplData p_implData)
  {
    if (! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.CONFIG);
    }
    if (! p_implData.getRequiredAuthorities__IsNotDefault())
    {
      p_implData.setRequiredAuthorities(null);
    }
    if (! p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle(I18n.t("label.configuration"));
    }
    com.wellerix.server.web.cmf.ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ServiceConfig2Impl(org.jamon.TemplateManager p_templateManager, ServiceConfig2.ImplData p_implData)
  {
    // Defaults are applied inside the super call because super must come first, so the base
    // implementation already receives completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    metadataJsonUrl = p_implData.getMetadataJsonUrl();
    allClustersJsonUrl = p_implData.getAllClustersJsonUrl();
    multiClusterService = p_implData.getMultiClusterService();
    otherClustersWithService = p_implData.getOtherClustersWithService();
    userSettings = p_implData.getUserSettings();
    requiredAuthorities = p_implData.getRequiredAuthorities();
    title = p_implData.getTitle();
  }
  @Override
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
      // A new nested template is built on each call; its optional setters have to run before
      // renderNoFlush, which takes the two required arguments, metadataJsonUrl and userSettings.
      GenericConfigAndFilters genericConfigAndFilters = new GenericConfigAndFilters(getTemplateManager());
      genericConfigAndFilters.setAllClustersJsonUrl(allClustersJsonUrl);
      genericConfigAndFilters.setService(service);
      genericConfigAndFilters.setRequiredAuthorities(requiredAuthorities);
      // The update message is always this fixed translated text, whatever the service is.
      genericConfigAndFilters.setDefaultUpdateMessage(I18n.t("message.configRevision.serviceAndRoleType"));
      genericConfigAndFilters.setMultiClusterService(multiClusterService);
      genericConfigAndFilters.setOtherClustersWithService(otherClustersWithService);
      genericConfigAndFilters.setTitle(title);
      genericConfigAndFilters.renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.write("\n");
  }
}
