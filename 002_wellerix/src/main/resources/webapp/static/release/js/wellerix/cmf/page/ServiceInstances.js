/*
 * A service's instances page: the roles of parameters.instancesJsonUrl (instancesOverview.json)
 * as a table in the element with parameters.id, each role linked to its status page.
 */
define("wellerix/cmf/page/ServiceInstances", ["jquery"], function($) {
  var COLUMNS = [["Role Type", "humanizedRoleType"], ["State", "roleStatusText"],
      ["Host", "hostName"], ["Commission State", "commissionState"], ["Role Group", "roleGroup"],
      ["Configuration", "roleStalenessText"]];

  function ServiceInstances(parameters) {
    this.parameters = parameters;
  }

  ServiceInstances.prototype.render = function() {
    var p = this.parameters;
    $.getJSON(p.instancesJsonUrl, function(overview) {
      var $table = $('<table class="table table-striped table-condensed"><thead><tr></tr></thead><tbody></tbody></table>');
      $.each(COLUMNS, function(i, column) {
        $table.find("thead tr").append($("<th></th>").text(column[0]));
      });
      $.each(overview.instances || [], function(i, role) {
        var $tr = $("<tr></tr>").appendTo($table.find("tbody"));
        $.each(COLUMNS, function(j, column) {
          $tr.append($("<td></td>").text(role[column[1]] || ""));
        });
        var href = "/cmf/services/" + role.serviceId + "/instances/" + role.id + "/status";
        $tr.children().first().wrapInner($("<a></a>").attr("href", href));
      });
      $("#" + p.id).empty().append($table);
    });
  };

  return ServiceInstances;
});
