/*
 * A job's task distribution: a cell of the heat map (options.heatmapContainer, td.value with its
 * data-x-min/-max and data-y-min/-max) loads the task trackers of that range of the job
 * (options.tableUrl for options.jobId and options.query) into options.tableContainer. The data come
 * from the activity monitor.
 */
define("cloudera/cmon/page/TaskDistribution", ["jquery", "wellerix/cmf/common/LoadJson"], function($, LoadJson) {
  return function TaskDistribution(options) {
    $(options.heatmapContainer).on("click", "td.value", function() {
      var $cell = $(this);
      $(options.heatmapContainer).find("td.value").removeClass("selected");
      $cell.addClass("selected");
      LoadJson.into($(options.tableContainer), options.tableUrl, {
        activityName: options.jobId, query: options.query,
        "xRange.start": $cell.data("xMin"), "xRange.end": $cell.data("xMax"),
        "yRange.start": $cell.data("yMin"), "yRange.end": $cell.data("yMax")
      });
    });
  };
});
