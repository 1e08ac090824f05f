/*
 * Content that the server renders for a point in time: fetches options.url with
 * options.urlParams (timestamp and currentMode, when not given: now and true) and puts the
 * answer into options.containerSelector. The status pages' other content modules load through it.
 */
define("wellerix/chart/TimeControlledContent", ["jquery"], function($) {
  function TimeControlledContent(options) {
    var params = $.extend({}, options.urlParams);
    if (params.timestamp === undefined) {
      params.timestamp = new Date().getTime();
    }
    if (params.currentMode === undefined) {
      params.currentMode = true;
    }
    this.request = $.get(options.url, params, function(content) {
      if (typeof content === "string" && /<html/i.test(content)) {
        // A whole page (the server's error page): its main content alone, without its scripts.
        content = $("<div></div>").append($.parseHTML(content)).find("#main-page-content").html();
      }
      if (options.containerSelector) {
        $(options.containerSelector).html(content);
      }
    });
  }
  return TimeControlledContent;
});
