/*
 * Writes the body of the resource management status page, which has a status pane and a charts
 * pane. The status pane holds Knockout containers for the resource summary and the usage table, a
 * link to historical usage and, for admins, a setup banner when resource management is off. The
 * charts pane holds a time range picker, query feedback and a view container for the main view. A
 * closing script passes the summary view, the table view and the cluster context to a client-side
 * RmanStatusPage object as JSON, and that object binds to the containers by their ids. Arguments
 * are copied from ImplData once, in the constructor, after the optional defaults have been
 * applied.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.QueryFeedback;
import com.wellerix.server.web.cmf.rman.include.SetupWizardBeginBanner;
import com.wellerix.server.web.cmf.rman.include.StatusTemplates;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.view.ViewContainer;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TimeRangeSelection;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;

public class RmanStatusPageImpl extends RmanBaseImpl implements RmanStatusPage.Intf {

  /**
   * Final copies of the ImplData arguments, fixed for the lifetime of this instance.
   */
  private final String selectedTab;
  private final DbCluster cluster;
  private final View view;
  private final View summaryView;
  private final View tableView;
  private final boolean isResourceManagementEnabled;

  /**
   * Sets selectedTab to "status" only when the caller left it at its default, then applies
   * RmanBaseImpl's own defaults. It runs inside the super(...) call, so the parent constructor
   * already sees the filled-in values.
   */
  protected static RmanStatusPage.ImplData __jamon_setOptionalArguments(RmanStatusPage.ImplData implData) {
    if (!implData.getSelectedTab__IsNotDefault()) {
      implData.setSelectedTab("status");
    }
    RmanBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }
  public RmanStatusPageImpl(TemplateManager p_templateManager, RmanStatusPage.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after super(...) returns, so the field holds "status" when the caller gave no tab.
    selectedTab = p_implData.getSelectedTab();
    cluster = p_implData.getCluster();
    view = p_implData.getView();
    summaryView = p_implData.getSummaryView();
    tableView = p_implData.getTableView();
    isResourceManagementEnabled = p_implData.getIsResourceManagementEnabled();
  }

  /**
   * Hook invoked by the parent template chain to emit this page's content; the number matches the
   * inheritance depth declared on RmanStatusPage.
   */
  @Override
  protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
    // context of the cluster, passed to the chart views and the page script
    ViewBinder vb = new ViewBinder();

    // The context map is computed once and used twice, by the charts ViewContainer and by the
    // script options, so both work from the same cluster context.
    Map<String, String> context = vb.getContext(cluster);

    // ids for the summary and table view containers
    final String summaryViewId = "summaryViewId";
    // The same two strings are written as element ids in the markup and as "#" selectors in the
    // script, which keeps the client bound to these divs.
    final String tableViewId = "tableViewId";

    new StatusTemplates(getTemplateManager()).renderNoFlush(jamonWriter);
      jamonWriter.write("\n\n<div class=\"status-and-charts\">\n    <div class=\"status-pane\">\n        <div class=\"cui-paper\">\n        <h2>\n            ");
      // Translated labels are written with HTML escaping, while ids and the href use STRICT_HTML
      // because they sit inside attribute values.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
      jamonWriter.write("\n            <i class=\"template-view-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n        </h2>\n\n        <div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(summaryViewId), jamonWriter);
      // The summary div first shows resource errors, then repeats the summary template once for
      // each item that the client-side data() returns.
      jamonWriter.write("\">\n        <!-- ko template:{name: 'tmpl-rman-resource-errors'} --><!-- /ko -->\n        <!-- ko template:{name: 'tmpl-rman-resource-summary', foreach: $data.data()} --><!-- /ko -->\n        </div>\n        </div><!-- .cui-paper -->\n\n        <div class=\"cui-paper\">\n        <h2>\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rman.serviceUsage")), jamonWriter);
      jamonWriter.write("\n        </h2>\n        <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.rman.workerOnlyTableAndCharts")), jamonWriter);
      jamonWriter.write("</p>\n        <div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(tableViewId), jamonWriter);
      jamonWriter.write("\">\n        <!-- ko template:{name: 'tmpl-rman-resource-errors'} --><!-- /ko -->\n        <!-- ko template:{name: 'tmpl-rman-resource-usage-table', data: $data.data()} --><!-- /ko -->\n        </div>\n\n        <br/>\n\n        <p class=\"alignRight\">\n            <a href=\"");
      // Links to the "detailUsage" page of the resource management path for this cluster.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ResourceManagement.buildGetUrl(cluster, "detailUsage")), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.rman.historicalData")), jamonWriter);
      jamonWriter.write("</a>\n        </p>\n\n        ");
    // The banner appears only when both conditions hold: for example, an admin sees it while
    // resource management is disabled, but no user sees it once it is enabled.
    if (!isResourceManagementEnabled && CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN"))
      {
        jamonWriter.write("\n            ");
        new SetupWizardBeginBanner(getTemplateManager()).renderNoFlush(jamonWriter, cluster);
        jamonWriter.write("\n        ");
      }
    jamonWriter.write("\n        </div><!-- .cui-paper -->\n    </div>\n\n    <div class=\"charts-pane\">\n        <div class=\"cui-paper\">\n        <div class=\"pull-right\">\n            ");
      new TimeRangeSelection(getTemplateManager()).renderNoFlush(jamonWriter);
      jamonWriter.write("\n        </div>\n        <h2>\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.charts")), jamonWriter);
      jamonWriter.write("\n            <i class=\"charts-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n        </h2>\n\n        ");
      new QueryFeedback(getTemplateManager()).renderNoFlush(jamonWriter);
      jamonWriter.write("\n        ");

      // The charts container can't remove views or fire triggers but always loads all of them;
      // editing is allowed only for users with AUTH_DASHBOARDS on this cluster.
      new ViewContainer(getTemplateManager())
        .setContext(context)
        .setEnableRemoving(false)
        .setEnableEditing(CurrentUser.hasAuthorityForCluster(cluster, "AUTH_DASHBOARDS"))
        .setEnableLoadAll(true)
        .setEnableTriggers(false)
        .renderNoFlush(jamonWriter, "statusView", view);

      jamonWriter.write("\n        </div><!-- .cui-paper -->\n    </div>\n</div>\n\n");
      // Emits the script include for the client module before the inline require block that loads
      // it.
      new ProdScript(getTemplateManager()).renderNoFlush(jamonWriter, "cloudera/cmf/rman/RmanStatusPage");
      jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/rman/RmanStatusPage\" ], function(RmanStatusPage) {\n    jQuery(function($) {\n\n        var summaryView = ");
      // The views are written with no escaping because they are embedded as JavaScript object
      // literals and are already passed through escapeForJS. The display name goes inside quotes
      // with JAVASCRIPT escaping, and both summaryView and tableView take theirs from the main
      // view.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(summaryView))), jamonWriter);
      jamonWriter.write(";\n        summaryView.displayName = \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(view.getDisplayName())), jamonWriter);
      jamonWriter.write("\";\n\n        var tableView = ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(tableView))), jamonWriter);
      jamonWriter.write(";\n        tableView.displayName = \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(view.getDisplayName())), jamonWriter);
      jamonWriter.write("\";\n\n        var options = {\n            ");
      // When the context is null, the context key is left out of options entirely instead of being
      // written as null.
      if (context != null) {
        jamonWriter.write("\n            context: ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(context))), jamonWriter);
        jamonWriter.write(",\n            ");
      }
      jamonWriter.write("\n            summaryContainer: \"#");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(summaryViewId), jamonWriter);
      jamonWriter.write("\",\n            summaryView: summaryView,\n            tableContainer: \"#");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(tableViewId), jamonWriter);
      // The page is created and bound inside the jQuery ready callback, so the summary and table
      // divs already exist when applyBindings runs.
      jamonWriter.write("\",\n            tableView: tableView\n        };\n        var page = new RmanStatusPage(options);\n        page.applyBindings();\n    });\n});\n</script>\n");
  }

}
