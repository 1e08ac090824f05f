/*
 * Renders a cluster's reports page. The title bar holds one breadcrumb back to the cluster. The
 * body lists each report category that has services of its type in the cluster, as a heading and
 * then one link per report, service and nameservice. The arguments are copied from
 * ReportsView.ImplData into final fields when the instance is built, so later setter calls on that
 * ImplData do not change these fields. getNameservices decides how many links a report gets per
 * service, and writeLink picks the URL by report kind and writes the escaped list item.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.reports.AbstractNameserviceReportSpec;
import com.wellerix.reports.MRUsageReportSpec;
import com.wellerix.reports.ReportCategory;
import com.wellerix.reports.ReportSpec;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Page body of the reports of a cluster: one section per category, and in it one link per report
 * and service of the category's type (per nameservice for the HDFS reports that need one).
 */
public class ReportsViewImpl
  extends ReportsBaseImpl
  implements ReportsView.Intf
{
  /** The service type whose services each category's reports are about. */
  private static final Map<ReportCategory, String> SERVICE_TYPES =
      ImmutableMap.<ReportCategory, String>builder()
          .put(ReportCategory.DISK_USAGE, HdfsServiceHandler.SERVICE_TYPE)
          .put(ReportCategory.USER_ACCESS, HdfsServiceHandler.SERVICE_TYPE)
          .put(ReportCategory.ACTIVITIES, "MAPREDUCE")
          .put(ReportCategory.YARN_APPLICATIONS, "YARN")
          .put(ReportCategory.IMPALA_QUERIES, "IMPALA")
          .put(ReportCategory.HBASE, "HBASE")
          .build();

  /**
   * Has ReportsBaseImpl set its optional arguments on the ImplData, then returns that same object
   * so the call can sit inside the super(...) argument list.
   */
  protected static ReportsView.ImplData __jamon_setOptionalArguments(ReportsView.ImplData p_implData)
  {
    ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ReportsViewImpl(TemplateManager p_templateManager, ReportsView.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.cluster = p_implData.getCluster();
    this.servicesByType = p_implData.getServicesByType();
    this.reports = p_implData.getReports();
    this.shr = p_implData.getShr();
  }

  private final DbCluster cluster;
  private final Multimap<String, DbService> servicesByType;
  private final Map<ReportCategory, List<ReportSpec>> reports;
  private final ServiceHandlerRegistry shr;

  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // Single breadcrumb: the cluster's display name, linking to the cluster's default page.
    // Service and nameservice are passed as null because the page belongs to no service.
    List<Link> breadcrumbs = Lists.newArrayList(
        new Link(cluster.getDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, cluster)));
    __jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t("label.reports"), null, null,
        breadcrumbs);
    jamonWriter.write("\n");
  }

  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"reports-list\">\n");
    for (Map.Entry<ReportCategory, List<ReportSpec>> e : reports.entrySet()) {
      // The copy lets the list be tested for emptiness and then walked once per report. A category
      // whose service type has no services in the cluster is skipped whole, heading included.
      List<DbService> services = Lists.newArrayList(servicesByType.get(SERVICE_TYPES.get(e.getKey())));
      if (services.isEmpty()) {
        continue;
      }
      if (e.getKey().getTitleResourceId() != null) {
        jamonWriter.write("  <h2>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t(e.getKey().getTitleResourceId())), jamonWriter);
        jamonWriter.write("</h2>\n");
      }
      jamonWriter.write("  <ul class=\"list-unstyled\">\n");
      // Links are ordered by report, then service, then nameservice. For example, two HDFS
      // services with two nameservices each give four links for a nameservice report and two for
      // any other report.
      for (ReportSpec spec : e.getValue()) {
        for (DbService service : services) {
          for (String nameservice : getNameservices(spec, service)) {
            writeLink(jamonWriter, spec, service, nameservice);
          }
        }
      }
      jamonWriter.write("  </ul>\n");
    }
    jamonWriter.write("</div>\n");
  }

  /** The nameservices to link a report to: each of an HDFS service's, or one null when none. */
  private List<String> getNameservices(ReportSpec spec, DbService service) {
    List<String> nameservices = Lists.newArrayList();
    if (spec instanceof AbstractNameserviceReportSpec) {
      ServiceHandler sh = shr.get(service);
      if (sh instanceof HdfsServiceHandler) {
        for (NameserviceInfo info : ((HdfsServiceHandler) sh).getNameserviceInfos(service)) {
          nameservices.add(info.getName());
        }
      }
    }
    // The null entry keeps one link for the service when the report needs no nameservice, the
    // handler is not HDFS, or the service has no nameservices.
    if (nameservices.isEmpty()) {
      nameservices.add(null);
    }
    return nameservices;
  }

  private void writeLink(Writer jamonWriter, ReportSpec spec, DbService service,
      String nameservice) throws IOException {
    String url;
    // Nameservice reports build their URL from the service and nameservice, and MapReduce usage
    // reports from the service alone. Any other report hands its spec URL and the service to
    // CmfPath.Service.buildGetUrl.
    if (spec instanceof AbstractNameserviceReportSpec) {
      url = ((AbstractNameserviceReportSpec) spec).getUrl(service, nameservice);
    } else if (spec instanceof MRUsageReportSpec) {
      url = ((MRUsageReportSpec) spec).getUrl(service);
    } else {
      url = CmfPath.Service.buildGetUrl(service, spec.getUrl());
    }
    // For example, a report titled "Disk usage" on service hdfs1 and nameservice ns1 is labelled
    // "Disk usage (hdfs1, ns1)". With a null nameservice it is labelled "Disk usage (hdfs1)".
    String label = I18n.t(spec.getTitleResourceId()) + " (" + service.getDisplayName()
        + (nameservice == null ? "" : ", " + nameservice) + ")";
    jamonWriter.write("    <li><a href=\"");
    // The URL sits inside a quoted attribute and goes through the strict escaper. The label is
    // element text and uses plain HTML escaping.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(url), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(label), jamonWriter);
    jamonWriter.write("</a></li>\n");
  }
}
