/*
 * The hosts page: the page's buttons (parameters.pageButtons) and the hosts of
 * /cmf/hardware/hosts/hostsOverview.json as a table, each host linked to its page, in the element
 * with parameters.id. The actions for the selected hosts that the user's authorities
 * (parameters.hasPowerOpsAuthority, ...) allow ask /cmf/hardware/do for their dialog.
 */
define("cloudera/cmf/hosts/HostsPage",
    ["jquery", "wellerix/cmf/common/SimpleTable", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleTable, SimpleModal) {
  var ACTIONS = [
    ["hasPowerOpsAuthority", "HostsBringUp"], ["hasPowerOpsAuthority", "HostsBringDown"],
    ["hasMMAuthority", "maintenanceModeEnter"], ["hasMMAuthority", "maintenanceModeExit"],
    ["hasDecommissionHostAuthority", "HostsDecommission"],
    ["hasRecommissionHostAuthority", "HostsRecommission"],
    ["hasAdminAuthority", "Set Rack"], ["hasAdminAuthority", "Set Upgrade Domain"],
    ["hasAdminAuthority", "applyTemplate"], ["hasAdminAuthority", "HostsRegenerateKeytab"],
    ["hasAdminAuthority", "removeFromCluster"], ["hasAdminAuthority", "Delete"]
  ];
  var COLUMNS = [
    ["", function(host) {
      return $('<input type="checkbox" class="hostSelected">').val(host.id);
    }],
    ["Name", function(host) {
      return $("<a></a>").attr("href", "/cmf/hardware/hosts/" + host.id + "/status").text(host.hostName);
    }],
    ["IP", "ipAddress"], ["Rack", "rackId"], ["Cluster", "clusterName"], ["Version", "cdhVersion"],
    ["Status", "displayStatusText"], ["Commission State", "commissionStateText"], ["Roles", "roleCount"],
    ["Cores", "numCores"], ["Load Average", function(host) {
      return [host.loadAverage1Min, host.loadAverage5Min, host.loadAverage15Min].join(" ");
    }]
  ];

  function HostsPage(parameters) {
    this.parameters = parameters;
  }

  HostsPage.prototype.render = function() {
    var $page = $("#" + this.parameters.id);
    var $buttons = $('<div class="pull-right"></div>').appendTo($page);
    $.each(this.parameters.pageButtons || [], function(i, button) {
      $("<a></a>").attr(button.attributesMap || {}).attr({ href: button.href, title: button.title })
          .addClass(button["class"]).text(button.text).appendTo($buttons).after(" ");
    });
    var p = this.parameters;
    var $menu = $('<div class="btn-group"><button class="btn dropdown-toggle" ' +
        'data-toggle="dropdown"> <span class="caret"></span></button>' +
        '<ul class="dropdown-menu"></ul></div>').prependTo($page);
    $menu.find("button").prepend(document.createTextNode(i18n.t("ui.actionsForSelected")));
    $.each(ACTIONS, function(i, action) {
      if (!p[action[0]]) {
        return;
      }
      $('<li><a href="#"></a></li>').appendTo($menu.find("ul")).find("a")
          .text(i18n.t("ui.hosts.action." + action[1].replace(/ /g, ""))).click(function(e) {
            e.preventDefault();
            var ids = $page.find(".hostSelected:checked").map(function() {
              return this.value;
            }).get();
            var data = { action: action[1], id: ids };
            if (p.clusterId) {
              data.clusterId = p.clusterId;
            }
            SimpleModal.dialog("/cmf/hardware/do", data, "GET").fail(function(message) {
              $.publish("showError", [message]);
            });
          });
    });
    $.getJSON("/cmf/hardware/hosts/hostsOverview.json", function(overview) {
      $page.append(SimpleTable(COLUMNS, overview.hosts));
    });
  };

  return HostsPage;
});
