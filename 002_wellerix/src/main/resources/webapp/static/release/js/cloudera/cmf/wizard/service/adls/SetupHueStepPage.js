/*
 * The Hue step of the ADLS wizard (AddAdlsWizardController's renderSetupHueStep; parameters:
 * cluster, clusterName, paramDisplayName, paramDescription, skipStep): the setting of the new
 * service that Hue's file browser uses (hue_browser_dls, optional), kept on Continue for the
 * configure step. A cluster without Hue (skipStep) passes the step over. It runs in an ajax step.
 */
define("cloudera/cmf/wizard/service/adls/SetupHueStepPage", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardSteps", "cloudera/cmf/wizard/service/adls/SelectAccountStepPage"],
    function($, ko, WizardSteps, SelectAccountStepPage) {

  var TEMPLATE = '<div class="control-group"><label class="control-label" for="hue_browser_dls">' +
      '<strong data-bind="text: paramDisplayName"></strong></label><div class="controls">' +
      '<input type="text" id="hue_browser_dls" class="input-xxlarge" data-bind="textInput: value">' +
      '<p class="help-block" data-bind="text: paramDescription"></p></div></div>';

  function SetupHueStepPage(parameters) {
    var self = this;
    var step = WizardSteps.current;
    self.parameters = parameters;
    self.paramDisplayName = parameters.paramDisplayName;
    self.paramDescription = parameters.paramDescription;
    self.value = ko.observable("");
    if (step) {
      step.onContinue = function() {
        if (self.value()) {
          SelectAccountStepPage.setting("hue_browser_dls", self.value());
        }
        return true;
      };
      if (parameters.skipStep) {
        // Passed over now, and as a hidden step when the wizard comes to it again.
        if (!step.hidden) {
          step.hidden = true;
          step.wizard.next();
        }
      } else {
        step.enableContinue(true);
      }
    }
  }

  SetupHueStepPage.prototype.render = function() {
    if (!this.parameters.skipStep) {
      var $el = $("#" + this.parameters.id).html(TEMPLATE);
      ko.applyBindings(this, $el[0]);
    }
  };

  return SetupHueStepPage;
});
