/*
 * A service's instances page: the roles of parameters.instancesJsonUrl (instancesOverview.json)
 * as a table in the element with parameters.id (a commission state by its label of the answer's
 * humanizedValues), each role linked to its status page and with a check box (id). The page's
 * toolbar menu (its items send the form they stand in, with their command or action) becomes
 * "Actions for Selected", and the page's content the form that sends the chosen roles to
 * services/{serviceId}/instances/do.
 */
define("wellerix/cmf/page/ServiceInstances", ["jquery"], function($) {
  var COLUMNS = [["Role Type", "humanizedRoleType"], ["State", "roleStatusText"],
      ["Host", "hostName"], ["Commission State", function(role, humanized) {
        return humanized[role.commissionState] || role.commissionState;
      }], ["Role Group", "roleGroup"],
      ["Configuration", "roleStalenessText"]];

  function ServiceInstances(parameters) {
    this.parameters = parameters;
  }

  ServiceInstances.prototype.render = function() {
    var p = this.parameters;
    var $paper = $("#" + p.id).closest(".cui-paper");
    $paper.wrap($('<form method="post"></form>').attr("action",
        "/cmf/services/" + p.serviceId + "/instances/do"));
    var $menu = $paper.find(".actionsMenu");
    $menu.children().wrapAll('<ul class="dropdown-menu"></ul>');
    $('<button type="button" class="btn dropdown-toggle" data-toggle="dropdown"> <span class="caret"></span></button>')
        .prepend(document.createTextNode(i18n.t("ui.actionsForSelected"))).prependTo($menu);
    $.getJSON(p.instancesJsonUrl, function(overview) {
      var $table = $('<table class="table table-striped table-condensed"><thead><tr></tr></thead><tbody></tbody></table>');
      $table.find("thead tr").append("<th></th>");
      $.each(COLUMNS, function(i, column) {
        $table.find("thead tr").append($("<th></th>").text(column[0]));
      });
      $.each(overview.instances || [], function(i, role) {
        var $tr = $("<tr></tr>").appendTo($table.find("tbody"));
        $.each(COLUMNS, function(j, column) {
          var value = $.isFunction(column[1]) ? column[1](role, overview.humanizedValues || {}) :
              role[column[1]];
          $tr.append($("<td></td>").text(value || ""));
        });
        var href = "/cmf/services/" + role.serviceId + "/instances/" + role.id + "/status";
        $tr.children().first().wrapInner($("<a></a>").attr("href", href));
        $('<td><input type="checkbox" name="id"></td>').prependTo($tr).find("input").val(role.id);
      });
      $("#" + p.id).empty().append($table);
    });
  };

  return ServiceInstances;
});
