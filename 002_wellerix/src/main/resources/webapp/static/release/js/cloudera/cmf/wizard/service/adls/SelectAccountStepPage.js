/*
 * The account step of the object store wizards (AbstractObjectStoreWizardController's
 * renderSelectAccountStep; parameters: cluster, hasAuthority, clusterName, categoryName,
 * externalAccountsLink, allowedTypes): the accounts of the allowed types
 * (/api/v19/externalAccounts/type/{type}, named by the types of the category), one to choose;
 * Continue is enabled once one is chosen, and keeps it for the later steps. A user who may
 * configure accounts gets the link to the category's accounts page. It runs in an ajax step.
 *
 * The steps after it share through the session storage the account's type (ACCOUNT_TYPE) and the
 * settings of the new service (SETTINGS: {template name: value}, that the configure step saves);
 * setting(name, value) adds one.
 */
define("cloudera/cmf/wizard/service/adls/SelectAccountStepPage", ["jquery", "knockout",
    "cloudera/common/SessionStorage", "cloudera/cmf/wizard/WizardSteps",
    "wellerix/cmf/common/SimpleModal"], function($, ko, SessionStorage, WizardSteps, SimpleModal) {

  var TEMPLATE = '<p data-bind="text: i18n.t(\'ui.wizard.objstore.selectAccount\', cluster.displayName)"></p>' +
      '<!-- ko foreach: accounts --><label class="radio">' +
      '<input type="radio" name="account" data-bind="checkedValue: $data, checked: $parent.chosen"> ' +
      '<strong data-bind="text: displayName"></strong> <span data-bind="text: name"></span> ' +
      '<span class="muted" data-bind="text: typeDisplayName"></span></label><!-- /ko -->' +
      '<p class="muted" data-bind="visible: loaded() && !accounts().length, ' +
      'text: i18n.t(\'ui.wizard.objstore.noAccount\')"></p>' +
      '<p data-bind="visible: hasAuthority"><a target="_blank" data-bind="attr: { href: externalAccountsLink }, ' +
      'text: i18n.t(\'ui.wizard.objstore.addAccount\')"></a></p>';

  function SelectAccountStepPage(parameters) {
    var self = this;
    var step = WizardSteps.current;
    self.parameters = parameters;
    self.cluster = parameters.cluster || {};
    self.hasAuthority = parameters.hasAuthority;
    self.externalAccountsLink = parameters.externalAccountsLink;
    self.accounts = ko.observableArray();
    self.loaded = ko.observable(false);
    self.chosen = ko.observable(null);
    if (step) {
      self.chosen.subscribe(function(account) {
        step.enableContinue(!!account);
      });
      step.onContinue = function() {
        var account = self.chosen();
        SessionStorage.setItem(SelectAccountStepPage.ACCOUNT_TYPE, account.typeName);
        SessionStorage.setItem(SelectAccountStepPage.SETTINGS, { cloud_account: account.name });
        return true;
      };
    }
  }

  SelectAccountStepPage.ACCOUNT_TYPE = "cmf.wizard.objstore.accountType";
  SelectAccountStepPage.SETTINGS = "cmf.wizard.objstore.settings";

  SelectAccountStepPage.setting = function(name, value) {
    var settings = SessionStorage.getItem(SelectAccountStepPage.SETTINGS) || {};
    settings[name] = value;
    SessionStorage.setItem(SelectAccountStepPage.SETTINGS, settings);
  };

  SelectAccountStepPage.prototype.render = function() {
    var self = this;
    var $el = $("#" + self.parameters.id).html(TEMPLATE);
    ko.applyBindings(self, $el[0]);
    var types = SimpleModal.api("GET", "/externalAccounts/supportedTypes/" +
        encodeURIComponent(self.parameters.categoryName));
    var lists = $.map(self.parameters.allowedTypes || [], function(type) {
      return SimpleModal.api("GET", "/externalAccounts/type/" + encodeURIComponent(type));
    });
    // (each answer of $.when is the [data, status, xhr] of its call)
    $.when.apply($, [types].concat(lists)).done(function() {
      var answers = $.map(arguments, function(answer) {
        return [answer[0]];
      });
      var typeNames = {};
      $.each(answers[0].items || [], function(i, type) {
        typeNames[type.name] = type.displayName;
      });
      var accounts = [];
      $.each(answers.slice(1), function(i, list) {
        $.each(list.items || [], function(j, account) {
          accounts.push($.extend({ typeDisplayName: typeNames[account.typeName] || account.typeName },
              account));
        });
      });
      self.accounts(accounts);
      self.loaded(true);
    });
  };

  return SelectAccountStepPage;
});
