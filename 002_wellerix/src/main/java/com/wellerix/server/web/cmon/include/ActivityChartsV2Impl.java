/*
 * Renders a chart panel made of a hidden toolbar, a modal dialog, query feedback, an empty chart
 * container and a script. The toolbar holds time-range selection, a metric selector button and a
 * list bound to activity contexts. The script connects ViewContainer, ActivityChartSet and
 * MetricSelector to those elements. Every element id is the id argument plus a fixed suffix, so
 * the markup and the script name the same nodes. A null parentId switches the view, the checkbox
 * label and the script options from a single activity to the whole cluster.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.chart.ChartDescriptor;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.charts.amon.AmonViewFactory;
import com.wellerix.server.web.cmf.include.QueryFeedback;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmon.ChartDescriptorJSONGenerator;
import com.wellerix.server.web.cmon.ContextChartModel;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeRange;
import com.wellerix.server.web.common.include.EmptyModalDialog;
import com.wellerix.server.web.common.include.TimeRangeSelection;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class ActivityChartsV2Impl
  extends AbstractTemplateImpl
  implements ActivityChartsV2.Intf
{
  private final String id;
  private final String parentId;
  private final ContextChartModel chartModel;
  private final TimeRange timeRange;
  
  /**
   * There are no optional arguments to default, so the data is returned as is.
   */
  protected static ActivityChartsV2.ImplData __jamon_setOptionalArguments(ActivityChartsV2.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ActivityChartsV2Impl(TemplateManager p_templateManager, ActivityChartsV2.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    parentId = p_implData.getParentId();
    chartModel = p_implData.getChartModel();
    timeRange = p_implData.getTimeRange();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    AmonViewFactory vf = new AmonViewFactory();
    // With no parent id the view covers the cluster for this chart model; otherwise it is scoped
    // to the activity with that parent id.
    View view = parentId == null ? vf.getClusterView(chartModel) : vf.getActivityView(chartModel, parentId);
    
    // For id cmsCharts these give cmsCharts_selection, cmsCharts_charts and
    // cmsCharts_metricSelector; the dialog id adds _dialog to the last one.
    String selectionContainer = id + "_selection";
    String chartsContainer = id + "_charts";
    String metricSelector = id + "_metricSelector";
    
    // The full descriptor list goes to the metric selector as JSON. The selected ids are joined
    // later into a single string.
    List<ChartDescriptor> allChartDescriptors = chartModel.getAllChartDescriptors();
    List<String> selectedChartIds = chartModel.getSelectedChartIds();
    ChartDescriptorJSONGenerator generator = new ChartDescriptorJSONGenerator();
    String allChartDescriptorsJSON = generator.generateJSON(allChartDescriptors);
    
    jamonWriter.write("<div class=\"toolbar\" id=\"");
    // STRICT_HTML escaping is used wherever a derived id goes into an HTML attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(selectionContainer), jamonWriter);
    jamonWriter.write("\" style=\"display: none\">\n    <div class=\"pull-right\">\n        ");
    
    TimeRangeSelection __jamon__var_589 = new TimeRangeSelection(getTemplateManager());
    
    __jamon__var_589.renderNoFlush(jamonWriter);
    jamonWriter.write("\n        <button class=\"btn btn-small\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(metricSelector), jamonWriter);
    // The checkbox is bound to parentSelected through data-bind rather than through an id.
    jamonWriter.write("\"><i class=\"icon-edit\"></i> <span class=\"caret\"></span></button>\n    </div>\n\n    <label class=\"bold checkbox\">\n        <input type=\"checkbox\" data-bind=\"checked: parentSelected\"/>\n        ");
    
    // The label names the cluster when there is no parent and the current activity otherwise,
    // matching the view choice above.
    if (parentId == null)
    {
      jamonWriter.write("\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cluster")), jamonWriter);
      jamonWriter.write("\n        ");
      
    }
    else
    {
      jamonWriter.write("\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.thisActivity")), jamonWriter);
      jamonWriter.write("\n        ");
    }
    
    // The list item markup is repeated once for each entry of activityContexts; each item's class
    // is activityType followed by its type.
    jamonWriter.write("\n    </label>\n    <ul data-bind=\"foreach: activityContexts\" class=\"nav-list\">\n        <li data-bind=\"attr: {class: 'activityType' + activityType}\">\n            <i class=\"icon\"></i><a data-bind=\"attr: {href: href, title: name}, text: id\"></a>\n            <i data-bind=\"click: remove\" class=\"icon-remove\"></i>\n        </li>\n    </ul>\n</div>\n\n");
    
    EmptyModalDialog __jamon__var_590 = new EmptyModalDialog(getTemplateManager());
    
    // The dialog is hidden at first and not destroyed on close; its id, metricSelector plus
    // _dialog, is derived from the selector button's id.
    __jamon__var_590.setDestroyOnClose(false);
    __jamon__var_590.setId(metricSelector + "_dialog");
    __jamon__var_590.setDefaultVisible(false);
    __jamon__var_590.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n");
    
    QueryFeedback __jamon__var_591 = new QueryFeedback(getTemplateManager());
    
    __jamon__var_591.renderNoFlush(jamonWriter);
    jamonWriter.write("\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(chartsContainer), jamonWriter);
    jamonWriter.write("\"></div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/chart/TimeRange\",\n    \"cloudera/cmf/view/ViewContainer\",\n    \"cloudera/cmon/page/ActivityChartSet\",\n    \"cloudera/chart/MetricSelector\"\n], function(TimeRange, ViewContainer, ActivityChartSet, MetricSelector) {\n    jQuery(function($) {\n        var id = \"");
    
    // JAVASCRIPT escaping keeps each value valid inside the double-quoted string literals of the
    // script.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\";\n        var options = {\n            container: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(chartsContainer), jamonWriter);
    jamonWriter.write("\",\n            view: ");
    // The view JSON is inserted as an object literal; escapeForJS keeps a "</" in it from ending
    // the script element.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(JsonUtil.valueAsString(view))), jamonWriter);
    jamonWriter.write(",\n            timeRange : new TimeRange(new Date(");
    // The time range bounds are written as the arguments of two Date constructors, using their
    // plain string form.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(timeRange.getStartTime()), jamonWriter);
    jamonWriter.write("),\n                                      new Date(");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(timeRange.getEndTime()), jamonWriter);
    jamonWriter.write(")),\n            enableLoadAll: true\n        };\n        var viewContainer = new ViewContainer(options);\n        var activityChartSet = new ActivityChartSet({\n            container: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(selectionContainer), jamonWriter);
    jamonWriter.write("\",\n            viewContainer: viewContainer,\n            ");
    
    // The parentId option is emitted only for an activity, so in the cluster view the script
    // receives no parentId key at all.
    if (parentId != null)
    {
      jamonWriter.write("\n            parentId: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(parentId), jamonWriter);
      jamonWriter.write("\",\n            ");
      
    }
    
    jamonWriter.write("\n            serviceId: ");
    // serviceId is written without quotes, so its string form becomes a bare script literal,
    // whereas serviceName is quoted. A chart model without a service throws NullPointerException
    // here.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(chartModel.getService().getId()), jamonWriter);
    jamonWriter.write(",\n            serviceName: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(chartModel.getService().getName()), jamonWriter);
    jamonWriter.write("\"\n        });\n\n        var selectorOptions = {\n            \"id\": \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(metricSelector), jamonWriter);
    jamonWriter.write("\",\n            \"updateUrl\": \"");
    // The URL is a fixed string, passed through the same escaping as the other option values.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/monitor/updateActivityChartSelections"), jamonWriter);
    jamonWriter.write("\",\n            \"dialogTitle\": \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.customize")), jamonWriter);
    jamonWriter.write("\",\n            \"descriptionTitle\": \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("\",\n            \"allChartDescriptors\": ");
    // The descriptor JSON is inserted unescaped as a script literal, not as a string.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(allChartDescriptorsJSON), jamonWriter);
    jamonWriter.write(",\n            \"selectedChartIds\": \"");
    // The ids are joined with commas, so [a, b] becomes "a,b" and an empty list becomes an empty
    // string; Guava's Joiner throws NullPointerException on a null id.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.google.common.base.Joiner.on(",").join(selectedChartIds)), jamonWriter);
    jamonWriter.write("\"\n        };\n        var selector = new MetricSelector(selectorOptions);\n    });\n});\n</script>\n");
  }
}
