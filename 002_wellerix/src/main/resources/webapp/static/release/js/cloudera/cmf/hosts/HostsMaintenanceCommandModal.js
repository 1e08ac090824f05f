/*
 * The hosts page's maintenance actions (parameters.action): maintenanceModeEnter and
 * maintenanceModeExit put the hosts (parameters.hostIds) into or out of maintenance mode through
 * the API, and offer to decommission (or, where parameters.allowOfflineMode, take offline for a
 * number of minutes) or recommission them as well; HostsDecommission and HostsRecommission do
 * that alone. The commission change is offered when every host can take it
 * (parameters.isAllCommissioned / isAllDecommissioned, no parameters.hasMixedStates; else
 * parameters.confirmMessage says why). Its command's progress is shown, else the page reloads.
 */
define("cloudera/cmf/hosts/HostsMaintenanceCommandModal",
    ["jquery", "wellerix/cmf/common/SimpleModal", "cloudera/cmf/hosts/HostsCommandConfirmModal"],
    function($, SimpleModal, HostsCommandConfirmModal) {
  function HostsMaintenanceCommandModal(parameters) {
    this.parameters = parameters;
  }

  HostsMaintenanceCommandModal.prototype.render = function() {
    var p = this.parameters;
    var enter = p.action === "maintenanceModeEnter" || p.action === "HostsDecommission";
    var canChange = !p.hasMixedStates && (enter ? p.isAllCommissioned : p.isAllDecommissioned);
    var $body = $("<div></div>").append($("<p></p>").text(p.confirmMessage || ""))
        .append(HostsCommandConfirmModal.hosts(p.hostGroups, p.rolesLists));
    if (p.allowMaintenanceModeChange) {
      $body.prepend($("<p></p>")
          .text(i18n.t(enter ? "ui.hosts.maintenance.enter" : "ui.hosts.maintenance.exit")));
    }
    var $change = $('<input type="checkbox" checked>');
    var $offline = $('<input type="checkbox">');
    var $minutes = $('<input type="number" min="1" class="input-mini">').val(p.offlineDefaultTimeout);
    if (canChange) {
      $body.append($('<label class="checkbox"></label>').append($change)
          .append(document.createTextNode(" " +
              i18n.t(enter ? "ui.hosts.decommission" : "ui.hosts.recommission"))));
      if (enter && p.allowOfflineMode) {
        $body.append($('<label class="checkbox"></label>').append($offline)
            .append(document.createTextNode(" " + i18n.t("ui.hosts.offlineFor") + " "))
            .append($minutes));
      }
    }
    if (!p.allowMaintenanceModeChange) {
      $change.prop("disabled", true);
    }

    function commission() {
      var names = { items: p.hostNames };
      if (!enter) {
        return SimpleModal.api("POST", "/cm/commands/hostsRecommission", names);
      }
      if ($offline.prop("checked")) {
        return SimpleModal.api("POST", "/cm/commands/hostsOfflineOrDecommission?offlineTimeout=" +
            Math.round($minutes.val() * 60), names);
      }
      return SimpleModal.api("POST", "/cm/commands/hostsDecommission", names);
    }

    SimpleModal.confirm({
      id: p.id, title: p.title, body: $body, okText: i18n.t("ui.confirm"),
      ok: function() {
        var done = $.when();
        if (p.allowMaintenanceModeChange) {
          done = $.when.apply($, $.map(p.hostIds || [], function(hostId) {
            return SimpleModal.api("POST", "/hosts/" + encodeURIComponent(hostId) + "/commands/" +
                (enter ? "enterMaintenanceMode" : "exitMaintenanceMode"));
          }));
        }
        return done.then(function() {
          return canChange && $change.prop("checked") ? commission() : null;
        });
      },
      done: function(command) {
        if (command) {
          SimpleModal.command(command.id);
        } else {
          SimpleModal.reload();
        }
      }
    });
  };

  return HostsMaintenanceCommandModal;
});
