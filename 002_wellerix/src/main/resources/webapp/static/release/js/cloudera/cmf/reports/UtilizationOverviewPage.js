/*
 * The cluster utilization report (overview; UtilizationYarnPage and UtilizationImpalaPage are the
 * same with their own data source): what options.dataSourceUrl answers for the report
 * configuration and time range of the page (its figures, member by member, or its error, e.g.
 * no host monitor) in place of options.container's unbound markup, with the link to the
 * report's settings (options.configureYarnUrl or options.configureImpalaUrl).
 */
define("cloudera/cmf/reports/UtilizationOverviewPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "wellerix/cmf/common/LoadJson"], function($, SimpleTable, LoadJson) {
  function rows(object, prefix, list) {
    $.each(object || {}, function(name, value) {
      if ($.isPlainObject(value)) {
        rows(value, prefix + name + ".", list);
      } else if (!$.isArray(value)) {
        list.push({ name: prefix + name, value: value });
      }
    });
    return list;
  }

  return function UtilizationOverviewPage(options) {
    var $page = $('<div class="utilization-report"></div>').insertAfter($(options.container).hide());
    var settings = options.configureYarnUrl || options.configureImpalaUrl;
    if (settings) {
      $("<p></p>").append($("<a></a>").attr("href", settings).text(i18n.t("ui.utilization.settings")))
          .appendTo($page);
    }
    LoadJson(options.dataSourceUrl).done(function(answer) {
      $page.append(SimpleTable([[i18n.t("ui.utilization.metric"), "name"], [i18n.t("ui.utilization.value"), "value"]],
          rows(answer, "", [])));
    }).fail(function(message) {
      $('<div class="alert alert-error"></div>').text(message).appendTo($page);
    });
  };
});
