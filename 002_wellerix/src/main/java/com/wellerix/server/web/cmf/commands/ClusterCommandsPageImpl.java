/*
 * Fills the ClusterBase layout's body with the same commands fragment the all-clusters page uses,
 * fed by the two data URLs. The selected tab defaults to the commands label.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.TimeControlModel;

public class ClusterCommandsPageImpl
  extends com.wellerix.server.web.cmf.ClusterBaseImpl
  implements ClusterCommandsPage.Intf
{
  /**
   * The commands label becomes the selected tab only when the caller set none, before ClusterBase
   * applies its own defaults.
   */
  protected static ClusterCommandsPage.ImplData __jamon_setOptionalArguments(ClusterCommandsPage.ImplData p_implData)
  {
    if (!p_implData.getSelectedTabText__IsNotDefault())
    {
      p_implData.setSelectedTabText(com.wellerix.server.web.common.I18n.t("label.commands"));
    }
    com.wellerix.server.web.cmf.ClusterBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClusterCommandsPageImpl(org.jamon.TemplateManager p_templateManager, ClusterCommandsPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    activeDataUrl = p_implData.getActiveDataUrl();
    recentDataUrl = p_implData.getRecentDataUrl();
  }

  private final String activeDataUrl;
  private final String recentDataUrl;

  /**
   * Depth-4 hook called by the ClusterBase layout. The all-clusters page uses depth 3 because it
   * sits one level lower in the chain.
   */
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    CommandsPageFragment commandsPageFragment = new CommandsPageFragment(getTemplateManager());
    commandsPageFragment.renderNoFlush(jamonWriter, activeDataUrl, recentDataUrl);
    jamonWriter.write("\n");
  }
}
