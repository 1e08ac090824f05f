/*
 * The HDFS enable-high-availability wizard (hdfs/EnableHAWizardPage): the name of the new
 * nameservice when the NameNode has none (posted with the role assignments' url), the hosts of
 * the standby NameNode and the JournalNodes, then the steps of the generic wizard, and the
 * server's final notes. The review step also shows, above the server's table, the directories
 * that the new roles take from their role groups (the review refuses them empty), as the
 * service's configuration search answers them; Continue saves the changed ones first.
 */
define("cloudera/cmf/wizard/service/hdfs/EnableHAWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps",
    "cloudera/cmf/wizard/service/EnableHAWizard"],
    function($, ko, WizardBase, WizardSteps, GenericEnableHAWizard) {

  var SETTINGS = ["dfs_name_dir_list", "dfs_journalnode_edits_dir"];

  function EnableHAWizard(options) {
    var steps = GenericEnableHAWizard.steps(options, {});
    var review = steps.reviewStep;
    var settingsOptions = { title: i18n.t("ui.wizard.requiredSettings") };
    var settings = WizardSteps.genericConfig(settingsOptions);
    review.settings = settings;
    review.enter = function() {
      return $.when.apply($, $.map(SETTINGS, function(name) {
        return WizardBase.get("../searchConfig/metadata.json", { q: name });
      })).then(function() {
        settingsOptions.responses = $.makeArray(arguments);
        return settings.enter();
      });
    };
    var update = review.leave;
    review.leave = function(wizard) {
      return settings.leave().then(function() {
        return update(wizard);
      });
    };
    $("#reviewStep form.cmfConfig").before('<div data-bind="component: ' +
        '{ name: \'cmf-wizard-common-generic-config-step\', params: settings }"></div>');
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
