/*
 * The disable-high-availability wizard (DisableHAWizardPage, options: HAWizardOptions with
 * masters, roleType, needsReview): the master role that stays (roleIdForMaster, posted with the
 * role assignments), the review when needsReview, the wizard's command with its progress, and
 * the clean-up of the wizard's state. DisableHAWizard.steps(options, ids) makes these steps for
 * the ids of a page (the HDFS wizard's too).
 */
define("cloudera/cmf/wizard/service/DisableHAWizard", ["jquery", "cloudera/cmf/wizard/WizardBase",
    "cloudera/cmf/wizard/WizardSteps", "cloudera/common/Humanize"],
    function($, WizardBase, WizardSteps, Humanize) {

  function DisableHAWizard(options) {
    this.wizard = new WizardBase(options, DisableHAWizard.steps(options));
  }

  DisableHAWizard.steps = function(options) {
    var after = WizardSteps.commandSteps(options);
    var ids = options.stepIds;
    var i = 0;
    var steps = {};
    steps[ids[i++]] = WizardSteps.roleAssignment({
      title: i18n.t("ui.wizard.assignRoles"),
      url: options.roleAssignmentsUrl,
      choice: {
        name: "roleIdForMaster",
        label: i18n.t("ui.wizard.keepMaster", Humanize.roleType(options.roleType)),
        items: $.map(options.masters || [], function(role) {
          return { id: role.id, displayName: role.displayName + " (" + role.hostName + ")" };
        }),
        value: options.masters && options.masters.length ? options.masters[0].id : null
      }
    });
    if (options.needsReview) {
      steps[ids[i++]] = after.checkReview;
      steps[ids[i++]] = after.review;
    }
    steps[ids[i++]] = after.command;
    steps[ids[i++]] = after.details;
    steps[ids[i++]] = after.cleanUp;
    return steps;
  };

  return DisableHAWizard;
});
