/*
 * Writes the body of the landing page from the values that LandingPage stored in its holder. The
 * constructor first fills optional defaults and then copies each value into a final field.
 * child_render_3 uses those fields to emit, in order, a hidden list of three failure messages and
 * a notice when there are no clusters. It then writes a status pane that is always present and a
 * charts pane whose contents depend on read access. The status and chart blocks are delegated to
 * separately constructed include renderers that share the same TemplateManager and writer.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.CurrentUser;

public class LandingPageImpl
  extends com.wellerix.server.web.cmf.HomeBaseImpl
  implements com.wellerix.server.web.cmf.LandingPage.Intf
{

  /**
   * Sets minUpdateIntervalInMS to 10000 only when the caller left it at its default, then lets
   * HomeBaseImpl fill its own optional arguments. The constructor runs this inside its super(...)
   * call, so the parent constructor already sees completed values.
   */
  protected static com.wellerix.server.web.cmf.LandingPage.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.LandingPage.ImplData p_implData)
  {
    if(!p_implData.getMinUpdateIntervalInMS__IsNotDefault())
    {
      p_implData.setMinUpdateIntervalInMS(10000);
    }
    com.wellerix.server.web.cmf.HomeBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * These fields are read only from the holder in the constructor. The list reference is shared
   * with the caller rather than copied.
   */
  private final int minUpdateIntervalInMS;
  private final java.util.List<DbCluster> clusters;
  private final com.wellerix.server.web.cmf.view.View view;
  private final boolean defaultView;
  private final String smonUrl;
  private final String hmonUrl;
  private final boolean hasGlobalReadAccess;
  private final boolean enableEmbeddedDBCheck;
  public LandingPageImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.LandingPage.ImplData p_implData)
  {
    super(p_templateManager, com.wellerix.server.web.cmf.LandingPageImpl.__jamon_setOptionalArguments(p_implData));
    minUpdateIntervalInMS = p_implData.getMinUpdateIntervalInMS();
    clusters = p_implData.getClusters();
    view = p_implData.getView();
    defaultView = p_implData.getDefaultView();
    smonUrl = p_implData.getSmonUrl();
    hmonUrl = p_implData.getHmonUrl();
    hasGlobalReadAccess = p_implData.getHasGlobalReadAccess();
    enableEmbeddedDBCheck = p_implData.getEnableEmbeddedDBCheck();
  }

  /**
   * Writes nothing, so the page adds no extra page class.
   */
  @Override
  protected void __jamon_innerUnit__pageclass(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }

  /**
   * Writes the literal text as the body class.
   */
  @Override
  protected void __jamon_innerUnit__bodyclass(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("Fill LandingPage");
  }

  @Override
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // This help link is inserted into the embedded-database warning below.
    java.lang.String installingDbUrl = com.wellerix.server.web.cmf.CmfPath.Help.generateTinyUrlWithMajor("cm_db_config");
    // The alert box and each of its items start with display:none; nothing in this method makes
    // them visible.
    jamonWriter.write("<div class=\"container-fluid\">\n  <div class=\"alert alert-warning failed-messages-container\" style=\"display: none\">\n    <ul class=\"list-unstyled\">\n      <li class=\"using-embedded-db-warning-message\" style=\"display: none\">\n        ");
    // Escaping.NONE writes the translated message as raw HTML, so markup in the message or in its
    // URL argument reaches the page as is. The no-clusters notice below uses HTML escaping
    // instead.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.usingEmbeddedDbWarning", installingDbUrl)), jamonWriter);
    jamonWriter.write("\n      </li>\n\n      <li class=\"smon-request-failed-message\" style=\"display: none\">\n        ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.serviceMonitorRequestFailed", smonUrl)), jamonWriter);
    jamonWriter.write("\n      </li>\n\n      <li class=\"hmon-request-failed-message\" style=\"display: none\">\n        ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.hostMonitorRequestFailed", hmonUrl)), jamonWriter);
    jamonWriter.write("\n      </li>\n    </ul>\n  </div>\n\n  ");
    // clusters must not be null, since isEmpty is called on it directly. An empty list produces
    // the centered notice.
    if (clusters.isEmpty())
    {
      jamonWriter.write("\n  <div class=\"well text-center\">\n    <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.noClustersFound")), jamonWriter);
      jamonWriter.write("</p>\n    ");
      // The add-cluster button appears only for users holding the global AUTH_CREATE_CLUSTER
      // authority. Without it, the notice is text only.
      if (CurrentUser.hasGlobalAuthority("AUTH_CREATE_CLUSTER"))
      {
        jamonWriter.write("\n        ");
        {
          com.wellerix.server.web.common.include.ButtonLinkRenderer buttonLinkRenderer = new com.wellerix.server.web.common.include.ButtonLinkRenderer(getTemplateManager());
          buttonLinkRenderer.renderNoFlush(jamonWriter, com.wellerix.server.web.cmf.include.EntityLinkHelper.getAddClusterLink());
        }
        jamonWriter.write("\n    ");
      }
      jamonWriter.write("\n  </div>\n  ");
    }
    jamonWriter.write("\n\n  <div class=\"status-and-charts\">\n    <div class=\"status-pane\">\n        ");
    {
      com.wellerix.server.web.cmf.include.LandingPageStatus landingPageStatus = new com.wellerix.server.web.cmf.include.LandingPageStatus(getTemplateManager());
      // The status pane is rendered for both empty and non-empty cluster lists. It receives the
      // content path and the embedded-database check flag.
      landingPageStatus.renderNoFlush(jamonWriter, "/cmf/services/landingPageStatusContent", enableEmbeddedDBCheck);
    }
    jamonWriter.write("\n    </div>\n    ");
    // This check guarantees that clusters.get(0) in the else branch has an element.
    if (!clusters.isEmpty())
    {
      jamonWriter.write("\n    <div class=\"charts-pane cui-paper\">\n        ");
      // With global read access the charts cover the whole list. Without it only the first cluster
      // is charted; for clusters [A, B], only A is shown.
      if (hasGlobalReadAccess)
      {
        jamonWriter.write("\n        ");
        {
          com.wellerix.server.web.cmf.include.LandingPageCharts landingPageCharts = new com.wellerix.server.web.cmf.include.LandingPageCharts(getTemplateManager());
          landingPageCharts.renderNoFlush(jamonWriter, view, defaultView, clusters);
        }
        jamonWriter.write("\n        ");
      }
      else
      {
        jamonWriter.write("\n        ");
        {
          com.wellerix.server.web.cmf.include.ClusterStatusPageCharts clusterStatusPageCharts = new com.wellerix.server.web.cmf.include.ClusterStatusPageCharts(getTemplateManager());
          clusterStatusPageCharts.renderNoFlush(jamonWriter, view, defaultView, clusters.get(0));
        }
        jamonWriter.write("\n        ");
      }
      jamonWriter.write("\n    </div>\n    ");
    }
    jamonWriter.write("\n  </div>\n</div>\n");
  }

}
