/*
 * The events page: the events of the last day from options.queryUrl (newest first), or the
 * errors that the query answers, as a table in options.resultsElem, which it shows.
 */
define("cloudera/events/page/EventSearchPage", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  function EventSearchPage(options) {
    var end = new Date().getTime();
    var $results = $(options.resultsElem).empty().show();
    $.getJSON(options.queryUrl, { startTime: end - 24 * 3600 * 1000, endTime: end }, function(answer) {
      $.each(answer.errors || [], function(i, error) {
        $results.append($('<div class="alert alert-error"></div>').text(error));
      });
      $results.append(SimpleTable([
        ["Time", function(event) {
          return new Date(event.timestamp).toLocaleString();
        }],
        ["Event", "content"]
      ], answer.events));
    });
  }
  return EventSearchPage;
});
