/*
 * The HDFS enable-high-availability wizard (hdfs/EnableHAWizardPage): the name of the new
 * nameservice when the NameNode has none (posted with the role assignments' url), the hosts of
 * the standby NameNode and the JournalNodes, then the steps of the generic wizard, and the
 * server's final notes.
 */
define("cloudera/cmf/wizard/service/hdfs/EnableHAWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps",
    "cloudera/cmf/wizard/service/EnableHAWizard"],
    function($, ko, WizardBase, WizardSteps, GenericEnableHAWizard) {

  function EnableHAWizard(options) {
    var steps = GenericEnableHAWizard.steps(options, {});
    var nameservice = {
      title: i18n.t("ui.wizard.nameservice"),
      nameserviceName: ko.observable(options.newNameserviceDefaultName || "")
    };
    nameservice.isNameserviceValid = ko.pureComputed(function() {
      return /^[a-zA-Z0-9-]+$/.test(nameservice.nameserviceName());
    });
    nameservice.enableContinue = nameservice.isNameserviceValid;
    nameservice.leave = function() {
      return WizardBase.post(options.roleAssignmentsUrl, { nameserviceName: nameservice.nameserviceName() });
    };
    steps.nameserviceNameStep = nameservice;
    steps.roleAssignmentStep.title = i18n.t("ui.wizard.assignRoles");
    steps.finishStep = { title: i18n.t("ui.wizard.summary"), noBack: true };
    this.wizard = new WizardBase(options, steps);
  }

  return EnableHAWizard;
});
