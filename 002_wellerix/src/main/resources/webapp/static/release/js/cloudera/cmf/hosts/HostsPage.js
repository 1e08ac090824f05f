/*
 * The hosts page: the page's buttons (parameters.pageButtons) and the hosts of
 * /cmf/hardware/hosts/hostsOverview.json as a table, each host linked to its page, in the element
 * with parameters.id.
 */
define("cloudera/cmf/hosts/HostsPage", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  var COLUMNS = [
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
    $.getJSON("/cmf/hardware/hosts/hostsOverview.json", function(overview) {
      $page.append(SimpleTable(COLUMNS, overview.hosts));
    });
  };

  return HostsPage;
});
