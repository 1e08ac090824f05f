/*
 * Writes the host commands page body inside the HostBaseImpl layout. The constructor first applies
 * this page's defaults and then HostBase's defaults to the ImplData, and copies the values it
 * keeps into final fields. The layout calls child_render_4 for the content, which renders the
 * commands page fragment with the two data URLs.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.server.web.cmf.CmfPath;

public class HostCommandsPageImpl
  extends com.wellerix.server.web.cmf.HostBaseImpl
  implements HostCommandsPage.Intf
{
  /**
   * Marks the commands entry as the selected path and leaves the time control unset, unless the
   * caller chose otherwise, then applies HostBase's own defaults.
   */
  protected static HostCommandsPage.ImplData __jamon_setOptionalArguments(HostCommandsPage.ImplData p_implData)
  {
    if (! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.COMMANDS);
    }
    if (! p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel(null);
    }
    // The cast makes this call resolve to the overload taking HostBase.ImplData; without it the
    // method would call itself without end.
    __jamon_setOptionalArguments(((com.wellerix.server.web.cmf.HostBase.ImplData) p_implData));
    return p_implData;
  }
  
  public HostCommandsPageImpl(org.jamon.TemplateManager p_templateManager, HostCommandsPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedPathType = p_implData.getSelectedPathType();
    timeControlModel = p_implData.getTimeControlModel();
    activeDataUrl = p_implData.getActiveDataUrl();
    recentDataUrl = p_implData.getRecentDataUrl();
  }
  
  /**
   * showContext is never set on this fragment, so it renders with its default of false.
   */
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.commands.CommandsPageFragment commandsPageFragment = new com.wellerix.server.web.cmf.commands.CommandsPageFragment(getTemplateManager());
    commandsPageFragment.renderNoFlush(jamonWriter, activeDataUrl, recentDataUrl);
    
    jamonWriter.write("\n");
  }
  private final CmfPath.Type selectedPathType;
  private final com.wellerix.server.web.common.TimeControlModel timeControlModel;
  private final String activeDataUrl;
  private final String recentDataUrl;
}
