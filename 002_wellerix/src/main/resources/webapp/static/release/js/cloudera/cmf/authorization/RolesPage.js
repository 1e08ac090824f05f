/*
 * The roles tab of the users and roles pages: the roles of the API (/api/v40/authRoles) with their
 * name, users and, for a custom role, its base role and clusters, under the tabs
 * (cloudera/cmf/authorization/UsersPage).
 */
define("cloudera/cmf/authorization/RolesPage", ["jquery", "cloudera/cmf/authorization/UsersPage"],
    function($, UsersPage) {
  function names(list, member) {
    return $.map(list || [], function(item) {
      return item.displayName || item[member];
    }).join(", ");
  }

  function RolesPage(parameters) {
    this.parameters = parameters;
  }

  RolesPage.prototype.render = function() {
    UsersPage.table(this.parameters, "/authRoles", [
      [i18n.t("ui.users.role"), "displayName"], [i18n.t("ui.users.roleName"), "name"],
      [i18n.t("ui.users.users"), function(role) {
        return names(role.users, "name");
      }],
      [i18n.t("ui.users.baseRole"), function(role) {
        return role.baseRole ? role.baseRole.displayName || role.baseRole.name : "";
      }],
      [i18n.t("ui.users.clusters"), function(role) {
        return names(role.clusters, "clusterName");
      }]
    ]);
  };

  return RolesPage;
});
