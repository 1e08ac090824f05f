/*
 * The status bar of a service's tabs (ServiceTabs): what options.ajaxUrl (the service's
 * healthStatusBar, now) answers, in the title's button bar.
 */
define("cloudera/cmf/page/ServiceStatus", ["wellerix/chart/TimeControlledContent"], function(TimeControlledContent) {
  function ServiceStatus(options) {
    new TimeControlledContent({ url: options.ajaxUrl, containerSelector: ".PageTitle .buttonbar" });
  }

  return ServiceStatus;
});
