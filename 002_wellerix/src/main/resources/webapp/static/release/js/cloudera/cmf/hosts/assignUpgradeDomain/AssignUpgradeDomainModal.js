/*
 * The hosts page's Assign Upgrade Domain action: the selected hosts (parameters.hosts: hostName,
 * upgradeDomain, hostId) and the HDFS upgrade domain to give them all, each host's setting
 * upgrade_domain through the API (PUT /hosts/{hostId}/config); the page reloads.
 */
define("cloudera/cmf/hosts/assignUpgradeDomain/AssignUpgradeDomainModal",
    ["jquery", "underscore", "wellerix/cmf/common/SimpleModal", "wellerix/cmf/common/SimpleTable"],
    function($, _, SimpleModal, SimpleTable) {
  function AssignUpgradeDomainModal(parameters) {
    this.parameters = parameters;
  }

  AssignUpgradeDomainModal.prototype.render = function() {
    var hosts = this.parameters.hosts || [];
    var domains = _.uniq(_.pluck(hosts, "upgradeDomain"));
    var $domain = $('<input type="text" class="input-xlarge">')
        .val(domains.length === 1 ? domains[0] : "");
    SimpleModal.confirm({
      id: this.parameters.id, title: i18n.t("ui.assignUpgradeDomain"),
      body: SimpleTable([[i18n.t("ui.host"), "hostName"],
          [i18n.t("ui.upgradeDomain"), "upgradeDomain"]], hosts)
          .add($("<label></label>").text(i18n.t("ui.upgradeDomain"))).add($domain),
      ok: function() {
        var value = $.trim($domain.val()) || null;
        return $.when.apply($, _.map(hosts, function(host) {
          return SimpleModal.api("PUT", "/hosts/" + encodeURIComponent(host.hostId) + "/config",
              { items: [{ name: "upgrade_domain", value: value }] });
        }));
      }
    });
  };

  return AssignUpgradeDomainModal;
});
