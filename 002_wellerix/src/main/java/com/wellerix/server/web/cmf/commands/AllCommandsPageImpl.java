/*
 * Fills the HomeBase layout's body with the shared commands fragment, fed by the two data URLs.
 * The selected sub-tab defaults to the commands label.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

public class AllCommandsPageImpl
  extends com.wellerix.server.web.cmf.HomeBaseImpl
  implements AllCommandsPage.Intf
{
  /**
   * The commands label is set as the sub-tab only when the caller chose none, before HomeBase
   * applies its own defaults.
   */
  protected static AllCommandsPage.ImplData __jamon_setOptionalArguments(AllCommandsPage.ImplData p_implData)
  {
    if (!p_implData.getSelectedSubTabText__IsNotDefault())
    {
      p_implData.setSelectedSubTabText(I18n.t("label.commands"));
    }
    com.wellerix.server.web.cmf.HomeBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AllCommandsPageImpl(org.jamon.TemplateManager p_templateManager, AllCommandsPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    activeDataUrl = p_implData.getActiveDataUrl();
    recentDataUrl = p_implData.getRecentDataUrl();
  }

  private final String activeDataUrl;
  private final String recentDataUrl;

  /**
   * Hook at inheritance depth 3 that the HomeBase layout calls to place this page's body.
   */
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    CommandsPageFragment commandsPageFragment = new CommandsPageFragment(getTemplateManager());
    commandsPageFragment.renderNoFlush(jamonWriter, activeDataUrl, recentDataUrl);
    jamonWriter.write("\n");
  }
}
