/*
 * The script of an ajax step's content (AjaxStepContent): it reaches the wizard step that loaded
 * it (WizardSteps.current) and sets whether the step may continue.
 */
define("cloudera/cmf/wizard/common/AjaxStepContent", ["cloudera/cmf/wizard/WizardSteps"],
    function(WizardSteps) {
  function AjaxStepContent() {
    this.step = WizardSteps.current;
  }

  AjaxStepContent.prototype.enableContinue = function(enabled) {
    if (this.step) {
      this.step.enableContinue(enabled);
    }
  };

  return AjaxStepContent;
});
