/*
 * The wizard that imports the MapReduce settings into YARN (YarnImportMRWizard): the welcome
 * step (the problems the server found, options.errors, which stop it), the import command
 * (the API's importMrConfigsIntoYarn) and its progress, the review of the settings it proposes
 * (the AcceptChangesTable of yarnReviewUrl, posted to yarnUpdateUrl), then the switch to YARN
 * (switchToMr2) and its progress.
 */
define("cloudera/cmf/wizard/service/YarnImportMRWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/common/CommandSteps"],
    function($, ko, WizardBase, CommandSteps) {

  function YarnImportMRWizard(options) {
    var service = options.yarnService.serviceName;
    var path = "clusters/" + encodeURIComponent(options.clusterName) + "/services/" +
        encodeURIComponent(service) + "/commands/";
    var url = function(template) {
      return template.replace("{serviceName}", encodeURIComponent(service));
    };
    var errors = ko.observableArray(options.errors || []);
    var importing = CommandSteps.pair(i18n.t("ui.wizard.yarnImportMR.import"), function() {
      return CommandSteps.api(path + "importMrConfigsIntoYarn");
    });
    var switching = CommandSteps.pair(i18n.t("ui.wizard.yarnImportMR.switch"), function() {
      return CommandSteps.api(path + "switchToMr2");
    });
    var review = { title: i18n.t("ui.wizard.reviewChanges"), isRunning: ko.observable(false) };
    var form = function() {
      return $("#yarnReviewStep form.cmfConfig");
    };
    review.enter = function() {
      review.isRunning(true);
      return $.get(url(options.yarnReviewUrl)).always(function() {
        review.isRunning(false);
      }).then(function(html) {
        form().html(html);
      }, function(xhr) {
        return $.Deferred().reject(xhr.statusText).promise();
      });
    };
    review.leave = function() {
      return WizardBase.post(url(options.yarnUpdateUrl), form().serialize());
    };
    // The import has run: no way back to it.
    review.noBack = true;

    this.wizard = new WizardBase(options, {
      yarnImportMRWelcomeStep: { title: i18n.t("ui.wizard.yarnImportMR.welcome"), errors: errors,
          enableContinue: ko.pureComputed(function() { return !errors().length; }) },
      yarnImportMRStep: importing.run,
      yarnImportMRDetailsStep: importing.follow,
      yarnReviewStep: review,
      yarnSwitchToMR2Step: switching.run,
      yarnSwitchCommandDetailsStep: switching.follow
    });
  }

  return YarnImportMRWizard;
});
