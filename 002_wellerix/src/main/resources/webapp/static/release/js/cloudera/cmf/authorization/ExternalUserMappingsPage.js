/*
 * The external user mappings tab of the users and roles pages: the mappings of the API
 * (/api/v40/externalUserMappings, LDAP groups, SAML attributes, ...) with their roles, under the
 * tabs (cloudera/cmf/authorization/UsersPage).
 */
define("cloudera/cmf/authorization/ExternalUserMappingsPage", ["cloudera/cmf/authorization/UsersPage"],
    function(UsersPage) {
  function ExternalUserMappingsPage(parameters) {
    this.parameters = parameters;
  }

  ExternalUserMappingsPage.prototype.render = function() {
    UsersPage.table(this.parameters, "/externalUserMappings", [
      [i18n.t("ui.users.name"), "name"], [i18n.t("ui.users.mappingType"), "type"],
      [i18n.t("ui.roles"), UsersPage.roleNames]
    ]);
  };

  return ExternalUserMappingsPage;
});
