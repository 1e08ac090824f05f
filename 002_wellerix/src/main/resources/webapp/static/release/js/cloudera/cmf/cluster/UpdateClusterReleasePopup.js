/*
 * The cluster's update release dialog (ClusterUpdateReleasePopup; options.containerSelector,
 * options.executeUrl clusters/{id}/updateRelease): Confirm sends the form (newRelease), the server
 * answers a JsonResponse; "OK" reloads the page, another message shows in the dialog.
 */
define("cloudera/cmf/cluster/UpdateClusterReleasePopup", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function UpdateClusterReleasePopup(options) {
    var $popup = $(options.containerSelector);
    $popup.find(".confirm-button").click(function(e) {
      e.preventDefault();
      SimpleModal.post(options.executeUrl, $popup.find("form").serialize()).done(SimpleModal.reload)
          .fail(function(message) {
            $popup.find(".error-container").addClass("text-error").text(message);
          });
    });
  }

  return UpdateClusterReleasePopup;
});
