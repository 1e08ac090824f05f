/*
 * The service allocation wizard of a cluster (the step divs the page renders, its own footer):
 *   0 allocation   the share (%) of each service of options.serviceAllocations, 100 in all;
 *                  Continue posts them to options.calculateAllocationUrl
 *   1 review       the settings of options.supportedProperties in the deployment that it answers
 *                  (service, role group, setting, value); Continue saves them through the REST API
 *   2 restart      Restart Later leaves (options.exitUrl); Restart Now restarts the cluster's
 *                  services whose configuration is stale (API restart command)
 *   3 progress     the restart's progress and result (WizardSteps.command); Finished leaves
 * The review's knockout tables (role and service configuration tables) stay empty: the plain
 * table after them shows what the endpoint answers.
 */
define("cloudera/cmf/rman/RmanConfigurationPage", ["jquery", "knockout", "wellerix/cmf/common/SimpleTable",
    "wellerix/cmf/common/SimpleModal", "cloudera/cmf/wizard/WizardSteps"],
    function($, ko, SimpleTable, SimpleModal, WizardSteps) {
  var STEPS = ["allocationStep", "reviewAllocationStep", "restartClusterStep", "commandDetailsStep"];
  var TITLES = ["ui.rman.allocation", "ui.wizard.reviewChanges", "ui.rman.restartCluster", "ui.wizard.commandDetails"];

  function RmanConfigurationPage(options) {
    var self = this;
    self.options = options;
    self.chosenStep = ko.observable(0);
    self.error = ko.observable("");
    self.deployment = null;
    self.commandId = null;
    self.steps = $.map(STEPS, function(id, i) {
      return { isStepSelected: ko.pureComputed(function() { return self.chosenStep() === i; }) };
    });
    self.stepDescriptions = ko.observableArray($.map(TITLES, function(key, i) {
      return { title: i18n.t(key), shouldSkip: false, stepState: ko.pureComputed(function() {
        return i < self.chosenStep() ? "completed" : (i === self.chosenStep() ? "active" : "");
      }) };
    }));

    var allocation = self.steps[0];
    allocation.serviceAllocations = $.map(options.serviceAllocations || [], function(a) {
      var row = { service: ko.observable(a.service), isUsingYARN: ko.observable(a.isUsingYARN),
        value: ko.observable(a.value === null ? "" : String(a.value)) };
      row.isValid = ko.pureComputed(function() {
        var v = row.value();
        return row.isUsingYARN() || (/^\d+$/.test(v) && Number(v) <= 100);
      });
      return row;
    });
    allocation.total = ko.pureComputed(function() {
      var total = 0;
      $.each(allocation.serviceAllocations, function(i, row) {
        total += row.isUsingYARN() ? 0 : Number(row.value()) || 0;
      });
      return total;
    });
    allocation.isFilled = ko.pureComputed(function() {
      return $.grep(allocation.serviceAllocations, function(row) {
        return !row.isUsingYARN() && row.value() === "";
      }).length === 0;
    });
    allocation.isValid = ko.pureComputed(function() {
      return allocation.total() === 100 && $.grep(allocation.serviceAllocations, function(row) {
        return !row.isValid();
      }).length === 0;
    });
    allocation.showAdvanced = false;
    allocation.learnMoreClicked = function() {
      $(".allocation-basic-help-more-content").toggleClass("hidden");
    };
    allocation.skipAllocation = function() {
      self.chosenStep(2);
    };

    self.steps[1].allocation = { loaded: ko.observable(false), basicOrAdvanced: ko.observable("basic"),
      summaryTables: [], serviceConfigTables: [], roleConfigTables: [], readonly: ko.observable(true) };
    self.steps[2].rollingRestartForm = null;
    self.steps[3].viewModel = WizardSteps.command({ title: i18n.t("ui.rman.restartCluster"),
        commandId: function() { return self.commandId; } });
    self.busy = ko.observable(false);
    self.enableContinue = ko.pureComputed(function() {
      var step = self.chosenStep();
      return !self.busy() && (step !== 0 || allocation.isValid());
    });

    $.each(STEPS, function(i, id) {
      ko.applyBindings(self.steps[i], $("#" + id)[0]);
    });
    self.$error = $('<div class="alert alert-error hide"></div>').prependTo(".cui-wizard-content");
    ko.applyBindings(self, $(".cui-wizard-sidebar")[0]);
    ko.applyBindings(self, $(".cui-wizard-footer")[0]);
  }

  RmanConfigurationPage.prototype.fail = function(message) {
    this.busy(false);
    this.$error.text(message || i18n.t("ui.wizard.requestFailed")).show();
  };

  RmanConfigurationPage.prototype.onClickBack = function() {
    this.$error.hide();
    this.chosenStep(Math.max(0, this.chosenStep() - 1));
  };

  RmanConfigurationPage.prototype.leave = function() {
    window.location = this.options.exitUrl;
  };

  RmanConfigurationPage.prototype.onClickContinue = function() {
    var self = this, step = self.chosenStep();
    self.$error.hide();
    if (step === 3) {
      self.leave();
      return;
    }
    self.busy(true);
    var work = [self.calculate, self.save, self.restart][step];
    work.call(self).done(function() {
      self.busy(false);
      self.chosenStep(step + 1);
      if (step === 2) {
        self.steps[3].viewModel.enter().fail(function(message) {
          self.fail(message);
        });
      }
    }).fail(function(message) {
      self.fail(message);
    });
  };

  RmanConfigurationPage.prototype.calculate = function() {
    var self = this;
    var values = $.map(self.steps[0].serviceAllocations, function(row) {
      return { serviceId: row.service().id, value: Number(row.value()) || 0, isUsingYARN: row.isUsingYARN() };
    });
    return $.ajax({ url: self.options.calculateAllocationUrl, type: "POST", dataType: "json",
      data: { serviceIdAndValues: JSON.stringify(values) } }).then(function(deployment) {
      self.deployment = deployment;
      self.review();
    }, function(xhr) {
      return (xhr.responseJSON || {}).message || xhr.statusText;
    });
  };

  // The settings of the deployment that the allocation sets (options.supportedProperties):
  // [{ path, service, group, name, displayName, value }].
  RmanConfigurationPage.prototype.settings = function() {
    var names = {}, list = [];
    $.each(this.options.supportedProperties || [], function(i, property) {
      names[property.propertyName] = property.displayName;
    });
    $.each((this.deployment || {}).clusters || [], function(i, cluster) {
      $.each(cluster.services || [], function(j, service) {
        var path = "/clusters/" + encodeURIComponent(cluster.name) + "/services/" + encodeURIComponent(service.name);
        var add = function(config, configPath, group) {
          $.each((config || {}).items || (config || {}).configs || [], function(k, item) {
            if (names.hasOwnProperty(item.name)) {
              list.push({ path: configPath + "/config", service: service.displayName || service.name,
                group: group, name: item.name, displayName: names[item.name], value: item.value });
            }
          });
        };
        add(service.config, path, "");
        $.each(service.roleConfigGroups || [], function(k, group) {
          add(group.config, path + "/roleConfigGroups/" + encodeURIComponent(group.name),
              group.displayName || group.name);
        });
      });
    });
    return list;
  };

  RmanConfigurationPage.prototype.review = function() {
    var $step = $("#reviewAllocationStep .wizard-step");
    $step.find(".rman-review").remove();
    var settings = this.settings();
    $step.append($('<div class="rman-review"></div>').append(settings.length ? SimpleTable([
      [i18n.t("ui.rman.service"), "service"], [i18n.t("ui.rman.roleGroup"), "group"],
      [i18n.t("ui.rman.setting"), "displayName"], [i18n.t("ui.rman.value"), "value"]
    ], settings) : $("<p></p>").text(i18n.t("ui.wizard.noSettings"))));
  };

  RmanConfigurationPage.prototype.save = function() {
    var byPath = {};
    $.each(this.settings(), function(i, setting) {
      (byPath[setting.path] = byPath[setting.path] || []).push({ name: setting.name, value: setting.value });
    });
    return $.when.apply($, $.map(byPath, function(items, path) {
      return SimpleModal.api("PUT", path, { items: items });
    }));
  };

  RmanConfigurationPage.prototype.restart = function() {
    var self = this;
    return SimpleModal.api("POST", "/clusters/" + encodeURIComponent(self.options.clusterName) + "/commands/restart",
        { restartOnlyStaleServices: true, redeployClientConfiguration: true }).done(function(command) {
      self.commandId = command.id;
    });
  };

  return RmanConfigurationPage;
});
