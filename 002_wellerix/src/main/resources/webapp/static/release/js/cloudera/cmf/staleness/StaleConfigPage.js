/*
 * The stale configuration page: the changes of options.stalenessInfoUrl (a JsonResponse of the
 * cluster's or the management service's staleness), one diff each with the services, roles and
 * client configuration hosts it leaves stale (shown, with a search over the role names, in the
 * dialog options.detailsModal), bound to the page's markup in options.container; the restart
 * button's text says what the stale services need. The page's filters (ko-filter) and
 * options.serviceFilter are left as the markup has them.
 */
define("cloudera/cmf/staleness/StaleConfigPage", ["jquery", "knockout"], function($, ko) {
  if (!ko.components.isRegistered("cmf-page-spinner")) {
    ko.components.register("cmf-page-spinner", {
      template: '<p data-bind="visible: loading"><i class="IconSpinner16x16"></i> Loading...</p>'
    });
  }

  // The dialog's model of one change: its services, filtered by a search over their roles.
  function Details(change) {
    var self = this;
    self.title = change.title;
    self.searchQuery = ko.observable("");
    self.query = ko.observable("");
    self.isFiltered = ko.pureComputed(function() {
      return self.query() !== "";
    });
    self.services = ko.pureComputed(function() {
      var query = self.query().toLowerCase();
      return $.map(change.staleServiceDetails, function(service) {
        var roles = $.grep(service.staleRoles, function(role) {
          return role.displayName.toLowerCase().indexOf(query) >= 0;
        });
        return roles.length || !query ? $.extend({}, service, {
          staleRoles: roles, showClientConfigDetails: ko.observable(false)
        }) : null;
      });
    });
    self.filterByRoleName = function() {
      self.query($.trim(self.searchQuery()));
    };
    self.clearFilters = function() {
      self.searchQuery("");
      self.query("");
    };
    self.countStaleObjectsForService = function(service) {
      return service.staleRoles.length + service.staleClientConfigHosts.length;
    };
    self.staleClientConfigHostsMessageForService = function(service) {
      return service.staleClientConfigHosts.length + " hosts";
    };
    self.toggleClientConfigDetailsForService = function(service) {
      service.showClientConfigDetails(!service.showClientConfigDetails());
    };
    self.filteredResultsMessage = ko.pureComputed(function() {
      return self.services().length + " services match the search.";
    });
  }

  function StaleConfigPage(options) {
    var self = this;
    self.options = options;
    self.loading = ko.observable(true);
    self.pageSpinnerComponent = { name: "cmf-page-spinner", params: { loading: self.loading } };
    self.allChangesByDiff = ko.observableArray();
    self.hasNoStaleConfig = ko.observable(false);
    self.actionButton = ko.observable("");
    self.actionMessage = ko.observable("");
    self.changesCollection = {
      filters: {}, isFiltered: false,
      clearAllSelected: function() {}
    };
    self.details = ko.observable();
    self.showDetails = function(change) {
      self.details(new Details(change));
      $(options.detailsModal).modal("show");
    };
  }

  StaleConfigPage.prototype.applyBindings = function() {
    ko.applyBindings(this, $(this.options.container)[0]);
    var $modal = $(this.options.detailsModal);
    if ($modal.length) {
      $modal.find(".modal-body").attr("data-bind", "with: details");
      ko.applyBindings(this, $modal[0]);
    }
  };

  StaleConfigPage.prototype.start = function() {
    var self = this;
    $.getJSON(self.options.stalenessInfoUrl, function(answer) {
      var info = answer.data || {};
      self.loading(false);
      self.allChangesByDiff($.map(info.diffs || [], function(diff) {
        var services = diff.staleServiceDetails;
        return {
          title: diff.diff.name, diffContent: diff.diff.diff, displayed: true,
          staleServiceDetails: services,
          staleSummary: $.map(services, function(service) {
            return { name: service.displayName,
              num: service.staleRoles.length + service.staleClientConfigHosts.length };
          }),
          staleSummaryNumServicesMessage: services.length + " services"
        };
      }));
      self.hasNoStaleConfig(!self.allChangesByDiff().length);
      if ((info.staleServices || []).length || (info.refreshableRoles || []).length) {
        self.actionButton("Restart Stale Services");
        self.actionMessage("Restart or refresh the services whose configuration changed.");
      } else if ((info.servicesWithStaleClientConfigs || []).length) {
        self.actionButton("Deploy Client Configuration");
        self.actionMessage("Deploy the changed client configuration to the hosts.");
      }
    });
  };

  return StaleConfigPage;
});
