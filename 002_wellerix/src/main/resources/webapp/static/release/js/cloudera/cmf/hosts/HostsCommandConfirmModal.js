/*
 * The hosts page's confirmation of a command on the selected hosts (parameters.title,
 * parameters.confirmMessage): the hosts (parameters.hostGroups) with their roles
 * (parameters.rolesLists), and OK (a danger button when parameters.useDangerOKButton), which
 * sends /cmf/hardware/{parameters.action} for parameters.hostIds and shows the server's answer
 * (the command's progress). Removing hosts from their cluster asks whether to decommission their
 * roles and to leave the management roles.
 */
define("cloudera/cmf/hosts/HostsCommandConfirmModal", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function checkbox(name, text) {
    return $('<label class="checkbox"><input type="checkbox" value="true"></label>')
        .append(document.createTextNode(" " + text)).find("input").attr("name", name).end();
  }

  function HostsCommandConfirmModal(parameters) {
    this.parameters = parameters;
  }

  // The hosts and their roles; also the maintenance dialog's (HostsMaintenanceCommandModal).
  HostsCommandConfirmModal.hosts = function(hostGroups, rolesLists) {
    var $list = $('<ul class="unstyled"></ul>');
    $.each(hostGroups || [], function(i, hostGroup) {
      var $item = $("<li></li>").append($("<strong></strong>").text(hostGroup)).appendTo($list);
      $.each((rolesLists || [])[i] || [], function(j, role) {
        $item.append(" ").append($('<span class="label"></span>').attr("title", role.title)
            .text(role.shortRoleType));
      });
    });
    return $list;
  };

  HostsCommandConfirmModal.prototype.render = function() {
    var p = this.parameters;
    var $form = $("<form></form>").append($("<p></p>").text(p.confirmMessage || ""))
        .append(HostsCommandConfirmModal.hosts(p.hostGroups, p.rolesLists));
    if (p.action === "remove") {
      $form.append(checkbox("decommissionRoles", i18n.t("ui.hosts.remove.decommissionRoles")))
          .append(checkbox("skipManagementRoles", i18n.t("ui.hosts.remove.skipManagementRoles")));
    }
    SimpleModal.confirm({
      id: p.id, title: p.title, body: $form, okText: i18n.t("ui.confirm"),
      cls: p.useDangerOKButton ? "btn-danger" : "btn-primary",
      ok: function() {
        var data = $form.serializeArray();
        $.each(p.hostIds || [], function(i, hostId) {
          data.push({ name: "hostId", value: hostId });
        });
        return SimpleModal.dialog("/cmf/hardware/" + p.action, $.param(data));
      },
      done: $.noop
    });
  };

  return HostsCommandConfirmModal;
});
