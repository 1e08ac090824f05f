/*
 * The wizard after the server's upgrade (UpgradeCMWizard, options: UpgradeCMWizardOptions): the
 * steps of adding the management service when there is none (AddServiceWizard's) and of adding
 * the role types it lacks (AddRoleWizard's); when asked (needsReview) its databases and the
 * review of its settings (reviewUrl, updateUrl); then the cluster-wide credentials, and with the
 * user's confirmation the restart of the management service and its progress; the finish.
 */
define("cloudera/cmf/wizard/service/UpgradeCMWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps",
    "cloudera/cmf/wizard/common/CommandSteps", "cloudera/cmf/wizard/service/AddServiceWizard",
    "cloudera/cmf/wizard/service/AddRoleWizard"],
    function($, ko, WizardBase, WizardSteps, CommandSteps, AddServiceWizard, AddRoleWizard) {

  function UpgradeCMWizard(options) {
    var steps = {};
    var stepIds = [];
    $.each(options.services || [], function(i, service) {
      $.extend(steps, new AddServiceWizard(service, true).steps);
      stepIds = stepIds.concat(service.stepIds);
    });
    $.each(options.roles || [], function(i, role) {
      $.extend(steps, new AddRoleWizard(role, true).steps);
      stepIds = stepIds.concat(role.stepIds);
    });

    var db = WizardSteps.dbTestConn({ title: i18n.t("ui.wizard.databaseSetup"),
        url: options.checkDbTestConnUrl });
    var review = WizardSteps.reviewForm({ title: i18n.t("ui.wizard.reviewChanges"),
        reviewUrl: options.reviewUrl, updateUrl: options.updateUrl });
    var confirm = { title: i18n.t("ui.wizard.upgradeCM.restart"), confirmed: ko.observable(false) };
    var restart = CommandSteps.pair(i18n.t("ui.wizard.upgradeCM.restart"), function() {
      return CommandSteps.api("cm/service/commands/restart");
    });
    // Without the confirmation the management service is not restarted.
    restart.run.skip = restart.follow.skip = function() {
      return !confirm.confirmed();
    };
    $.extend(steps, {
      mgmtCheckDbSetupStep: db.check,
      mgmtShowDbSetupStep: db,
      reviewUpgradeConfigStep: review.check,
      updateUpgradeConfigStep: review,
      generateCredentials: WizardSteps.hidden(function() {
        return WizardBase.post(options.generateCredentialsUrl);
      }),
      confirmRestartMgmtStep: confirm,
      restartMgmtStep: restart.run,
      restartMgmtCommandDetailsStep: restart.follow,
      upgradeCMFinish: { title: i18n.t("ui.wizard.summary"), noBack: true }
    });
    this.wizard = new WizardBase($.extend({}, options, { stepIds: stepIds.concat(options.stepIds) }),
        steps);
  }

  return UpgradeCMWizard;
});
