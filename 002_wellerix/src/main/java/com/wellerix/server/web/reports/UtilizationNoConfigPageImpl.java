/*
 * Page body shown when no utilization report configuration is found: a localized warning inside
 * the report container. The title bar still shows the localized utilization title, the cluster and
 * the time range, and passes null for the tabs, selected tab, breadcrumbs, configs and selected
 * config.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.reports.TimeRange;
import com.wellerix.server.web.common.I18n;

public class UtilizationNoConfigPageImpl
    extends UtilizationReportsBaseImpl
    implements UtilizationNoConfigPage.Intf
{

  protected static UtilizationNoConfigPage.ImplData __jamon_setOptionalArguments(UtilizationNoConfigPage.ImplData p_implData)
  {
    com.wellerix.server.web.reports.UtilizationReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public UtilizationNoConfigPageImpl(org.jamon.TemplateManager p_templateManager, UtilizationNoConfigPage.ImplData p_implData)
  {
    // Defaults are applied inside the super call, before the base sees the data; cluster and
    // timeRange are then copied for the title bar.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
    timeRange = p_implData.getTimeRange();
  }

  @Override
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"report-page\">\n  <div class=\"container-fluid\">\n    <div class=\"alert alert-warning alert-with-icon\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.noConfigFound")), jamonWriter);
    jamonWriter.write("</div>\n  </div>\n</div>\n\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The two trailing nulls take the configs and selected config slots because this page has no
    // config to list.
    __jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t("label.reports.utilization.title"), null, null, null, cluster, timeRange, null, null);
    jamonWriter.write("\n");
  }

  private final DbCluster cluster;
  private final TimeRange timeRange;
}
