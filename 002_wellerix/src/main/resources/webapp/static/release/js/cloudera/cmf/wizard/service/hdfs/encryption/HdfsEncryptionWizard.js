/*
 * The HDFS encryption page (HdfsEncryptionWizard): the choice of a key management server and
 * the checklist of steps for that choice (HdfsEncryptionWizardOptions' step lists, each a
 * WizardStepState: its description, action link, whether it is done and why). The choice starts
 * at the server HDFS depends on. The checklist is complete when every step that counts for
 * completion (useForDeterminingCompletion) is done.
 *
 *   var module = new HdfsEncryptionWizard(data, { container: "#id" }); module.applyBindings();
 */
define("cloudera/cmf/wizard/service/hdfs/encryption/HdfsEncryptionWizard", ["jquery", "knockout"],
    function($, ko) {

  // The kmsType values and, for each, the name of its step list and of its flag.
  var TYPES = {
    KEYTRUSTEE: ["keytrusteeSteps", "isUsingKeyTrustee", "isHDFSServiceDependOnKeyTrustee"],
    KMS: ["javaKMSSteps", "isUsingJavaKMS", "isHDFSServiceDependOnKMS"],
    THALES_KMS: ["thalesKMSSteps", "isUsingThalesKMS", "isHDFSServiceDependOnThalesKMS"],
    LUNA_KMS: ["lunaKMSSteps", "isUsingLunaKMS", "isHDFSServiceDependOnLunaKMS"],
    RANGER_KMS_DB: ["rangerKMSDBSteps", "isUsingRangerKMSDB", "isHDFSServiceDependOnRangerKMSDB"],
    RANGER_KMS_KTS: ["rangerKMSKTSSteps", "isUsingRangerKMSKTS", "isHDFSServiceDependOnRangerKMSKTS"]
  };

  function HdfsEncryptionWizard(data, options) {
    var self = this;
    self.hasKeyTrusteeFeature = ko.observable(!!data.hasKeyTrusteeFeature);
    self.kmsType = ko.observable("");
    $.each(TYPES, function(type, names) {
      self[type] = type;
      // The template calls isActionDisabled(), isActionExternal() and isPopup().
      self[names[0]] = $.map(data[names[0]] || [], function(step) {
        return $.extend({}, step, {
          isActionDisabled: ko.observable(step.isActionDisabled),
          isActionExternal: ko.observable(step.isActionExternal),
          isPopup: ko.observable(step.isPopup)
        });
      });
      self[names[1]] = ko.pureComputed(function() { return self.kmsType() === type; });
      if (data[names[2]]) {
        self.kmsType(type);
      }
    });
    self.isKMSTypeSelected = ko.pureComputed(function() { return !!TYPES[self.kmsType()]; });
    self.isComplete = ko.pureComputed(function() {
      var type = TYPES[self.kmsType()];
      var counted = type ? $.grep(self[type[0]], function(step) {
        return step.useForDeterminingCompletion;
      }) : [];
      return counted.length > 0 && !$.grep(counted, function(step) { return !step.isDone; }).length;
    });
    self.applyBindings = function() {
      ko.applyBindings(self, $(options.container)[0]);
    };
  }

  return HdfsEncryptionWizard;
});
