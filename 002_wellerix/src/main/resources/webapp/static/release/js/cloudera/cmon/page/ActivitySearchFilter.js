/*
 * The search bar of the activities page: one of the common queries of the menu (a.defaultQuery,
 * its data-value the query's filters; options.customQuery at first; "Custom" leaves the rules to
 * options.rulesBuilder), with "search all jobs"; Search (or a query chosen from the menu)
 * publishes "activitySearch" [queryString], which reloads the table (cloudera/cmon/page/ContextTreeTable).
 */
define("cloudera/cmon/page/ActivitySearchFilter", ["jquery", "knockout"], function($, ko) {
  return function ActivitySearchFilter(options) {
    var self = this, $form = $(options.container).find("form").first();
    var query = ko.observable(options.customQuery);
    self.rulesBuilder = options.rulesBuilder;
    self.searchAllJobs = ko.observable(/(^|&)searchAllJobs=true/.test(options.customQuery));
    self.queryMenuLabel = ko.observable();
    function choose(name) {
      var $item = $form.find("a.defaultQuery").filter(function() {
        return $(this).data("name") === name;
      });
      self.queryMenuLabel($item.length ? $item.text() : $form.find("a.customQuery").text());
      if ($item.length) {
        query($item.data("value"));
      }
    }
    self.search = function() {
      $.publish("activitySearch", [query().replace(/(^|&)searchAllJobs=[^&]*/, "") +
          "&searchAllJobs=" + self.searchAllJobs()]);
    };
    self.customize = function() {
      choose(null);
    };
    self.applyBindings = function() {
      $form.on("click", "a.defaultQuery", function(e) {
        e.preventDefault();
        choose($(this).data("name"));
        self.search();
      });
      choose(options.selectedQueryName);
      ko.applyBindings(self, $form[0]);
    };
  };
});
