/*
 * The status bar of a cluster, service, role or host page: the server-rendered bar of
 * parameters.ajaxUrl (status, maintenance state and the actions menu) in the page title's
 * action area, and the counts of parameters.topLevelSummaryUrl (health issues, configuration
 * issues, running commands) as badges beside the title.
 */
define("cloudera/cmf/common/legacy/EntityStatusBar", ["jquery", "wellerix/chart/TimeControlledContent"],
    function($, TimeControlledContent) {
  var BADGES = [
    ["health", "critical", "badge-important"], ["health", "warning", "badge-warning"],
    ["actionables", "critical", "badge-important"], ["actionables", "warning", "badge-warning"],
    ["commands", "running", "badge-info"]
  ];

  function EntityStatusBar(parameters) {
    this.parameters = parameters;
  }

  EntityStatusBar.prototype.render = function() {
    var p = this.parameters;
    if (p.ajaxUrl) {
      new TimeControlledContent({ url: p.ajaxUrl, containerSelector: ".cmf-page-title .primary-action" });
    }
    if (p.topLevelSummaryUrl) {
      $.getJSON(p.topLevelSummaryUrl, function(summary) {
        var $health = $(".cmf-page-title h1 .health").empty().show();
        $.each(BADGES, function(i, b) {
          var count = (summary[b[0]] || {})[b[1]];
          if (count) {
            $health.append($('<span class="badge"></span>').addClass(b[2])
                .attr("title", i18n.t("ui.badge." + b[0] + "." + b[1])).text(count)).append(" ");
          }
        });
      });
    }
  };

  return EntityStatusBar;
});
