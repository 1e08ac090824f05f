/*
 * The health tests of a role or host: the test results of options.healthCheckTableAjaxURL (with
 * options.urlParams), each with its summary and explanation, as a table in options.container.
 */
define("cloudera/cmf/page/HealthCheckTable", ["jquery", "wellerix/chart/TimeControlledContent"],
    function($, TimeControlledContent) {
  function HealthCheckTable(options) {
    var content = new TimeControlledContent({
      url: options.healthCheckTableAjaxURL,
      urlParams: options.urlParams
    });
    content.request.done(function(response) {
      var report = (response.data || {}).healthReport || {};
      var $table = $('<table class="table table-condensed"><tbody></tbody></table>');
      $.each(report.testResults || [], function(i, test) {
        $("<tr></tr>").appendTo($table.find("tbody"))
            .append($("<td></td>").text(test.testName)).append($("<td></td>").text(test.summary))
            .append($("<td></td>").text(test.explanation || ""));
      });
      $(options.container).empty().append($table);
    });
  }
  return HealthCheckTable;
});
