/*
 * Writes the HTML for the metric-selection dialog by filling the body, title and end sections of
 * the ModalDialogBaseImpl layout. The constructor first lets the base apply defaults for optional
 * arguments, then copies the dialog id and the metrics container out of ImplData. The body is
 * static markup with data-bind attributes, so a client-side view model supplies the filter text,
 * checkbox flags, entity list and addMetric action. The end section emits a script that loads a
 * client module with require. When the page is ready, it passes the metrics as JSON and the dialog
 * id to that module, linking the markup to its data.
 */
package com.wellerix.server.web.cmf.charts;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.MetricMapsContainer;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.Util;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class SelectMetricDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements SelectMetricDialog.Intf
{

  /**
   * This template adds no optional arguments of its own, so it only delegates to the base defaults
   * and returns the same object. It runs inside the super(...) call, so the defaults are in place
   * before the base constructor reads them.
   */
  protected static SelectMetricDialog.ImplData __jamon_setOptionalArguments(final SelectMetricDialog.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SelectMetricDialogImpl(org.jamon.TemplateManager p_templateManager,  SelectMetricDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after defaults are applied, so an id left unset by the caller comes from the base's
    // default handling.
    id = p_implData.getId();
    metrics = p_implData.getMetrics();
  }
  
  final private String id;
  final private MetricMapsContainer metrics;
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The container starts with display:none and becomes visible only through its "visible: true"
    // binding, so the markup stays hidden until bindings are applied.
    jamonWriter.write("<p>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.selectMetricFromList") ), jamonWriter);
    jamonWriter.write("</p>\n<div class=\"metrics-list-container\" style=\"display: none\" data-bind=\"visible: true\">\n    <div class=\"form-inline\">\n        <input type=\"text\" class=\"form-control input-block-level\"\n            data-bind=\"value: filterText, valueUpdate: 'afterkeydown'\"\n            placeholder=\"");
    // STRICT_HTML is used because this text lands inside a quoted placeholder attribute, where
    // quote characters must also be escaped.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( I18n.t("label.filterByMetric") ), jamonWriter);
    jamonWriter.write("\">\n        <div class=\"other-filters\">\n            <div class=\"checkbox\">\n                <label>\n                <input type=\"checkbox\" data-bind=\"checked: showCDH6\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.showCDH6") ), jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <div class=\"checkbox\">\n                <label>\n                <input type=\"checkbox\" data-bind=\"checked: showCDH5\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.showCDH5") ), jamonWriter);
    jamonWriter.write("\n                </label>\n            </div>\n            <div class=\"checkbox\">\n                <label>\n                <input type=\"checkbox\" data-bind=\"checked: showAggregateMetrics\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.showAggregateMetrics") ), jamonWriter);
    // Each entity toggles its own expanded state. Metrics render only while expanded, and each
    // metric's display name and raw name both call $root.addMetric. The description shows only
    // when it differs from the display name, and "Supported versions" appears only when the
    // versions array is non-empty.
    jamonWriter.write("\n                </label>\n            </div>\n        </div>\n    </div>\n    <ol class=\"metrics-list\" data-bind=\"foreach: filteredEntities\">\n        <li>\n            <a href=\"#\" data-bind=\"click: toggleExpansion\">\n                <strong data-bind=\"text: name\"></strong>\n                <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': expanded}\"></i>\n            </a>\n            <div data-bind=\"if: expanded()\">\n\t\t        <dl data-bind=\"foreach: filteredMetrics\">\n\t\t            <dt>\n\t\t                <a href=\"#\" data-bind=\"click: $root.addMetric.bind($root), emphasisText: displayName,\n\t                        emphasisSubstring: $root.filterText\"></a>\n\t\t            </dt>\n                    <dt>\n                        (<a href=\"#\" data-bind=\"click: $root.addMetric.bind($root), emphasisText: name,\n                            emphasisSubstring: $root.filterText\"></a>)\n                    </dt>\n\t\t            <dd>\n\t\t                <p data-bind=\"emphasisText: description, emphasisSubstring: $root.filterText,\n                            if: description !== displayName\"></p>\n\t\t                <p data-bind=\"if: versions.length > 0\">\n\t\t                     <strong>Supported versions:</strong>\n                             <span data-bind=\"joinText: versions\">, </span>\n\t\t                </p>\n\t\t            </dd>\n\t\t        </dl>\n\t        </div>\n        </li>\n    </ol>\n</div>\n\n");
  }

  // org.jamon.annotations.Method title
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Title text is HTML-escaped like the other translated labels in the body.
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.selectMetric") ), jamonWriter);
  }


  // org.jamon.annotations.Method end
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The script waits for the module to load and then for DOM ready through jQuery(function), so
    // the dialog markup exists before the module looks up metricListSelector.
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/charts/SelectMetricDialog\" ], function(SelectMetricDialog) {\n    jQuery(function() {\n        var options = {\n            metrics: ");
    // The metrics are serialized to JSON and passed through Util.escapeForJS, then written with no
    // template escaping so they stay a JavaScript object literal rather than a quoted string.
    Escaping.NONE.write(StandardEmitter.valueOf( Util.escapeForJS(JsonUtil.valueAsString(metrics)) ), jamonWriter);
    jamonWriter.write(",\n            metricListSelector: '.metrics-list-container',\n            dialogId: '");
    // The id sits inside a single-quoted JavaScript string, so JAVASCRIPT escaping is applied.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("'\n        };\n        var module = new SelectMetricDialog(options);\n    });\n});\n</script>\n");
  }

}
