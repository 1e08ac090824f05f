package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.GenericConfigAndFilters;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * A configuration page under the home tab that lists configs across the deployment, such as all
 * configs changed from their defaults; the configs are loaded from metadataJsonUrl.
 */
public class HomeConfigImpl
  extends HomeBaseImpl
  implements HomeConfig.Intf
{
  private final String metadataJsonUrl;
  private final String title;
  private final Map<String,String> userSettings;

  /**
   * The configuration sub-tab is selected unless the caller chose another one.
   */
  protected static HomeConfig.ImplData __jamon_setOptionalArguments(HomeConfig.ImplData p_implData)
  {
    if (!p_implData.getSelectedSubTabText__IsNotDefault())
    {
      p_implData.setSelectedSubTabText(I18n.t("label.configuration"));
    }
    HomeBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HomeConfigImpl(TemplateManager p_templateManager, HomeConfig.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    metadataJsonUrl = p_implData.getMetadataJsonUrl();
    title = p_implData.getTitle();
    userSettings = p_implData.getUserSettings();
  }

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(title), jamonWriter);
    jamonWriter.write("</h2>\n");
    GenericConfigAndFilters genericConfigAndFilters = new GenericConfigAndFilters(getTemplateManager());
    genericConfigAndFilters.renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.write("\n");
  }
}
