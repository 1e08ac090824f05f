/*
 * Writes a role instance's commands page body inside the RoleInstanceBaseImpl layout. The
 * constructor applies this page's default for the selected path and then the parent's defaults,
 * and copies the values it keeps into final fields. The layout calls child_render_4 for the
 * content, which renders the commands page fragment with the two data URLs.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.CmfPath;

public class RoleInstanceCommandsPageImpl
  extends com.wellerix.server.web.cmf.RoleInstanceBaseImpl
  implements RoleInstanceCommandsPage.Intf
{
  /**
   * Selects the commands path unless the caller set a path type, then applies RoleInstanceBase's
   * defaults.
   */
  protected static RoleInstanceCommandsPage.ImplData __jamon_setOptionalArguments(RoleInstanceCommandsPage.ImplData p_implData)
  {
    if (! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.COMMANDS);
    }
    // The cast picks the overload that takes RoleInstanceBase.ImplData; without it this call would
    // resolve to this same method and recurse forever.
    __jamon_setOptionalArguments(((com.wellerix.server.web.cmf.RoleInstanceBase.ImplData) p_implData));
    return p_implData;
  }
  
  public RoleInstanceCommandsPageImpl(org.jamon.TemplateManager p_templateManager, RoleInstanceCommandsPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    selectedPathType = p_implData.getSelectedPathType();
    activeDataUrl = p_implData.getActiveDataUrl();
    recentDataUrl = p_implData.getRecentDataUrl();
  }
  
  /**
   * Renders the fragment with its default showContext of false, followed by a newline.
   */
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.commands.CommandsPageFragment commandsPageFragment = new com.wellerix.server.web.cmf.commands.CommandsPageFragment(getTemplateManager());
    commandsPageFragment.renderNoFlush(jamonWriter, activeDataUrl, recentDataUrl);
    
    jamonWriter.write("\n");
  }
  private final DbRole role;
  private final CmfPath.Type selectedPathType;
  private final String activeDataUrl;
  private final String recentDataUrl;
}
