/*
 * The user sessions tab of the users and roles pages: the sessions of the API
 * (/api/v40/users/sessions: user, address, last request) under the tabs
 * (cloudera/cmf/authorization/UsersPage); with parameters.canModify each user's sessions can be
 * expired (/users/{name}/commands/expireSessions).
 */
define("cloudera/cmf/authorization/UserSessionsPage", ["jquery", "cloudera/cmf/authorization/UsersPage",
    "wellerix/cmf/common/SimpleModal"], function($, UsersPage, SimpleModal) {
  function UserSessionsPage(parameters) {
    this.parameters = parameters;
  }

  UserSessionsPage.prototype.render = function() {
    var p = this.parameters;
    var columns = [
      [i18n.t("ui.users.name"), "name"], [i18n.t("ui.users.remoteAddress"), "remoteAddr"],
      [i18n.t("ui.users.lastRequest"), function(session) {
        return session.lastRequest ? new Date(session.lastRequest).toLocaleString() : "";
      }]
    ];
    if (p.canModify) {
      columns.push(["", function(session) {
        return $('<button type="button" class="btn btn-mini"></button>')
            .text(i18n.t("ui.users.expireSessions")).click(function() {
              SimpleModal.api("POST", "/api/v40/users/" + encodeURIComponent(session.name) +
                  "/commands/expireSessions").done(SimpleModal.reload);
            });
      }]);
    }
    UsersPage.table(p, "/users/sessions", columns);
  };

  return UserSessionsPage;
});
