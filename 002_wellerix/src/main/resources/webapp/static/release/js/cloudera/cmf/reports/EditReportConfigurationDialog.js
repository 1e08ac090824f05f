/*
 * The utilization report's configuration dialog (options.container, a ModalDialogBase modal),
 * opened by the page's config selector: a.edit-report-configuration edits options.selectedConfig,
 * a.create-report-configuration makes a new one. The configurations (options.configs) are the
 * server setting report_configurations (a JSON list), saved through the API's /cm/config; the
 * server's validation answers in the dialog, else the page reloads.
 */
define("cloudera/cmf/reports/EditReportConfigurationDialog", ["jquery", "underscore", "knockout",
    "wellerix/cmf/common/SimpleModal"], function($, _, ko, SimpleModal) {
  return function EditReportConfigurationDialog(options) {
    var self = this, $modal = $(options.container);
    self.errorMessage = ko.observable(null);
    self.action = ko.observable("edit");
    self.editedConfig = ko.observable(null);
    self.hours = _.map(_.range(25), function(h) {
      return { value: h, label: (h < 10 ? "0" : "") + h + ":00" };
    });
    self.dialogTitle = ko.pureComputed(function() {
      return i18n.t(self.action() === "edit" ? "ui.editReportConfiguration" : "ui.createReportConfiguration");
    });
    self.canSubmit = ko.pureComputed(function() {
      var config = self.editedConfig();
      return !!config && !!$.trim(config.name()) && config.daysOfWeek().length > 0;
    });

    function edit(action, config) {
      self.action(action);
      self.errorMessage(null);
      self.editedConfig({
        name: ko.observable(config.name || ""), tenantType: ko.observable(config.tenantType || "POOL"),
        daysOfWeek: ko.observableArray(_.map(config.daysOfWeek || [1, 2, 3, 4, 5], String)),
        isAllDay: ko.observable(config.isAllDay !== false),
        startHourOfDay: ko.observable(config.startHourOfDay || 0), endHourOfDay: ko.observable(config.endHourOfDay || 24)
      });
      $modal.modal("show");
    }

    function save(configs) {
      return SimpleModal.api("PUT", "/cm/config", { items: [{ name: "report_configurations",
          value: JSON.stringify(configs) }] }).done(function() {
        SimpleModal.reload();
      }).fail(self.errorMessage);
    }

    var FIELDS = ["name", "tenantType", "daysOfWeek", "isAllDay", "startHourOfDay", "endHourOfDay"];
    function others() {
      return _.map(_.reject(options.configs, function(config) {
        return self.action() === "edit" && config.name === options.selectedConfig.name;
      }), function(config) {
        return _.pick(config, FIELDS);
      });
    }

    self.submit = function() {
      var config = ko.toJS(self.editedConfig());
      config.name = $.trim(config.name);
      config.daysOfWeek = _.map(config.daysOfWeek, Number).sort();
      save(others().concat([config]));
    };
    self.startDeleteReportConfiguration = function() {
      save(others());
    };
    self.applyBindings = function() {
      $(document).on("click", "a.edit-report-configuration", function(e) {
        e.preventDefault();
        edit("edit", options.selectedConfig);
      }).on("click", "a.create-report-configuration", function(e) {
        e.preventDefault();
        edit("create", {});
      });
      ko.applyBindings(self, $modal[0]);
    };
  };
});
