/*
 * Renders an HTML fragment for a time-range browser. It writes a CSS rule that sizes the element
 * named by id, then a table holding the chart container and a drop-down of preset ranges. It adds
 * a hidden dialog with start and end date and time inputs, and a script that builds the
 * client-side time control from the model's range plus JSON chart descriptors and contexts. The
 * constructor copies four values out of the ImplData once, and renderNoFlush reads only those
 * fields. Every element id is the base id plus a fixed suffix, so all the pieces share one naming
 * scheme.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.Context;
import com.wellerix.cmon.chart.ChartDescriptor;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.wellerix.server.web.cmon.ChartDescriptorJSONGenerator;
import com.wellerix.server.web.cmon.ContextJSONGenerator;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Implements TimeBrowser.Intf so renderNoFlush can be reached through that interface; all
 * rendering inputs come from the ImplData at construction.
 */
public class TimeBrowserImpl extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmon.include.TimeBrowser.Intf
{
  /**
   * Hook for filling in defaults for optional arguments; this template has none, so the data
   * passes through unchanged.
   */
  protected static com.wellerix.server.web.cmon.include.TimeBrowser.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmon.include.TimeBrowser.ImplData p_implData)
  {
    return p_implData;
  }
  
    /**
     * Width and height are written raw into CSS property values with no unit appended, so they
     * must carry their own unit, e.g. "300px" renders as "width: 300px;".
     */
    private final String width;
    private final String height;
    private final String id;
    /**
     * Supplies the start and end written into the client script; getTimeRange() must return
     * non-null at render time, or the dereference in renderNoFlush throws a NullPointerException.
     */
    private final TimeControlModel timeControlModel;

  public TimeBrowserImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmon.include.TimeBrowser.ImplData p_implData)
  {
    // Java evaluates the static call before the superclass constructor runs, so the superclass
    // receives data that has already had its defaults applied.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
      width = p_implData.getWidth();
      height = p_implData.getHeight();
      id = p_implData.getId();
      timeControlModel = p_implData.getTimeControlModel();
    
  }
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The rule targets #id, the same id later given to the chart container div, so these
    // dimensions size that div.
    jamonWriter.write("<style type=\"text/css\">\n    #");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write(" {\n        width: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( width ), jamonWriter);
    jamonWriter.write(";\n        height: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( height ), jamonWriter);
    jamonWriter.write(";\n    }\n</style>\n\n");

        // Builds one fixed descriptor for the cluster context, with a metric selector made from
        // the number 3 and the AVERAGE selector type; the list is rebuilt on every render.
        List<ChartDescriptor> chartDescriptors = Lists.newArrayList();
        chartDescriptors.add(new ChartDescriptor(ContextType.CLUSTER,
                                                 new MetricSelector(3,
                                                                    SelectorType.AVERAGE)));

        // A single CLUSTER-type context labelled "cluster" is serialized alongside the descriptors
        // for the client script.
        List<Context> contexts = Lists.newArrayList();
        contexts.add(new Context("cluster", ContextType.CLUSTER));

        String chartDescriptorsJSON =
                new ChartDescriptorJSONGenerator().generateJSONFromChartDescriptors(chartDescriptors);

        String contextsJSON = new ContextJSONGenerator().generateJSONFromContexts(contexts);

    // The module requires come before the markup because the data-dojo-type attributes below can
    // only become widgets once those widget classes are loaded.
    jamonWriter.write("<script type=\"text/javascript\">\n    dojo.require(\"dijit.Dialog\");\n    dojo.require(\"dijit.form.DateTextBox\");\n    dojo.require(\"dijit.form.TimeTextBox\");\n    dojo.require(\"dijit.form.TextBox\");\n    dojo.require(\"dijit.form.Button\");\n    dojo.require(\"dijit.form.Select\");\n    dojo.require(\"cloudera.chart.TimeControl\")\n    dojo.require(\"cloudera.form.DropDownButton\");\n    dojo.require(\"cloudera.chart.TimeControl\");\n</script>\n\n<table style=\"width: 100%\">\n    <tr>\n        <td style=\"width: 100%\">\n            <div id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    // The drop-down id is the base id plus "_dateSelector"; for example, id "tb" gives
    // "tb_dateSelector". Each menu item carries a value key in data-dojo-props, from 'past30'
    // through 'custom'.
    jamonWriter.write("\"></div>\n        </td>\n        <td>\n            <div data-dojo-type=\"cloudera.form.DropDownButton\" data-dojo-props=\"iconClass:'dijitIconEdit'\" id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    // The dialog gets the suffix "_customDateSelector", and its inputs and buttons extend that
    // with _startDate, _startTime, _endDate, _endTime, _ok and _cancel.
    jamonWriter.write("_dateSelector\">\n                <label>Today</label>\n                <div data-dojo-type=\"dijit.Menu\" style=\"display: none;\">\n                    <div data-dojo-type=\"dijit.MenuItem\" data-dojo-props=\"value:'past30'\">Past 30m</div>\n                    <div data-dojo-type=\"dijit.MenuItem\" data-dojo-props=\"value:'past60'\">Past 60m</div>\n                    <div data-dojo-type=\"dijit.MenuItem\" data-dojo-props=\"value:'past120'\">Past 2h</div>\n                    <div data-dojo-type=\"dijit.MenuItem\" data-dojo-props=\"value:'past240'\">Past 4h</div>\n                    <div data-dojo-type=\"dijit.MenuItem\" data-dojo-props=\"value:'yesterday'\">Yesterday</div>\n                    <div data-dojo-type=\"dijit.MenuItem\" data-dojo-props=\"value:'lastWeek'\">Last Week</div>\n                    <div data-dojo-type=\"dijit.MenuItem\" data-dojo-props=\"value:'custom'\">Custom ...</div>\n                </div>\n            </div>\n        </td>\n    </tr>\n</table>\n\n<div dojoType=\"dijit.Dialog\" id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("_customDateSelector\" title=\"Custom ...\" style=\"display: none\">\n\n    <div class=\"dijitDialogPaneContentArea\">\n        <fieldset>\n            <label for=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("_customDateSelector_startDate\">Start Time:</label>\n            <input id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("_customDateSelector_startDate\" type=\"datetime\"\n            data-dojo-type=\"dijit.form.DateTextBox\" data-dojo-props=\"required: true\" />\n            <input id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("_customDateSelector_startTime\" type=\"datetime\"\n            data-dojo-type=\"dijit.form.TimeTextBox\" data-dojo-props=\"required: true\" />\n        </fieldset>\n\n        <fieldset>\n            <label for=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("_customDateSelector_endDate\">End Time:</label>\n            <input id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("_customDateSelector_endDate\" type=\"datetime\"\n            data-dojo-type=\"dijit.form.DateTextBox\" data-dojo-props=\"required: true\" />\n            <input id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("_customDateSelector_endTime\" type=\"datetime\"\n            data-dojo-type=\"dijit.form.TimeTextBox\" data-dojo-props=\"required: true\" />\n        </fieldset>\n\n        <div class=\"dijitDialogPaneActionBar\">\n            <button dojoType=\"dijit.form.Button\" id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("_customDateSelector_ok\">OK</button>\n            <button dojoType=\"dijit.form.Button\" id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    // The start and end times are written as bare arguments to new Date(...), so their string form
    // must itself be a valid JavaScript expression, such as a millisecond count like
    // 1300000000000; HTML escaping leaves digits unchanged.
    jamonWriter.write("_customDateSelector_cancel\">Cancel</button>\n        </div>\n\n    </div>\n</div>\n\n<script type=\"text/javascript\">\n    var params = {\n           startDate: new Date(");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeControlModel.getTimeRange().getStartTime() ), jamonWriter);
    jamonWriter.write("),\n           endDate : new Date(");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeControlModel.getTimeRange().getEndTime() ), jamonWriter);
    jamonWriter.write("),\n           chartDescriptors : ");
    // The JSON is written without HTML escaping, since entities are not decoded inside a script
    // block.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( chartDescriptorsJSON ), jamonWriter);
    jamonWriter.write(",\n           contexts : ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( contextsJSON ), jamonWriter);
    // The id is written inside a quoted string and passed with params to the time control
    // constructor, which links the script to the elements rendered above.
    jamonWriter.write("\n    };\nvar id = \"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\";\nnew cloudera.chart.TimeControl(params, id);\n</script>\n\n");
  }
  
  
}
