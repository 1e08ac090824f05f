/*
 * The HDFS delete-nameservice wizard (DeleteNameserviceWizardPage): whether to start the
 * dependent services and redeploy the client configuration afterwards (posted with the role
 * assignments' url), then the wizard's command with its progress and the clean-up.
 */
define("cloudera/cmf/wizard/service/hdfs/DeleteNameserviceWizard", ["knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps"],
    function(ko, WizardBase, WizardSteps) {

  function DeleteNameserviceWizard(options) {
    var after = WizardSteps.commandSteps(options);
    var choices = {
      title: i18n.t("ui.wizard.nameservice"),
      startDependentServices: ko.observable(true),
      redeployClientConfig: ko.observable(true)
    };
    choices.leave = function() {
      return WizardBase.post(options.roleAssignmentsUrl, {
        startDependentServices: choices.startDependentServices(),
        redeployClientConfig: choices.redeployClientConfig()
      });
    };
    this.wizard = new WizardBase(options, {
      deleteOptionsStep: choices,
      commandStep: after.command,
      commandDetailsStep: after.details,
      cleanupStep: after.cleanUp
    });
  }

  return DeleteNameserviceWizard;
});
