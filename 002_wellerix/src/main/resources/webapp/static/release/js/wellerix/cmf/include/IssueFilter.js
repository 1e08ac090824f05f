/*
 * What the health and configuration issue lists (HealthIssues, ConfigIssues, InstancesHealthInfo)
 * share: their issues (each { level, suppressed }) as view-model items, suppressed an observable,
 * and the members of their filters on a view model -- allShown (issues of all levels, else only
 * those of the worst level present), showingSuppressed, their toggles, levelCount(level) (of the
 * issues not suppressed), hasSuppressions, showSuppressedMessage, showOtherMessage,
 * hideOtherMessage and isShown(issue).
 */
define("wellerix/cmf/include/IssueFilter", ["jquery", "knockout"], function($, ko) {
  function IssueFilter(vm, issues, worstLevel) {
    issues = $.map(issues || [], function(issue) {
      return $.extend({}, issue, { suppressed: ko.observable(!!issue.suppressed) });
    });
    vm.allShown = ko.observable(false);
    vm.showingSuppressed = ko.observable(false);
    vm.toggleAllShown = function() {
      vm.allShown(!vm.allShown());
    };
    vm.toggleShowingSuppressed = function() {
      vm.showingSuppressed(!vm.showingSuppressed());
    };
    vm.levelCount = function(level) {
      return $.grep(issues, function(issue) {
        return issue.level === level && !issue.suppressed();
      }).length;
    };
    var suppressedCount = ko.pureComputed(function() {
      return $.grep(issues, function(issue) {
        return issue.suppressed();
      }).length;
    });
    vm.hasSuppressions = ko.pureComputed(function() {
      return suppressedCount() > 0;
    });
    vm.showSuppressedMessage = ko.pureComputed(function() {
      return i18n.t("ui.issues.showSuppressed", suppressedCount());
    });
    vm.showOtherMessage = ko.pureComputed(function() {
      return i18n.t("ui.issues.showOther", issues.length - vm.levelCount(worstLevel) - suppressedCount());
    });
    vm.hideOtherMessage = i18n.t("ui.issues.hideOther");
    vm.isShown = function(issue) {
      return (vm.showingSuppressed() || !issue.suppressed()) && (vm.allShown()
          || issue.level === worstLevel || vm.levelCount(worstLevel) === 0);
    };
    return issues;
  }
  return IssueFilter;
});
