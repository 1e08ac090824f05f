/*
 * The historical disk usage report: the snapshots of parameters.reportData (their date, whether
 * the snapshot is missing and, with parameters.showOther, the value of the names beyond
 * parameters.firstNNames in parameters.diskGraphValue) as a table in the element with
 * parameters.id.
 */
define("cloudera/cmf/reports/HistoricalDiskUsagePage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "cloudera/common/Humanize"], function($, SimpleTable, Humanize) {
  function HistoricalDiskUsagePage(parameters) {
    this.parameters = parameters;
  }

  HistoricalDiskUsagePage.prototype.render = function() {
    var p = this.parameters;
    var columns = [
      [i18n.t("ui.reports.date"), function(row) {
        return new Date(row.date).toLocaleDateString();
      }],
      [i18n.t("ui.reports.missing"), function(row) {
        return row.missing ? i18n.t("ui.yes") : "";
      }]
    ];
    if (p.showOther) {
      columns.push([i18n.t("ui.reports.other"), function(row) {
        return p.diskGraphValue === "FILE_COUNT" ? row.otherValue : Humanize.bytes(row.otherValue);
      }]);
    }
    $("#" + p.id).append($("<p></p>").text((p.firstNNames || []).join(", ")), SimpleTable(columns, p.reportData));
  };

  return HistoricalDiskUsagePage;
});
