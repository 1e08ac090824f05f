/*
 * The users page: the tabs of the users and roles pages (parameters.tabs, parameters.selectedTabText
 * active) and the users of the API (/api/v40/users, the page's session) with their roles in the
 * element with parameters.id. With parameters.canModify it adds a user (name, password, one role
 * of /api/v40/authRoles) and deletes one (not the current user unless parameters.canManipulateSelf).
 *
 * UsersPage.tabs(parameters) draws the tabs and answers the element; UsersPage.table(parameters,
 * path, columns) adds the table of the items of an API list (/api/v40 + path) under them;
 * UsersPage.roleNames(object) the names of an API object's authRoles (RolesPage and the others).
 */
define("cloudera/cmf/authorization/UsersPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "wellerix/cmf/common/SimpleModal"], function($, SimpleTable, SimpleModal) {
  var API = "/api/v40";

  function roleNames(object) {
    return $.map(object.authRoles || [], function(role) {
      return role.displayName || role.name;
    }).join(", ");
  }

  function UsersPage(parameters) {
    this.parameters = parameters;
  }

  UsersPage.roleNames = roleNames;

  UsersPage.tabs = function(p) {
    var $page = $("#" + p.id);
    var $tabs = $('<ul class="nav nav-tabs" role="menu"></ul>').appendTo($page);
    $.each(p.tabs || [], function(i, tab) {
      $('<li role="presentation"></li>').toggleClass("active", tab.text === p.selectedTabText)
          .append($("<a></a>").attr(tab.attributesMap || {}).attr("href", tab.href).text(tab.text))
          .appendTo($tabs);
    });
    return $page;
  };

  UsersPage.table = function(p, path, columns) {
    var $page = UsersPage.tabs(p);
    return SimpleModal.api("GET", API + path).done(function(list) {
      $page.append(SimpleTable(columns, list.items));
    }).fail(function(message) {
      $('<div class="alert alert-error"></div>').text(message).appendTo($page);
    });
  };

  function addUser(roles) {
    var $form = $('<form class="form-horizontal"></form>');
    var field = function(key, $input) {
      $('<div class="control-group"><label class="control-label"></label><div class="controls"></div></div>')
          .find("label").text(i18n.t(key)).end().find(".controls").append($input).end().appendTo($form);
      return $input;
    };
    var $name = field("ui.users.name", $('<input type="text" name="name">'));
    var $password = field("ui.users.password", $('<input type="password" name="password">'));
    var $role = field("ui.users.role", $('<select name="role"></select>'));
    $.each(roles, function(i, role) {
      $("<option></option>").val(i).text(role.displayName).appendTo($role);
    });
    SimpleModal.confirm({
      title: i18n.t("ui.users.add"), body: $form, okText: i18n.t("ui.users.add"),
      ok: function() {
        var role = roles[$role.val()];
        return SimpleModal.api("POST", API + "/users", { items: [{
          name: $name.val(), password: $password.val(),
          authRoles: role ? [{ uuid: role.uuid, name: role.name }] : []
        }] });
      }
    });
  }

  UsersPage.prototype.render = function() {
    var p = this.parameters;
    var columns = [[i18n.t("ui.users.name"), "name"], [i18n.t("ui.roles"), roleNames]];
    if (p.canModify) {
      columns.push(["", function(user) {
        if (user.name === p.currentUsername && !p.canManipulateSelf) {
          return "";
        }
        return $('<button type="button" class="btn btn-mini btn-danger"></button>')
            .text(i18n.t("ui.delete")).click(function() {
              SimpleModal.confirm({
                title: i18n.t("ui.users.delete"), body: i18n.t("ui.users.deleteConfirm", user.name),
                okText: i18n.t("ui.delete"), cls: "btn-danger",
                ok: function() {
                  return SimpleModal.api("DELETE", API + "/users/" + encodeURIComponent(user.name));
                }
              });
            });
      }]);
    }
    UsersPage.table(p, "/users", columns).done(function() {
      if (!p.canModify) {
        return;
      }
      $('<button type="button" class="btn btn-primary"></button>').text(i18n.t("ui.users.add"))
          .insertAfter($("#" + p.id + " > .nav-tabs")).click(function() {
            SimpleModal.api("GET", API + "/authRoles").done(function(list) {
              addUser(list.items || []);
            });
          });
    });
  };

  return UsersPage;
});
