/*
 * Renders the shared Impala page layout. It fills defaults for optional arguments the caller did
 * not set and captures the arguments into final fields. It then writes the breadcrumbs and time
 * control, followed by a fluid container around the subclass's body.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.BreadcrumbsAndTimeControl;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

public abstract class ImpalaBaseImpl
  extends SimpleBaseImpl
  implements ImpalaBase.Intf
{
  
  private final String selectedAppTab;
  private final DbService service;
  private final List<Link> breadcrumbs;
  private final TimeControlModel timeControlModel;
  
  /**
   * Defaults are applied only where the caller left the flag unset: the selected tab becomes
   * activities, and breadcrumbs and time control become null. The superclass then fills its own
   * defaults.
   */
  protected static ImpalaBase.ImplData __jamon_setOptionalArguments(ImpalaBase.ImplData p_implData) {
    if (!p_implData.getSelectedAppTab__IsNotDefault()) {
      p_implData.setSelectedAppTab("activities");
    }
    if (!p_implData.getBreadcrumbs__IsNotDefault()) {
      p_implData.setBreadcrumbs(null);
    }
    if (!p_implData.getTimeControlModel__IsNotDefault()) {
      p_implData.setTimeControlModel(null);
    }
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ImpalaBaseImpl(TemplateManager p_templateManager, ImpalaBase.ImplData p_implData)
  {
    // Defaults must be filled before the superclass constructor and the fields below read the
    // holder, which is why the static helper runs inside the super call.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedAppTab = p_implData.getSelectedAppTab();
    service = p_implData.getService();
    breadcrumbs = p_implData.getBreadcrumbs();
    timeControlModel = p_implData.getTimeControlModel();
  }
  
  @Override
  protected void child_render_2(Writer jamonWriter)
    throws IOException
  {
    BreadcrumbsAndTimeControl __jamon__var_602 = new BreadcrumbsAndTimeControl(getTemplateManager());
    __jamon__var_602.renderNoFlush(jamonWriter, breadcrumbs, timeControlModel);
    jamonWriter.write("\n\n");
    jamonWriter.write("<div class=\"container-fluid\">\n");
    // Subclasses supply the page body here, and it is written between the opening and closing div
    // tags.
    child_render_3(jamonWriter);
    jamonWriter.write("\n</div>\n");
  }
  
  abstract protected void child_render_3(Writer jamonWriter)
    throws IOException;
  
}
