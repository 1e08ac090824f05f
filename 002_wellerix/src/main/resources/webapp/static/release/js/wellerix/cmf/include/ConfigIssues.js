/*
 * The configuration issues list (the server's templates template-config-issues-*): the
 * actionables of options.data grouped by their cluster (else the server), each group collapsible,
 * filtered by level and suppression (IssueFilter), bound to options.container.
 */
define("wellerix/cmf/include/ConfigIssues", ["jquery", "knockout", "wellerix/cmf/include/IssueFilter"],
    function($, ko, IssueFilter) {
  function ConfigIssues(options) {
    var self = this;
    var issues = IssueFilter(self, options.data, "ERROR");
    var collapsed = ko.observableArray();
    self.options = options;
    self.showTitle = options.showTitle;
    self.errorLevelCount = function() {
      return self.levelCount("ERROR");
    };
    self.warnLevelCount = function() {
      return self.levelCount("WARN");
    };
    self.actionablesBySelectedGroup = ko.pureComputed(function() {
      var groups = [];
      $.each(issues, function(i, issue) {
        if (!self.isShown(issue)) {
          return;
        }
        var key = issue.metadata.clusterDisplayName || i18n.t("ui.issues.global");
        var group = $.grep(groups, function(g) {
          return g.key === key;
        })[0];
        if (!group) {
          group = { key: key, values: ko.observableArray() };
          groups.push(group);
        }
        group.values.push(issue);
      });
      return groups;
    });
    self.isNoResults = function() {
      return self.actionablesBySelectedGroup().length === 0;
    };
    self.isCollapsed = function(key) {
      return collapsed.indexOf(key) >= 0;
    };
    self.toggle = function(key) {
      if (self.isCollapsed(key)) {
        collapsed.remove(key);
      } else {
        collapsed.push(key);
      }
    };
  }

  ConfigIssues.prototype.applyBindings = function() {
    ko.applyBindings(this, $(this.options.container)[0]);
  };

  return ConfigIssues;
});
