/*
 * The hosts page's network performance inspector, through the API (v31): the ping arguments
 * (count, packet size, timeout) for the hosts of the cluster parameters.clusterName (POST
 * /clusters/{c}/commands/perfInspector), or, without a cluster, from the source hosts to the
 * target hosts chosen among all hosts (/cm/commands/hostsPerfInspector); the command's progress
 * is shown.
 */
define("cloudera/cmf/perfInspector/PerfInspectorModal", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function PerfInspectorModal(parameters) {
    this.parameters = parameters;
  }

  PerfInspectorModal.prototype.render = function() {
    var p = this.parameters;
    var $form = SimpleModal.form({ pingCount: 10, pingPacketSizeBytes: 56, pingTimeoutSecs: 10 },
        "ui.perfInspector.");
    var $hosts = $();
    if (!p.clusterName) {
      $hosts = $('<select multiple size="6"></select><select multiple size="6"></select>');
      $.each(["ui.perfInspector.sourceHosts", "ui.perfInspector.targetHosts"], function(i, key) {
        $('<div class="control-group"><label class="control-label"></label>' +
            '<div class="controls"></div></div>').find("label").text(i18n.t(key)).end().find(".controls").append($hosts.eq(i)).end()
            .appendTo($form);
      });
      SimpleModal.api("GET", "/hosts").done(function(hosts) {
        $.each(hosts.items, function(i, host) {
          $hosts.append($("<option></option>").text(host.hostname));
        });
      });
    }
    SimpleModal.confirm({
      id: p.id, title: i18n.t("ui.perfInspector"), body: $form, okText: i18n.t("ui.run"),
      ok: function() {
        if (p.clusterName) {
          return SimpleModal.api("POST", "/api/v31/clusters/" + encodeURIComponent(p.clusterName) +
              "/commands/perfInspector", { pingArgs: $form.read() });
        }
        return SimpleModal.api("POST", "/api/v31/cm/commands/hostsPerfInspector", {
          sourceHostList: { items: $hosts.eq(0).val() || [] },
          targetHostList: { items: $hosts.eq(1).val() || [] },
          pingArgs: $form.read()
        });
      },
      done: function(command) {
        SimpleModal.command(command.id);
      }
    });
  };

  return PerfInspectorModal;
});
