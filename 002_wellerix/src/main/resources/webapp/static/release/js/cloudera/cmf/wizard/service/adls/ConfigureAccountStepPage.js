/*
 * The configure step of the object store wizards (AbstractObjectStoreWizardController's
 * renderConfigureAccountStep; parameters: cluster, targetService (the new service), hdfs): the
 * settings that the steps before kept for the new service (its account, and the key
 * distribution policy and Hue's setting where they were chosen), and the object store of HDFS
 * set to the new service, each named as its service's configuration names it (the API's full
 * view); Continue saves them through the API. It runs in an ajax step.
 */
define("cloudera/cmf/wizard/service/adls/ConfigureAccountStepPage", ["jquery", "knockout",
    "cloudera/common/SessionStorage", "cloudera/cmf/wizard/WizardSteps",
    "wellerix/cmf/common/SimpleModal", "cloudera/cmf/wizard/service/adls/SelectAccountStepPage"],
    function($, ko, SessionStorage, WizardSteps, SimpleModal, SelectAccountStepPage) {

  var TEMPLATE = '<p data-bind="text: i18n.t(\'ui.wizard.objstore.configureAccount\', ' +
      'targetService.displayName, hdfs.displayName)"></p>' +
      '<table class="table"><tbody data-bind="foreach: settings"><tr>' +
      '<td data-bind="text: serviceDisplayName"></td><td><strong data-bind="text: displayName"></strong>' +
      '<div class="muted" data-bind="text: description"></div></td><td data-bind="text: value"></td>' +
      '</tr></tbody></table>';

  function configPath(cluster, service) {
    return "/clusters/" + encodeURIComponent(cluster.name) + "/services/" +
        encodeURIComponent(service.name) + "/config";
  }

  function ConfigureAccountStepPage(parameters) {
    var self = this;
    var step = self.step = WizardSteps.current;
    self.parameters = parameters;
    self.targetService = parameters.targetService;
    self.hdfs = parameters.hdfs;
    self.settings = ko.observableArray();
    self.changes = [
      { service: parameters.targetService,
        values: SessionStorage.getItem(SelectAccountStepPage.SETTINGS) || {} },
      { service: parameters.hdfs, values: { object_store_service: parameters.targetService.name } }
    ];
    if (step) {
      step.onContinue = function() {
        return $.when.apply($, $.map(self.changes, function(change) {
          return SimpleModal.api("PUT", configPath(parameters.cluster, change.service), {
            items: $.map(change.values, function(value, name) {
              return { name: name, value: value };
            })
          });
        }));
      };
    }
  }

  ConfigureAccountStepPage.prototype.render = function() {
    var self = this;
    var $el = $("#" + self.parameters.id).html(TEMPLATE);
    ko.applyBindings(self, $el[0]);
    // (each answer of $.when is the [data, status, xhr] of its call)
    $.when.apply($, $.map(self.changes, function(change) {
      return SimpleModal.api("GET", configPath(self.parameters.cluster, change.service) + "?view=full");
    })).done(function() {
      var answers = arguments;
      $.each(self.changes, function(i, change) {
        $.each(answers[i][0].items || [], function(j, item) {
          if (change.values.hasOwnProperty(item.name)) {
            self.settings.push({
              serviceDisplayName: change.service.displayName,
              displayName: item.displayName || item.name,
              description: item.description || "",
              value: change.values[item.name]
            });
          }
        });
      });
      if (self.step) {
        self.step.enableContinue(true);
      }
    });
  };

  return ConfigureAccountStepPage;
});
