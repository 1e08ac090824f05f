/*
 * The wizard that brings a cluster's stale configuration into effect (StaleConfigRestartWizard;
 * options.stalenessInfoUrl, clusterName, rollingRestartOptions, exitUrl; isManagement for the
 * management service). From the staleness of stalenessInfoUrl: nothing stale goes to
 * notStaleStep; refreshClusterStep refreshes the cluster when roles are refreshable and
 * deployClientConfigStep deploys the client configuration when it is stale (each waits for its
 * command); restartClusterStep (the rolling restart form) restarts the stale services, rolling
 * when chosen (executeRollingRestart), else through the API's cluster restart of the stale
 * services; restartMgmtStep restarts the management service; commandDetailsStep follows the
 * restart command.
 */
define("cloudera/cmf/staleness/StaleConfigRestartWizard",
    ["jquery", "cloudera/cmf/wizard/WizardBase", "cloudera/cmf/wizard/WizardSteps",
      "cloudera/cmf/rr/ClusterRollingRestartConfirmPopup", "wellerix/cmf/common/SimpleModal",
      "wellerix/cmf/page/CommandDetails"],
    function($, WizardBase, WizardSteps, ClusterRollingRestartConfirmPopup, SimpleModal, CommandDetails) {
  // A command's promise that is resolved when it has succeeded, rejected with its message else.
  function succeeded(id) {
    return CommandDetails.whenDone(id).then(function() {
      return SimpleModal.api("GET", "/commands/" + id);
    }).then(function(command) {
      return command.success ? id : $.Deferred().reject(command.resultMessage).promise();
    });
  }

  function StaleConfigRestartWizard(options) {
    var staleness = null;
    var commandId = null;
    var cluster = "/clusters/" + encodeURIComponent(options.clusterName || "");
    var some = function(list) {
      return !!(staleness && staleness[list] && staleness[list].length);
    };
    var restartStep = {
      title: i18n.t("ui.wizard.reviewChanges"),
      leave: function() {
        var form = restartStep.rollingRestartForm;
        var started = form.rollingRestartSelected() ? form.execute() :
            SimpleModal.api("POST", cluster + "/commands/restart", { restartOnlyStaleServices: true })
                .then(function(command) { return command.id; });
        return started.done(function(id) {
          commandId = id;
        });
      }
    };
    var steps = {
      refreshClusterStep: WizardSteps.hidden(function(wizard) {
        return WizardBase.get(options.stalenessInfoUrl).then(function(info) {
          staleness = info || {};
          if (!some("refreshableRoles") && !some("staleServices") &&
              !some("servicesWithStaleClientConfigs")) {
            wizard.goTo("notStaleStep");
            return null;
          }
          if (!some("refreshableRoles")) {
            return null;
          }
          return $.post("/cmf/clusters/" + staleness.clusterId + "/do", { command: "RefreshCluster" })
              .then(function(html) {
                return succeeded(Number((/"cmdId"\s*:\s*(\d+)/.exec(html) || [])[1]));
              });
        });
      }),
      deployClientConfigStep: WizardSteps.hidden(function() {
        return some("servicesWithStaleClientConfigs") ?
            SimpleModal.api("POST", cluster + "/commands/deployClientConfig").then(function(command) {
              return succeeded(command.id);
            }) : null;
      }),
      restartClusterStep: restartStep,
      restartMgmtStep: WizardSteps.hidden(function(wizard) {
        return WizardBase.get(options.stalenessInfoUrl).then(function(info) {
          if (!(info && info.staleServices && info.staleServices.length)) {
            wizard.goTo("notStaleStep");
            return null;
          }
          return SimpleModal.api("POST", "/cm/service/commands/restart").done(function(command) {
            commandId = command.id;
          });
        });
      }),
      commandDetailsStep: WizardSteps.command({ title: i18n.t("ui.wizard.commandDetails"),
          commandId: function() { return commandId; } }),
      notStaleStep: { skip: function() { return commandId !== null; } }
    };
    if (!options.isManagement) {
      restartStep.rollingRestartForm = new ClusterRollingRestartConfirmPopup({
        jsonArgs: options.rollingRestartOptions, container: "#restartClusterStep",
        restartOnlyStaleServices: true
      });
    }
    var stepIds = options.isManagement ? ["restartMgmtStep", "commandDetailsStep", "notStaleStep"] :
        ["refreshClusterStep", "deployClientConfigStep", "restartClusterStep", "commandDetailsStep",
          "notStaleStep"];
    this.wizard = new WizardBase({ stepIds: stepIds, exitUrl: options.exitUrl }, steps);
  }

  return StaleConfigRestartWizard;
});
