/*
 * Hosts -> Roles: the page's breadcrumbs (parameters.breadcrumbs), then for each cluster of
 * parameters.clusterInfos the hosts of /cmf/hardware/rolesData, with their health and the roles on
 * each (service and role type) by name, as a table in the element with parameters.id.
 */
define("cloudera/cmf/clusterRoles/ClusterRolesPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "cloudera/common/Humanize"], function($, SimpleTable, Humanize) {
  var COLUMNS = [
    ["Host", function(host) {
      return $("<a></a>").attr("href", "/cmf/hardware/hosts/" + host.id + "/status").text(host.hostName);
    }],
    ["IP", "ipAddress"], ["Rack", "rackId"], ["Health", function(host) {
      return Humanize.scmHealth(host.health);
    }],
    ["Roles", function(host) {
      return $.map(host.depList.concat(host.ndpList, host.ignList), function(role) {
        return role.serviceName + ": " + Humanize.roleType(role.roleType);
      }).join(", ");
    }]
  ];

  function ClusterRolesPage(parameters) {
    this.parameters = parameters;
  }

  ClusterRolesPage.prototype.render = function() {
    var $page = $("#" + this.parameters.id);
    var $breadcrumbs = $('<ul class="breadcrumb"></ul>').appendTo($page);
    $.each(this.parameters.breadcrumbs || [], function(i, crumb) {
      $("<li></li>").append($("<a></a>").attr("href", crumb.url).text(crumb.text)).appendTo($breadcrumbs);
    });
    $("<h1></h1>").text(i18n.t("ui.roles")).appendTo($page);
    $.each(this.parameters.clusterInfos || [], function(i, cluster) {
      $("<h2></h2>").text(cluster.displayName).appendTo($page);
      var $hosts = $("<div></div>").appendTo($page);
      $.getJSON("/cmf/hardware/rolesData", { clusterId: cluster.id }, function(data) {
        $hosts.append(SimpleTable(COLUMNS, data.hosts));
      });
    });
  };

  return ClusterRolesPage;
});
