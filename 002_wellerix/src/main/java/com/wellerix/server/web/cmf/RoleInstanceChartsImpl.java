/*
 * Renders the charts page body. Its defaults step selects the CHARTS tab unless a caller chose
 * one, then lets the base levels fill theirs. child_render_4 passes the views, the context and
 * whether the current user holds ROLE_ADMIN for the role to an ExhaustiveViewContainer.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.view.ExhaustiveViewContainer;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;

public class RoleInstanceChartsImpl extends RoleInstanceBaseImpl implements RoleInstanceCharts.Intf {

  private final DbRole role;
  private final ImmutableList<View> views;

  // Charts pages default to the charts tab.
  protected static RoleInstanceCharts.ImplData __jamon_setOptionalArguments(RoleInstanceCharts.ImplData p_implData) { if (!p_implData.getSelectedPathType__IsNotDefault()) p_implData.setSelectedPathType(CmfPath.Type.CHARTS); 
    // CHARTS is set before the base defaults run, so its flag is already true when
    // RoleInstanceBaseImpl checks it and STATUS is never applied here.
    RoleInstanceBaseImpl.__jamon_setOptionalArguments(p_implData); return p_implData;
  }
  
  private final Map<String,String> context;
  private final CmfPath.Type selectedPathType;
  public RoleInstanceChartsImpl(TemplateManager p_templateManager, RoleInstanceCharts.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so the fields below read the filled-in values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.role = p_implData.getRole();
    this.selectedPathType = p_implData.getSelectedPathType();
    this.views = p_implData.getViews();
    this.context = p_implData.getContext();
  }
  
  protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
    ExhaustiveViewContainer __jamon__var_415 = new ExhaustiveViewContainer(getTemplateManager());
    
    // The last argument is true only when CurrentUser reports ROLE_ADMIN authority for this role.
    __jamon__var_415.renderNoFlush(jamonWriter, this.views, this.context, CurrentUser.hasAuthorityForRole(this.role, "ROLE_ADMIN"));
    jamonWriter.write("\n");
  }
}
