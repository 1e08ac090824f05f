/*
 * The script of the object store wizards' requirement checks (ValidationStep; options:
 * clusterName, validationSuccesses, validationErrors and secureModeErrors ([{message, link}]),
 * secureModeAlerts, isModeSupported), the view model of the checks that the server rendered in
 * the ajax step. The key distribution policy (secureMode: SECURE or UNSECURE) is chosen where the
 * cluster's version takes it, unless the account chosen before is an IAM role one (iamMode: no
 * keys to distribute). Continue is enabled when no check fails: the errors of every mode, and
 * those of the secure mode when that applies; it keeps the policy chosen for the new service.
 */
define("cloudera/cmf/wizard/service/aws_s3/ValidationStep", ["jquery", "knockout",
    "cloudera/common/SessionStorage", "cloudera/cmf/wizard/common/AjaxStepContent",
    "cloudera/cmf/wizard/service/adls/SelectAccountStepPage"],
    function($, ko, SessionStorage, AjaxStepContent, SelectAccountStepPage) {

  function ValidationStep(options) {
    var self = this;
    AjaxStepContent.call(self);
    self.options = options;
    self.iamMode = SessionStorage.getItem(SelectAccountStepPage.ACCOUNT_TYPE) === "AWS_IAM_ROLES_AUTH";
    self.isModeConfigurable = !!options.isModeSupported;
    self.secureMode = ko.observable(options.secureModeErrors.length ? "UNSECURE" : "SECURE");
    self.showSuccesses = options.validationSuccesses.length > 0;
    self.showAlerts = options.secureModeAlerts.length > 0;
    self.showSecureErrors = ko.pureComputed(function() {
      return !self.iamMode && options.secureModeErrors.length > 0 &&
          (!self.isModeConfigurable || self.secureMode() === "SECURE");
    });
    self.showErrors = ko.pureComputed(function() {
      return options.validationErrors.length > 0 || self.showSecureErrors();
    });
    self.bindContent(self);
    ko.computed(function() {
      self.enableContinue(!self.showErrors());
    });
    if (self.step) {
      self.step.onContinue = function() {
        if (self.isModeConfigurable && !self.iamMode) {
          SelectAccountStepPage.setting("key_distribution_policy", self.secureMode());
        }
        return true;
      };
    }
  }

  ValidationStep.prototype = Object.create(AjaxStepContent.prototype);

  return ValidationStep;
});
