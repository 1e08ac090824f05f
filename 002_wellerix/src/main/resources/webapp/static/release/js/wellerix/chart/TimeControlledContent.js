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
      if (options.containerSelector) {
        $(options.containerSelector).html(content);
      }
    });
  }
  return TimeControlledContent;
});
