/*
 * Writes the time control demo body. A BreadcrumbsAndTimeControl rendered with the model comes
 * first, followed by a heading and start/end time labels. A script then shows the model's initial
 * time range and updates the labels whenever a timeSelectionChanged event arrives. The model comes
 * from the proxy's ImplData and is read once, in the constructor.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.BreadcrumbsAndTimeControl;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TimeControlDemoImpl extends DebugBaseImpl
  implements TimeControlDemo.Intf
{
  /**
   * Fixed for the life of this impl, so one impl renders exactly one model.
   */
  private final TimeControlModel timeControlModel;

  protected static TimeControlDemo.ImplData __jamon_setOptionalArguments(TimeControlDemo.ImplData p_implData)  {
    // No own optional arguments, so only the parent's defaults are applied.
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public TimeControlDemoImpl(org.jamon.TemplateManager p_templateManager, TimeControlDemo.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after super returns. A null model is accepted here and fails only at render time, where
    // getTimeRange is called on it.
    timeControlModel = p_implData.getTimeControlModel();
  }
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      BreadcrumbsAndTimeControl breadcrumbsAndTimeControl = new BreadcrumbsAndTimeControl(getTemplateManager());
      // Rendered first, so the control sits above the heading. The first argument is passed as
      // null.
      breadcrumbsAndTimeControl.renderNoFlush(jamonWriter, null, timeControlModel);
    }
    jamonWriter.write(
        "\n"
+       "\n"
+       "<h1>Time Control Demo</h1>\n"
+       "<p>This page demonstrates the interaction between the time control and your page.</p>\n"
+       "\n"
+       "<h2>Demo Data</h2>\n"
+       "<label>Start Time:</label><span id=\"startTime\"></span>\n"
+       "<br/>\n"
+       "<label>End Time:</label><span id=\"endTime\"></span>\n"
+       "\n"
+       "<script type=\"text/javascript\">\n"
+       "require([\n"
+       "    \"cloudera/Util\"\n"
+       "], function(Util) {\n"
+       "\n"
+       "    jQuery(function($) {\n"
+       "        // example handler that is triggered\n"
+       "        // when the time range is updated, either via\n"
+       "        // user selecting the range marker,\n"
+       "        // or choosing from a start/end time in the popup dialog box.\n"
+       "        var _handleTimeChange = function(range){\n"
+       "            $(\"#startTime\").html(range.startDate.getTime());\n"
+       "            $(\"#endTime\").html(range.endDate.getTime());\n"
+       "        };\n"
+       "\n"
+       "        var initialRange = {\n"
+       "            startDate: new Date(");
    // The start time goes through StandardEmitter.valueOf and HTML escaping into a JavaScript Date
    // constructor argument. For example, a numeric value of 1000 produces new Date(1000), which
    // JavaScript reads as milliseconds since the epoch.
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getTimeRange().getStartTime()), jamonWriter);
    jamonWriter.write(
        "),\n"
+       "            endDate: new Date(");
    // Same conversion for the end time, which closes the initialRange object literal.
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getTimeRange().getEndTime()), jamonWriter);
    // The handler runs once with initialRange on DOM ready. After that, timeSelectionChanged
    // events reach it through Util.throttle with 500, which limits how often the labels are
    // rewritten.
    jamonWriter.write(
        ")\n"
+       "        };\n"
+       "\n"
+       "        // Update the initial value on ready.\n"
+       "        _handleTimeChange(initialRange);\n"
+       "        // Time update events (especially from the chart) could be quite frequent.\n"
+       "        // To ensure UI snappiness, throttle the handler's calling frequency.\n"
+       "        // TODO: We may want to refactor this later. For now, this flexibility\n"
+       "        // is given to the page owner.\n"
+       "        var throttledCallback = Util.throttle(_handleTimeChange, 500);\n"
+       "        jQuery.subscribe(\"timeSelectionChanged\", throttledCallback);\n"
+       "    });\n"
+       "});\n"
+       "</script>\n");
  }
}
