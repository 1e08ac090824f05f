/*
 * Writes the HTML body of the time series report page. The constructor copies the arguments from
 * the proxy's ImplData into final fields. child_render_4 then emits, in order, a large plot
 * dialog, the time series configuration controls, an optional escaped error alert, either the view
 * container or a no-results message, and a script that publishes the report's time range and binds
 * the plot dialog. The title bar renders breadcrumbs from the spec's translated title.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.reports.TimeSeriesReportSpec;
import com.wellerix.server.web.cmf.charts.LargePlotDialog;
import com.wellerix.server.web.cmf.include.QueryFeedback;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewContainer;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.reports.include.TimeSeriesConfig;

import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TimeSeriesReportImpl
  extends ReportsBaseImpl
  implements TimeSeriesReport.Intf
{
  
  /**
   * Lets the ReportsBase layer apply its optional argument defaults; this report adds none of its
   * own and returns the same holder.
   */
  protected static TimeSeriesReport.ImplData __jamon_setOptionalArguments(TimeSeriesReport.ImplData p_implData)
  {
    ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final DbCluster cluster;
  private final DbService service;
  private final TimeSeriesReportSpec spec;
  private final View view;
  private final String errorMessage;
  private final Map<String,String> context;
  
  public TimeSeriesReportImpl(org.jamon.TemplateManager p_manager, TimeSeriesReport.ImplData p_implData)
  {
    // Defaults must be applied before the superclass constructor reads the holder, which is why
    // the call sits inside the super argument.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    
    cluster = p_implData.getCluster();
    service = p_implData.getService();
    spec = p_implData.getSpec();
    view = p_implData.getView();
    errorMessage = p_implData.getErrorMessage();
    context = p_implData.getContext();
  }
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The same id names the dialog element and becomes the '#' selector in the script below, so
    // both uses must stay equal.
    final String largePlotDialogId = "largePlotDialog";
    {
      final LargePlotDialog largePlotDialog = new LargePlotDialog(getTemplateManager());
      largePlotDialog.setId(largePlotDialogId);
      largePlotDialog.renderNoFlush(jamonWriter);
      jamonWriter.write("\n\n    ");
    }

    {
      final TimeSeriesConfig timeSeriesConfig = new TimeSeriesConfig(getTemplateManager());
      
      // spec is dereferenced here and again in the script, so rendering requires a non-null spec
      // with a time range.
      timeSeriesConfig.renderNoFlush(jamonWriter, spec.getTimeAggregation(), spec.getTimeRange(), spec.getAggregationTarget());
      jamonWriter.write("\n\n    ");
    }

    // A null message writes no alert; any text is HTML-escaped, so markup in it is shown
    // literally.
    if (errorMessage != null)
    {
      jamonWriter.write("\n        <div class=\"alert alert-danger alert-with-icon\">\n            ");
                Escaping.HTML.write(StandardEmitter.valueOf(errorMessage), jamonWriter);
      jamonWriter.write("\n        </div>\n    ");
    }

    jamonWriter.write("\n\n    ");

    // Without a view, the page shows the translated no-results message instead of the container.
    if (view != null)
    {
      jamonWriter.write("\n    <div class=\"report-view\">\n        ");
      {
        final QueryFeedback queryFeedback = new QueryFeedback(getTemplateManager());
        queryFeedback.renderNoFlush(jamonWriter);
        jamonWriter.write("\n        ");
      }
      {
        final ViewContainer viewContainer = new ViewContainer(getTemplateManager());
        
        viewContainer.setContext(context);
        viewContainer.setEnableRemoving(false);
        // Editing is offered only when the current user holds the dashboards authority for this
        // service; removing is always off, while exporting and loading all are always on.
        viewContainer.setEnableEditing(CurrentUser.hasAuthorityForService(service, "AUTH_DASHBOARDS"));
        viewContainer.setEnableExporting(true);
        viewContainer.setEnableLoadAll(true);
        viewContainer.setShowDescription(false);
        
        viewContainer.renderNoFlush(jamonWriter, "reportViewContainer", view);
        jamonWriter.write("\n\n    </div>\n    ");
      }
    }
    else
    {
      jamonWriter.write("\n    <p>");
                Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.noResultsFound")), jamonWriter);
      jamonWriter.write("</p>\n    ");
    }
    // The start and end are written as epoch milliseconds, so a start of 1500 becomes new
    // Date(1500) in the script. The range is published on the timeSelectionChanged topic before
    // the dialog is created with the same range.
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire(['cloudera/chart/TimeRange','cloudera/cmf/view/ViewContainer','cloudera/cmf/charts/LargePlotDialog'], function(TimeRange, ViewContainer, LargePlotDialog) {\n  jQuery(function($) {\n    var timeRange = new TimeRange(\n      new Date(");
                Escaping.HTML.write(StandardEmitter.valueOf(spec.getTimeRange().getStartDate().getMillis()), jamonWriter);
    jamonWriter.write("),\n      new Date(");
                Escaping.HTML.write(StandardEmitter.valueOf(spec.getTimeRange().getEndDate().getMillis()), jamonWriter);
    jamonWriter.write(")\n    );\n    $.publish('timeSelectionChanged', [timeRange]);\n    self.largePlotDialog = new LargePlotDialog({\n        container: \"#");
                Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(largePlotDialogId), jamonWriter);
    jamonWriter.write("\",\n        timeRange: timeRange\n    });\n  });\n});\n</script>\n");
  }
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // No name service or extra breadcrumbs are passed, so only the translated title and the
    // service feed the breadcrumbs.
    __jamon_innerUnit__renderTitleBreadcrumbs(jamonWriter, I18n.t(spec.getTitleResourceId()), service, null, null);
    jamonWriter.write("\n");
  }
}
