/*
 * Renders a stacked-area chart as an HTML fragment: a container div carrying the chart id, then a
 * script that builds a client-side Plot, a LargePlotDialog and a TimeSeriesVisualizer and renders
 * the series data into that div. The constructor fills defaults for optional arguments that were
 * not set, then copies every argument into final fields. renderNoFlush reads those fields. It
 * turns the series map and unit into a TimeSeriesResponse through StackAreaDataHelper, serializes
 * it with JsonUtil, and embeds the result in the script.
 */
package com.wellerix.server.web.common.charts.include;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.common.Util;

import java.util.List;

public class StackedAreaImpl
  extends org.jamon.AbstractTemplateImpl
  implements StackedArea.Intf
{
    
    /**
     * Sets an optional argument only when the caller left it at its default: unit to an empty
     * string, height to 250, width to 450 and the dialog id to "largePlotDialog". It returns the
     * same object so the call can sit inline in the super call.
     */
    protected static StackedArea.ImplData __jamon_setOptionalArguments(StackedArea.ImplData p_implData)
    {
      if(!p_implData.getUnit__IsNotDefault())
      {
        p_implData.setUnit("");
      }
      if(!p_implData.getHeight__IsNotDefault())
      {
        p_implData.setHeight(250);
      }
      if(!p_implData.getLargePlotDialogId__IsNotDefault())
      {
        p_implData.setLargePlotDialogId("largePlotDialog");
      }
      if(!p_implData.getWidth__IsNotDefault())
      {
        p_implData.setWidth(450);
      }
      return p_implData;
    }
    
    public StackedAreaImpl(org.jamon.TemplateManager p_templateManager, StackedArea.ImplData p_implData)
    {
      // Defaults have to be applied before the getters below are read. Running them inside the
      // super argument guarantees that, so the unit, height, width and dialog id fields never hold
      // unset values.
      super(p_templateManager, __jamon_setOptionalArguments(p_implData));
      title = p_implData.getTitle();
      allSeries = p_implData.getAllSeries();
      id = p_implData.getId();
      unit = p_implData.getUnit();
      height = p_implData.getHeight();
      largePlotDialogId = p_implData.getLargePlotDialogId();
      width = p_implData.getWidth();
    }
    
    private final java.lang.String title;
    private final java.util.Map<String,List<TimeSeriesPoint>> allSeries;
    private final java.lang.String id;
    private final java.lang.String unit;
    private final int height;
    private final java.lang.String largePlotDialogId;
    private final int width;
    @Override
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      jamonWriter.write("<div class=\"plot-container\">\n    <div id=\"");
      // The same id becomes the div id here and the "#id" selector passed to the visualizer
      // further down, so both point to this element.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
      jamonWriter.write("\"></div>\n</div>\n");

    // The JSON is built before any script text is written, so a failure during conversion or
    // serialization stops output after the div but before the script.
    TimeSeriesResponse response = new StackAreaDataHelper().toTimeSeriesResponse(allSeries, unit);
    String json = JsonUtil.valueAsString(response);

      jamonWriter.write("<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/charts/Plot\",\"cloudera/cmf/charts/TimeSeriesVisualizer\",\"cloudera/cmf/charts/LargePlotDialog\"], function(Plot, TimeSeriesVisualizer, LargePlotDialog) {\n    jQuery(function($) {\n        var viewModel = new Plot({\n            title: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(title) ), jamonWriter);
      jamonWriter.write("\",\n            chartType: Plot.ChartType.STACKAREA,\n            facetting: Plot.FACETTING_SINGLE_PLOT,\n            width: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( width ), jamonWriter);
      jamonWriter.write(",\n            height: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( height ), jamonWriter);
      jamonWriter.write("\n        });\n        var largePlotDialogOptions = {\n          container: \"#");
      // The dialog container selector is "#" followed by this value, so it has to match the id of
      // an element on the page.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( largePlotDialogId ), jamonWriter);
      jamonWriter.write("\",\n          enableEditing: false,\n          enableRemoving: false,\n          enableExporting: false,\n          enableFacets: false\n        };\n        self.largePlotDialog = new LargePlotDialog(largePlotDialogOptions);\n        var timeSeriesResponse = ");
      // The JSON is written without escaping so that it lands in the script as a JavaScript object
      // literal, which viz.render receives directly.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( json ), jamonWriter);
      jamonWriter.write(";\n        var viz = new TimeSeriesVisualizer(viewModel, \"#");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
      jamonWriter.write("\", {});\n        viz.render(timeSeriesResponse);\n    });\n});\n</script>\n");
    
    }
}
