/*
 * The HDFS add-nameservice wizard (AddNameserviceWizardPage): the new nameservice's name and
 * mount points (nameserviceForm, posted as nameserviceJson with the role assignments' url), the
 * hosts of its NameNodes, then the review, command and clean-up of the enable-HA wizard.
 */
define("cloudera/cmf/wizard/service/hdfs/AddNameserviceWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/service/EnableHAWizard"],
    function($, ko, WizardBase, EnableHAWizard) {

  function AddNameserviceWizard(options) {
    var steps = EnableHAWizard.steps(options, {});
    var mountPoints = ko.observableArray();
    mountPoints.insertAfter = function(item) {
      mountPoints.splice(mountPoints.indexOf(item) + 1, 0, { value: ko.observable("") });
    };
    mountPoints.removeItem = function(item) {
      mountPoints.remove(item);
    };
    var form = {
      isAddMode: true,
      nameserviceName: ko.observable(options.newNameserviceDefaultName || ""),
      _mountPoints: mountPoints
    };
    form.isNameserviceValid = ko.pureComputed(function() {
      return /^[a-zA-Z0-9-]+$/.test(form.nameserviceName());
    });
    steps.nameserviceNameStep = {
      title: i18n.t("ui.wizard.nameservice"),
      nameserviceForm: form,
      enableContinue: form.isNameserviceValid,
      leave: function() {
        return WizardBase.post(options.roleAssignmentsUrl, { nameserviceJson: JSON.stringify({
          name: form.nameserviceName(),
          mountPoints: $.map(mountPoints(), function(point) { return point.value() || null; })
        }) });
      }
    };
    steps.roleAssignmentStep.title = options.roleAssignmentsTitle || steps.roleAssignmentStep.title;
    this.wizard = new WizardBase(options, steps);
  }

  return AddNameserviceWizard;
});
