/*
 * The auto-TLS wizard (AppController's page; parameters: isAutoTLSEnabled, rotateCA, returnUrl):
 * the SSH login to the hosts that the certificates are deployed with, whether all services take
 * TLS, then the GenerateCmca command (POST /api/v32/cm/commands/generateCmca) with its progress.
 * When auto-TLS is already on and no new CA is asked for, it says so and goes no further.
 */
define("cloudera/cmf/wizard/autoTLS/EnableAutoTLSWizardPage", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps"],
    function($, ko, WizardBase, WizardSteps) {

  function field(key, binding, type) {
    return '<label><span data-bind="text: i18n.t(\'ui.wizard.autoTLS.' + key + '\')"></span> ' +
        '<input type="' + (type || "text") + '" data-bind="textInput: ' + binding + '"></label>';
  }

  var CONTENTS = {
    credentialsStep: '<h2 data-bind="text: title"></h2>' +
      '<p class="alert" data-bind="visible: enabled, text: i18n.t(\'ui.wizard.autoTLS.enabled\')"></p>' +
      '<div class="well form-horizontal" data-bind="visible: !enabled">' +
      field("userName", "userName") + field("password", "password", "password") +
      '<label><span data-bind="text: i18n.t(\'ui.wizard.autoTLS.privateKey\')"></span> ' +
      '<textarea data-bind="textInput: privateKey"></textarea></label>' +
      field("passphrase", "passphrase", "password") + field("sshPort", "sshPort") +
      '<label class="checkbox"><input type="checkbox" data-bind="checked: configureAllServices"> ' +
      '<span data-bind="text: i18n.t(\'ui.wizard.autoTLS.configureAllServices\')"></span></label></div>',
    commandStep: '<!-- ko template: { name: \'tmpl-command-wizard-content\', data: viewModel } --><!-- /ko -->',
    finishStep: '<h2 data-bind="text: title"></h2><p data-bind="text: detail"></p>'
  };

  function EnableAutoTLSWizardPage(parameters) {
    this.parameters = parameters;
  }

  EnableAutoTLSWizardPage.prototype.render = function() {
    var p = this.parameters;
    var commandId = null;
    var login = {
      title: i18n.t("ui.wizard.autoTLS.credentials"),
      enabled: p.isAutoTLSEnabled && !p.rotateCA,
      userName: ko.observable("root"),
      password: ko.observable(""),
      privateKey: ko.observable(""),
      passphrase: ko.observable(""),
      sshPort: ko.observable("22"),
      configureAllServices: ko.observable(true)
    };
    login.enableContinue = ko.pureComputed(function() {
      return !login.enabled && !!login.userName() && !!(login.password() || login.privateKey());
    });
    login.leave = function() {
      var args = { userName: login.userName(), sshPort: Number(login.sshPort()),
          configureAllServices: login.configureAllServices() };
      $.each(["password", "privateKey", "passphrase"], function(i, name) {
        if (login[name]()) {
          args[name] = login[name]();
        }
      });
      return $.ajax({ url: "/api/v32/cm/commands/generateCmca", type: "POST",
          contentType: "application/json", data: JSON.stringify(args) }).then(function(command) {
        commandId = command.id;
      }, function(xhr) {
        return $.Deferred().reject(xhr.responseJSON && xhr.responseJSON.message || xhr.statusText);
      });
    };
    var stepIds = ["credentialsStep", "commandStep", "finishStep"];
    var steps = {
      credentialsStep: login,
      commandStep: WizardSteps.command({ title: i18n.t("ui.wizard.commandDetails"),
          commandId: function() { return commandId; } }),
      finishStep: WizardSteps.text(i18n.t("ui.wizard.summary"), i18n.t("ui.wizard.autoTLS.done"))
    };
    WizardBase.renderFrame("#" + p.id, i18n.t("ui.wizard.autoTLS.title"), stepIds, CONTENTS);
    this.wizard = new WizardBase({ stepIds: stepIds, exitUrl: p.returnUrl || "/cmf/home" }, steps);
  };

  return EnableAutoTLSWizardPage;
});
