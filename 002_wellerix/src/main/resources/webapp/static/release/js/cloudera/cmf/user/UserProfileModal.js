/*
 * The user menu's profile: the user's name (parameters.username), roles (parameters.userRoles)
 * and last login (parameters.lastLoginMessage, with parameters.lastLoginWarning).
 */
define("cloudera/cmf/user/UserProfileModal", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function UserProfileModal(parameters) {
    this.parameters = parameters;
  }

  UserProfileModal.prototype.render = function() {
    var p = this.parameters;
    var $dl = $('<dl class="dl-horizontal"></dl>');
    $.each([["ui.username", p.username], ["ui.roles", (p.userRoles || []).join(", ")],
        ["ui.lastLogin", p.lastLoginMessage]], function(i, row) {
      $dl.append($("<dt></dt>").text(i18n.t(row[0]))).append($("<dd></dd>").text(row[1]));
    });
    if (p.lastLoginWarning) {
      $dl = $dl.add($('<p class="muted"></p>').text(p.lastLoginWarning));
    }
    SimpleModal({ id: p.id, title: i18n.t("ui.myProfile"), body: $dl });
  };

  return UserProfileModal;
});
