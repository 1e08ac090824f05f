/*
 * The health issues list (the server's templates template-health-issues-*): the unhealthy and
 * suppressed checks and the unhealthy entities of options.data, organized by entity (one section,
 * by entity type) or by health test (the entities failing each test), at most
 * options.displayLimit of each, filtered by health and suppression (IssueFilter), bound to
 * options.container.
 */
define("cloudera/cmf/include/HealthIssues", ["jquery", "knockout", "wellerix/cmf/include/IssueFilter"],
    function($, ko, IssueFilter) {
  var TYPES = ["SERVICE", "ROLE", "HOST"];

  function HealthIssues(options) {
    var self = this;
    var data = options.data || {};
    var limit = options.displayLimit;
    var checks = IssueFilter(self, $.map((data.unhealthyChecks || []).concat(data.unhealthySuppressedChecks || []),
        function(check) {
      return $.extend({}, check, { level: check.summary, health: check.summary, name: check.testDescription });
    }), "RED");
    var entities = $.map(data.unhealthyEntities || [], function(entity) {
      var own = $.grep(checks, function(check) {
        return check.entityType === entity.entityType && check.entityId === entity.entityId;
      });
      return $.extend({}, entity, {
        health: entity.summary, name: entity.displayName, unhealthyChecks: own,
        extraLinks: $.map(entity.extraLinks || [], function(link) {
          return $("<div></div>").append($("<a></a>").attr("href", link.url).text(link.text)).html();
        }),
        allSuppressed: function() {
          return $.grep(own, function(check) {
            return !check.suppressed();
          }).length === 0;
        }
      });
    });
    var collapsed = ko.observableArray();
    self.options = options;
    self.showTitle = options.showTitle;
    self.unhealthyChecks = ko.observable(checks);
    self.unhealthyEntities = ko.observable(entities);
    self.view = ko.observable(entities.length ? "ENTITY" : "CHECK");
    self.setViewToEntity = function() {
      self.view("ENTITY");
    };
    self.setViewToCheck = function() {
      self.view("CHECK");
    };
    self.redLevelCount = function() {
      return self.levelCount("RED");
    };
    self.yellowLevelCount = function() {
      return self.levelCount("YELLOW");
    };
    self.showChecks = ko.observable(true);
    self.toggleChecks = function() {
      self.showChecks(!self.showChecks());
    };

    // By health test: the shown checks of each test and health, with their entities.
    var checkRows = ko.pureComputed(function() {
      var rows = {};
      var order = [];
      $.each(checks, function(i, check) {
        if (!self.isShown(check)) {
          return;
        }
        var key = check.testIdentifier + " " + check.health;
        if (!rows[key]) {
          rows[key] = { health: check.health, name: check.name, entities: [] };
          order.push(key);
        }
        var entity = $.grep(entities, function(e) {
          return e.entityType === check.entityType && e.entityId === check.entityId;
        })[0] || { name: check.entityId, entityStatusPageURL: "#" };
        rows[key].entities.push({ name: entity.name, entityStatusPageURL: entity.entityStatusPageURL });
      });
      return $.map(order, function(key) {
        return $.extend(rows[key], { number: rows[key].entities.length });
      });
    });
    self.totalUnhealthyChecks = ko.pureComputed(function() {
      return checkRows().length;
    });
    self.unhealthyCheckRows = ko.pureComputed(function() {
      return checkRows().slice(0, limit);
    });
    self.notShownString = ko.pureComputed(function() {
      return i18n.t("ui.issues.notShown", self.totalUnhealthyChecks() - limit);
    });

    // By entity: one section, the entities with a shown check by type.
    self.unhealthyEntitySections = ko.pureComputed(function() {
      var section = { clusterName: i18n.t("ui.all"), entityTypeToEntries: {}, entityTypeToTotalUnhealthy: {} };
      $.each(TYPES, function(i, type) {
        var shown = $.grep(entities, function(entity) {
          return entity.entityType === type && (!entity.unhealthyChecks.length
              || $.grep(entity.unhealthyChecks, self.isShown).length > 0);
        });
        if (shown.length) {
          section.entityTypeToEntries[type] = shown.slice(0, limit);
          section.entityTypeToTotalUnhealthy[type] = shown.length;
        }
      });
      section.notShownString = function(type) {
        return i18n.t("ui.issues.notShown", section.entityTypeToTotalUnhealthy[type] - limit);
      };
      return $.isEmptyObject(section.entityTypeToEntries) ? [] : [section];
    });
    self.isNoResults = function() {
      return self.view() === "CHECK" ? checkRows().length === 0 : self.unhealthyEntitySections().length === 0;
    };
    self.isClusterCollapsed = function(name) {
      return collapsed.indexOf(name) >= 0;
    };
    self.toggleCluster = function(name) {
      if (self.isClusterCollapsed(name)) {
        collapsed.remove(name);
      } else {
        collapsed.push(name);
      }
    };
  }

  HealthIssues.prototype.applyBindings = function() {
    ko.applyBindings(this, $(this.options.container)[0]);
  };

  return HealthIssues;
});
