/*
 * The ACL step of the KMS and Key Trustee wizards (KmsAclsController's component; parameters:
 * texts, rcgInfos, generateACLUrl, hdfsUser, hdfsGroup): the key administrator's user and group,
 * the ACL file that generateACLUrl makes of them (editable), and on Continue that file as the
 * kms-acls.xml setting of each KMS role group (through the API). It runs in an ajax step.
 */
define("cloudera/cmf/wizard/service/acls/SetupACLStepPage", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardSteps", "cloudera/cmf/wizard/WizardBase"],
    function($, ko, WizardSteps, WizardBase) {

  var TEMPLATE = '<!-- ko foreach: texts --><p data-bind="html: $data"></p><!-- /ko -->' +
      '<div class="well form-inline"><label><span data-bind="text: i18n.t(\'ui.wizard.acls.user\')"></span> ' +
      '<input type="text" data-bind="textInput: keyAdminUser"></label> ' +
      '<label><span data-bind="text: i18n.t(\'ui.wizard.acls.group\')"></span> ' +
      '<input type="text" data-bind="textInput: keyAdminGroup"></label> ' +
      '<button class="btn" data-bind="click: generate, text: i18n.t(\'ui.wizard.acls.generate\')"></button></div>' +
      '<textarea class="input-block-level" rows="20" data-bind="textInput: xml"></textarea>';

  function SetupACLStepPage(parameters) {
    var self = this;
    var step = WizardSteps.current;
    self.parameters = parameters;
    self.texts = parameters.texts || [];
    self.keyAdminUser = ko.observable(parameters.hdfsUser || "");
    self.keyAdminGroup = ko.observable(parameters.hdfsGroup || "");
    self.xml = ko.observable("");
    self.generate = function() {
      WizardBase.get(parameters.generateACLUrl, { keyAdminUser: self.keyAdminUser(),
          keyAdminGroup: self.keyAdminGroup() }).done(function(xml) {
        self.xml(xml);
      });
    };
    if (step) {
      self.xml.subscribe(function(xml) {
        step.enableContinue(!!xml);
      });
      step.onContinue = function() {
        return $.when.apply($, $.map(parameters.rcgInfos || [], function(rcg) {
          return $.ajax({
            url: "/api/v19/clusters/" + encodeURIComponent(rcg.clusterName) + "/services/" +
                encodeURIComponent(rcg.serviceName) + "/roleConfigGroups/" + encodeURIComponent(rcg.name) +
                "/config",
            type: "PUT", contentType: "application/json",
            data: JSON.stringify({ items: [{ name: "kms-acls.xml_role_safety_valve", value: self.xml() }] })
          });
        }));
      };
    }
  }

  SetupACLStepPage.prototype.render = function() {
    var $el = $("#" + this.parameters.id).html(TEMPLATE);
    ko.applyBindings(this, $el[0]);
    this.generate();
  };

  return SetupACLStepPage;
});
