/*
 * The add-service wizard (AddServiceWizardPage, options: AddServiceWizardOptions with the finish
 * step's id appended): the dependencies of the new service, its role assignments, the databases,
 * the update that creates it (its service ids), the review of its settings, its first run and the
 * clean-up of the wizard's state; the extra steps of a service type (AjaxStepInfo) in their places.
 */
define("cloudera/cmf/wizard/service/AddServiceWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps"],
    function($, ko, WizardBase, WizardSteps) {

  WizardSteps.register(["cmf-wizard-service-select-dependencies-step"],
      '<h2 data-bind="text: title"></h2>' +
      '<p data-bind="visible: !candidates().length, text: i18n.t(\'ui.wizard.noDependencies\')"></p>' +
      '<!-- ko foreach: candidates --><label class="radio">' +
      '<input type="radio" name="dependencies" data-bind="checkedValue: names, checked: $parent.chosen">' +
      ' <span data-bind="text: label"></span></label><!-- /ko -->');

  function AddServiceWizard(options, embedded) {
    var serviceIds = [];
    var commandId = null;
    var firstRunSupported = true;
    var steps = {};

    var dependencies = {
      title: i18n.t("ui.wizard.selectDependencies"),
      candidates: ko.observableArray(),
      chosen: ko.observable("")
    };
    dependencies.enter = function() {
      return WizardBase.get(options.selectDependenciesUrl, { serviceType: options.serviceType })
          .done(function(data) {
            dependencies.candidates($.map(data.candidates || [], function(candidate) {
              var services = $.map(candidate, function(service) { return service; });
              return {
                names: $.map(services, function(s) { return s.serviceName; }).join(" "),
                label: $.map(services, function(s) { return s.displayName; }).join(", ")
              };
            }));
            // The candidate with the most services is chosen first.
            $.each(dependencies.candidates(), function(i, candidate) {
              if (!dependencies.chosen() || candidate.names.split(" ").length >
                  dependencies.chosen().split(" ").length) {
                dependencies.chosen(candidate.names);
              }
            });
          });
    };
    dependencies.leave = function() {
      return WizardBase.post(options.selectDependenciesUrl, { dependencies: dependencies.chosen() });
    };

    var db = WizardSteps.dbTestConn({ title: i18n.t("ui.wizard.databaseSetup"),
        url: options.checkDbTestConnUrl });

    steps.selectServiceTypeStep = { hidden: true };
    steps.selectDependenciesStep = dependencies;
    steps.roleAssignmentsStep = WizardSteps.roleAssignment({
      title: i18n.t("ui.wizard.assignRoles"), url: options.roleAssignmentsUrl });
    steps.checkDbTestConnStep = db.check;
    steps.showDbTestConnStep = db;
    steps.checkReviewStep = WizardSteps.update(options.updateUrl, function(ids) {
      serviceIds = ids;
    });
    steps.reviewStep = WizardSteps.genericConfig({
      title: i18n.t("ui.wizard.reviewChanges"), url: options.reviewConfigUrl,
      query: function() { return { serviceId: serviceIds[0] }; } });
    steps.reviewStep.noBack = true;
    steps.firstRunStep = WizardSteps.hidden(function() {
      return WizardBase.post(options.firstRunUrl, { serviceId: serviceIds }).done(function(data) {
        commandId = data.commandId;
        firstRunSupported = data.isSupported;
      });
    });
    var command = WizardSteps.command({ title: i18n.t("ui.wizard.firstRun"),
        commandId: function() { return commandId; } });
    command.skip = function() {
      return !firstRunSupported;
    };
    steps.commandDetailsStep = command;
    steps.cleanUpStep = WizardSteps.hidden(function() {
      return WizardBase.post(options.cleanUpUrl);
    });
    steps.finishStep = WizardSteps.text(options.finishStepTitle || i18n.t("ui.wizard.summary"),
        options.finishStepDetail || i18n.t("ui.wizard.serviceAdded"), options.finishStepNote);

    // The extra steps are asked with the service type, and the new service once it is made.
    WizardSteps.addAjaxSteps(steps, options, [["initialSteps", "initialAjaxStep"],
        ["postRoleAssignmentSteps", "postRoleAssignmentAjaxStep"], ["preConfigSteps", "ajaxStep"],
        ["postSteps", "postAjaxStep"]], "", function() {
          return $.extend({ serviceType: options.serviceType },
              serviceIds.length ? { serviceId: serviceIds[0] } : {});
        });

    // embedded: only the steps, for a wizard that holds them among its own (UpgradeCMWizard).
    this.steps = steps;
    if (!embedded) {
      this.wizard = new WizardBase(options, steps);
    }
  }

  return AddServiceWizard;
});
