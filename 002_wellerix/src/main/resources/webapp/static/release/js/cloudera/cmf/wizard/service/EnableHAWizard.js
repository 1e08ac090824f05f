/*
 * The enable-high-availability wizard of a service with ZooKeeper-based failover
 * (EnableHAWizardPage, options: EnableZKBasedHAWizardOptions): the hosts of the new masters and
 * the ZooKeeper service for the failover, the review of the changes, the wizard's command with
 * its progress, and the clean-up of the wizard's state. EnableHAWizard.steps(options, steps)
 * fills in these steps for the HDFS wizard too.
 */
define("cloudera/cmf/wizard/service/EnableHAWizard", ["jquery", "cloudera/cmf/wizard/WizardBase",
    "cloudera/cmf/wizard/WizardSteps"], function($, WizardBase, WizardSteps) {

  function EnableHAWizard(options) {
    this.wizard = new WizardBase(options, EnableHAWizard.steps(options, {}));
  }

  EnableHAWizard.steps = function(options, steps) {
    var after = WizardSteps.commandSteps(options);
    var zkServices = options.zkServices || [];
    steps.roleAssignmentStep = WizardSteps.roleAssignment({
      title: options.roleAssignmentStepTitle || i18n.t("ui.wizard.assignRoles"),
      description: options.roleAssignmentStepDescription,
      notes: options.roleAssignmentStepNotes,
      url: options.roleAssignmentsUrl,
      choice: zkServices.length ? { name: "zkForAutoFailover", label: i18n.t("ui.wizard.zkForAutoFailover"),
          items: zkServices, value: options.zkForAutoFailover } : null
    });
    steps.checkReviewStep = after.checkReview;
    steps.reviewStep = after.review;
    steps.commandStep = after.command;
    steps.commandDetailsStep = after.details;
    steps.cleanupStep = after.cleanUp;
    return steps;
  };

  return EnableHAWizard;
});
