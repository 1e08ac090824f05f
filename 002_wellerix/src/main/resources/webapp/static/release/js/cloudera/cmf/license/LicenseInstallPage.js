/*
 * The licence page (/cmf/license/settings): the state of the licence (parameters.licenseState,
 * the days left of a trial), the form that uploads a licence file to /cmf/license/install (its
 * answer, UploadFormResult, holds the hidden fields error and message, shown here), a trial to
 * begin (/cmf/license/trialBegin, once: parameters.hasTriedTrial) or end, and the way on to
 * parameters.returnUrl. The actions are an administrator's (parameters.hasAdminAuthority).
 */
define("cloudera/cmf/license/LicenseInstallPage", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function LicenseInstallPage(parameters) {
    this.parameters = parameters;
  }

  LicenseInstallPage.prototype.render = function() {
    var p = this.parameters;
    var $page = $("#" + p.id);
    $("<h2></h2>").text(i18n.t("ui.license.title")).appendTo($page);
    var $state = $("<p></p>").appendTo($page)
        .text(i18n.t("ui.license.state", i18n.t("ui.license.state." + p.licenseState)));
    if (p.licenseState === "TRIAL") {
      $state.append(" ").append(document.createTextNode(i18n.t("ui.license.trialDaysLeft", p.trialDaysLeft)));
    }
    $('<p class="muted"></p>').text(i18n.t("ui.license.version", p.version)).appendTo($page);
    var $message = $('<div class="alert hide"></div>').appendTo($page);
    if (p.hasAdminAuthority) {
      var $form = $('<form method="post" enctype="multipart/form-data" action="/cmf/license/install">' +
          '<input type="file" name="file"> <button type="submit" class="btn btn-primary"></button></form>')
          .appendTo($page);
      $form.find("button").text(i18n.t("ui.license.upload"));
      $form.submit(function(e) {
        e.preventDefault();
        $.ajax({ url: $form.attr("action"), type: "POST", data: new FormData($form[0]),
            processData: false, contentType: false }).done(function(html) {
          var $answer = $("<div></div>").html(html);
          var error = $answer.find("[name='error']").val() !== "false";
          $message.toggleClass("alert-error", error).toggleClass("alert-success", !error)
              .text($answer.find("[name='message']").val() ||
                  i18n.t(error ? "ui.license.failed" : "ui.license.installed")).show();
        }).fail(function(xhr) {
          $message.addClass("alert-error").text(xhr.statusText).show();
        });
      });
      var trial = function(action) {
        SimpleModal.post("/cmf/license/" + action).done(SimpleModal.reload).fail(function(message) {
          $message.addClass("alert-error").text(message).show();
        });
      };
      if (p.licenseState === "TRIAL") {
        $('<button type="button" class="btn"></button>').text(i18n.t("ui.license.endTrial"))
            .appendTo($page).click(function() {
              trial("trialEnd");
            });
      } else if (!p.hasTriedTrial && p.licenseState !== "LICENSED") {
        $('<button type="button" class="btn"></button>').text(i18n.t("ui.license.beginTrial"))
            .appendTo($page).click(function() {
              trial("trialBegin");
            });
      }
    }
    $('<p></p>').append($("<a></a>").attr("href", p.returnUrl).text(i18n.t("ui.license.continue")))
        .appendTo($page);
  };

  return LicenseInstallPage;
});
