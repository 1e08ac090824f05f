/*
 * Renders the body of the settings page by delegating to GenericConfigAndFilters, after filling in
 * defaults for any optional argument the caller left unset.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.GenericConfigAndFilters;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;

import java.util.Map;

public class GenericConfig2Impl
  extends SettingsBaseImpl
  implements GenericConfig2.Intf
{


  /**
   * Applies this template's defaults before the parent's: a localized generic revision message,
   * null required authorities, and true for both showFilters and showChangeReason. An argument
   * whose flag is already set, even to false or null, is left as given.
   */
  protected static GenericConfig2.ImplData __jamon_setOptionalArguments(GenericConfig2.ImplData p_implData)
  {
    if(!p_implData.getDefaultUpdateMessage__IsNotDefault())
    {
      p_implData.setDefaultUpdateMessage(I18n.t("message.configRevision.generic"));
    }
    if(!p_implData.getRequiredAuthorities__IsNotDefault())
    {
      p_implData.setRequiredAuthorities(null);
    }
    if(!p_implData.getShowFilters__IsNotDefault())
    {
      p_implData.setShowFilters(true);
    }
    if(!p_implData.getShowChangeReason__IsNotDefault())
    {
      p_implData.setShowChangeReason(true);
    }
    SettingsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public GenericConfig2Impl(org.jamon.TemplateManager p_templateManager, GenericConfig2.ImplData p_implData)
  {
    // Defaults are filled in while the superclass argument is evaluated, so the getters below
    // already return the final values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    metadataJsonUrl  = p_implData.getMetadataJsonUrl();
    userSettings  = p_implData.getUserSettings();
    defaultUpdateMessage  = p_implData.getDefaultUpdateMessage();
    requiredAuthorities  = p_implData.getRequiredAuthorities();
    showFilters  = p_implData.getShowFilters();
    showChangeReason  = p_implData.getShowChangeReason();
  }

  private final String metadataJsonUrl;
  private final Map<String,String> userSettings;
  private final String defaultUpdateMessage;
  private final java.util.Set<String> requiredAuthorities;
  private final boolean showFilters;
  private final boolean showChangeReason;

  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Passes this page's values through to the nested template and always gives setIsScmConfig
    // true.
    GenericConfigAndFilters genericConfigAndFilters = new GenericConfigAndFilters(getTemplateManager())
      .setRequiredAuthorities(requiredAuthorities)
      .setIsScmConfig(true)
      .setDefaultUpdateMessage(defaultUpdateMessage)
      .setShowFilters(showFilters)
      .setShowChangeReason(showChangeReason);
    genericConfigAndFilters.renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.write("\n");
  }


  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
      // The title bar shows the localized settings label.
      TitleBar templ = new TitleBar(getTemplateManager());
      templ.renderNoFlush(jamonWriter, I18n.t("label.settings"));
    jamonWriter.write("\n");
  }

}
