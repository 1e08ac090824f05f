/*
 * Supplies the body of the cluster configuration page. It defaults the selected tab to the
 * translated configuration label and renders GenericConfigAndFilters with the title, the metadata
 * URL and the user settings.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.include.GenericConfigAndFilters;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.Map;

public class ClusterConfig2Impl
  extends com.wellerix.server.web.cmf.ClusterBaseImpl
  implements com.wellerix.server.web.cmf.ClusterConfig2.Intf
{

  /**
   * Runs before ClusterBaseImpl's version, so an unset selectedTabText gets this label instead of
   * null, while an explicit null stays null.
   */
  protected static ClusterConfig2.ImplData __jamon_setOptionalArguments(ClusterConfig2.ImplData p_implData)
  {
    if (!p_implData.getSelectedTabText__IsNotDefault())
    {
      p_implData.setSelectedTabText( I18n.t("label.configuration") );
    }
    com.wellerix.server.web.cmf.ClusterBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ClusterConfig2Impl(org.jamon.TemplateManager p_templateManager, ClusterConfig2.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // ClusterBaseImpl keeps its same-named fields private, so this class holds its own copies,
    // read from the same ImplData after the defaults.
    timeControlModel = p_implData.getTimeControlModel();
    selectedTabText = p_implData.getSelectedTabText();
    cluster = p_implData.getCluster();
    metadataJsonUrl = p_implData.getMetadataJsonUrl();
    title = p_implData.getTitle();
    userSettings = p_implData.getUserSettings();
  }
  private final TimeControlModel timeControlModel;
  private final String selectedTabText;
  private final DbCluster cluster;
  private final String metadataJsonUrl;
  final String metadataJsonUrl() { return metadataJsonUrl; }
  private final String title;
  final String title() { return title; }
  private final Map<String,String> userSettings;
  final Map<String,String> userSettings() { return userSettings; }
  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    GenericConfigAndFilters genericConfigAndFilters = new GenericConfigAndFilters(getTemplateManager());
    // The title is shown, and its text comes from the title argument.
    genericConfigAndFilters.setShowTitle( true );
    genericConfigAndFilters.setTitle( title() );
    genericConfigAndFilters.renderNoFlush(jamonWriter, metadataJsonUrl(), userSettings());
    jamonWriter.write("\n");
  }

}
