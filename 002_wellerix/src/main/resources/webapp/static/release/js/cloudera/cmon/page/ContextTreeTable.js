/*
 * The activities table of the monitoring pages: the server's table (options.url with
 * options.urlParams: the time range, parent, context and query filters) loaded into
 * #options.containerId (the message of its error page when it fails), and again with the filters
 * of a search of the page ($.publish("activitySearch", [queryString]) from
 * cloudera/cmon/page/ActivitySearchFilter). The data come from the activity monitor.
 */
define("cloudera/cmon/page/ContextTreeTable", ["jquery", "cloudera/Util", "wellerix/cmf/common/LoadJson"],
    function($, Util, LoadJson) {
  return function ContextTreeTable(options) {
    var $container = $("#" + options.containerId);
    function load(params) {
      LoadJson.into($container, options.url, params);
    }
    $.subscribe("activitySearch", function(e, queryString) {
      load($.extend({}, Util.unparam(queryString), {
        startTime: options.urlParams.startTime, endTime: options.urlParams.endTime,
        parentId: options.urlParams.parentId, contextEnum: options.urlParams.contextEnum, updateSettings: true
      }));
    });
    load(options.urlParams);
  };
});
