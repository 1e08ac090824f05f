/*
 * The configuration pages (a service's, a role's, the settings): the view model of the template's
 * bindings in options.container. From options.metadataJsonUrl the configuration errors and
 * warnings that belong to no parameter (as alerts) and each parameter with its values per context
 * (service, role group, ...), editable (wellerix/cmf/config/ConfigPropertyList), a page of them at
 * a time, narrowed by the search field. Save stores the edited values with the reason given (else
 * options.defaultUpdateMessage) and reloads the page. The filter panel, other clusters' values
 * and diffs are not offered.
 */
define("cloudera/cmf/include/GenericConfigAndFilters",
    ["jquery", "knockout", "wellerix/cmf/config/ConfigPropertyList"], function($, ko, ConfigPropertyList) {
  if (!ko.components.isRegistered("cmf-config-filter-toggle")) {
    ko.components.register("cmf-config-filter-toggle", { template: "<span></span>" });
  }

  function GenericConfigAndFilters(options) {
    var self = this;
    var $container = $(options.container);
    var off = ko.observable(false);
    $.extend(self, {
      loaded: ko.observable(false), responseWasError: ko.observable(false), errorMessage: ko.observable(""),
      entries: ko.observableArray([]), nonParamValidations: [], query: ko.observable(""),
      customMessage: options.customMessage, allPropertiesReadOnlyReason: "", allDescriptionsShown: ko.observable(true),
      toggleFilterComponent: { name: "cmf-config-filter-toggle" }, filterIsVisible: off,
      showingForAllClusters: off, showingDiffForAllClusters: off, currentDiffClusterId: ko.observable(""),
      switchingMetadataSource: off, errorFilterActive: off, editedFilterActive: off, errorsPreventSave: off,
      editForSingleInstance: $.noop, editForAllClusters: $.noop, diffForAllClusters: $.noop,
      diffWithCluster: $.noop, getPouroverView: $.noop,
      savedValueCount: ko.observable(0), isSaving: ko.observable(false), saveReason: ko.observable(""),
      availablePageSizes: $.map([25, 50, 100], function(size) {
        return { displayValue: String(size), value: size };
      }),
      showPaginationSizeOptions: true, currentPageIndex: ko.observable(0)
    });
    self.chosenPageSize = ko.observable(self.availablePageSizes[0]);
    self.showAllDescriptions = function() {
      self.allDescriptionsShown(true);
    };
    self.hideAllDescriptions = function() {
      self.allDescriptionsShown(false);
    };
    self.matching = ko.pureComputed(function() {
      var query = $.trim(self.query()).toLowerCase();
      return ko.utils.arrayFilter(self.entries(), function(entry) {
        return !query || (entry.displayName + " " + entry.templateName).toLowerCase().indexOf(query) >= 0;
      });
    });
    self.hasEntries = ko.pureComputed(function() {
      return self.matching().length > 0;
    });
    self.maxPageIndex = ko.pureComputed(function() {
      return Math.max(Math.ceil(self.matching().length / self.chosenPageSize().value) - 1, 0);
    });
    self.filteredEntries = ko.pureComputed(function() {
      var start = Math.min(self.currentPageIndex(), self.maxPageIndex()) * self.chosenPageSize().value;
      return self.matching().slice(start, start + self.chosenPageSize().value);
    });
    self.currentPageRangeText = ko.pureComputed(function() {
      var start = Math.min(self.currentPageIndex(), self.maxPageIndex()) * self.chosenPageSize().value;
      return (start + 1) + " - " + (start + self.filteredEntries().length) + " / " + self.matching().length;
    });
    var go = function(index) {
      return function() {
        self.currentPageIndex(Math.max(0, Math.min(index(), self.maxPageIndex())));
      };
    };
    self.gotoFirstPage = go(function() { return 0; });
    self.gotoLastPage = go(self.maxPageIndex);
    self.gotoNextPage = go(function() { return self.currentPageIndex() + 1; });
    self.gotoPreviousPage = go(function() { return self.currentPageIndex() - 1; });
    self.allPropertiesReadOnly = ko.pureComputed(function() {
      return self.loaded() && ko.utils.arrayFilter(self.entries(), function(entry) {
        return ko.utils.arrayFilter(entry.values, function(value) {
          return !value.disabled;
        }).length > 0;
      }).length === 0;
    });
    self.editedValueCount = ko.pureComputed(function() {
      return ConfigPropertyList.changed(self.entries()).length;
    });
    self.enableSave = ko.pureComputed(function() {
      return self.editedValueCount() > 0 && !self.isSaving();
    });
    self.saveChanges = function() {
      self.isSaving(true);
      ConfigPropertyList.save(self.entries(), self.saveReason() || options.defaultUpdateMessage).done(function() {
        window.location.reload();
      }).fail(function(message) {
        self.isSaving(false);
        $.publish("showError", [message]);
      });
    };

    $container.find(".free-text-filter").show().find("input").on("input", function() {
      self.query(this.value);
      self.currentPageIndex(0);
    }).trigger("input");
    $.getJSON(options.metadataJsonUrl, function(metadata) {
      $.each([["nonParamErrors", "alert-error"], ["nonParamWarnings", ""]], function(i, kind) {
        $.each(metadata[kind[0]] || [], function(j, issue) {
          $('<div class="alert"></div>').addClass(kind[1])
              .text(issue.groupingDisplayName + ": " + issue.message).prependTo($container);
        });
      });
      self.entries(ConfigPropertyList.entries(metadata.paramSpecProperties, self.allDescriptionsShown));
    }).fail(function(xhr, status, error) {
      self.responseWasError(true);
      self.errorMessage(error || status);
    }).always(function() {
      self.loaded(true);
    });
    ko.applyBindings(self, $container[0]);
  }
  return GenericConfigAndFilters;
});
