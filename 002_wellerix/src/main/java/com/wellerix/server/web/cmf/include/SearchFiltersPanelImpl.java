/*
 * Renders the event search filter panel as HTML for a client-side Knockout view model. The
 * constructor fills in defaults for optional arguments before copying them into final fields.
 * renderNoFlush then writes fixed markup mixed with escaped, localized labels, the static filter
 * list as JSON in a data attribute, a nested time range selector and an optional CSV export
 * button. The server writes only structure and bindings. Filter rows, recent filters and the
 * search actions come from the view model observables named in the data-bind attributes.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.filter.Filter;
import com.wellerix.server.web.common.I18n;

import java.util.List;

import org.jamon.AbstractTemplateImpl;

public class SearchFiltersPanelImpl
  extends AbstractTemplateImpl
  implements SearchFiltersPanel.Intf
{
  /**
   * Fills in defaults for optional arguments the caller never set: staticFilters becomes null and
   * showExportHistory becomes true. Only the IsNotDefault flag is checked, so a value the caller
   * set explicitly is kept as given. The constructor passes this method's result to super before
   * reading the fields, so the fields see the defaulted values.
   */
  protected static SearchFiltersPanel.ImplData __jamon_setOptionalArguments(SearchFiltersPanel.ImplData p_implData)
  {
    if(! p_implData.getStaticFilters__IsNotDefault())
    {
      p_implData.setStaticFilters(null);
    }
    if(! p_implData.getShowExportHistory__IsNotDefault())
    {
      p_implData.setShowExportHistory(true);
    }
    return p_implData;
  }
  
  /**
   * Filters written into the panel's data-static-filters attribute; null means none were given.
   */
  private final List<Filter> staticFilters;
  /**
   * Controls whether the CSV export button is written; it is true unless the caller set it.
   */
  private final Boolean showExportHistory;

  public SearchFiltersPanelImpl(org.jamon.TemplateManager p_templateManager, SearchFiltersPanel.ImplData p_implData)
  {
    // Defaults are applied in place on p_implData, so the reads on the next lines see defaulted
    // values rather than unset ones.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    staticFilters = p_implData.getStaticFilters();
    showExportHistory = p_implData.getShowExportHistory();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The panel is styled display: none but bound visible: true, so it stays hidden until Knockout
    // applies bindings.
    jamonWriter.write("<div id=\"eventFilters\" class=\"cmf-search-panel\" data-static-filters=\"");
    // A null list is written as the JSON text [] so the client always receives an array.
    // STRICT_HTML escaping keeps quotes inside the JSON from ending the double-quoted attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( staticFilters != null ? JsonUtil.valueAsString(staticFilters) : "[]" ), jamonWriter);
    jamonWriter.write("\"\n        data-bind=\"visible: true\" style=\"display: none;\">\n        <div class=\"pull-right\">\n            ");
    // The time range selector is a separate template rendered at this point into the same writer,
    // using this template's manager.
    com.wellerix.server.web.common.include.TimeRangeSelection timeRangeSelection = new com.wellerix.server.web.common.include.TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    // The "no filters" row exists only while appliedFilters is empty, and its button calls
    // addFilter with index 0.
    jamonWriter.write("\n        </div>\n        <ul class=\"event-filters list-unstyled unstyled cui-add-remove-list\">\n            <!-- ko if: appliedFilters().length === 0 -->\n                <li class=\"event-filter no-filters\">\n                    <p>\n                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.search.noCurrentFilters") ), jamonWriter);
    jamonWriter.write("\n                        <a href=\"#\" class=\"btn btn-default\" data-bind=\"click: addFilter.bind($data, 0)\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.search.addFilter") ), jamonWriter);
    // Each applied filter row picks a property, then shows the operator. A single compare type
    // appears as plain text and several appear as a select. The value editor is a typeahead for
    // EQ_WITH_OR; otherwise it is a select when values exist, a typeahead when valueUri exists, or
    // a plain text box when neither exists. The plus link inserts a new row using the row's
    // $index.
    jamonWriter.write("</a>\n                    </p>\n                </li>\n            <!-- /ko -->\n            <!-- ko foreach: appliedFilters -->\n            <li class=\"event-filter input-row cui-flex-align-center\">\n                <div class=\"inlineBlock attribute-selector\">\n                    <select class=\"form-control\" data-bind=\"options: $parent.filters(), optionsText: 'displayName',\n                        optionsValue: 'propertyName', value: filterName\">\n                    </select>\n                </div>\n\n                <div class=\"inlineBlock operator\" data-bind=\"with: filter\">\n                    <!-- ko if: compareTypes.length === 1 -->\n                        <div data-bind=\"text: compareTypes[0].displayName\"></div>\n                    <!-- /ko -->\n                    <!-- ko if: compareTypes.length > 1 -->\n                        <select class=\"form-control\" data-bind=\"options: compareTypes, optionsText: 'displayName',\n                            optionsValue: 'name', value: $parent.compareTypeName\">\n                        </select>\n                    <!-- /ko -->\n                </div>\n\n                <div class=\"inlineBlock value\" data-bind=\"with: filter, onEnter: $root.search\">\n                    <!-- ko if: $parent.compareTypeName() === 'EQ_WITH_OR' -->\n                    <span data-bind=\"visible: $parent.compareTypeName() === 'EQ_WITH_OR'\">\n                        <input type=\"text\" class=\"form-control\" data-bind=\"typeahead: $root.generateTypeaheadConfig($parent), value: $parent.value\" />\n                    </span>\n                    <!-- /ko -->\n\n                    <!-- ko if: $parent.compareTypeName() !== 'EQ_WITH_OR' -->\n                        <!-- ko if: hasnt('values') && hasnt('valueUri') -->\n                            <input class=\"form-control text-value\" type=\"text\" data-bind=\"value: $parent.value\" />\n                        <!-- /ko -->\n                        <!-- ko if: has('values') -->\n                            <select class=\"form-control\" data-bind=\"options: values, value: $parent.value\">\n                            </select>\n                        <!-- /ko -->\n                        <!-- ko if: has('valueUri') -->\n                            <input type=\"text\" class=\"form-control\" data-bind=\"typeahead: $root.generateTypeaheadConfig($parent), value: $parent.value\" />\n                        <!-- /ko -->\n                    <!-- /ko -->\n                </div>\n\n                <div class=\"inlineBlock add-remove-controls\">\n                    <a href=\"#\" data-bind=\"click: $parent.removeFilter\"><i class=\"fa fa-minus-square-o\"></i></a>\n                    <a href=\"#\" data-bind=\"click: $parent.addFilter.bind($parent, $index)\"><i class=\"fa fa-plus-square-o\"></i></a>\n                </div>\n            </li>\n            <!-- /ko -->\n        </ul>\n        <div class=\"event-filters alignRight\">\n                <button class=\"btn btn-primary\" data-bind=\"click: search\">\n                  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.search") ), jamonWriter);
    // The recent filters dropdown is written into the page but only shown by Knockout while
    // supportRecent is true.
    jamonWriter.write("\n                </button>\n            <!-- ko if: supportRecent -->\n                <div class=\"btn-group alignRight\">\n                  <button class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\">\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.form.suggestions") ), jamonWriter);
    jamonWriter.write(" <span class=\"caret\"></span>\n                  </button>\n                  <ul class=\"dropdown-menu\">\n                    <li class=\"dropdown-header nav-header\">\n                      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.recent") ), jamonWriter);
    jamonWriter.write("\n                    </li>\n                    <!-- ko foreach: recentFilters -->\n                    <li>\n                        <a href=\"#\" data-bind=\"text: prettyPrinted, attr: { title: prettyPrinted },\n                            click: $root.selectRecentFilter\"></a>\n                    </li>\n                    <!-- /ko -->\n                  </ul>\n                </div>\n            <!-- /ko -->\n            ");
    // Uses the defaulted flag; when it is false, no export button is written and the button bar
    // ends after the recent filters.
    if (showExportHistory)
    {
      jamonWriter.write("\n                <button id=\"exportHistory\" class=\"btn btn-default\" data-bind=\"click: exportResults\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.downloadCSV") ), jamonWriter);
      jamonWriter.write("</button>\n            ");
    }
    jamonWriter.write("\n        </div>\n</div>\n");
  }
}
