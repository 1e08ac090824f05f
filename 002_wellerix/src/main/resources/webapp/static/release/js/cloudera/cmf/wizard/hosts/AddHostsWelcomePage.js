/*
 * The first page of "Add hosts" (AddHostsWizardController.welcome, a SimplePage): where the new
 * hosts go, one of the clusters the user administers (parameters.clusters, clusterName chosen
 * first) or, for a global administrator, the managed hosts alone; Continue opens the add-hosts
 * wizard for that choice.
 */
define("cloudera/cmf/wizard/hosts/AddHostsWelcomePage", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase"], function($, ko, WizardBase) {

  var CONTENT =
      '<h2 data-bind="text: title"></h2>' +
      '<div class="radio" data-bind="visible: clusters.length"><label>' +
      '<input type="radio" name="addTo" value="cluster" data-bind="checked: addTo"> ' +
      '<span data-bind="text: i18n.t(\'ui.wizard.addHostsToCluster\')"></span></label> ' +
      '<select data-bind="options: clusters, optionsText: \'displayName\', optionsValue: \'id\', ' +
      'value: clusterId, enable: addTo() === \'cluster\'"></select></div>' +
      '<div class="radio" data-bind="visible: canAddToManager"><label>' +
      '<input type="radio" name="addTo" value="manager" data-bind="checked: addTo"> ' +
      '<span data-bind="text: i18n.t(\'ui.wizard.addHostsToManager\')"></span></label></div>' +
      '<p data-bind="visible: !clusters.length && !canAddToManager, ' +
      'text: i18n.t(\'ui.wizard.noClusterToAddHosts\')"></p>';

  function AddHostsWelcomePage(parameters) {
    this.parameters = parameters;
  }

  AddHostsWelcomePage.prototype.render = function() {
    var p = this.parameters;
    var clusters = p.clusters || [];
    var named = $.grep(clusters, function(c) { return c.name === p.clusterName; })[0];
    var welcome = {
      title: i18n.t("ui.wizard.addHosts"),
      clusters: clusters,
      canAddToManager: !!p.hasGlobalAdminAuthority,
      addTo: ko.observable(clusters.length ? "cluster" : "manager"),
      clusterId: ko.observable((named || clusters[0] || {}).id),
      continueLabel: i18n.t("ui.wizard.continue")
    };
    welcome.enableContinue = ko.pureComputed(function() {
      return welcome.addTo() === "manager" ? welcome.canAddToManager : !!welcome.clusterId();
    });
    WizardBase.renderFrame("#" + p.id, i18n.t("ui.wizard.addHosts"), ["welcomeStep"],
        { welcomeStep: CONTENT });
    var wizard = new WizardBase({ stepIds: ["welcomeStep"], exitUrl: "/cmf/hardware/hosts" },
        { welcomeStep: welcome });
    welcome.leave = function() {
      wizard.options.exitUrl = "/cmf/add-hosts-wizard/wizard" +
          (welcome.addTo() === "cluster" ? "?clusterId=" + welcome.clusterId() : "");
      return true;
    };
  };

  return AddHostsWelcomePage;
});
