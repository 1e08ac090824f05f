/*
 * The script of an ajax step's content (AjaxStepContent): it reaches the wizard step that loaded
 * it (WizardSteps.current) and sets whether the step may continue; bindContent(viewModel) binds
 * the bindings of the content that the server rendered to the view model.
 */
define("cloudera/cmf/wizard/common/AjaxStepContent", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardSteps"], function($, ko, WizardSteps) {
  function AjaxStepContent() {
    this.step = WizardSteps.current;
  }

  AjaxStepContent.prototype.enableContinue = function(enabled) {
    if (this.step) {
      this.step.enableContinue(enabled);
    }
  };

  AjaxStepContent.prototype.bindContent = function(viewModel) {
    var el = this.step && $("#" + this.step.id + " .content")[0];
    if (el) {
      ko.applyBindingsToDescendants(viewModel, el);
    }
  };

  return AjaxStepContent;
});
