/*
 * The current disk usage report: the rows of parameters.reportData (one a parameters.groupBy key:
 * bytes, raw bytes, file count; a key with a url links to its own report) as a table in the
 * element with parameters.id.
 */
define("cloudera/cmf/reports/CurrentDiskUsagePage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "cloudera/common/Humanize"], function($, SimpleTable, Humanize) {
  function CurrentDiskUsagePage(parameters) {
    this.parameters = parameters;
  }

  CurrentDiskUsagePage.prototype.render = function() {
    var p = this.parameters;
    $("#" + p.id).append(SimpleTable([
      [i18n.t("ui.reports.groupBy." + p.groupBy), function(row) {
        return row.url ? $("<a></a>").attr("href", row.url).text(row.key) : row.key;
      }],
      [i18n.t("ui.hdfs.size"), function(row) {
        return Humanize.bytes(row.bytes);
      }],
      [i18n.t("ui.hdfs.rawSize"), function(row) {
        return Humanize.bytes(row.rawBytes);
      }],
      [i18n.t("ui.hdfs.fileCount"), "count"]
    ], p.reportData));
  };

  return CurrentDiskUsagePage;
});
