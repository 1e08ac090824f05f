/*
 * The hosts' Assign Rack action (one host from its page, or those selected on the hosts page):
 * the hosts (parameters.hosts: hostName, rackId, id) and the rack to give them all, sent to
 * /cmf/hardware/assignRacks; the page reloads, a refused rack id shows in the dialog.
 */
define("cloudera/cmf/hosts/assignRacks/AssignRacksModal",
    ["jquery", "underscore", "wellerix/cmf/common/SimpleModal", "wellerix/cmf/common/SimpleTable"],
    function($, _, SimpleModal, SimpleTable) {
  function AssignRacksModal(parameters) {
    this.parameters = parameters;
  }

  AssignRacksModal.prototype.render = function() {
    var hosts = this.parameters.hosts || [];
    var racks = _.uniq(_.pluck(hosts, "rackId"));
    var $rack = $('<input type="text" class="input-xlarge">').val(racks.length === 1 ? racks[0] : "");
    SimpleModal.confirm({
      id: this.parameters.id, title: i18n.t("ui.assignRack"),
      body: SimpleTable([[i18n.t("ui.host"), "hostName"], [i18n.t("ui.rack"), "rackId"]], hosts)
          .add($("<label></label>").text(i18n.t("ui.rack"))).add($rack),
      ok: function() {
        return SimpleModal.post("/cmf/hardware/assignRacks",
            { id: _.pluck(hosts, "id"), rack: $rack.val() });
      }
    });
  };

  return AssignRacksModal;
});
