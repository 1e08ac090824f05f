/*
 * Renders the historical usage body: a time range selector and heading, a setup banner when
 * resource management is off, then one collapsible chart section per context map. Before the base
 * constructor reads the ImplData, the defaults step sets selectedTab to "status" unless the caller
 * set it, and the constructor then copies the arguments into final fields.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.server.web.cmf.rman.include.SetupWizardBeginBanner;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TimeRangeSelection;

import java.util.Map;

import org.jamon.emit.StandardEmitter;

public class RmanDetailUsagePageImpl
  extends com.wellerix.server.web.cmf.rman.RmanBaseImpl implements RmanDetailUsagePage.Intf
{
  private final java.lang.String selectedTab;
  private final com.wellerix.cmf.model.DbCluster cluster;
  private final com.wellerix.server.web.cmf.view.View view;
  private final java.util.List<java.util.Map<String, String>> contexts;
  private final boolean isResourceManagementEnabled;
  
  protected static RmanDetailUsagePage.ImplData __jamon_setOptionalArguments(RmanDetailUsagePage.ImplData p_implData)
  {
    // Applies "status" only when the caller never set selectedTab, and does so before the base
    // defaults run.
    if (!p_implData.getSelectedTab__IsNotDefault()) {
      p_implData.setSelectedTab("status");
    }
    com.wellerix.server.web.cmf.rman.RmanBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RmanDetailUsagePageImpl(org.jamon.TemplateManager p_templateManager, RmanDetailUsagePage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedTab = p_implData.getSelectedTab();
    cluster = p_implData.getCluster();
    view = p_implData.getView();
    contexts = p_implData.getContexts();
    isResourceManagementEnabled = p_implData.getIsResourceManagementEnabled();
  }
  
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"pull-right\">\n    ");
    TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n<h2>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.rman.historicalData")), jamonWriter);
    jamonWriter.write("</h2>\n\n");
    // The banner that starts the setup wizard appears only when resource management is disabled.
    if (!isResourceManagementEnabled) {
      jamonWriter.write("\n    ");
      SetupWizardBeginBanner setupWizardBeginBanner = new SetupWizardBeginBanner(getTemplateManager());
      setupWizardBeginBanner.renderNoFlush(jamonWriter, cluster);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n<div class=\"all-views-container\">\n    ");
    com.wellerix.server.web.cmf.include.QueryFeedback queryFeedback = new com.wellerix.server.web.cmf.include.QueryFeedback(getTemplateManager());
    queryFeedback.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    ");
    // An empty list leaves only the feedback area inside the container. Ids come from the index,
    // so the first context gets "charts-0". Its Toggler's data-element-selector "#charts-0"
    // targets the view rendered below with the same id.
    for (int i = 0; i < contexts.size(); i++)
    {
      jamonWriter.write("\n    ");
      Map<String, String> context = contexts.get(i);
      String viewId = "charts-" + i;
      jamonWriter.write("<section class=\"chart-section\">\n        <h3 class=\"chart-section-heading\">\n           <a href=\"#\" class=\"Toggler\" data-element-selector=\"#");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(viewId), jamonWriter);
      jamonWriter.write("\">\n               <i class=\"cui-chevron cui-chevron-down\"></i> ");
      // The heading text is the context map's "$SERVICENAME" entry, HTML-escaped.
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(context.get("$SERVICENAME")), jamonWriter);
      jamonWriter.write("\n           </a>\n        </h3>\n        ");
      // Each section gets a new container over the same view, varied only by its context map.
      // Editing is enabled only when the current user holds AUTH_DASHBOARDS for this cluster.
      com.wellerix.server.web.cmf.view.ViewContainer viewContainer = new com.wellerix.server.web.cmf.view.ViewContainer(getTemplateManager());
      viewContainer.setContext(context);
      viewContainer.setEnableEditing(CurrentUser.hasAuthorityForCluster(cluster, "AUTH_DASHBOARDS"));
      viewContainer.setEnableLoadAll(true);
      viewContainer.setEnableEnlarging(true);
      viewContainer.renderNoFlush(jamonWriter, viewId, view);
      jamonWriter.write("\n    </section>\n    ");
    }
    jamonWriter.write("\n</div>\n");
    

  }
}
