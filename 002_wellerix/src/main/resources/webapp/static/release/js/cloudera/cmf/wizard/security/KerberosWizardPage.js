/*
 * The Kerberos wizard (KerberosWizardController's page; parameters: the settings of its steps,
 * the cluster and its urls): for a global setup the settings of the welcome, the KDC and the
 * krb5.conf (saved through their apiUrl), then the account that manages the KDC's principals
 * (adminCredentialsUrl runs ImportCredentials), and for a cluster (not doImportOnly) the
 * DataNode ports (configPortsUrl runs EnableKerberos), each command with its progress.
 */
define("cloudera/cmf/wizard/security/KerberosWizardPage", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps"],
    function($, ko, WizardBase, WizardSteps) {

  var CONTENTS = {
    credentialsStep: '<h2 data-bind="text: title"></h2><div class="well form-horizontal">' +
      '<label>' + '<span data-bind="text: i18n.t(\'ui.wizard.kerberos.username\')"></span> ' +
      '<input type="text" data-bind="textInput: username"></label>' +
      '<label><span data-bind="text: i18n.t(\'ui.wizard.kerberos.password\')"></span> ' +
      '<input type="password" data-bind="textInput: password"></label></div>',
    portsStep: '<h2 data-bind="text: title"></h2><div class="well form-horizontal">' +
      '<label><span data-bind="text: i18n.t(\'ui.wizard.kerberos.transceiverPort\')"></span> ' +
      '<input type="text" data-bind="textInput: datanodeTranceiverPort"></label>' +
      '<label><span data-bind="text: i18n.t(\'ui.wizard.kerberos.webPort\')"></span> ' +
      '<input type="text" data-bind="textInput: datanodeWebPort"></label>' +
      '<label class="checkbox"><input type="checkbox" data-bind="checked: startClusterAfter"> ' +
      '<span data-bind="text: i18n.t(\'ui.wizard.kerberos.startCluster\')"></span></label></div>'
  };

  var CONFIG = '<!-- ko component: { name: \'cmf-wizard-common-generic-config-step\', ' +
      'params: options.params } --><!-- /ko -->';
  var COMMAND = '<!-- ko template: { name: \'tmpl-command-wizard-content\', data: viewModel } -->' +
      '<!-- /ko -->';

  function KerberosWizardPage(parameters) {
    this.parameters = parameters;
  }

  KerberosWizardPage.prototype.render = function() {
    var p = this.parameters;
    var importCommandId = null;
    var enableCommandId = null;
    var global = p.doGlobalSetup && !p.doImportOnly;
    var forCluster = !!p.cluster && !p.doImportOnly;
    var stepIds = ["welcomeStep", "kdcStep", "krb5Step", "credentialsStep", "importStep",
        "portsStep", "enableStep", "finishStep"];
    var contents = $.extend({ welcomeStep: CONFIG, kdcStep: CONFIG, krb5Step: CONFIG,
        importStep: COMMAND, enableStep: COMMAND,
        finishStep: '<h2 data-bind="text: title"></h2><p data-bind="text: detail"></p>' }, CONTENTS);

    var steps = {};
    steps.welcomeStep = WizardSteps.genericConfig({ title: i18n.t("ui.wizard.kerberos.welcome"),
        responses: p.basicMetadata });
    steps.kdcStep = WizardSteps.genericConfig({ title: i18n.t("ui.wizard.kerberos.kdc"),
        responses: p.kdcConfMetadata });
    steps.krb5Step = WizardSteps.genericConfig({ title: i18n.t("ui.wizard.kerberos.krb5"),
        responses: p.krb5ConfMetadata });
    $.each([steps.welcomeStep, steps.kdcStep, steps.krb5Step], function(i, step) {
      step.skip = function() { return !global; };
    });
    if (p.badHostNames && p.badHostNames.length) {
      steps.welcomeStep.warning = i18n.t("ui.wizard.kerberos.badHostNames", p.badHostNames.join(", "));
    }

    var credentials = {
      title: i18n.t("ui.wizard.kerberos.credentials"),
      username: ko.observable(""),
      password: ko.observable("")
    };
    credentials.enableContinue = ko.pureComputed(function() {
      return !!credentials.username() && !!credentials.password();
    });
    credentials.leave = function() {
      return WizardBase.post(p.adminCredentialsUrl, { username: credentials.username(),
          password: credentials.password() }).done(function(id) {
        importCommandId = id;
      });
    };
    steps.credentialsStep = credentials;
    steps.importStep = WizardSteps.command({ title: i18n.t("ui.wizard.kerberos.import"),
        commandId: function() { return importCommandId; } });
    steps.importStep.noBack = false;

    var ports = {
      title: i18n.t("ui.wizard.kerberos.ports"),
      datanodeTranceiverPort: ko.observable(String(p.defaultDatanodeTranceiverPort)),
      datanodeWebPort: ko.observable(String(p.defaultDatanodeWebPort)),
      startClusterAfter: ko.observable(true),
      skip: function() { return !forCluster; }
    };
    ports.leave = function() {
      return WizardBase.post(p.configPortsUrl, { datanodeTranceiverPort: ports.datanodeTranceiverPort(),
          datanodeWebPort: ports.datanodeWebPort(), startClusterAfter: ports.startClusterAfter() })
          .done(function(id) {
            enableCommandId = id;
          });
    };
    steps.portsStep = ports;
    steps.enableStep = WizardSteps.command({ title: i18n.t("ui.wizard.kerberos.enable"),
        commandId: function() { return enableCommandId; } });
    steps.enableStep.skip = ports.skip;
    steps.finishStep = WizardSteps.text(i18n.t("ui.wizard.summary"), i18n.t("ui.wizard.kerberos.done"));
    steps.finishStep.noBack = true;

    WizardBase.renderFrame("#" + p.id, i18n.t("ui.wizard.kerberos.title"), stepIds, contents);
    this.wizard = new WizardBase({ stepIds: stepIds, exitUrl: p.returnUrl }, steps);
  };

  return KerberosWizardPage;
});
