/*
 * Implements the chart page layer. It fills in defaults for the chart-specific arguments, copies
 * the resolved values into final fields, and passes the child rendering slot down to the next
 * subclass.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public abstract class ChartsBaseImpl
  extends com.wellerix.server.web.common.SimpleBaseImpl
  implements com.wellerix.server.web.cmf.charts.ChartsBase.Intf
{
  private final String selectedAppTab;
  private final TimeControlModel timeControlModel;
  private final java.util.List<Link> breadcrumbs;
  
  /**
   * Fills only arguments whose flag is unset: selectedAppTab becomes "charts", and
   * timeControlModel and breadcrumbs become null. The SimpleBaseImpl defaults are applied after
   * that, so a caller that set selectedAppTab to another tab keeps it.
   */
  protected static ChartsBase.ImplData __jamon_setOptionalArguments(ChartsBase.ImplData p_implData)
  {
    if (!p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("charts");
    }
    if (!p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel(null);
    }
    if (!p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs(null);
    }
    com.wellerix.server.web.common.SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ChartsBaseImpl(TemplateManager p_templateManager, ChartsBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after the super call, by which point defaults have been applied to the same ImplData.
    selectedAppTab = p_implData.getSelectedAppTab();
    timeControlModel = p_implData.getTimeControlModel();
    breadcrumbs = p_implData.getBreadcrumbs();
  }
  
  protected void child_render_2(Writer jamonWriter)
    throws IOException
  {
    
    // Subclasses supply their body through child_render_3; this layer adds only a trailing
    // newline.
    child_render_3(jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected abstract void child_render_3(Writer jamonWriter)
    throws IOException;
}
