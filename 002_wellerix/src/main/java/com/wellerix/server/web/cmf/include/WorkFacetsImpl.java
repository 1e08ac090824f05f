/*
 * Writes the static markup of the workload facet panel: fixed HTML with Knockout.js bindings that
 * the browser-side view model fills, plus localized labels inserted on the server. Each facet
 * lists its links as checkboxes with counts. A client-side template, tmpl-work-facet-link, decides
 * how one link's label is shown.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

public class WorkFacetsImpl
  extends org.jamon.AbstractTemplateImpl
  implements WorkFacets.Intf
{
  /**
   * There are no optional arguments, so the holder passes through unchanged.
   */
  protected static WorkFacets.ImplData __jamon_setOptionalArguments(WorkFacets.ImplData p_implData)
  {
    return p_implData;
  }
  
  public WorkFacetsImpl(org.jamon.TemplateManager p_templateManager, WorkFacets.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    jamonWriter.write("<div class=\"work-facets\">\n  <h3>");
    // Localized text goes through HTML escaping, so markup characters in a translation show as
    // text instead of being parsed.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.workloadSummary")), jamonWriter);
    jamonWriter.write("</h3>\n  <small data-bind=\"text: workloadSummarySubtitle\"></small>\n  <small data-bind=\"visible: !liveServerRequest() && !hasFacets()\" style=\"display: none;\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.workFiltersNotAvailable")), jamonWriter);
    // The list stays hidden by the inline style until the binding visible: true runs, so it
    // appears only once bindings are applied.
    jamonWriter.write("\n  </small>\n  <ul class=\"list-unstyled unstyled filters\" data-bind=\"foreach: facets, visible: true\"\n      style=\"display: none;\">\n    <li class=\"filter\">\n      <div class=\"filter-header\">\n      <!-- ko if: links().length > 0 -->\n        <a href=\"#\" class=\"show-histogram pull-right\" data-bind=\"click: $parent.showHistogram\"\n           title=\"");
    
    // STRICT_HTML is used here because the text lands inside a double-quoted title attribute,
    // where quotes must be escaped as well.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.showHistogram")), jamonWriter);
    // In tmpl-work-facet-link, a link with a start or end point shows it as a humanized value in
    // the facet's unit, adding a dash and the end point only when the two differ; a link with
    // neither point shows its plain label. Disabled links show a check mark instead of a checkbox
    // and no count.
    jamonWriter.write("\">\n          <i class=\"fa fa-bar-chart text-muted\"></i>\n        </a>\n      <!-- /ko -->\n        <span class=\"title\" data-bind=\"text: displayName, attr: {title: title}\" rel=\"tooltip\"></span>\n      </div>\n      <ul class=\"list-unstyled unstyled\" data-bind=\"foreach: links\">\n        <li class=\"filter-item form-inline\">\n          <span class=\"cui-flex-space-between\">\n            <!-- ko if: disabled -->\n            <span class=\"filter-item-label\">\n              <i class=\"fa fa-check\"></i>\n              <!-- ko template:{ name: 'tmpl-work-facet-link' } --><!-- /ko -->\n            </span>\n            <!-- /ko -->\n            <!-- ko ifnot: disabled -->\n            <span class=\"filter-item-label\">\n              <input type=\"checkbox\" data-bind=\"checked: selected, disable: disabled\">\n              <a href=\"#\" data-bind=\"click: $root.createSearchImmediateCallback($parent)\">\n              <!-- ko template:{ name: 'tmpl-work-facet-link' } --><!-- /ko -->\n              </a>\n            </span>\n            <span class=\"filter-item-count\" data-bind=\"text: value\"></span>\n          <!-- /ko -->\n          </span>\n        </li>\n      </ol>\n    </li>\n  </ul>\n</div>\n\n<script type=\"text/html\" id=\"tmpl-work-facet-link\">\n  <!-- ko if: startPointInclusive !== null || endPointExclusive !== null -->\n    <span data-bind=\"humanizedAttribute: startPointInclusive, humanizedAttributeUnit: $parent.type\"></span>\n    <!-- ko if: startPointInclusive !== endPointExclusive -->\n    <span> - </span>\n    <span data-bind=\"humanizedAttribute: endPointExclusive, humanizedAttributeUnit: $parent.type\"></span>\n    <!-- /ko -->\n  <!-- /ko -->\n\n  <!-- ko ifnot: startPointInclusive !== null || endPointExclusive !== null -->\n    <span data-bind=\"text: label\"></span>\n  <!-- /ko -->\n  </span>\n</script>\n");
  }
}
