/*
 * The home page's status pane: the server-rendered status of the clusters, their services and
 * hosts, loaded from options.ajaxURL (at options.currentMode) into options.contentSelector. When
 * the content says that the service or host monitor could not be reached
 * (.smon-request-failed-state, .hmon-request-failed-state), the page's message for it shows.
 */
define("cloudera/cmf/homePage/LandingPage", ["jquery", "wellerix/chart/TimeControlledContent"],
    function($, TimeControlledContent) {
  function LandingPage(options) {
    this.content = new TimeControlledContent({
      url: options.ajaxURL,
      urlParams: { currentMode: options.currentMode },
      containerSelector: options.contentSelector
    });
    this.content.request.done(function() {
      var $content = $(options.contentSelector);
      $.each({ smon: options.smonRequestFailedSelector, hmon: options.hmonRequestFailedSelector },
          function(monitor, selector) {
        if ($.trim($content.find("." + monitor + "-request-failed-state").text()) === "true") {
          $(selector).show();
          $(options.failedMessagesSelector).show();
        }
      });
    });
  }
  return LandingPage;
});
