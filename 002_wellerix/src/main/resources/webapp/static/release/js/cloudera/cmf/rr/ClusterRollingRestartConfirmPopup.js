/*
 * The cluster's rolling restart dialog (ClusterRollingRestartConfirmPopup: options.jsonArgs, the
 * ClusterRRArgsJson of the cluster; options.container its id) and the view model of its form
 * (ClusterRollingRestartConfirmForm), which the stale configuration restart wizard shares:
 *   new ClusterRollingRestartConfirmPopup({ jsonArgs, container, restartOnlyStaleServices })
 * data: the JSON with its members and the services' members as observables, each service
 * serviceIdSelected (checked); the numbers' checks; clickRestartConfirm posts the form to
 * executeRollingRestart (jsonArgs: the arguments, serviceIds: the services checked), whose
 * JsonResponse is the new command, shown in its progress dialog.
 */
define("cloudera/cmf/rr/ClusterRollingRestartConfirmPopup",
    ["jquery", "knockout", "wellerix/cmf/common/SimpleModal"], function($, ko, SimpleModal) {
  function observables(object) {
    var result = {};
    $.each(object || {}, function(key, value) {
      result[key] = ko.observable(value);
    });
    return result;
  }

  function services(list) {
    return ko.observableArray($.map(list || [], function(service) {
      return $.extend(observables(service), { serviceIdSelected: ko.observable(true) });
    }));
  }

  function count(observable, min) {
    return ko.pureComputed(function() {
      return /^\s*\d+\s*$/.test(String(observable())) && Number(observable()) >= min;
    });
  }

  function ClusterRollingRestartConfirmPopup(options) {
    var self = this;
    var json = typeof options.jsonArgs === "string" ? JSON.parse(options.jsonArgs) : options.jsonArgs;
    var args = observables(json.clusterRRArgs);
    self.options = options;
    self.data = {
      clusterRRArgs: args,
      rrServices: services(json.rrServices),
      nonRRServices: services(json.nonRRServices),
      rollingRestartAvailable: ko.observable(!!json.rollingRestartAvailable)
    };
    self.restartOnlyStaleServices = !!options.restartOnlyStaleServices;
    self.rollingRestartSelected = ko.observable(!self.restartOnlyStaleServices &&
        self.data.rollingRestartAvailable() && self.data.rrServices().length > 0);
    self.showAdvanced = ko.observable(false);
    self.toggleShowAdvanced = function() {
      self.showAdvanced(!self.showAdvanced());
    };
    self.isSlaveBatchSizeValid = count(args.slaveBatchSize, 1);
    self.isSleepSecondsValid = count(args.sleepSeconds, 0);
    self.isSlaveFailCountThresholdValid = count(args.slaveFailCountThreshold, 0);
    self.isFormValid = ko.pureComputed(function() {
      return self.isSlaveBatchSizeValid() && self.isSleepSecondsValid() &&
          self.isSlaveFailCountThresholdValid();
    });
    self.clickRestartConfirm = function() {
      self.execute().done(SimpleModal.command).fail(function(message) {
        $.publish("showError", [message]);
      });
    };
  }

  // The form's jsonArgs: the arguments, their numbers as numbers.
  ClusterRollingRestartConfirmPopup.prototype.jsonArgs = function() {
    var args = ko.toJS(this.data.clusterRRArgs);
    $.each(["slaveBatchSize", "sleepSeconds", "slaveFailCountThreshold"], function(i, key) {
      args[key] = Number(args[key]);
    });
    return JSON.stringify({ clusterRRArgs: args });
  };

  // Posts the form: a promise of the new command's id.
  ClusterRollingRestartConfirmPopup.prototype.execute = function() {
    var $form = $(this.options.container).find("form").first();
    $form.find("input[name=jsonArgs]").val(this.jsonArgs());
    return SimpleModal.post($form.attr("action"), $form.serialize());
  };

  ClusterRollingRestartConfirmPopup.prototype.applyBindings = function() {
    ko.applyBindings(this, $(this.options.container)[0]);
  };

  return ClusterRollingRestartConfirmPopup;
});
