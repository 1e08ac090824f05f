/*
 * The express wizard's second part (ExpressAddServicesWizard, options.stepIds in the template's
 * order): the services of the new cluster (a package of packageServices, or the chosen ones of
 * services; POST selectServicesUrl), their role assignments, the databases they need, the update
 * that creates them (their service ids), the settings they require and the review of their
 * settings, Kerberos when the cluster can have it (canEnableKerberos: its DataNode ports and the
 * command of configPortsUrl), the first run, the clean-up of the wizard's state and the finish.
 */
define("cloudera/cmf/wizard/express/ExpressAddServicesWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps"],
    function($, ko, WizardBase, WizardSteps) {

  WizardSteps.register(["cmf-wizard-select-services-step"],
      '<h2 data-bind="text: title"></h2>' +
      '<!-- ko foreach: packages --><div class="radio"><label>' +
      '<input type="radio" name="package" ' +
      'data-bind="checkedValue: name, checked: $parent.chosen">' +
      ' <strong data-bind="text: label"></strong> ' +
      '<span class="muted" data-bind="text: services">' +
      '</span></label></div><!-- /ko -->' +
      '<div class="well" data-bind="visible: chosen() === \'CUSTOM\'">' +
      '<!-- ko foreach: services -->' +
      '<label class="checkbox"><input type="checkbox" data-bind="checkedValue: serviceType, ' +
      'checked: $parent.customTypes"> <strong data-bind="text: displayName"></strong> ' +
      '<span class="muted" data-bind="text: description"></span></label><!-- /ko --></div>' +
      '<label class="checkbox" data-bind="visible: canAddMgmtService"><input type="checkbox" ' +
      'data-bind="checked: addMgmt"> ' +
      '<span data-bind="text: i18n.t(\'ui.wizard.addMgmtService\')"></span></label>');

  WizardSteps.register(["cmf-wizard-security-kerberos-config"],
      '<h2 data-bind="text: title"></h2><div class="well form-horizontal">' +
      '<label class="checkbox">' +
      '<input type="checkbox" data-bind="checked: enable, disable: must"> ' +
      '<span data-bind="text: i18n.t(\'ui.wizard.kerberos.enable\')"></span></label>' +
      '<label><span data-bind="text: i18n.t(\'ui.wizard.kerberos.transceiverPort\')"></span> ' +
      '<input type="text" data-bind="textInput: datanodeTranceiverPort"></label>' +
      '<label><span data-bind="text: i18n.t(\'ui.wizard.kerberos.webPort\')"></span> ' +
      '<input type="text" data-bind="textInput: datanodeWebPort"></label></div>');

  WizardSteps.register(["cmf-wizard-express-add-services-finish-step"],
      '<h2 data-bind="text: title"></h2><p data-bind="text: detail"></p>');

  function ExpressAddServicesWizard(options) {
    var serviceIds = [];
    var commandId = null;
    var firstRunSupported = true;
    var displayNames = {};
    $.each(options.services || [], function(i, service) {
      displayNames[service.serviceType] = service.displayName;
    });

    var select = {
      title: i18n.t("ui.wizard.selectServices"),
      packages: ko.observableArray(),
      chosen: ko.observable("CUSTOM"),
      services: $.grep(options.services || [], function(s) { return s.serviceType !== "MGMT"; }),
      customTypes: ko.observableArray(),
      canAddMgmtService: options.canAddMgmtService,
      addMgmt: ko.observable(false)
    };
    select.enter = function() {
      if (select.packages().length) {
        return null;
      }
      var major = Number(String(options.cluster.version).split(".")[0]);
      return $.getJSON(options.getServicePackagesUrl).then(function(data) {
        var labels = {};
        $.each(data.servicesPackageEntries || [], function(i, entry) {
          if ((entry.cdhVersion === major || entry.cdhVersion === 0) &&
              entry.clusterType === options.cluster.type) {
            labels[entry.packageString] = entry.packageLabel || entry.packageString;
          }
        });
        var packages = $.map(options.packageServices || {}, function(types, name) {
          return { name: name, label: labels[name] || name, services: $.map(types, function(type) {
            return displayNames[type] || type;
          }).join(", ") };
        });
        packages.push({ name: "CUSTOM", label: labels.CUSTOM || "CUSTOM", services: "" });
        select.packages(packages);
      }, function(xhr) {
        return $.Deferred().reject(xhr.statusText).promise();
      });
    };
    select.leave = function() {
      var types = select.chosen() === "CUSTOM" ? select.customTypes().slice() : [];
      if (select.chosen() === "CUSTOM" && !types.length) {
        return $.Deferred().reject(i18n.t("ui.wizard.noServiceSelected")).promise();
      }
      if (select.addMgmt()) {
        types.push("MGMT");
      }
      return WizardBase.post(options.selectServicesUrl, { "package": select.chosen(),
          serviceType: types });
    };

    var db = WizardSteps.dbTestConn({ title: i18n.t("ui.wizard.databaseSetup"),
        url: options.checkDbTestConnUrl });
    // The Kerberos of a cluster that can have it (a KDC is set up): its DataNode ports, then the
    // command that configPortsUrl starts.
    var kerberosCommandId = null;
    // (Left out of the sidebar when passed over.)
    var kerberos = {
      title: options.canEnableKerberos ? i18n.t("ui.wizard.kerberos.title") : "",
      enable: ko.observable(!!options.mustEnableKerberos),
      must: !!options.mustEnableKerberos,
      datanodeTranceiverPort: ko.observable(String(options.defaultDatanodeTranceiverPort)),
      datanodeWebPort: ko.observable(String(options.defaultDatanodeWebPort)),
      skip: function() { return !options.canEnableKerberos; }
    };
    kerberos.leave = function() {
      kerberosCommandId = null;
      return !kerberos.enable() || WizardBase.post(options.configPortsUrl, {
        datanodeTranceiverPort: kerberos.datanodeTranceiverPort(),
        datanodeWebPort: kerberos.datanodeWebPort(), startClusterAfter: false
      }).done(function(id) {
        kerberosCommandId = id;
      });
    };
    var kerberosCommand = WizardSteps.command({
        title: kerberos.title && i18n.t("ui.wizard.kerberos.enable"),
        commandId: function() { return kerberosCommandId; } });
    kerberosCommand.skip = function() {
      return !kerberosCommandId;
    };
    var query = function() {
      return { serviceId: serviceIds };
    };
    var command = WizardSteps.command({ title: i18n.t("ui.wizard.firstRun"),
        commandId: function() { return commandId; } });
    command.skip = function() {
      return !firstRunSupported;
    };

    var steps = {
      selectServicesStep: select,
      roleAssignmentsStep: WizardSteps.roleAssignment({ title: i18n.t("ui.wizard.assignRoles"),
          url: options.roleAssignmentsUrl }),
      checkDbTestConnStep: db.check,
      showDbTestConnStep: db,
      // The update creates the services (ReviewAndAddServicesResult: their ids).
      checkReviewStep: WizardSteps.hidden(function() {
        return $.post(options.updateUrl).then(function(html) {
          serviceIds = WizardSteps.createdServiceIds(html);
          return serviceIds ? true :
              $.Deferred().reject($("<div></div>").html(html).text()).promise();
        }, function(xhr) {
          return $.Deferred().reject(xhr.statusText).promise();
        });
      }),
      reviewRequiredStep: WizardSteps.genericConfig({ title: i18n.t("ui.wizard.requiredSettings"),
          url: options.reviewRequiredConfigUrl, query: query }),
      reviewStep: WizardSteps.genericConfig({ title: i18n.t("ui.wizard.reviewChanges"),
          url: options.reviewConfigUrl, query: query }),
      kerberosConfigStep: kerberos,
      kerberosCommandDetailsStep: kerberosCommand,
      firstRunStep: WizardSteps.hidden(function() {
        return WizardBase.post(options.firstRunUrl, { serviceId: serviceIds }).done(function(data) {
          commandId = data.commandId;
          firstRunSupported = data.isSupported;
        });
      }),
      commandDetailsStep: command,
      cleanUpStep: WizardSteps.hidden(function() {
        return WizardBase.post(options.cleanUpUrl);
      }),
      finishStep: $.extend(WizardSteps.text(i18n.t("ui.wizard.summary"),
          i18n.t("ui.wizard.clusterReady", options.cluster.name)), { noBack: true })
    };
    steps.reviewRequiredStep.noBack = true;
    this.wizard = new WizardBase(options, steps);
  }

  return ExpressAddServicesWizard;
});
