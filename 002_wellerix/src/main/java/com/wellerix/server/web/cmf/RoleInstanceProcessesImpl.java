/*
 * Implements the processes page. It defaults selectedPathType to PROCESSES unless the caller set
 * one, applies RoleInstanceBaseImpl's defaults, and copies role, roleHandler and canViewDetails
 * from the holder. child_render_4 places RoleProcessesTable inside a cui-paper panel and hands it
 * those three values.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.cmf.include.RoleProcessesTable;

/**
 * Body of the role's processes page: the processes table of the role, with the details and log
 * rows only for users that may view them.
 */
public class RoleInstanceProcessesImpl
  extends RoleInstanceBaseImpl
  implements RoleInstanceProcesses.Intf
{
  /**
   * Runs inside the super call, so the parent constructors already see the PROCESSES path type
   * when they read the holder.
   */
  protected static RoleInstanceProcesses.ImplData __jamon_setOptionalArguments(RoleInstanceProcesses.ImplData p_implData)
  {
    if (!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.PROCESSES);
    }
    RoleInstanceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final DbRole role;
  private final RoleHandler roleHandler;
  private final boolean canViewDetails;

  public RoleInstanceProcessesImpl(final org.jamon.TemplateManager p_templateManager, RoleInstanceProcesses.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    roleHandler = p_implData.getRoleHandler();
    // Copied once at construction, so each render uses the values the proxy set just before it
    // built this instance.
    canViewDetails = p_implData.getCanViewDetails();
  }

  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"cui-paper\">\n    ");
    new RoleProcessesTable(getTemplateManager()).renderNoFlush(jamonWriter, role, roleHandler, canViewDetails);
    jamonWriter.write("\n</div><!-- .cui-paper -->\n");
  }
}
