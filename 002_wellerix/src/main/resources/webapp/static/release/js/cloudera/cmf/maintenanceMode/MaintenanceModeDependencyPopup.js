/*
 * The maintenance mode dialog of an entity whose services, roles or hosts are in maintenance mode
 * (#changeMaintenanceModeForm): a table's .checkAll box checks its rows' boxes, and the
 * #exitForSelection button (an AjaxLink that posts the form) shows while a box is checked.
 */
define("cloudera/cmf/maintenanceMode/MaintenanceModeDependencyPopup", ["jquery"], function($) {
  function MaintenanceModeDependencyPopup() {
    var $form = $("#changeMaintenanceModeForm");
    $form.on("change", "input.checkAll", function() {
      $(this).closest("table").find("tbody input[type=checkbox]").prop("checked", this.checked);
    });
    $form.on("change", "input[type=checkbox]", function() {
      $("#exitForSelection").toggle($form.find("tbody input[type=checkbox]:checked").length > 0);
    });
  }

  return MaintenanceModeDependencyPopup;
});
