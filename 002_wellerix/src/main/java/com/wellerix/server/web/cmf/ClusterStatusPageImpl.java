/*
 * Writes the body of the cluster status page. First comes a hidden warning box with
 * embedded-database, service-monitor and host-monitor failure messages. Then come a status panel
 * and a charts panel rendered by two included templates. The constructor fills defaults for
 * optional arguments and copies every argument out of the ImplData into final fields, which
 * child_render_4 reads when the parent template chain calls it.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.List;

/**
 * Top level template for cluster status page
 */
public class ClusterStatusPageImpl
  extends ClusterBaseImpl
  implements ClusterStatusPage.Intf
{
  private final TimeControlModel timeControlModel;
  private final String selectedTabText;
  private final DbCluster cluster;
  private final List<DbService> services;
  private final View view;
  private final boolean defaultView;
  private final String smonUrl;
  private final String hmonUrl;
  private final boolean enableEmbeddedDBCheck;

  /**
   * Sets selectedTabText to the localized status label only when the caller left it at its
   * default, then lets ClusterBaseImpl fill its own defaults. It runs inside the super call, so
   * the parent constructors already see the filled values.
   */
  protected static ClusterStatusPage.ImplData __jamon_setOptionalArguments(ClusterStatusPage.ImplData p_implData)
  {
    if (!p_implData.getSelectedTabText__IsNotDefault()) {
      p_implData.setSelectedTabText(I18n.t("label.status"));
    }
    ClusterBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClusterStatusPageImpl(org.jamon.TemplateManager p_templateManager, ClusterStatusPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
    selectedTabText = p_implData.getSelectedTabText();
    cluster = p_implData.getCluster();
    services = p_implData.getServices();
    view = p_implData.getView();
    defaultView = p_implData.getDefaultView();
    smonUrl = p_implData.getSmonUrl();
    hmonUrl = p_implData.getHmonUrl();
    enableEmbeddedDBCheck = p_implData.getEnableEmbeddedDBCheck();
  }

  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    String installingDbUrl = CmfPath.Help.generateTinyUrlWithMajor("cm_db_config");
    // The container and all three list items start hidden with display: none.
    jamonWriter.write("<div class=\"cluster-content status-and-charts\">\n    <div class=\"alert alert-warning failed-messages-container\" style=\"display: none\">\n      <ul class=\"list-unstyled\">\n        <li class=\"using-embedded-db-warning-message\" style=\"display: none\">\n          ");
    // Escaping.NONE writes the localized text as raw HTML, so the message string and the URL
    // placed into it reach the page without escaping.
    org.jamon.escaping.Escaping.NONE.write(
      org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.usingEmbeddedDbWarning", installingDbUrl)
                                               ),
      jamonWriter
      );
    jamonWriter.write("\n        </li>\n        <li class=\"smon-request-failed-message\" style=\"display: none\">\n            ");
    org.jamon.escaping.Escaping.NONE.write(
      org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.serviceMonitorRequestFailed", smonUrl)
                                               ),
      jamonWriter
      );
    jamonWriter.write("\n        </li>\n        <li class=\"hmon-request-failed-message\" style=\"display: none\">\n            ");
    org.jamon.escaping.Escaping.NONE.write(
      org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.hostMonitorRequestFailed", hmonUrl)
                                               ),
      jamonWriter
      );
    jamonWriter.write("\n        </li>\n      </ul>\n    </div>\n\n    <div class=\"clearfix status-and-charts\">\n        <div class=\"status-pane\">\n            <div class=\"cui-paper\">\n            ");
    {
      com.wellerix.server.web.cmf.include.ClusterStatusPageStatus clusterStatusPageStatus = new com.wellerix.server.web.cmf.include.ClusterStatusPageStatus(getTemplateManager());
      // The status include gets the cluster name, the statusContent URL, the embedded-database
      // check flag and two admin checks: one scoped to this cluster and one global.
      clusterStatusPageStatus.renderNoFlush(jamonWriter, cluster.getName(), CmfPath.Cluster.buildGetUrl(cluster, "statusContent"), enableEmbeddedDBCheck, CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN"), CurrentUser.hasGlobalAuthority("ROLE_ADMIN"));
    }
    jamonWriter.write("\n\n            </div>\n        </div>\n        <div class=\"charts-pane cui-paper\">\n            ");
    {
      com.wellerix.server.web.cmf.include.ClusterStatusPageCharts clusterStatusPageCharts = new com.wellerix.server.web.cmf.include.ClusterStatusPageCharts(getTemplateManager()); 
      // The charts include receives the view and defaultView flag passed to this page, plus the
      // cluster.
      clusterStatusPageCharts.renderNoFlush(jamonWriter, view, defaultView, cluster);
    }
    jamonWriter.write("\n        </div>\n    </div>\n</div><!-- .status-and-charts -->\n");
  }
  @Override
  protected void __jamon_innerUnit__bodyclass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Overrides the inherited bodyclass unit with a fixed value.
    jamonWriter.write("Fill LandingPage");
  }
}
