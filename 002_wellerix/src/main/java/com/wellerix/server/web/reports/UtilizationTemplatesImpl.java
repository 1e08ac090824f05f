/*
 * Writes three script blocks of type text/html that the browser does not run; client code looks
 * them up by id and fills them through Knockout data-bind attributes. These are the horizontal
 * percentage bar, the per-row time dropdown of links, and the warning message list. Only the
 * dropdown's link labels are filled on the server, through translation and HTML escaping; every
 * other value is bound in the browser.
 */
package com.wellerix.server.web.reports;

import com.wellerix.server.web.common.I18n;

public class UtilizationTemplatesImpl
  extends org.jamon.AbstractTemplateImpl
  implements UtilizationTemplates.Intf
{

  /**
   * This template has no optional arguments, so the data is returned unchanged.
   */
  protected static UtilizationTemplates.ImplData __jamon_setOptionalArguments(UtilizationTemplates.ImplData p_implData)
  {
    return p_implData;
  }


  public UtilizationTemplatesImpl(org.jamon.TemplateManager p_templateManager, UtilizationTemplates.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // In the bar template, a non-numeric percentage gives an empty bar, and values of 0 or more
    // set the width to min(percentage, 100)%; for example, 130 draws a full bar with the error
    // class. The value shows as a link when url is set and as plain text otherwise, followed by
    // the percentage in parentheses unless hidePercentage is set.
    jamonWriter.write("<script type=\"text/html\" id=\"tmpl-report-horizontal-bar\">\n<div class=\"horizontal-bar\" data-bind=\"css: $data.class ? $data.class : ''\">\n  <div class=\"bar-container\">\n    <!-- ko if: !_.isNumber($data.percentage) -->\n      <div class=\"bar\" data-bind=\"style: {width: 0}\"></div>\n    <!-- /ko -->\n\n    <!-- ko if: $data.percentage >= 0 -->\n      <div class=\"bar\" data-bind=\"style: {width: Math.min(percentage, 100) + '%'}, css: {error: $data.percentage > 100}\">\n        &nbsp;\n        <span class=\"bar-label\" data-bind=\"text: $data.formattedValue, visible: $data.formattedValue && !$data.url\"></span>\n        <a class=\"bar-label\" target=\"_blank\" data-bind=\"text: $data.formattedValue, attr: {href: $data.url}, visible: $data.formattedValue && $data.url\"></a>\n        <!-- ko if: !$data.hidePercentage -->\n          <span class=\"bar-label\" data-bind=\"text: '(', visible: $data.formattedValue\"></span>\n          <span class=\"bar-label\" data-bind=\"text: $root.getFormattedPercentage(percentage)\"></span>\n          <span class=\"bar-label\" data-bind=\"text: ')', visible: $data.formattedValue\"></span>\n        <!-- /ko -->\n        &nbsp;\n      </div>\n    <!-- /ko -->\n  </div>\n</div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-report-time-dropdown\">\n<!-- ko if: $data.applicationsUrl || $data.queriesUrl || $data.timeSeriesUrl -->\n  <div class=\"btn-group btn-time-dropdown\">\n    <button class=\"btn btn-default btn-xs btn-mini dropdown-toggle\" data-toggle=\"dropdown\"><span class=\"caret\"></span></button>\n    <ul class=\"dropdown-menu\">\n      <!-- ko if: $data.applicationsUrl -->\n        <li><a target=\"_blank\" data-bind=\"attr: {href: $data.applicationsUrl}\">");
    // The dropdown is only written on the client when at least one of the three URLs exists, and
    // each entry appears only when its own URL is set.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.reports.viewYarnApplications") ),jamonWriter);

    jamonWriter.write("</a></li>\n      <!-- /ko -->\n      <!-- ko if: $data.queriesUrl -->\n        <li><a target=\"_blank\" data-bind=\"attr: {href: $data.queriesUrl}\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.reports.viewImpalaQueries") ),jamonWriter);

    jamonWriter.write("</a></li>\n      <!-- /ko -->\n      <!-- ko if: $data.timeSeriesUrl -->\n        <li><a target=\"_blank\" data-bind=\"attr: {href: $data.timeSeriesUrl}\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.reports.viewTimeSeriesChart") ),jamonWriter);

    // Each message is inserted through the safeHTML binding, so messages are rendered as markup
    // rather than as plain text inside the warning alert.
    jamonWriter.write("</a></li>\n      <!-- /ko -->\n    </ul>\n  </div>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-report-messages\">\n\n<div class=\"alert alert-warning alert-with-icon\">\n  <ul class=\"list-unstyled\" data-bind=\"foreach: {data: messages, as: 'message'}\">\n    <li data-bind=\"safeHTML: message\"></li>\n  </ul>\n</div>\n</script>\n");
  }
}
