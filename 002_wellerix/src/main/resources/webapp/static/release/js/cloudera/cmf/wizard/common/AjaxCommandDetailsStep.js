/*
 * The script of a wizard's command details step (AjaxCommandDetailsStep, options.getCommandId: the
 * id of the command that the step before started and kept in the session storage under
 * SESSION_STORAGE_COMMAND_ID_PREFIX): the command's progress (WizardSteps.command, the view model
 * of tmpl-command-wizard-content); Continue is enabled once it succeeded, or at once when no
 * command was started. A failed command shows its message.
 */
define("cloudera/cmf/wizard/common/AjaxCommandDetailsStep", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardSteps", "cloudera/cmf/wizard/common/AjaxStepContent"],
    function($, ko, WizardSteps, AjaxStepContent) {

  function AjaxCommandDetailsStep(options) {
    var self = this;
    AjaxStepContent.call(self);
    var commandId = options.getCommandId();
    self.errorMessage = ko.observable("");
    self.viewModel = WizardSteps.command({ title: "", commandId: function() { return commandId; } });
    self.bindContent(self);
    if (commandId === null || commandId === undefined) {
      self.enableContinue(true);
      return;
    }
    self.viewModel.enter().done(function() {
      self.enableContinue(true);
    }).fail(function(message) {
      self.errorMessage(message || i18n.t("ui.wizard.requestFailed"));
    });
  }

  AjaxCommandDetailsStep.prototype = Object.create(AjaxStepContent.prototype);

  AjaxCommandDetailsStep.SESSION_STORAGE_COMMAND_ID_PREFIX = "cmf.wizard.commandId";

  return AjaxCommandDetailsStep;
});
