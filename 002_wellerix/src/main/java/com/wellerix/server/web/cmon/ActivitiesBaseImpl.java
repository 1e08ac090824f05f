/*
 * Renders the activities layout: a fluid container holding breadcrumbs and time control, then the
 * page body supplied through child_render_3. Before SimpleBaseImpl is constructed,
 * __jamon_setOptionalArguments fills this layer's defaults and then the parent's. After that, the
 * constructor copies the defaulted values into final fields.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.BreadcrumbsAndTimeControl;

import java.util.List;

public abstract class ActivitiesBaseImpl
  extends SimpleBaseImpl
  implements com.wellerix.server.web.cmon.ActivitiesBase.Intf
{

  /**
   * Fills only the arguments whose flag is false. For example, an unset selectedAppTab becomes
   * "activities", while one set to "jobs" stays "jobs". Unset breadcrumbs and timeControlModel
   * become null.
   */
  protected static com.wellerix.server.web.cmon.ActivitiesBase.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmon.ActivitiesBase.ImplData p_implData)
  {
    if (! p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("activities");
    }
    if (! p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs((List<Link>) null);
    }
    if (! p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel((TimeControlModel) null);
    }
    // The parent's defaults run after this layer's, so the parent sees the values chosen here.
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final String selectedAppTab;
  private final DbService service;
  private final List<Link> breadcrumbs;
  private final TimeControlModel timeControlModel;

  public ActivitiesBaseImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmon.ActivitiesBase.ImplData p_implData)
  {
    // Defaults are applied inside the super call, before the fields below read ImplData, so those
    // fields hold the final values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedAppTab = p_implData.getSelectedAppTab();
    service = p_implData.getService();
    breadcrumbs = p_implData.getBreadcrumbs();
    timeControlModel = p_implData.getTimeControlModel();
  }

  @Override
  protected void child_render_2(java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter.write("<div class=\"container-fluid\">\n");
    BreadcrumbsAndTimeControl breadcrumbsAndTimeControl = new BreadcrumbsAndTimeControl(getTemplateManager());
    // Breadcrumbs and time control are drawn before the body and inside the same container; either
    // value may be null when it was left at its default.
    breadcrumbsAndTimeControl.renderNoFlush(jamonWriter, breadcrumbs, timeControlModel);
    jamonWriter.write("\n\n");
    child_render_3(jamonWriter);
    jamonWriter.write("\n</div>\n");

  }

  /**
   * Subclasses write the page body here; it lands between the breadcrumbs and the closing div.
   */
  protected abstract void child_render_3(java.io.Writer jamonWriter) throws java.io.IOException;

}
