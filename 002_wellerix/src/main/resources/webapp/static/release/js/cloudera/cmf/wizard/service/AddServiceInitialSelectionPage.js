/*
 * The add-service wizard's first page: the service types of parameters.services to choose one
 * from (its name and description); Continue opens the wizard for the chosen type (this page with
 * serviceType), in the element with parameters.id.
 */
define("cloudera/cmf/wizard/service/AddServiceInitialSelectionPage", ["jquery"], function($) {
  function AddServiceInitialSelectionPage(parameters) {
    this.parameters = parameters;
  }

  AddServiceInitialSelectionPage.prototype.render = function() {
    var p = this.parameters;
    var $form = $('<form method="get" class="container-fluid"></form>').appendTo("#" + p.id);
    $("<h2></h2>").text(p.clusterDisplayName).appendTo($form);
    $.each(p.services || [], function(i, service) {
      var $radio = $('<input type="radio" name="serviceType">').val(service.serviceType)
          .prop("disabled", service.maxInstanceCount > 0 && service.count >= service.maxInstanceCount);
      $('<label class="radio"></label>').append($radio).append($("<strong></strong>").text(service.displayName))
          .append(" ").append($("<span></span>").text(service.description)).appendTo($form);
    });
    $('<button type="submit" class="btn btn-primary">Continue</button>').appendTo($form);
  };

  return AddServiceInitialSelectionPage;
});
