/*
 * The add-hosts wizard (AddHostsWizard): the managed hosts to add (those that may join
 * options.clusterId), the host inspector, then with a cluster: the hosts join it (POST
 * joinClusterUrl), its cluster-wide client configuration (krb5.conf) goes to them when the page
 * offers it (deployKrb5Conf), a host template of the cluster may be applied to them (templatesUrl;
 * the API's applyHostTemplate), and the cluster's client configurations are deployed; each
 * command is followed to its end. Only the step divs that the page rendered are walked.
 */
define("cloudera/cmf/wizard/hosts/AddHostsWizard", ["jquery", "knockout",
    "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps",
    "cloudera/cmf/wizard/hosts/HostsSteps"], function($, ko, WizardBase, WizardSteps, HostsSteps) {

  // POST of a JSON body to the API, answering the command it starts.
  function apiCommand(path, body) {
    return $.ajax({ url: "/api/v19/clusters/" + path, type: "POST", contentType: "application/json",
        dataType: "json", data: JSON.stringify(body || {}) }).then(null, function(xhr) {
          return $.Deferred().reject(xhr.responseJSON && xhr.responseJSON.message ||
              xhr.statusText).promise();
        });
  }

  function AddHostsWizard(options) {
    var hostIds = [];
    var commands = {};
    var cluster = encodeURIComponent(options.clusterName || "");
    var hostRefs = function() {
      return { items: $.map(hostIds, function(id) { return { hostId: id }; }) };
    };
    var hosts = HostsSteps.hostSelection({ title: i18n.t("ui.wizard.specifyHosts"),
        existingHostsUrl: options.existingHostsUrl,
        query: function() { return options.clusterId ? { clusterId: options.clusterId } : {}; } });
    // A hidden step that starts a command (its id kept under name) and the step that follows it.
    var run = function(name, start) {
      return WizardSteps.hidden(function() {
        return start().done(function(command) {
          commands[name] = command.id;
        });
      });
    };
    var follow = function(name, title) {
      var step = WizardSteps.command({ title: title,
          commandId: function() { return commands[name]; } });
      step.skip = function() {
        return !commands[name];
      };
      return step;
    };

    var templates = {
      title: i18n.t("ui.wizard.hostTemplate"),
      templates: ko.observableArray(),
      selectedTemplate: ko.observable(""),
      startRoles: ko.observable(false)
    };
    templates.enter = function() {
      delete commands.template;
      return $.getJSON(options.templatesUrl).done(function(data) {
        var own = $.grep(data || [], function(c) { return c.clusterId === options.clusterId; })[0];
        templates.templates(own ? own.templates : []);
      });
    };
    templates.leave = function() {
      if (!templates.selectedTemplate()) {
        return true;
      }
      return apiCommand(cluster + "/hostTemplates/" +
          encodeURIComponent(templates.selectedTemplate()) +
          "/commands/applyHostTemplate?startRoles=" + templates.startRoles(), hostRefs())
          .done(function(command) {
            commands.template = command.id;
          });
    };

    var steps = {
      hostSelectionStep: hosts,
      hostInspectorStep: HostsSteps.inspector({ title: i18n.t("ui.wizard.inspectHosts"),
          url: options.hostInspectorJsonUrl }),
      joinClusterStep: WizardSteps.hidden(function() {
        return WizardBase.post(options.joinClusterUrl, { clusterId: options.clusterId,
            "hostNames[]": hosts.selectedNames() }).done(function(ids) {
              hostIds = ids || [];
            });
      }),
      deployClusterClientConfigStep: run("krb5", function() {
        return apiCommand(cluster + "/commands/deployClusterClientConfig", hostRefs());
      }),
      waitDeployClusterClientConfigStep: follow("krb5", i18n.t("ui.wizard.deployClientConfig")),
      templateSelectionStep: templates,
      applyHostTemplateStep: follow("template", i18n.t("ui.wizard.applyHostTemplate")),
      deployClientConfigStep: run("clientConfig", function() {
        return apiCommand(cluster + "/commands/deployClientConfig");
      }),
      waitDeployClientConfigStep: follow("clientConfig", i18n.t("ui.wizard.deployClientConfig"))
    };
    // The hosts have joined: no way back to their choice.
    templates.noBack = true;
    var stepIds = $.grep(["hostSelectionStep", "hostInspectorStep", "joinClusterStep",
        "deployClusterClientConfigStep", "waitDeployClusterClientConfigStep",
        "templateSelectionStep",
        "applyHostTemplateStep", "deployClientConfigStep", "waitDeployClientConfigStep"],
        function(id) { return document.getElementById(id) !== null; });
    this.wizard = new WizardBase($.extend({}, options, { stepIds: stepIds }), steps);
  }

  return AddHostsWizard;
});
