/*
 * Writes the stale-configuration page body. It includes a stylesheet and a hidden container whose
 * filters, per-diff lists and "not stale" message are driven by data-bind attributes, plus a
 * restart-wizard button shown only to users with the required authority. It then adds the details
 * popup and an inline script that configures a JavaScript page module with the container, modal,
 * service filter and a staleness-info URL chosen for either a cluster or the management service.
 * The title bar takes its breadcrumbs from the cluster or, failing that, the management service.
 * All inputs are copied from ImplData once, in the constructor.
 */
package com.wellerix.server.web.cmf.staleness;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.ProdScript;
import com.wellerix.server.web.common.include.TitleBar;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class StaleConfigPageImpl
  extends ClustersBaseImpl
  implements StaleConfigPage.Intf
{

  /**
   * Only the parent's optional-argument defaults are applied; this page adds none of its own.
   */
  protected static StaleConfigPage.ImplData __jamon_setOptionalArguments(StaleConfigPage.ImplData implData)
  {
    ClustersBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }

  public StaleConfigPageImpl(TemplateManager templateManager, StaleConfigPage.ImplData implData)
  {
    // Defaults are filled in before the superclass consumes implData, and this page's own fields
    // are read afterward.
    super(templateManager, __jamon_setOptionalArguments(implData));
    cluster = implData.getCluster();
    mgmtService = implData.getMgmtService();
    serviceFilter = implData.getServiceFilter();
    requiredAuthority = implData.getRequiredAuthority();
    returnUrl = implData.getReturnUrl();
  }

  private final DbCluster cluster;
  private final DbService mgmtService;
  private final String serviceFilter;
  private final String requiredAuthority;
  private final String returnUrl;

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // Management mode needs a null cluster and a non-null management service. With a cluster, the
    // cluster staleness URL is used. With both null, isManagement is false and the cluster branch
    // gets a null cluster.
    boolean isManagement = (cluster == null && mgmtService != null);
    // ImmutableMap.of throws NullPointerException on a null value, so returnUrl must be non-null
    // for the page to render.
    String restartWizardUrl = CmfPath.buildGetUrl("restartWizard", ImmutableMap.of(
          "returnUrl", returnUrl));
    String detailsModalClass = "stale-details-modal";
    String containerId = "stale-config-view-container";
    // Stays false when both cluster and mgmtService are null, which hides the restart button. The
    // cluster takes precedence when both are set.
    boolean hasRequiredAuthority = false;
    if (cluster != null) {
      hasRequiredAuthority = CurrentUser.hasAuthorityForCluster(cluster, requiredAuthority);
    } else if (mgmtService != null) {
      hasRequiredAuthority = CurrentUser.hasAuthorityForService(mgmtService, requiredAuthority);
    }
    {
      Css _jamon_includeRenderer = new Css(getTemplateManager());
      _jamon_includeRenderer.renderNoFlush(jamonWriter, "/static/cms/css/StaleConfig.css");
    }
    jamonWriter.write("\n\n<div id=\"");
    // Attribute values use STRICT_HTML, text content uses HTML, and values inside JavaScript
    // string literals use JAVASCRIPT escaping.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( containerId ), jamonWriter);
    // The container starts with display:none and becomes visible through its visible binding, so
    // it appears only once the script applies bindings.
    jamonWriter.write("\" class=\"clearfix stale-config-view-container\" data-bind=\"visible: true\" style=\"display:none\">\n  <!-- ko component: pageSpinnerComponent --><!-- /ko -->\n\n  <div class=\"filter-panel well\" data-bind=\"visible: allChangesByDiff().length > 0\">\n    <h3 data-bind=\"with: changesCollection\">\n      <span class=\"clear-all-filters pull-right\" style=\"display:none\"\n        data-bind=\"click: clearAllSelected, visible: isFiltered\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.clearAll") ), jamonWriter);
    jamonWriter.write("</span>\n      ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.filters") ), jamonWriter);
    jamonWriter.write("\n    </h3>\n    <div class=\"filters\" data-bind=\"with: changesCollection.filters\">\n      <ko-filter params=\"title: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.file") ), jamonWriter);
    jamonWriter.write("', ref: fileFilter\"></ko-filter>\n      <ko-filter params=\"title: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.service") ), jamonWriter);
    jamonWriter.write("', ref: serviceFilter\"></ko-filter>\n      <ko-filter params=\"title: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( I18n.t("label.roleType") ), jamonWriter);
    // A diff affecting up to two services lists each with its count. Three or more collapse into a
    // single summary message.
    jamonWriter.write("', ref: roleTypeFilter\"></ko-filter>\n    </div><!-- .filters -->\n  </div><!-- .filter-panel -->\n\n  <div class=\"table-panel\" data-bind=\"visible: allChangesByDiff().length > 0\">\n    <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: allChangesByDiff\">\n      <li data-bind=\"if: diffContent!==''\">\n      <div data-bind=\"visible: displayed\">\n        <div class=\"prettydiff-label positioning-anchor\">\n          <span data-bind=\"text: title\"></span>\n          <div class=\"stale-details-panel\">\n            <!-- ko if: staleSummary.length <= 2 -->\n            <ul class=\"stale-list-short\" data-bind=\"foreach: staleSummary\">\n              <li>\n              <span data-bind=\"text: name\"></span>(<span data-bind=\"text: num\"></span>)\n              </li>\n            </ul>\n            <!-- /ko -->\n            <!-- ko if: staleSummary.length > 2 -->\n            <div class=\"stale-list-short\">\n              <span data-bind=\"text: staleSummaryNumServicesMessage\"></span>\n            </div>\n            <!-- /ko -->\n            <a class=\"btn btn-default btn-xs btn-mini\" href=\"#stale-details-modal\"\n              data-bind=\"click: $root.showDetails\"\n              title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( I18n.t("message.affectedByStaleConfigTooltip") ), jamonWriter);
    jamonWriter.write("\">\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.show") ), jamonWriter);
    jamonWriter.write("\n            </a>\n          </div>\n        </div>\n        <div class=\"changes-diff-list\">\n          <pre class=\"diff-content\" data-bind=\"diffSource: diffContent\"></pre>\n        </div>\n      </div>\n      </li>\n    </ul>\n  </div><!-- .table-panel -->\n\n  <p data-bind=\"visible: hasNoStaleConfig\" style=\"display:none\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.staleness.clusterNotStale") ), jamonWriter);
    jamonWriter.write("</p>\n\n  ");
// The restart-wizard link is written only for users who hold requiredAuthority on the cluster or
// management service.
if (hasRequiredAuthority) {
    jamonWriter.write("\n  <div class=\"bottom-toolbar\">\n    <div class=\"alignRight\">\n      <a href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( restartWizardUrl ), jamonWriter);
    jamonWriter.write("\" class=\"btn btn-primary btn-lg btn-large showTooltip\" data-bind=\"attr: { title: actionMessage }, visible: actionButton, text: actionButton\"></a>\n    </div>\n  </div>\n  ");
}
    jamonWriter.write("\n</div><!-- .clearfix -->\n\n");
    {
      // detailsModalClass is shared with the script's detailsModal selector and matches the Show
      // link's #stale-details-modal target. Changing one requires changing the others.
      StaleConfigPopup _jamon_includeRenderer = new StaleConfigPopup(getTemplateManager());
      _jamon_includeRenderer.setDialogClass(detailsModalClass);
      _jamon_includeRenderer.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n\n");
    {
      ProdScript _jamon_includeRenderer = new ProdScript(getTemplateManager());
      _jamon_includeRenderer.renderNoFlush(jamonWriter, "cloudera/cmf/staleness/StaleConfigPage");
    }
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/staleness/StaleConfigPage\" ], function(StaleConfigPage) {\n    jQuery(function($){\n        var options = {\n            container: \"#");
    // The same containerId is used for the div's id and the script's "#" selector, which keeps the
    // two in step.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( containerId ), jamonWriter);
    jamonWriter.write("\",\n            detailsModal: '.");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( detailsModalClass ), jamonWriter);
    jamonWriter.write("',\n            serviceFilter: '");
    // serviceFilter passes through Util.escapeForJS and then JAVASCRIPT escaping before it is
    // placed inside the single-quoted string.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( Util.escapeForJS(serviceFilter) ), jamonWriter);
    jamonWriter.write("',\n            ");
if (isManagement) {
    jamonWriter.write("\n            stalenessInfoUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( CmfPath.Staleness.mgmtGetUrl() ), jamonWriter);
    jamonWriter.write("'\n            ");
} else {
    jamonWriter.write("\n            stalenessInfoUrl: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( CmfPath.Staleness.buildGetUrl(cluster, "clusterStalenessInfo") ), jamonWriter);
    jamonWriter.write("'\n            ");
}
    // The module is constructed, bound and started inside jQuery's DOM-ready callback, after the
    // container markup above exists.
    jamonWriter.write("\n        };\n        var page = new StaleConfigPage(options);\n        page.applyBindings();\n        page.start();\n    });\n});\n</script>\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // Breadcrumbs stay null when neither a cluster nor a management service is given, and that
    // null is passed to TitleBar.
    List<Link> breadcrumbs = null;
    if (cluster != null) {
      breadcrumbs = EntityLinkHelper.getBreadcrumbsForCluster(cluster);
    } else if (mgmtService != null) {
      breadcrumbs = EntityLinkHelper.getBreadcrumbsForService(mgmtService);
    }
    TitleBar _jamon_includeRenderer = new TitleBar(getTemplateManager());
    _jamon_includeRenderer.setBreadcrumbs(breadcrumbs);
    _jamon_includeRenderer.renderNoFlush(jamonWriter, I18n.t("label.staleConfigurations"));
    jamonWriter.write("\n");
  }

}
