/*
 * Writes the global history page. The body wraps the HistorySearch include, fed the static
 * filters, in a global-history div. The title bar shows the localized audits label together with
 * the time control built from timeControlModel. Before the base defaults are applied, an unset
 * selectedAppTab is given the value "audits".
 */
package com.wellerix.server.web.cmf;

import com.wellerix.filter.Filter;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.List;

public class GlobalHistorySearchImpl
  extends com.wellerix.server.web.common.SimpleBaseImpl
  implements com.wellerix.server.web.cmf.GlobalHistorySearch.Intf
{
  protected static com.wellerix.server.web.cmf.GlobalHistorySearch.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.GlobalHistorySearch.ImplData p_implData)
  {
    // The __IsNotDefault flag tells an explicitly chosen tab from an untouched one, so a caller's
    // own choice is kept and only an unset tab becomes audits.
    if (! p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("audits");
    }
    com.wellerix.server.web.common.SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public GlobalHistorySearchImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.GlobalHistorySearch.ImplData p_implData)
  {
    // __jamon_setOptionalArguments runs inside the super call, so the defaults are applied before
    // the base constructor receives the data and before the fields below are copied.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedAppTab = p_implData.getSelectedAppTab();
    timeControlModel = p_implData.getTimeControlModel();
    staticFilters = p_implData.getStaticFilters();
  }
  
  private final String selectedAppTab;
  
  private final TimeControlModel timeControlModel;
  
  private final List<Filter> staticFilters;
  
  protected void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"global-history\">\n");
    {
      com.wellerix.server.web.cmf.include.HistorySearch historySearch = new com.wellerix.server.web.cmf.include.HistorySearch(getTemplateManager());
      historySearch.renderNoFlush(jamonWriter, staticFilters);
    }
    jamonWriter.write("\n</div>\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl __jamon_titleBreadcrumbsAndTimeControl = new com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl(getTemplateManager());
      // The time control model must be set on the include before renderNoFlush, which takes only
      // the title text.
      __jamon_titleBreadcrumbsAndTimeControl.setTimeControlModel(timeControlModel);
      __jamon_titleBreadcrumbsAndTimeControl.renderNoFlush(jamonWriter, I18n.t("label.audits"));
    }
    jamonWriter.write("\n");
  }
  
}
