/*
 * The restart step of the object store wizards (AbstractObjectStoreWizardController's
 * renderRestartDependenciesStep; parameters: cluster, services): the services that take the
 * object store's credentials only once restarted; Continue restarts them (the cluster's restart
 * command of the API with their names) and keeps the command's id for the command details step
 * after it (AjaxCommandDetailsStep), or none when no service needs it. It runs in an ajax step.
 */
define("cloudera/cmf/wizard/service/adls/RestartDependenciesStepPage", ["jquery", "knockout",
    "cloudera/common/SessionStorage", "cloudera/cmf/wizard/WizardSteps",
    "cloudera/cmf/wizard/common/CommandSteps", "cloudera/cmf/wizard/common/AjaxCommandDetailsStep"],
    function($, ko, SessionStorage, WizardSteps, CommandSteps, AjaxCommandDetailsStep) {

  var TEMPLATE = '<!-- ko if: services.length -->' +
      '<p data-bind="text: i18n.t(\'ui.wizard.objstore.restart\')"></p>' +
      '<ul data-bind="foreach: services"><li data-bind="text: displayName"></li></ul><!-- /ko -->' +
      '<p data-bind="visible: !services.length, text: i18n.t(\'ui.wizard.objstore.noRestart\')"></p>';

  function RestartDependenciesStepPage(parameters) {
    var self = this;
    var step = WizardSteps.current;
    self.parameters = parameters;
    self.services = parameters.services || [];
    if (step) {
      step.enableContinue(true);
      step.onContinue = function() {
        var key = AjaxCommandDetailsStep.SESSION_STORAGE_COMMAND_ID_PREFIX;
        SessionStorage.removeItem(key);
        if (!self.services.length) {
          return true;
        }
        return CommandSteps.api("clusters/" + encodeURIComponent(parameters.cluster.name) +
            "/commands/restart", { restartServiceNames: $.map(self.services, function(service) {
              return service.name;
            }) }).done(function(command) {
              SessionStorage.setItem(key, command.id);
            });
      };
    }
  }

  RestartDependenciesStepPage.prototype.render = function() {
    var $el = $("#" + this.parameters.id).html(TEMPLATE);
    ko.applyBindings(this, $el[0]);
  };

  return RestartDependenciesStepPage;
});
