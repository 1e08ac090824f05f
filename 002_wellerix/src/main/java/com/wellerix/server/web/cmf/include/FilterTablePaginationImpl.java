/*
 * Writes fixed pagination-bar markup and fills in its per-page label and four button tooltips from
 * I18n keys. Paging, range text and page-size choice are all driven on the client by the data-bind
 * attributes, not by Java values.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class FilterTablePaginationImpl
  extends org.jamon.AbstractTemplateImpl
  implements FilterTablePagination.Intf
{
  /**
   * The template has no optional arguments, so there are no defaults to apply and the ImplData is
   * returned unchanged.
   */
  protected static FilterTablePagination.ImplData __jamon_setOptionalArguments(FilterTablePagination.ImplData p_implData)
  {
    return p_implData;
  }

  public FilterTablePaginationImpl(org.jamon.TemplateManager p_templateManager, FilterTablePagination.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"cui-pagination\">\n  <div></div>\n  <div class=\"cui-flex-align-center\">\n    <span class=\"cui-pagination-range-picker form-inline\" data-bind=\"visible: showPaginationSizeOptions\" style=\"display: none;\">\n      <span>");
    // The label sits in element text, so HTML escaping is used. The titles below use STRICT_HTML,
    // which also escapes quotes, because they go inside double-quoted attributes, where a quote in
    // a translation would otherwise end the attribute early.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("ui.perPage")), jamonWriter);
    // The page list shows only when there are entries and maxPageIndex is above zero, that is,
    // when there is more than one page. First and previous are disabled while currentPageIndex is
    // below 1, so only on index 0.
    jamonWriter.write("</span>\n      <select class=\"form-control\" data-bind=\"options: availablePageSizes, optionsText: 'displayValue', value: chosenPageSize\"></select>\n    </span>\n    <span class=\"cui-pagination-current-range\" data-bind=\"text:currentPageRangeText\"></span>\n    <ul class=\"pagination list-unstyled\" data-bind=\"visible: $root.hasEntries() && $root.maxPageIndex() > 0\" style=\"display:none;\">\n      <li data-bind=\"css: { disabled: currentPageIndex() < 1 }\">\n        <a href=\"#\" aria-label=\"First Page\" role=\"button\" data-bind=\"click: gotoFirstPage\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.first")), jamonWriter);
    jamonWriter.write("\">\n          <i aria-hidden=\"true\" class=\"fa fa-angle-double-left\"></i>\n        </a>\n      </li>\n      <li data-bind=\"css: { disabled: currentPageIndex() < 1 }\">\n        <a href=\"#\" aria-label=\"Previous Page\" role=\"button\" data-bind=\"click: gotoPreviousPage\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previous")), jamonWriter);
    jamonWriter.write("\">\n          <i aria-hidden=\"true\" class=\"fa fa-angle-left\"></i>\n        </a>\n      </li>\n    <li data-bind=\"css: { disabled: $root.currentPageIndex() >= $root.maxPageIndex() }\">\n      <a href=\"#\" aria-label=\"Next Page\" role=\"button\" data-bind=\"click: gotoNextPage\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.next")), jamonWriter);
    // Next and last are disabled once currentPageIndex reaches maxPageIndex. For example, with
    // maxPageIndex 3 they are enabled on indexes 0 to 2 and disabled on index 3.
    jamonWriter.write("\">\n        <i aria-hidden=\"true\" class=\"fa fa-angle-right\"></i>\n      </a>\n    </li>\n    <li data-bind=\"css: { disabled: $root.currentPageIndex() >= $root.maxPageIndex() }\">\n      <a href=\"#\" aria-label=\"Last Page\" role=\"button\" data-bind=\"click: gotoLastPage\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.last")), jamonWriter);
    // There is no flush here; the proxy's render method flushes after this returns.
    jamonWriter.write("\">\n        <i aria-hidden=\"true\" class=\"fa fa-angle-double-right\"></i>\n      </a>\n    </li>\n    </ul>\n  </div>\n</div>\n");
  }

}
