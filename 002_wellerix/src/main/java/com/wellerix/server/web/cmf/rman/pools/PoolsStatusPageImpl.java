/*
 * Renders the resource pools status page: a title bar with a single cluster breadcrumb, then a
 * status pane, a charts pane and a closing script block that starts the client-side page. The
 * constructor first applies defaults to the ImplData, then copies every argument into final fields
 * that both render units read. Server values reach the output in two ways. HTML text and
 * attributes are written with HTML escaping. Script values are written either as JavaScript string
 * literals or as pre-escaped JSON expressions.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.include.QueryFeedback;
import com.wellerix.server.web.cmf.rman.pools.include.StatusTemplates;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.view.ViewContainer;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TimeRangeSelection;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class PoolsStatusPageImpl
  extends com.wellerix.server.web.cmf.ClustersBaseImpl
  implements PoolsStatusPage.Intf
{

  /**
   * Gives the time control model its default of null when the caller never set it, then lets
   * ClustersBaseImpl apply its own defaults. Because it runs inside the super call, the parent
   * constructor already sees completed arguments.
   */
  protected static PoolsStatusPage.ImplData __jamon_setOptionalArguments(PoolsStatusPage.ImplData p_implData)
  {
    if (!p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel(null);
    }
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public PoolsStatusPageImpl(TemplateManager p_templateManager, PoolsStatusPage.ImplData p_implData)
  {
    // The fields are read after super has run, so they reflect the defaults just applied. For
    // example, a caller that never set a time control model leaves timeControlModel null here.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    view = p_implData.getView();
    summaryView = p_implData.getSummaryView();
    tableView = p_implData.getTableView();
    queueNamesJson = p_implData.getQueueNamesJson();
    errorMessage = p_implData.getErrorMessage();
    yarnAppsUrl = p_implData.getYarnAppsUrl();
    timeControlModel = p_implData.getTimeControlModel();
  }
  private final DbService service;
  private final View view;
  private final View summaryView;
  private final View tableView;
  private final String queueNamesJson;
  private final String errorMessage;
  private final String yarnAppsUrl;
  private final TimeControlModel timeControlModel;
  /**
   * Builds one breadcrumb to the cluster's default path, labelled with its display name; a null
   * service or cluster makes this throw. The time control model is passed through as is, including
   * null when none was given.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    Link clusterLink;
    clusterLink = new Link(service.getCluster().getDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, service.getCluster()));
    TitleBreadcrumbsAndTimeControl titleBar = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    titleBar.setTimeControlModel(timeControlModel);
    titleBar.setBreadcrumbs(ImmutableList.of(clusterLink));
    titleBar.renderNoFlush(jamonWriter, I18n.t("label.rman.resourcePoolsStatus"));
    jamonWriter.write("\n");
  }
  /**
   * Writes the page body. The two element ids are written once as div ids and again as "#id"
   * selectors in the script options, so changing one spelling without the other leaves the
   * script's containers unmatched.
   */
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    CmfPath.to(CmfPath.Type.DETAILS, service);
    Map<String, String> context;
    ViewBinder vb = new ViewBinder();
    // The same context map configures the chart ViewContainer and, when non-null, is serialized
    // into the script options.
    context = vb.getContext(service, null);
    String summaryViewId;
    summaryViewId = "summaryViewId";
    String tableViewId;
    tableViewId = "tableViewId";
    Css css = new Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/Pools.css");
    jamonWriter.write("\n");
    StatusTemplates statusTemplates = new StatusTemplates(getTemplateManager());
    statusTemplates.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n<div class=\"clearfix status-and-charts\">\n    <div class=\"status-pane\">\n        <div class=\"cui-paper\">\n        <h2>\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
    jamonWriter.write("\n            <i class=\"template-view-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n        </h2>\n\n        <div id=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(summaryViewId), jamonWriter);
    // The divs hold only Knockout template comments, so their visible content comes from
    // client-side bindings rather than from this writer.
    jamonWriter.write("\">\n            <!-- ko template:{name: 'tmpl-rman-queues-errors'} --><!-- /ko -->\n            <!-- ko template:{name: 'tmpl-rman-queues-summary', foreach: $data.data()} --><!-- /ko -->\n        </div>\n        </div><!-- .cui-paper -->\n\n        <div class=\"cui-paper\">\n        <div class=\"pull-right\">\n          <a href=\"");
    // The configuration URL uses STRICT_HTML because it sits inside an attribute, while translated
    // labels use plain HTML escaping as element text.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(EntityLinkHelper.getPoolsConfigurationLink(service).getUrl()), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.configuration")), jamonWriter);
    jamonWriter.write("</a>\n        </div>\n\n        <h2 data-bind=\"i18n: 'ui.rman.pool.poolsStatusPage.poolsStatus'\"></h2>\n        <div id=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(tableViewId), jamonWriter);
    jamonWriter.write("\" data-bind=\"tooltip: { selector: '.queue-name span'}\">\n        <!-- ko template:{name: 'tmpl-rman-queues-errors'} --><!-- /ko -->\n        <!-- ko template:{name: 'tmpl-rman-queues-resource-usage-table', data: $data } --><!-- /ko -->\n        </div>\n        </div><!-- .cui-paper -->\n    </div>\n\n    <div class=\"charts-pane\">\n        <div class=\"cui-paper\">\n        <div class=\"pull-right\">\n            ");
    TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n        </div>\n        <h2>\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.charts")), jamonWriter);
    jamonWriter.write("\n            <i class=\"charts-result-spinner cui-spinner cui-spinner-xs\" style=\"display: none\"></i>\n        </h2>\n\n        ");
    QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
    queryFeedback.renderNoFlush(jamonWriter);
    jamonWriter.write("\n        ");
    ViewContainer viewContainer = new ViewContainer(getTemplateManager());
    viewContainer.setContext(context);
    viewContainer.setEnableRemoving(false);
    // Chart editing depends on the current user having the dashboards authority for this service;
    // removing is always off and loading all charts always on.
    viewContainer.setEnableEditing(CurrentUser.hasAuthorityForService(service, "AUTH_DASHBOARDS"));
    viewContainer.setEnableLoadAll(true);
    viewContainer.renderNoFlush(jamonWriter, "statusView", view);
    jamonWriter.write("\n        </div><!-- .cui-paper -->\n    </div>\n</div><!-- .clearfix -->\n\n");
    ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/rman/pools/PoolsStatusPage");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/rman/pools/PoolsStatusPage\" ], function(PoolsStatusPage) {\n    jQuery(function($) {\n        var summaryView = ");
    // Views are serialized to JSON and passed through escapeForJS, then written with no further
    // escaping because they become JavaScript expressions, not string literals.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(summaryView))), jamonWriter);
    jamonWriter.write(";\n        var tableView = ");
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(tableView))), jamonWriter);
    jamonWriter.write(";\n\n        var options = {\n            ");
    // Optional entries come before the fixed ones and each ends with its own comma, so omitting
    // context or yarnAppsUrl when null still yields a valid object. queueNames must stay last
    // because it has no trailing comma.
    if (context != null)
    {
      jamonWriter.write("\n            context: ");
      Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(context))), jamonWriter);
      jamonWriter.write(",\n            ");
    }
    jamonWriter.write("\n            ");
    if (yarnAppsUrl != null)
    {
      jamonWriter.write("\n            yarnAppsUrl: \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(yarnAppsUrl), jamonWriter);
      jamonWriter.write("\",\n            ");
    }
    jamonWriter.write("\n            summaryContainer: \"#");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(summaryViewId), jamonWriter);
    jamonWriter.write("\",\n            summaryView: summaryView,\n            tableContainer: \"#");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(tableViewId), jamonWriter);
    jamonWriter.write("\",\n            tableView: tableView,\n            queueNames: ");
    // Written raw, so the caller must pass a valid JavaScript expression such as a JSON array.
    Escaping.NONE.write(StandardEmitter.valueOf(queueNamesJson), jamonWriter);
    jamonWriter.write("\n        };\n        var page = new PoolsStatusPage(options);\n        page.applyBindings();\n\n        ");
    // The error, when present, is published only after the page object has been created and bound;
    // a null errorMessage emits no call.
    if (errorMessage != null)
    {
      jamonWriter.write("\n        $.publish(\"showError\", [\"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(errorMessage)), jamonWriter);
      jamonWriter.write("\"]);\n        ");
    }
    jamonWriter.write("\n    });\n});\n</script>\n");
  }
}
