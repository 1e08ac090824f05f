/*
 * Renders the content and title bar of the host-template configuration page. The constructor
 * copies the four arguments out of ImplData into final fields. Two overridden HostsBaseImpl hooks
 * then use those fields to write the settings panel and the breadcrumb title bar.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.include.GenericConfigAndFilters;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.TitleBar;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.TemplateManager;

public class HostTemplateConfig2Impl
  extends HostsBaseImpl
  implements HostTemplateConfig2.Intf
{

  /**
   * Sets no optional arguments of its own and only delegates, so the inherited defaults are filled
   * in before the super constructor reads ImplData.
   */
  protected static HostTemplateConfig2.ImplData __jamon_setOptionalArguments(HostTemplateConfig2.ImplData p_implData)
  {
    HostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostTemplateConfig2Impl(TemplateManager p_templateManager, HostTemplateConfig2.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    templateName = p_implData.getTemplateName();
    metadataJsonUrl = p_implData.getMetadataJsonUrl();
    userSettings = p_implData.getUserSettings();
  }

  private final DbCluster cluster;
  private final String templateName;
  private final String metadataJsonUrl;
  private final Map<String,String> userSettings;

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // The settings-and-filters panel is driven entirely by the metadata URL and the user settings;
    // cluster and templateName are not used here.
    GenericConfigAndFilters configAndFilters = new GenericConfigAndFilters(getTemplateManager());
    configAndFilters.renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // Builds two breadcrumbs, the cluster's default page and then its templates list. cluster must
    // be non-null because getDisplayName is called on it. The title bar shows templateName as the
    // page heading.
    List<Link> allBreadcrumbs = Lists.newLinkedList();;
    Link clusterLink = new Link(cluster.getDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, cluster));;
    allBreadcrumbs.add(clusterLink);;
    allBreadcrumbs.add(EntityLinkHelper.getTemplatesForClusterLink(cluster));;
    TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.setBreadcrumbs(allBreadcrumbs);
    titleBar.renderNoFlush(jamonWriter, templateName);
    jamonWriter.write("\n");
  }

}
