/*
 * The Kerberos credentials table of the security pages: the credentials of
 * parameters.credentialsJsonUrl (principal, instance) with a check box each, in a form that posts
 * the chosen ids to parameters.formAction (the server regenerates them, asking first when the KDC
 * is Active Directory: parameters.adKdcType).
 */
define("cloudera/cmf/credentials/CredentialsPage", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  function CredentialsPage(parameters) {
    this.parameters = parameters;
  }

  CredentialsPage.prototype.render = function() {
    var p = this.parameters;
    var $form = $('<form method="post"></form>').attr("action", p.formAction).appendTo("#" + p.id);
    $.getJSON(p.credentialsJsonUrl, function(overview) {
      $('<button type="submit" class="btn"></button>').text(i18n.t("ui.credentials.regenerate"))
          .appendTo($form);
      $form.append(SimpleTable([
        ["", function(credential) {
          return $('<input type="checkbox" name="id">').val(credential.id);
        }],
        [i18n.t("ui.credentials.principal"), "principal"],
        [i18n.t("ui.credentials.instance"), "instance"]
      ], overview.credentials));
      if (!overview.credentials.length) {
        $("<p></p>").text(i18n.t("ui.credentials.none")).appendTo($form);
      }
    });
  };

  return CredentialsPage;
});
