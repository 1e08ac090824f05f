/*
 * The script of a hidden ajax step's content (AjaxHiddenStepContent): once it may continue, the
 * wizard goes on by itself.
 */
define("cloudera/cmf/wizard/common/AjaxHiddenStepContent", ["cloudera/cmf/wizard/common/AjaxStepContent"],
    function(AjaxStepContent) {
  function AjaxHiddenStepContent() {
    AjaxStepContent.call(this);
  }

  AjaxHiddenStepContent.prototype.enableContinue = function(enabled) {
    AjaxStepContent.prototype.enableContinue.call(this, enabled);
    if (enabled && this.step && this.step.wizard) {
      this.step.wizard.next();
    }
  };

  return AjaxHiddenStepContent;
});
