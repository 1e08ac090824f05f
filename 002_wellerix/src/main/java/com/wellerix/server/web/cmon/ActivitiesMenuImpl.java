/*
 * Writes the activities menu as list items. An empty cluster list yields a single disabled "no
 * activities" header. Otherwise, each cluster that has an entry in either service map gets a
 * header, then its MapReduce links, then its Impala links, then a divider unless it is last in the
 * list. The maps are looked up per cluster, so a cluster missing from both maps produces no output
 * at all.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ActivitiesMenuImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmon.ActivitiesMenu.Intf
{

  /**
   * This template has no optional arguments, so ImplData is returned unchanged.
   */
  protected static com.wellerix.server.web.cmon.ActivitiesMenu.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmon.ActivitiesMenu.ImplData p_implData)
  {
    return p_implData;
  }

  private final List<DbCluster> clusters;
  private final Map<DbCluster,List<DbService>> clustersToMRServices;
  private final Map<DbCluster,List<DbService>> clustersToImpalaServices;

  public ActivitiesMenuImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmon.ActivitiesMenu.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    clusters = p_implData.getClusters();
    clustersToMRServices = p_implData.getClustersToMRServices();
    clustersToImpalaServices = p_implData.getClustersToImpalaServices();
  }

  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws java.io.IOException
  {
    // clusters must be non-null; only the empty list takes this branch.
    if (clusters.size() == 0) {
      jamonWriter.write("\n    ");
      __jamon_innerUnit__renderNoActivities(jamonWriter);
      jamonWriter.write("\n");
    } else {
      jamonWriter.write("\n  ");
      for ( DbCluster cluster : clusters ) {
        jamonWriter.write("\n    ");
        // A null lookup means the map has no entry for the cluster. A non-null but empty list
        // still produces the header with no links under it.
        List<DbService> mrServices = clustersToMRServices.get(cluster);
        List<DbService> impalaServices = clustersToImpalaServices.get(cluster);
        if (mrServices != null || impalaServices != null) {
          jamonWriter.write("\n      ");
          __jamon_innerUnit__renderClusterHeader(jamonWriter, cluster);
          jamonWriter.write("\n\n      ");
          if (mrServices != null) {
            jamonWriter.write("\n      ");
            __jamon_innerUnit__renderMRServices(jamonWriter, mrServices);
            jamonWriter.write("\n      ");
          }
          jamonWriter.write("\n\n      ");
          if (impalaServices != null) {
            jamonWriter.write("\n      ");
            __jamon_innerUnit__renderImpalaServices(jamonWriter, impalaServices);
            jamonWriter.write("\n      ");
          }
          jamonWriter.write("\n\n      ");
          // The divider is decided by position in the full list. With three clusters, dividers
          // follow indexes 0 and 1 but not 2. When the same cluster appears twice, indexOf returns
          // its first position.
          if (clusters.indexOf(cluster) < clusters.size() - 1) {
            jamonWriter.write("\n        <li class=\"divider\"></li>\n      ");
          }
          jamonWriter.write("\n    ");
        }
        jamonWriter.write("\n  ");
      }
      jamonWriter.write("\n");
    }

    jamonWriter.write("\n\n");

  }

  /**
   * Each link's href is the activities URL for the service's numeric id; getId must be non-null
   * because longValue is called on it.
   */
  private void __jamon_innerUnit__renderMRServices(Writer jamonWriter, List<DbService> services)
    throws java.io.IOException
  {
    for ( DbService service : services ) {
      jamonWriter.write("\n    <li>\n      <a class=\"mapreduceService\" href=\"");
      // URL and id values use STRICT_HTML escaping because they go inside attribute quotes, while
      // the visible text uses HTML escaping.
      Escaping.STRICT_HTML.write(
        StandardEmitter.valueOf(
          CmfPath.Monitor.getActivitiesUrl(service.getId().longValue())),
        jamonWriter);
      jamonWriter.write("\">\n        <span class=\"icon\"></span>\n        <span data-service-id-for=\"");
      // The data-service-id-for attribute carries the raw service id.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(service.getId()), jamonWriter);
      jamonWriter.write("\">\n          ");
      // The localized label takes the service display name as its argument.
      Escaping.HTML.write(
        StandardEmitter.valueOf(
          I18n.t("label.mapreduce.serviceNameJobs", service.getDisplayName())),
        jamonWriter);
      jamonWriter.write("\n        </span>\n      </a>\n    </li>\n  ");
    }
    jamonWriter.write("\n");
    return;
  }

  /**
   * Writes a disabled nav-header showing the cluster name, with the cluster id in a
   * data-cluster-id-for attribute.
   */
  private void __jamon_innerUnit__renderClusterHeader(Writer jamonWriter, DbCluster cluster)
    throws java.io.IOException
  {
    jamonWriter.write("<li class=\"nav-header\">\n    <span data-cluster-id-for=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(cluster.getId()), jamonWriter);
    jamonWriter.write("\" class=\"disabled nowrap\">\n      ");
    Escaping.HTML.write(StandardEmitter.valueOf(cluster.getName()), jamonWriter);
    jamonWriter.write("\n    </span>\n  </li>\n");
    return;
  }

  /**
   * Same markup as the MapReduce list, but with the impalaService class, a link to the service's
   * QUERIES path and the Impala queries label.
   */
  private void __jamon_innerUnit__renderImpalaServices(Writer jamonWriter, List<DbService> services)
    throws java.io.IOException
  {
    for ( DbService service : services ) {
      jamonWriter.write("\n    <li>\n      <a class=\"impalaService\" href=\"");
      Escaping.STRICT_HTML.write(
        StandardEmitter.valueOf(
          CmfPath.to(CmfPath.Type.QUERIES, service)),
        jamonWriter);
      jamonWriter.write("\">\n        <span class=\"icon\"></span>\n        <span data-service-id-for=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(service.getId()), jamonWriter);
      jamonWriter.write("\">\n          ");
      Escaping.HTML.write(
        StandardEmitter.valueOf(
          I18n.t("label.impala.serviceQueries", service.getDisplayName())),
        jamonWriter);
      jamonWriter.write("\n        </span>\n      </a>\n    </li>\n  ");
    }
    jamonWriter.write("\n");
    return;
  }

  /**
   * Shown only when clusters is empty; it is a disabled entry with no href.
   */
  private void __jamon_innerUnit__renderNoActivities(Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<li class=\"nav-header\">\n    <a class=\"disabled nowrap\">\n      ");
    Escaping.HTML.write(
      StandardEmitter.valueOf(
        I18n.t("label.noActivities")),
      jamonWriter);
    jamonWriter.write("\n    </a>\n  </li>\n");
    return;
  }

}
