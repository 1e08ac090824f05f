/*
 * The Flume metric details of a service (parameters.serviceId): the channels, sinks and sources
 * of its agents as /cmf/services/{id}/flumeMetricsTables answers them now (each table's rows are
 * JSON: the role's id, its name, the component's name, then the figures). Without Flume metrics
 * the answer is empty and the page says so.
 */
define("cloudera/cmf/flume/metricDetails/MetricDetailsPage", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  var TABLES = [
    ["channelSummariesJson", "ui.flume.channels", ["capacity", "size", "sizePercent", "sizeRate",
        "minutesTillFull", "putRate", "putUncommitted", "takeRate"]],
    ["sinkSummariesJson", "ui.flume.sinks", ["drainRate", "drainUncommitted", "connectionFailed"]],
    ["sourceSummariesJson", "ui.flume.sources", ["acceptRate", "receiveUncommitted"]]
  ];

  function MetricDetailsPage(parameters) {
    this.parameters = parameters;
  }

  MetricDetailsPage.prototype.render = function() {
    var $page = $("#" + this.parameters.id);
    $.getJSON("/cmf/services/" + this.parameters.serviceId + "/flumeMetricsTables",
        { timestamp: new Date().getTime() }, function(summary) {
      if (!summary) {
        $("<p></p>").text(i18n.t("ui.flume.noData")).appendTo($page);
        return;
      }
      $.each(TABLES, function(i, table) {
        var columns = $.map(["role", "component"].concat(table[2]), function(name, j) {
          return [[i18n.t("ui.flume." + name), j + 1]];
        });
        $("<h4></h4>").text(i18n.t(table[1])).appendTo($page);
        $page.append(SimpleTable(columns, JSON.parse(summary[table[0]] || "[]")));
      });
    });
  };

  return MetricDetailsPage;
});
