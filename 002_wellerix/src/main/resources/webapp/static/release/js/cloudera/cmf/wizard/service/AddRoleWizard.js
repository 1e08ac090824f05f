/*
 * The add-role wizard (AddRoleWizardPage, options: AddRoleWizardOptions): the hosts of the new
 * role instances, the databases they need, the update that creates them, the review of their
 * role groups' settings and the clean-up of the wizard's state; the extra steps (AjaxStepInfo)
 * in their places. It ends on the service's page (exitUrl).
 */
define("cloudera/cmf/wizard/service/AddRoleWizard", ["jquery", "cloudera/cmf/wizard/WizardBase",
    "cloudera/cmf/wizard/WizardSteps"], function($, WizardBase, WizardSteps) {

  function AddRoleWizard(options, embedded) {
    var steps = {};
    var db = WizardSteps.dbTestConn({ title: i18n.t("ui.wizard.databaseSetup"),
        url: options.checkDbTestConnUrl });
    var review = WizardSteps.genericConfig({ title: i18n.t("ui.wizard.reviewChanges"),
        url: options.reviewConfigUrl });
    review.noBack = true;

    steps.roleAssignmentsStep = WizardSteps.roleAssignment({
      title: i18n.t("ui.wizard.assignRoles"), url: options.roleAssignmentsUrl });
    steps.checkDbTestConnStep = db.check;
    steps.showDbTestConnStep = db;
    steps.checkReviewStep = WizardSteps.update(options.updateUrl);
    steps.reviewStep = review;
    steps.cleanUpStep = WizardSteps.hidden(function() {
      return WizardBase.post(options.cleanUpUrl);
    });
    WizardSteps.addAjaxSteps(steps, options, [["initialSteps", "initialAjaxStep"],
        ["preConfigSteps", "ajaxStep"], ["postSteps", "postAjaxStep"]]);

    // embedded: only the steps, for a wizard that holds them among its own (UpgradeCMWizard).
    this.steps = steps;
    if (!embedded) {
      this.wizard = new WizardBase(options, steps);
    }
  }

  return AddRoleWizard;
});
