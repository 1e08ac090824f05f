/*
 * Support -> Send diagnostic data (the dialog of SendDiagnosticData, options.modalId): the bundle
 * by size (bundleSizeMB) or by a time range (fromTime..toTime, its size estimated by the
 * estimate command of options.estimateUrl, read from the command's result), with the filters
 * chosen. Collect posts them to options.collectUrl, whose JsonResponse is the collecting
 * command, shown in its progress dialog; a refusal shows in the dialog.
 */
define("cloudera/cmf/page/SendDiagnosticData",
    ["jquery", "knockout", "wellerix/cmf/common/SimpleModal", "wellerix/cmf/page/CommandDetails"],
    function($, ko, SimpleModal, CommandDetails) {
  var MB = 1024 * 1024;

  function SendDiagnosticData(options) {
    var self = this;
    self.options = options;
    self.DATA_SELECTION_METHOD = { BY_SIZE: "size", BY_RANGE: "range" };
    self.ESTIMATION_STATE = { READY: "ready", ESTIMATING: "estimating" };
    self.phoneHome = ko.observable(String(options.phoneHome));
    self.dataSelectionMethod = ko.observable(options.dataSelectionMethod || "size");
    self.fromTime = ko.observable(options.startTime);
    self.toTime = ko.observable(options.endTime);
    self.bundleSizeMB = ko.observable(options.defaultSizeMB);
    self.estimatedSize = ko.observable("");
    self.estimationState = ko.observable(self.ESTIMATION_STATE.READY);
    self.comments = ko.observable(options.comments || "");
    self.ticketNumber = ko.observable("");
    self.clusterName = ko.observable();
    self.service = ko.observable();
    self.host = ko.observable();
    self.roleType = ko.observable();
    self.collectMetricsData = ko.observable();
    self.showFilteringOptions = ko.observable(!!options.showFilteringOptions);
    self.toggleFilteringOptions = function() {
      self.showFilteringOptions(!self.showFilteringOptions());
    };
    self.canEstimate = ko.pureComputed(function() {
      return Number(self.fromTime()) < Number(self.toTime());
    });
    self.canSubmit = ko.pureComputed(function() {
      return self.dataSelectionMethod() === "size" ? Number(self.bundleSizeMB()) > 0 :
          self.canEstimate() && Number(self.estimatedSize()) > 0;
    });
    self.$modal = $("#" + options.modalId);
    self.estimateId = null;
  }

  // The form's fields, the size by the method chosen.
  SendDiagnosticData.prototype.data = function() {
    var byRange = this.dataSelectionMethod() === "range";
    var data = $.grep($("#sendDiagnosticsForm").serializeArray(), function(field) {
      return !/^(bundleSizeMB|dataSelectionMethod|phoneHome|fromTime|toTime)$/.test(field.name);
    });
    data.push({ name: "phoneHome", value: this.phoneHome() },
        { name: "bundleSizeMB", value: byRange ? this.estimatedSize() : this.bundleSizeMB() },
        { name: "toTime", value: this.toTime() });
    if (byRange) {
      data.push({ name: "fromTime", value: this.fromTime() });
    }
    return $.param(data, true);
  };

  SendDiagnosticData.prototype.estimate = function() {
    var self = this;
    self.estimationState(self.ESTIMATION_STATE.ESTIMATING);
    SimpleModal.post(self.options.estimateUrl, self.data()).then(function(id) {
      self.estimateId = id;
      return CommandDetails.whenDone(id);
    }).then(function(id) {
      return id === self.estimateId ? $.get("/cmf/command/" + id + "/download") : $.Deferred().reject();
    }).done(function(bytes) {
      self.estimatedSize(Math.max(1, Math.ceil(Number(bytes) / MB)));
    }).fail(function(message) {
      if (message) {
        $.publish("showError", [message]);
      }
    }).always(function() {
      self.estimationState(self.ESTIMATION_STATE.READY);
    });
  };

  SendDiagnosticData.prototype.abortEstimation = function() {
    if (this.estimateId) {
      $.post("/cmf/command/" + this.estimateId + "/abort");
    }
    this.estimateId = null;
    this.estimationState(this.ESTIMATION_STATE.READY);
  };

  SendDiagnosticData.prototype.collect = function() {
    var self = this;
    SimpleModal.post(self.options.collectUrl, self.data()).done(function(id) {
      self.$modal.modal("hide");
      SimpleModal.command(id);
    }).fail(function(message) {
      $.publish("showError", [message]);
    });
  };

  SendDiagnosticData.prototype.applyBindings = function() {
    ko.applyBindings(this, this.$modal[0]);
  };

  return SendDiagnosticData;
});
