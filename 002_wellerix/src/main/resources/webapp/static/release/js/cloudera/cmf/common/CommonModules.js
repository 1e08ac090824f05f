/*
 * Loaded on every page after require.js: the RequireJS set-up the pages share, jQuery's
 * publish/subscribe calls that the inline scripts make ($.publish, $.subscribe) and the links
 * that load their target into the page (class AjaxLink: the answer is a dialog with its script;
 * a whole page is opened instead).
 *
 * Module names: jquery is the jQuery of vendor.min.js; gridster and _ (underscore) come from the
 * webjars the build puts under /static/ext. The project's own modules are the files under
 * /static/release/js, named in OWN_MODULES; every other module name resolves to the one stand-in
 * (StandIn.js).
 */
(function($) {
  var OWN_MODULES = [
    "cloudera/cmf/common/NavBar",
    "cloudera/common/ModalDialogBase",
    "cloudera/cmf/homePage/LandingPage",
    "cloudera/cmf/clusters/ClusterStatusPage",
    "cloudera/cmf/common/legacy/EntityStatusBar",
    "wellerix/chart/TimeControlledContent",
    "cloudera/cmf/page/ServiceStatusHealthRegion",
    "wellerix/cmf/page/ServiceInstances",
    "cloudera/cmf/page/HealthCheckTable",
    "cloudera/cmf/commands/CommandActiveAndRecentPage",
    "wellerix/cmf/common/SimpleTable",
    "cloudera/cmf/hosts/HostsPage",
    "cloudera/events/page/EventSearchPage",
    "cloudera/navigator/HistorySearch",
    "cloudera/cmf/authorization/UsersPage",
    "cloudera/cmf/wizard/service/AddServiceInitialSelectionPage",
    "cloudera/cmf/include/GenericConfigAndFilters"
  ];
  var LIBRARIES = ["jquery", "gridster", "underscore"];

  define("jquery", [], function() {
    return $;
  });

  require.config({
    paths: {
      gridster: "/static/ext/gridster/gridster",
      underscore: "/static/ext/underscore/underscore"
    },
    map: {
      "*": { _: "underscore" }
    },
    onNodeCreated: function(node, config, moduleName) {
      if ($.inArray(moduleName, OWN_MODULES) < 0 && $.inArray(moduleName, LIBRARIES) < 0) {
        node.src = require.toUrl("StandIn.js");
      }
    }
  });

  var topics = $({});
  $.subscribe = function() {
    topics.on.apply(topics, arguments);
  };
  $.unsubscribe = function() {
    topics.off.apply(topics, arguments);
  };
  $.publish = function() {
    topics.trigger.apply(topics, arguments);
  };

  $(function() {
    $("#ajaxLinkInitialHiddenState").remove();
    $(document).on("click", "a.AjaxLink", function(e) {
      e.preventDefault();
      var $link = $(this);
      $.ajax({
        url: $link.attr("href"),
        type: $link.attr("data-method") || "GET"
      }).done(function(html) {
        if (/<html/i.test(html)) {
          window.location = $link.attr("href");
          return;
        }
        $("<div></div>").appendTo("body").html(html);
      });
    });
  });
})(jQuery);
