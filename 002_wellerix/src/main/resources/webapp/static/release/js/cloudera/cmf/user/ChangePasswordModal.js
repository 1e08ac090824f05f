/*
 * The user menu's Change Password: the current password and the new one twice, sent with
 * parameters.csrfToken to /cmf/password; the server's refusal (a wrong current password, new
 * passwords that differ) shows in the dialog, its confirmation after it.
 */
define("cloudera/cmf/user/ChangePasswordModal", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function field(name, text) {
    return $("<label></label>").text(text)
        .add($('<input type="password" class="input-xlarge" autocomplete="off">').attr("name", name));
  }

  function ChangePasswordModal(parameters) {
    this.parameters = parameters;
  }

  ChangePasswordModal.prototype.render = function() {
    var p = this.parameters;
    var title = i18n.t("ui.changePassword");
    var $form = $("<form></form>").append(field("oldPassword", i18n.t("ui.currentPassword")))
        .append(field("newPassword", i18n.t("ui.newPassword")))
        .append(field("newPasswordAgain", i18n.t("ui.newPasswordAgain")))
        .append($('<input type="hidden" name="csrfToken">').val(p.csrfToken));
    SimpleModal.confirm({
      id: p.id, title: title, body: $form,
      ok: function() {
        return SimpleModal.post("/cmf/password", $form.serialize());
      },
      done: function(message) {
        SimpleModal({ title: title, body: $("<p></p>").text(message) });
      }
    });
  };

  return ChangePasswordModal;
});
