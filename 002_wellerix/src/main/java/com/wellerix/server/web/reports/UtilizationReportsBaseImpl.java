/*
 * Writes the HTML shared by utilization report pages. The constructor captures the cluster from
 * the argument data. child_render_3 emits the page assets (stylesheet, large plot dialog,
 * client-side templates), then the subclass's child_render_4 body, then a script that wires up the
 * dialog. renderTitleBreadcrumbs builds the page header and, only when a report configuration is
 * selected, calls the edit dialog, renderConfigSelector, renderDateSelector and
 * renderConfigDetails in that order. Selecting a date range or configuration in the browser
 * reloads the page with new query parameters rather than updating it in place.
 */
package com.wellerix.server.web.reports;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Abstract because each concrete report page must supply child_render_4.
 */
public abstract class UtilizationReportsBaseImpl
  extends com.wellerix.server.web.cmf.ClustersBaseImpl
  implements UtilizationReportsBase.Intf
{

  /**
   * Copied once at construction, so later changes to the argument data do not reach this instance.
   */
  private final com.wellerix.cmf.model.DbCluster cluster;
  /**
   * Adds no optional defaults of its own; it only applies the clusters page defaults before the
   * super constructor runs.
   */
  protected static UtilizationReportsBase.ImplData __jamon_setOptionalArguments(UtilizationReportsBase.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }


  /**
   * Defaults are applied inside the super call, so they are in place before the parent
   * implementation reads the argument data.
   */
  public UtilizationReportsBaseImpl(org.jamon.TemplateManager p_templateManager, UtilizationReportsBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
  }

  /**
   * Writes nothing, so this page contributes no extra page class text.
   */
  protected void __jamon_innerUnit__pageclass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }

  /**
   * Order matters: the dialog markup and the client-side templates must be in the document before
   * the subclass body and the closing script, which look them up by id.
   */
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      // The path is site-relative, so the stylesheet is resolved against the server root and not
      // against the current page URL.
      com.wellerix.server.web.common.include.Css inst = new com.wellerix.server.web.common.include.Css(getTemplateManager());
      inst.renderNoFlush(jamonWriter, "/static/cms/css/UtilizationReport.css");
    }
    jamonWriter.write("\n\n");
    {
      com.wellerix.server.web.cmf.charts.LargePlotDialog inst = new com.wellerix.server.web.cmf.charts.LargePlotDialog(getTemplateManager());
      // This id must match the container selector "#largePlotDialog" in the script written at the
      // end of this method.
      inst.setId("largePlotDialog");
      inst.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n\n");
    {
      // Writes the script templates with ids such as tmpl-report-horizontal-bar that report
      // widgets render on the client.
      com.wellerix.server.web.reports.UtilizationTemplates inst = new com.wellerix.server.web.reports.UtilizationTemplates(getTemplateManager());
      inst.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n\n");
    // The subclass's report body goes between the shared assets and the dialog setup script.
    child_render_4(jamonWriter);
    // The dialog is created inside jQuery's ready callback, so its container must already exist in
    // the written page when the script runs.
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\"cloudera/cmf/charts/LargePlotDialog\"], function(LargePlotDialog) {\n    jQuery(function($) {\n\n        var largePlotDialogOptions = {\n          container: \"#largePlotDialog\",\n          enableExporting: true\n        };\n        var largePlotDialog = new LargePlotDialog(largePlotDialogOptions);\n    });\n});\n</script>\n");
  }

  protected abstract void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException;

  /**
   * The cluster argument is not read in the body; only timeRange supplies values.
   */
  protected void __jamon_innerUnit__renderDateSelector(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbCluster cluster, final com.wellerix.reports.TimeRange timeRange)
    throws java.io.IOException
  {
    // The input is readonly, so dates can only be changed through the picker popup.
    jamonWriter.write("<div class=\"date-range-picker-container form-inline\">\n    <div class=\"daterangepicker_input\">\n      <input type=\"text\" class=\"form-control date-range-picker-input\" readonly>\n      <i class=\"fa fa-calendar\"></i>\n    </div>\n  </div>\n\n  <script type=\"text/javascript\">\n  require(['moment','cloudera/cmf/common/utils/Url','daterangepicker'], function(moment, Url) {\n      jQuery(function($) {\n        var today = moment();\n        $('.date-range-picker-input').daterangepicker({\n          startDate: moment('");
    // Start and end are JavaScript-escaped because they land inside single-quoted strings passed
    // to moment.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( timeRange.getStart() ),jamonWriter);

    jamonWriter.write("'),\n          endDate: moment('");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( timeRange.getEnd() ),jamonWriter);

    // maxDate today stops the picker from choosing days after the current one.
    jamonWriter.write("'),\n          maxDate: today,\n          opens: 'left',\n          autoApply: true,\n          locale: {\n            applyLabel: '");
    // Labels are translated on the server and JavaScript-escaped, since they become quoted object
    // keys and values.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.apply") ),jamonWriter);

    jamonWriter.write("',\n            cancelLabel: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cancel") ),jamonWriter);

    jamonWriter.write("'\n          },\n          ranges: {\n            '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.today") ),jamonWriter);

    jamonWriter.write("': [today, today],\n            '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.yesterday") ),jamonWriter);

    jamonWriter.write("': [moment().subtract(1, 'days'), moment().subtract(1, 'days')],\n            '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.last7Days") ),jamonWriter);

    // Ranges include both ends, so "last 7 days" runs from today minus 6 days to today, which is
    // seven calendar days; the 30-day preset works the same way with 29.
    jamonWriter.write("': [moment().subtract(6, 'days'), today],\n            '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.last30Days") ),jamonWriter);

    jamonWriter.write("': [moment().subtract(29, 'days'), today],\n            '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.thisMonth") ),jamonWriter);

    jamonWriter.write("': [moment().startOf('month'), moment().endOf('month')],\n            '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.lastMonth") ),jamonWriter);

    // The apply callback keeps every existing query parameter and replaces only start and end with
    // YYYY-MM-DD values; setting location.search reloads the page, so the server renders the new
    // range.
    jamonWriter.write("': [moment().subtract(1, 'month').startOf('month'), moment().subtract(1, 'month').endOf('month')]\n          }\n        }, function(startDate, endDate) {\n          var url = new Url(window.location);\n          var params = url.getParamsObject();\n          params.start = startDate.format('YYYY-MM-DD');\n          params.end = endDate.format('YYYY-MM-DD');\n          window.location.search = $.param(params);\n        });\n    });\n  });\n  </script>\n");
  }

  /**
   * selectedConfig must be non-null, since its getters are called before any check.
   */
  protected void __jamon_innerUnit__renderConfigDetails(final java.io.Writer jamonWriter, final com.wellerix.reports.UtilizationReportConfig selectedConfig)
    throws java.io.IOException
  {
    {
      // Both strings are worked out even when nothing is written, because the visibility test
      // comes after.
      String days = selectedConfig.getDaysOfWeekString();
      // The all-day label is the default, replaced by a range such as "start - end" built from the
      // configuration's own hour strings.
      String hours = I18n.t("label.rman.rule.allDay");
      if (!selectedConfig.getIsAllDay()) {
        hours = selectedConfig.getStartHourOfDayString() + " - " + selectedConfig.getEndHourOfDayString();
      }
      // Details are only shown when the configuration is restricted to certain days or hours
      if (!selectedConfig.isEveryday() || !selectedConfig.getIsAllDay()) {
        jamonWriter.write("\n    <small class=\"text-muted text-center config-details\">");
        // Days go on the first line and hours on the second, both HTML-escaped as text content.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( days ),jamonWriter);

        jamonWriter.write("<br>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( hours ),jamonWriter);

        jamonWriter.write("</small>\n  ");
      }
      // Written whether or not the details were shown, so the spacing around the block stays the
      // same.
      jamonWriter.write("\n\n");
    }
  }

  /**
   * configs and selectedConfig must both be non-null: the loop iterates configs and the toggle
   * label reads the selected name.
   */
  protected void __jamon_innerUnit__renderConfigSelector(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbCluster cluster, final com.wellerix.reports.TimeRange timeRange, final java.util.List<com.wellerix.reports.UtilizationReportConfig> configs, final com.wellerix.reports.UtilizationReportConfig selectedConfig)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"btn-group config-selector\">\n      <a class=\"btn btn-default dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.configuration") ),jamonWriter);

    jamonWriter.write(": ");
    // The toggle button shows the selected configuration's name after the translated label.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( selectedConfig.getName() ),jamonWriter);

    jamonWriter.write("\n        <span class=\"caret\"></span>\n      </a>\n      <ul class=\"dropdown-menu\">\n          ");
    // Lists every configuration, the selected one included, each linking to the same page for that
    // configuration.
    for (com.wellerix.reports.UtilizationReportConfig config : configs) {
      jamonWriter.write("\n              ");
      // Built fresh for each configuration, with the configuration name as the only value that
      // changes.
      String url = com.wellerix.server.web.cmf.CmfPath.UtilizationReport.buildGetUrl(cluster, "overview", null, config.getName());
      jamonWriter.write("<li>\n                  <a class=\"view-report-configuration\" href=\"");
      // Attribute values use the stricter HTML escaping, while the visible link text below uses
      // plain HTML escaping.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( url ),jamonWriter);

      // The configuration name is also stored as a data attribute so client code can read it
      // without parsing the URL.
      jamonWriter.write("\" data-config-name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( config.getName() ),jamonWriter);

      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( config.getName() ),jamonWriter);

      jamonWriter.write("</a>\n              </li>\n          ");
    }
    jamonWriter.write("\n        ");
    // Only cluster admins may modify or create report configurations
    if (CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN")) {
      jamonWriter.write("\n          ");
      // Prevents a divider at the top of the admin section when the list above it is empty.
      if (configs.size() > 0) {
        jamonWriter.write("\n              <li class=\"divider\"></li>\n          ");
      }
      // These entries use href="#" and are told apart by class, so client-side handlers supply
      // their behaviour.
      jamonWriter.write("\n          <li><a href=\"#\" class=\"edit-report-configuration\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.modifyConfiguration") ),jamonWriter);

      jamonWriter.write(" <strong>");
      // The modify entry always names the selected configuration, not the one the user hovered.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( selectedConfig.getName() ),jamonWriter);

      jamonWriter.write("</strong></a></li>\n          <li class=\"divider\"></li>\n          <li><a href=\"#\" class=\"create-report-configuration\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.createNewConfiguration") ),jamonWriter);

      jamonWriter.write("</a></li>\n        ");
    }
    jamonWriter.write("\n      </ul>\n  </div>\n");
  }

  /**
   * Every argument except title may be null; cluster and selectedConfig decide which parts are
   * written.
   */
  protected void __jamon_innerUnit__renderTitleBreadcrumbs(final java.io.Writer jamonWriter, final String title, final java.util.List<com.wellerix.server.web.common.menu.MenuItem> tabs, final String selectedTabText, final java.util.List<com.wellerix.server.web.common.Link> breadcrumbs, final com.wellerix.cmf.model.DbCluster cluster, final com.wellerix.reports.TimeRange timeRange, final java.util.List<com.wellerix.reports.UtilizationReportConfig> configs, final com.wellerix.reports.UtilizationReportConfig selectedConfig)
    throws java.io.IOException
  {
    // A new list is built so the caller's breadcrumbs are never changed by adding the cluster
    // link.
    final List<Link> allBreadcrumbs = Lists.newLinkedList();
    // A null breadcrumb list is treated as empty.
    if (breadcrumbs != null) {
      allBreadcrumbs.addAll(breadcrumbs);
    }
    // The cluster link is added last, so it appears as the final, innermost crumb.
    if (cluster != null) {
      final Link clusterLink = new Link(cluster.getDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, cluster));
      allBreadcrumbs.add(clusterLink);
    }
    jamonWriter.write("<div class=\"page-header cmf-breadcrumb-container\">\n  ");
    {
      com.wellerix.server.web.common.include.LinkListRenderer inst = new com.wellerix.server.web.common.include.LinkListRenderer(getTemplateManager());
      inst.setClazz("breadcrumb");
      // The combined list is written even when empty, so the breadcrumb container is always
      // present.
      inst.renderNoFlush(jamonWriter, allBreadcrumbs);
    }
    jamonWriter.write("\n</div>\n\n<div class=\"page-header cmf-page-title\">\n  <div class=\"cui-flex-space-between\">\n    <div class=\"cui-flex-align-center\">\n      <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( title ),jamonWriter);

    jamonWriter.write("</h1>\n    </div>\n\n    ");
    // With no selected configuration the whole control area is skipped, including the edit dialog,
    // date picker and details.
    if (selectedConfig != null) {
      jamonWriter.write("\n    <div class=\"cui-flex-align-center\">\n    ");
      {
        com.wellerix.server.web.reports.EditReportConfigurationDialog inst = new com.wellerix.server.web.reports.EditReportConfigurationDialog(getTemplateManager());
        // The dialog is given the full list and the current selection so it can prefill its fields
        // for editing.
        inst.setId("editReportConfigurationDialog");
        inst.renderNoFlush(jamonWriter, configs, selectedConfig);
      }
      jamonWriter.write("\n\n    ");
      // The inner units are called directly, sharing this writer, so their output lands inside the
      // same flex container.
      __jamon_innerUnit__renderConfigSelector(jamonWriter, cluster, timeRange, configs, selectedConfig);
      jamonWriter.write("\n\n    ");
      __jamon_innerUnit__renderDateSelector(jamonWriter, cluster, timeRange);
      jamonWriter.write("\n\n    ");
      __jamon_innerUnit__renderConfigDetails(jamonWriter, selectedConfig);
      jamonWriter.write("\n\n    </div>\n    ");
    }
    jamonWriter.write("\n  </div>\n</div><!-- .page-header -->\n\n");
    // Tabs are only rendered when there is more than one to choose from
    if (tabs != null && tabs.size() > 1) {
      jamonWriter.write("\n<div class=\"page-header cmf-page-nav\">\n  ");
      {
        com.wellerix.server.web.common.menu.MenuItems inst = new com.wellerix.server.web.common.menu.MenuItems(getTemplateManager());
        inst.setClazz("nav nav-tabs");
        // The selected tab is matched by its text, not by an index or id.
        inst.renderNoFlush(jamonWriter, tabs, selectedTabText);
      }
      jamonWriter.write("\n</div>\n");
    }
    // Written in every case, so the output always ends with the same trailing spacing.
    jamonWriter.write("\n\n");
  }
}
