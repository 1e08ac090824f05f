/*
 * The audits pages: the audit events of the last day from options.historyUrl (newest first) as a
 * table in options.listElement, which it shows.
 */
define("cloudera/navigator/HistorySearch", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  function HistorySearch(options) {
    var end = new Date().getTime();
    var $list = $(options.listElement).empty().show();
    $.getJSON(options.historyUrl, { filters: "[]", startTime: end - 24 * 3600 * 1000, endTime: end },
        function(events) {
      $list.append(SimpleTable([
        ["Time", function(event) {
          return new Date(event.timestamp).toLocaleString();
        }],
        ["User", "username"], ["Service", "service"], ["Operation", "operationText"],
        ["IP Address", "ipAddress"]
      ], events));
    });
  }
  return HistorySearch;
});
