/*
 * The service rename dialog (ServiceRenamePopup; options.containerSelector its id,
 * options.executeUrl services/{id}/rename): its button sends the form's newName, the server
 * answers a JsonResponse; "OK" reloads the page, another message shows in the dialog.
 */
define("cloudera/cmf/page/ServiceRenamePopup", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function ServiceRenamePopup(options) {
    var $popup = $("#" + options.containerSelector.replace(/^#/, ""));
    var $form = $popup.find("#serviceRenameForm").submit(function(e) {
      e.preventDefault();
      $popup.find("#serviceRenameButton").click();
    });
    $popup.find("#serviceRenameButton").click(function(e) {
      e.preventDefault();
      SimpleModal.post(options.executeUrl, $form.serialize()).done(SimpleModal.reload).fail(function(message) {
        $form.find(".alert-error").text(message).removeClass("hidden");
      });
    });
  }

  return ServiceRenamePopup;
});
