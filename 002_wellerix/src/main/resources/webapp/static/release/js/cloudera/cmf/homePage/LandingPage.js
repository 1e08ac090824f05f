/*
 * The home page's status pane: the server-rendered status of the clusters, their services and
 * hosts, loaded from options.ajaxURL (at options.currentMode) into options.contentSelector.
 */
define("cloudera/cmf/homePage/LandingPage", ["jquery", "wellerix/chart/TimeControlledContent"],
    function($, TimeControlledContent) {
  function LandingPage(options) {
    this.content = new TimeControlledContent({
      url: options.ajaxURL,
      urlParams: { currentMode: options.currentMode },
      containerSelector: options.contentSelector
    });
  }
  return LandingPage;
});
