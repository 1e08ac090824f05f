/*
 * The migrate-roles wizard of an HDFS service (MigrateRolesWizardController's page; parameters:
 * clusterName, serviceName, serviceDisplayName, errors, returnUrl): the host the roles leave and
 * which of its roles of the service, the host they go to, then the host's MigrateRoles command
 * (POST /api/v19/hosts/{hostId}/commands/migrateRoles) with its progress. With errors (a
 * federated or non-HA service) it shows them and goes no further.
 */
define("cloudera/cmf/wizard/service/migrateRoles/MigrateRolesWizardPage", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps",
    "cloudera/cmf/wizard/common/CommandSteps"], function($, ko, WizardBase, WizardSteps, CommandSteps) {

  var HOST_SELECT = '<select data-bind="options: hosts, optionsText: \'hostname\', ' +
      'optionsValue: \'hostId\', value: host, optionsCaption: \'\'"></select>';
  var CONTENTS = {
    sourceStep: '<h2 data-bind="text: title"></h2>' +
      '<!-- ko foreach: errors --><div class="alert alert-error" data-bind="html: $data"></div><!-- /ko -->' +
      '<div class="well" data-bind="visible: !errors.length"><label data-bind="text: i18n.t(\'ui.wizard.migrateRoles.source\')"></label>' +
      HOST_SELECT + '<!-- ko foreach: roles --><label class="checkbox"><input type="checkbox" ' +
      'data-bind="checked: selected"> <span data-bind="text: name"></span></label><!-- /ko --></div>',
    destinationStep: '<h2 data-bind="text: title"></h2><div class="well">' +
      '<label data-bind="text: i18n.t(\'ui.wizard.migrateRoles.destination\')"></label>' + HOST_SELECT +
      '<label class="checkbox"><input type="checkbox" data-bind="checked: clearStaleRoleData"> ' +
      '<span data-bind="text: i18n.t(\'ui.wizard.migrateRoles.clearStaleRoleData\')"></span></label></div>',
    commandStep: '<!-- ko template: { name: \'tmpl-command-wizard-content\', data: viewModel } --><!-- /ko -->',
    finishStep: '<h2 data-bind="text: title"></h2><p data-bind="text: detail"></p>'
  };

  function MigrateRolesWizardPage(parameters) {
    this.parameters = parameters;
  }

  MigrateRolesWizardPage.prototype.render = function() {
    var p = this.parameters;
    var api = "/api/v19/clusters/" + encodeURIComponent(p.clusterName);
    var commandId = null;
    var allRoles = [];
    var source = {
      title: i18n.t("ui.wizard.migrateRoles.sourceTitle"),
      errors: p.errors || [],
      hosts: ko.observableArray(),
      host: ko.observable(),
      roles: ko.observableArray()
    };
    var destination = {
      title: i18n.t("ui.wizard.migrateRoles.destinationTitle"),
      hosts: ko.observableArray(),
      host: ko.observable(),
      clearStaleRoleData: ko.observable(false)
    };
    source.enter = function() {
      if (source.errors.length || source.hosts().length) {
        return null;
      }
      return $.when($.getJSON(api + "/hosts"),
          $.getJSON(api + "/services/" + encodeURIComponent(p.serviceName) + "/roles"))
          .done(function(hosts, roles) {
            allRoles = roles[0].items;
            source.hosts(hosts[0].items);
          });
    };
    source.host.subscribe(function(hostId) {
      source.roles($.map(allRoles, function(role) {
        return role.hostRef.hostId === hostId ? { name: role.name, selected: ko.observable(true) } : null;
      }));
    });
    var chosenRoles = function() {
      return $.map(source.roles(), function(role) { return role.selected() ? role.name : null; });
    };
    source.enableContinue = ko.pureComputed(function() {
      return !source.errors.length && chosenRoles().length > 0;
    });
    destination.enter = function() {
      destination.hosts($.grep(source.hosts(), function(host) { return host.hostId !== source.host(); }));
    };
    destination.enableContinue = ko.pureComputed(function() {
      return !!destination.host();
    });
    destination.leave = function() {
      return CommandSteps.api("hosts/" + encodeURIComponent(source.host()) + "/commands/migrateRoles", {
        roleNamesToMigrate: chosenRoles(), destinationHostId: destination.host(),
        clearStaleRoleData: destination.clearStaleRoleData()
      }).done(function(command) {
        commandId = command.id;
      });
    };
    var stepIds = ["sourceStep", "destinationStep", "commandStep", "finishStep"];
    var steps = {
      sourceStep: source,
      destinationStep: destination,
      commandStep: WizardSteps.command({ title: i18n.t("ui.wizard.commandDetails"),
          commandId: function() { return commandId; } }),
      finishStep: WizardSteps.text(i18n.t("ui.wizard.summary"), i18n.t("ui.wizard.migrateRoles.done"))
    };
    WizardBase.renderFrame("#" + p.id, i18n.t("ui.wizard.migrateRoles.title", p.serviceDisplayName),
        stepIds, CONTENTS);
    this.wizard = new WizardBase({ stepIds: stepIds, exitUrl: p.returnUrl }, steps);
  };

  return MigrateRolesWizardPage;
});
