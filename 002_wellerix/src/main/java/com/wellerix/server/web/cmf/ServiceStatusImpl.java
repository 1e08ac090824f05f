/*
 * Lays out the body of a service status page. The constructor first applies the defaults for
 * optional arguments, then reads the arguments it uses from ImplData into final fields. It writes
 * the sub-tabs, a status pane and a charts pane. Subclasses supply the service-specific summary
 * through child_render_5.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.include.ServiceChartsV2;
import com.wellerix.server.web.cmf.include.ServiceStatusHealthRegion;
import com.wellerix.server.web.cmf.view.View;

import java.io.IOException;
import java.io.Writer;

/**
 * Status page of a service: sub-tabs, the health region and the type-specific summary on the
 * left, the service charts on the right. Without service monitoring only the summary is shown.
 */
public abstract class ServiceStatusImpl
  extends ServiceBaseImpl
  implements ServiceStatus.Intf
{
  /**
   * These fields are read once in the constructor, so later changes to the ImplData do not reach
   * this instance.
   */
  private final DbService service;
  private final String key;
  private final boolean defaultView;
  private final View view;
  private final boolean isServiceMonitoringSupported;

  /**
   * Sets false only when no caller or subclass has set the flag. A subclass default such as
   * ZooKeeper's true therefore wins. The method then passes on to ServiceBaseImpl's own defaults.
   */
  protected static ServiceStatus.ImplData __jamon_setOptionalArguments(
    final ServiceStatus.ImplData p_implData)
  {
    if (!p_implData.getIsServiceMonitoringSupported__IsNotDefault())
    {
      p_implData.setIsServiceMonitoringSupported(false);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ServiceStatusImpl(org.jamon.TemplateManager p_templateManager,
                           ServiceStatus.ImplData p_implData)
  {
    // The defaults must be applied before the fields below are read; otherwise
    // isServiceMonitoringSupported would be read before any default was applied.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    key = p_implData.getKey();
    defaultView = p_implData.getDefaultView();
    view = p_implData.getView();
    isServiceMonitoringSupported = p_implData.getIsServiceMonitoringSupported();
  }

  @Override
  protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
    // Written before the layout container, so the tabs sit above both panes.
    __jamon_innerUnit__renderSubTabs(jamonWriter);
    jamonWriter.write("\n<div class=\"status-and-charts\">\n    <div class=\"status-pane\">\n        ");
    // When false, the status pane holds only the summary and the whole charts pane is left out;
    // the outer div is still closed at the end.
    if (isServiceMonitoringSupported)
    {
      jamonWriter.write("\n        <div class=\"cui-paper\">\n        ");
      new ServiceStatusHealthRegion(getTemplateManager()).renderNoFlush(jamonWriter, service, key);
      jamonWriter.write("\n        </div><!-- .cui-paper -->\n        ");
    }
    jamonWriter.write("\n        ");
    // The summary is written whether or not monitoring is supported.
    child_render_5(jamonWriter);
    jamonWriter.write("\n    </div>\n\n    ");
    if (isServiceMonitoringSupported)
    {
      jamonWriter.write("\n    <div class=\"charts-pane\">\n        <div class=\"cui-paper\">\n        ");
      ServiceChartsV2 serviceCharts = new ServiceChartsV2(getTemplateManager());
      serviceCharts.setService(service);
      // "serviceCharts" names this chart block; defaultView, view and key are passed through
      // unchanged.
      serviceCharts.renderNoFlush(jamonWriter, "serviceCharts", defaultView, view, key);
      jamonWriter.write("\n        </div><!-- .cui-paper -->\n    </div>\n    ");
    }
    jamonWriter.write("\n</div>\n");
  }
  protected abstract void child_render_5(final Writer jamonWriter)
    throws IOException;
  /**
   * Sub-tabs under the service header; none by default. Services with nameservices override it.
   */
  protected void __jamon_innerUnit__renderSubTabs(final Writer jamonWriter)
    throws IOException
  {
  }
}
