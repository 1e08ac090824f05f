/*
 * The dialog that collects the diagnostic data of YARN applications (options.modalId): its
 * button (an AjaxLink that sends #sendDiagnosticsForm) reads "collect and send" while the
 * phoneHome box is checked, else "collect".
 */
define("cloudera/cmf/page/SendYarnApplicationsDiagnosticsData", ["jquery"], function($) {
  function SendYarnApplicationsDiagnosticsData(options) {
    var $modal = $("#" + options.modalId);
    var $phoneHome = $modal.find("input[name=phoneHome]");
    var update = function() {
      $modal.find(".collectAndSendDiagnosticDataText").toggle($phoneHome.is(":checked"));
      $modal.find(".collectDiagnosticDataText").toggle(!$phoneHome.is(":checked"));
    };
    $phoneHome.change(update);
    update();
  }

  return SendYarnApplicationsDiagnosticsData;
});
