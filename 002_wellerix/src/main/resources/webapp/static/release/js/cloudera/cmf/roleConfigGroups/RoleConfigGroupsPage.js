/*
 * A service's role groups: the role config groups of the API at parameters.apiPrefix
 * (roleConfigGroups), each with its role type and the number of the service's roles in it, as a
 * table in the element with parameters.id. With parameters.hasConfigAuthority: a group of a role
 * type of parameters.allowedRoleTypesToAdd is made (its name from the service, the role type and
 * the display name), a group is renamed, roles of a group are moved to another group of their
 * type, and a group that is not the base group of its type is deleted.
 */
define("cloudera/cmf/roleConfigGroups/RoleConfigGroupsPage",
    ["jquery", "wellerix/cmf/common/SimpleTable", "wellerix/cmf/common/SimpleModal",
    "cloudera/common/Humanize"], function($, SimpleTable, SimpleModal, Humanize) {
  function RoleConfigGroupsPage(parameters) {
    this.parameters = parameters;
  }

  RoleConfigGroupsPage.prototype.render = function() {
    var p = this.parameters;
    var $page = $("#" + p.id);
    var groupsPath = p.apiPrefix + "/roleConfigGroups";

    function create() {
      var $name = $('<input type="text" class="input-xlarge">');
      var $type = $("<select></select>");
      $.each(p.allowedRoleTypesToAdd || [], function(i, roleType) {
        $("<option></option>").val(roleType).text(Humanize.roleType(roleType)).appendTo($type);
      });
      SimpleModal.confirm({
        title: "Create Role Group", okText: "Create",
        body: $("<div></div>").append($("<label>Group Name</label>"), $name,
            $("<label>Role Type</label>"), $type),
        ok: function() {
          var displayName = $.trim($name.val());
          return SimpleModal.api("POST", groupsPath, { items: [{
            name: p.service.name + "-" + $type.val() + "-" + displayName.replace(/\W+/g, "_"),
            displayName: displayName, roleType: $type.val()
          }] });
        }
      });
    }

    function move(groups, roles) {
      var $roles = $("<div></div>");
      $.each(roles, function(i, role) {
        $('<label class="checkbox"><input type="checkbox"> <span></span></label>').appendTo($roles)
            .find("input").val(role.name).end().find("span").text(role.name);
      });
      var $target = $("<select></select>");
      $.each(groups, function(i, other) {
        $("<option></option>").val(other.name).text(other.displayName).appendTo($target);
      });
      SimpleModal.confirm({
        title: "Move Roles", okText: "Move",
        body: $("<div></div>").append($roles, $("<label>To Group</label>"), $target),
        ok: function() {
          return SimpleModal.api("PUT", groupsPath + "/" + encodeURIComponent($target.val()) + "/roles",
              { items: $roles.find("input:checked").map(function() { return this.value; }).get() });
        }
      });
    }

    $.when(SimpleModal.api("GET", groupsPath), SimpleModal.api("GET", p.apiPrefix + "/roles"))
        .done(function(groups, roles) {
      // Each answer of $.when: [data, status, request].
      var members = {};
      $.each(roles[0].items || [], function(i, role) {
        var group = role.roleConfigGroupRef.roleConfigGroupName;
        (members[group] = members[group] || []).push(role);
      });
      if (p.hasConfigAuthority) {
        $('<button class="btn btn-primary">Create Role Group</button>').click(create).appendTo($page);
      }
      $page.append(SimpleTable([
        ["Group", "displayName"], ["Role Type", function(group) {
          return Humanize.roleType(group.roleType);
        }],
        ["Roles", function(group) {
          return String((members[group.name] || []).length);
        }],
        ["", function(group) {
          if (!p.hasConfigAuthority) {
            return "";
          }
          var $actions = $('<button class="btn btn-mini">Rename</button>').click(function() {
            SimpleModal.rename(null, "Rename Role Group", groupsPath + "/" + encodeURIComponent(group.name));
          });
          var others = $.grep(groups[0].items, function(other) {
            return other.roleType === group.roleType && other.name !== group.name;
          });
          if ((members[group.name] || []).length && others.length) {
            $actions = $actions.add($('<button class="btn btn-mini">Move Roles</button>').click(function() {
              move(others, members[group.name]);
            }));
          }
          return group.base ? $actions : $actions.add($('<button class="btn btn-mini">Delete</button>').click(function() {
            SimpleModal.confirm({
              title: "Delete Role Group", okText: "Delete", cls: "btn-danger",
              body: $("<p></p>").text(group.displayName),
              ok: function() {
                return SimpleModal.api("DELETE", groupsPath + "/" + encodeURIComponent(group.name));
              }
            });
          }));
        }]
      ], groups[0].items));
    }).fail(function(message) {
      $('<div class="alert alert-error"></div>').text(message).appendTo($page);
    });
  };

  return RoleConfigGroupsPage;
});
