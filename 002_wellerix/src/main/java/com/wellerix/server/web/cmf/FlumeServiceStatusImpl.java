/*
 * Body of the Flume service status template. It fills in its optional defaults, keeps the
 * registry, the monitoring flag and metricsPageLink, and writes a localized heading with a link to
 * the Flume metrics tables.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class FlumeServiceStatusImpl extends com.wellerix.server.web.cmf.ServiceStatusImpl implements FlumeServiceStatus.Intf
{
  private final boolean isServiceMonitoringSupported;
  private final ServiceHandlerRegistry shr;
  private final String metricsPageLink;

  /**
   * Applies its own default first, then lets ServiceStatusImpl fill in the rest; it runs inside
   * the super(...) call so the defaults exist before any constructor reads them.
   */
  protected static FlumeServiceStatus.ImplData __jamon_setOptionalArguments(FlumeServiceStatus.ImplData p_implData)
  {
    // Service monitoring counts as supported unless the caller set it.
    if (!p_implData.getIsServiceMonitoringSupported__IsNotDefault())
    {
      p_implData.setIsServiceMonitoringSupported(true);
    }
    ServiceStatusImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public FlumeServiceStatusImpl(org.jamon.TemplateManager p_templateManager, FlumeServiceStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    isServiceMonitoringSupported = p_implData.getIsServiceMonitoringSupported();
    shr = p_implData.getShr();
    metricsPageLink = p_implData.getMetricsPageLink();
  }
  
  protected void child_render_5(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flumeSummary")), jamonWriter);
    jamonWriter.write("</h2>\n<p><a href=\"");
    // The link goes inside a quoted href, which is why STRICT_HTML is used.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(metricsPageLink), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.flumeMetricsTables")), jamonWriter);
    jamonWriter.write("</a></p>\n");
  }
}
