/*
 * Shared rendering for report pages. The constructor applies the cluster base defaults and stores
 * the cluster. child_render_3 passes the body to each report's child_render_4 and adds a blank
 * line after it. The breadcrumb method builds the title bar trail from the caller's links plus
 * optional cluster, reports and service links.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class ReportsBaseImpl
  extends com.wellerix.server.web.cmf.ClustersBaseImpl
  implements com.wellerix.server.web.reports.ReportsBase.Intf
{

  protected static com.wellerix.server.web.reports.ReportsBase.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.reports.ReportsBase.ImplData p_implData)
  {
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ReportsBaseImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.reports.ReportsBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
  }

  /**
   * Report templates implement only child_render_4. This method fixes that the body comes first,
   * followed by two newlines.
   */
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    child_render_4(jamonWriter);
    jamonWriter.write("\n\n");
  }

  protected abstract void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException;

  /**
   * Builds the trail in this order: the caller's breadcrumbs, then the cluster and Reports links,
   * then the service link. With a nameservice of ns1, the service link text becomes the service
   * name, a comma, the translated nameservice label, a colon and ns1, and the link gets ?key=ns1
   * appended.
   */
  protected void __jamon_innerUnit__renderTitleBreadcrumbs(java.io.Writer jamonWriter, String title, DbService service, String nameservice, List<Link> breadcrumbs)
    throws java.io.IOException
  {
    // Copies into a new list so the caller's breadcrumbs are never changed when links are
    // appended.
    List<Link> allBreadcrumbs = Lists.newLinkedList();
    if (breadcrumbs != null) {
      allBreadcrumbs.addAll(breadcrumbs);
    }
    if (service != null) {
      DbCluster cluster = service.getCluster();
      // A service with no cluster still gets its own link, but the cluster and Reports links are
      // left out.
      if (cluster != null) {
        Link clusterLink = new Link(cluster.getDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, cluster));
        allBreadcrumbs.add(clusterLink);
        Link reportsLink = new Link(I18n.t("label.reports"), CmfPath.Cluster.buildGetUrl(cluster, "reports"));
        allBreadcrumbs.add(reportsLink);
      }
      Link serviceLink;
      if (nameservice != null) {
        serviceLink = new Link(service.getDisplayName() + ", " + I18n.t("label.nameservice") + ": " + nameservice,
                               CmfPath.to(CmfPath.Type.DEFAULT, service) + "?key=" + nameservice);
      }
      else {
        serviceLink = new Link(service.getDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, service));
      }
      allBreadcrumbs.add(serviceLink);
    }
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.setBreadcrumbs(allBreadcrumbs);
    // A trail can be empty, as when MRUsageImpl passes only a title. In that case the title bar
    // gets an empty list, not null.
    titleBar.renderNoFlush(jamonWriter, title);
    jamonWriter.write("\n");
  }

  private final com.wellerix.cmf.model.DbCluster cluster;
}
