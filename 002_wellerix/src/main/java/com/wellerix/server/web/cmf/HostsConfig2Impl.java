/*
 * Renders the hosts configuration page body by delegating to GenericConfigAndFilters in
 * host-config mode, passing the required authorities, an all-hosts default update message, the
 * metadata URL and the user settings. It also supplies a title bar labelled with the localized
 * hosts configuration string. The constructor applies the optional-argument defaults before
 * handing the ImplData to HostsBaseImpl.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.GenericConfigAndFilters;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;

public class HostsConfig2Impl
  extends com.wellerix.server.web.cmf.HostsBaseImpl
  implements HostsConfig2.Intf
{

  /**
   * The default for requiredAuthorities is null, so an unset argument and an explicit null behave
   * the same; setting it here also turns the flag on.
   */
  protected static HostsConfig2.ImplData __jamon_setOptionalArguments(final HostsConfig2.ImplData p_implData)
  {
    if (!p_implData.getRequiredAuthorities__IsNotDefault())
    {
      p_implData.setRequiredAuthorities(null);
    }
    com.wellerix.server.web.cmf.HostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostsConfig2Impl(org.jamon.TemplateManager p_templateManager, HostsConfig2.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    metadataJsonUrl = p_implData.getMetadataJsonUrl();
    userSettings = p_implData.getUserSettings();
    requiredAuthorities = p_implData.getRequiredAuthorities();
  }

  private final java.lang.String metadataJsonUrl;
  private final java.util.Map<String,String> userSettings;
  private final java.util.Set<String> requiredAuthorities;

  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    final GenericConfigAndFilters genericConfigAndFilters = new GenericConfigAndFilters(getTemplateManager());
    genericConfigAndFilters.setRequiredAuthorities(requiredAuthorities);
    genericConfigAndFilters.setDefaultUpdateMessage(I18n.t("message.configRevision.allHosts"));
    genericConfigAndFilters.setIsHostConfig(true);
    // Options are set on the include before renderNoFlush, because that call is what renders it.
    genericConfigAndFilters.renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.write("\n");
  }

  /**
   * Replaces the inherited title bar unit with a TitleBar showing the localized hosts
   * configuration label.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    final TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, I18n.t("label.hostsConfiguration"));
    jamonWriter.write("\n");
  }

}
