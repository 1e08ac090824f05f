/*
 * Renders a time range slider for charts, then a script that builds a client-side TimeControl
 * object configured from a TimeControlModel. The constructor fills in defaults for the optional id
 * and update interval, then copies the template arguments into final fields. renderNoFlush writes
 * the slider markup only in INTERACTIVE or READONLY mode, and writes the script block in every
 * mode. Dragging, handle icons and zoom buttons are added only in INTERACTIVE mode.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;
import org.joda.time.Instant;

/**
 * Jamon implementation for the TimeControl template. It is built with the proxy's ImplData, and
 * each instance renders one set of arguments.
 */
public class TimeControlImpl
  extends org.jamon.AbstractTemplateImpl
  implements TimeControl.Intf
{
  /**
   * Applies defaults only to arguments the caller left unset. For example, with no id given the id
   * becomes "cmsTimeControl", so the zoom buttons get the ids "cmsTimeControl_zoomOut" and
   * "cmsTimeControl_zoomIn". With no interval given, the script receives minUpdateIntervalInMS:
   * 30000.
   */
  protected static TimeControl.ImplData __jamon_setOptionalArguments(TimeControl.ImplData p_implData)
  {
    if(! p_implData.getMinUpdateIntervalInMS__IsNotDefault())
    {
      p_implData.setMinUpdateIntervalInMS(30000);
    }
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("cmsTimeControl");
    }
    return p_implData;
  }
  
  public TimeControlImpl(org.jamon.TemplateManager p_templateManager, TimeControl.ImplData p_implData)
  {
    // The defaults are applied inside the super(...) argument, so they are already in place when
    // the fields below read the getters.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    largePlotDialogId = p_implData.getLargePlotDialogId();
    timeControlModel = p_implData.getTimeControlModel();
    minUpdateIntervalInMS = p_implData.getMinUpdateIntervalInMS();
    id = p_implData.getId();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The mode is read once and drives both the markup branch and the "mode" option in the script.
    TimeControlModel.Mode mode = timeControlModel.getMode();
    Instant markerDate = new Instant();
    // Any other mode skips all of this markup, but the script below is still written and still
    // passes this id. This template writes no element with that id in that case.
    if (mode == TimeControlModel.Mode.INTERACTIVE || mode == TimeControlModel.Mode.READONLY) {
      jamonWriter.write("\n\n");
      {
        // Writes the chart stylesheet include through the Css subtemplate before the container
        // that uses its classes.
        com.wellerix.server.web.common.include.Css _jamon_subcomp0 = new com.wellerix.server.web.common.include.Css(getTemplateManager());
        _jamon_subcomp0.renderNoFlush(jamonWriter, "/static/cms/css/chart.css");
      }
      // The container starts with display:none, and so do the mask and both range edges below.
      jamonWriter.write("\n\n<div class=\"timeControlContainer\" style=\"display:none\">\n  <div class=\"TimeBrowser nowrap cui-flex-align-center\" title=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.averageClusterCPU")), jamonWriter);
      jamonWriter.write("\">\n        <div class=\"timeControl inlineBlock\">\n            <div id=\"");
      // The id is HTML-escaped because it sits in an attribute. The same value is the prefix of
      // the zoom button ids further down.
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);
      jamonWriter.write("\">\n                <div class=\"mask\" style=\"display: none\"></div>\n                ");
 // In READONLY mode draggableClass is empty, so the edges and the marker get no "draggable" class
 // and the class attribute ends in a bare space.
 boolean isInteractive =  (mode == TimeControlModel.Mode.INTERACTIVE); String draggableClass = isInteractive ? "draggable" : ""; 
      jamonWriter.write("<div class=\"left ");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(draggableClass), jamonWriter);
      jamonWriter.write("\" style=\"display: none\">\n                    ");

                    // The handle icon inside each range edge is written only in INTERACTIVE mode.
                    if (isInteractive) {
                    
      jamonWriter.write("\n                    <i class=\"rangeHandleIcon\"></i>\n                    ");

                    }
                    
      jamonWriter.write("\n                </div>\n                <div class=\"right ");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(draggableClass), jamonWriter);
      jamonWriter.write("\" style=\"display: none\">\n                    ");

                    if (isInteractive) {
                    
      jamonWriter.write("\n                    <i class=\"rangeHandleIcon\"></i>\n                    ");

                    }
                    
      jamonWriter.write("\n                </div>\n                <div class=\"filler\"></div>\n                <span class=\"marker ");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(draggableClass), jamonWriter);
      jamonWriter.write("\">\n                    ");

                    // The large marker icon follows the same interactive-only rule as the range
                    // handles.
                    if (isInteractive) {
                    
      jamonWriter.write("\n                    <i class=\"instantMarkerLargeIcon\"></i>\n                    ");

                    }
                    
      jamonWriter.write("\n                </span>\n            </div>\n        </div>\n        <div class=\"buttonContainer inlineBlock alignRight\">\n          ");

          // Only INTERACTIVE mode gets the zoom buttons. Their ids are the control id plus
          // "_zoomOut" or "_zoomIn", so any change to the id changes both button ids.
          if (mode == TimeControlModel.Mode.INTERACTIVE) {
          
      jamonWriter.write("\n          <a href=\"#\" aria-label=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.zoomOut")), jamonWriter);
      jamonWriter.write("\" title=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.zoomOut")), jamonWriter);
      jamonWriter.write("\" id=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);
      jamonWriter.write("_zoomOut\"><i aria-hidden=\"true\" class=\"fa fa-search-minus\"></i></a>\n          <a href=\"#\" aria-label=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.zoomIn")), jamonWriter);
      jamonWriter.write("\"  title=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.zoomIn")), jamonWriter);
      jamonWriter.write("\"  id=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(id), jamonWriter);
      jamonWriter.write("_zoomIn\"><i aria-hidden=\"true\" class=\"fa fa-search-plus\"></i></a>\n          ");

          }
          
      jamonWriter.write("\n        </div>\n  </div>\n</div>\n");

  }
  
      jamonWriter.write("\n");
String dialogClass = "";
    if (timeControlModel.getShowRange()) {
      dialogClass = "range-dialog";
    } else if (timeControlModel.getShowMarker()) {
      dialogClass = "marker-dialog";
    }
    
    {
      // Writes the include for the TimeControl script module before the require call below loads
      // that same module path.
      com.wellerix.server.web.common.include.ProdScript _jamon_subcomp1 = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
      _jamon_subcomp1.renderNoFlush(jamonWriter, "cloudera/chart/TimeControl");
    }
    // The control is built inside a jQuery ready callback, so the markup written above is already
    // in the document when it runs.
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([ \"cloudera/chart/TimeControl\" ], function(TimeControl) {\n\n  jQuery(function($) {\n    var options = {\n      id: \"");
    // String options sit inside double-quoted JavaScript literals, so they use JavaScript escaping
    // rather than HTML escaping.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\",\n      largePlotDialogContainer: \"#");
    // A '#' is put in front of the dialog id so the option becomes an id selector. For example,
    // "plotDlg" becomes "#plotDlg".
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(largePlotDialogId), jamonWriter);
    jamonWriter.write("\",\n      mode: \"");
    // The mode goes out as its toString() text, and the script side compares against that text.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(mode.toString()), jamonWriter);
    jamonWriter.write("\",\n      firstVisibleDate: new Date(");
    // The visible range comes from getTimeRange() and the full range from getTotalTimeRange().
    // Each value is written unquoted as the argument of new Date(...), so it must print as a value
    // Date accepts.
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getTimeRange().getStartTime()), jamonWriter);
    jamonWriter.write("),\n      lastVisibleDate: new Date(");
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getTimeRange().getEndTime()), jamonWriter);
    jamonWriter.write("),\n      firstDate: new Date(");
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getTotalTimeRange().getStartTime()), jamonWriter);
    jamonWriter.write("),\n      lastDate: new Date(");
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getTotalTimeRange().getEndTime()), jamonWriter);
    jamonWriter.write("),\n      markerDate: new Date(");
    // The marker time is passed as the Instant's epoch milliseconds.
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getMarkerInstant().getMillis()), jamonWriter);
    jamonWriter.write("),\n      showMarker: ");
    // Booleans are written unquoted, so they become the JavaScript literals true or false.
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getShowMarker()), jamonWriter);
    jamonWriter.write(",\n      showRange: ");
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getShowRange()), jamonWriter);
    jamonWriter.write(",\n      shouldLockDuration: ");
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.getShouldLockDuration()), jamonWriter);
    jamonWriter.write(",\n      isCurrentMode: ");
    Escaping.HTML.write(StandardEmitter.valueOf(timeControlModel.isCurrentMode()), jamonWriter);
    jamonWriter.write(",\n      minUpdateIntervalInMS: ");
    // The interval goes out as a bare number, for example 30000 when the default was applied.
    Escaping.HTML.write(StandardEmitter.valueOf(minUpdateIntervalInMS), jamonWriter);
    jamonWriter.write("\n    };\n\n    var tc = new TimeControl(options);\n  });\n});\n</script>\n\n");

  }

  /**
   * All four fields are final and set once in the constructor from ImplData.
   */
  private final String largePlotDialogId;
  private final TimeControlModel timeControlModel;
  private final int minUpdateIntervalInMS;
  private final String id;
}
