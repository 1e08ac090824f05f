/*
 * The service's Delete action, once the server found nothing that stops it: asks to delete the
 * service parameters.serviceDisplayName (warning that the keys of an encryption service,
 * parameters.isEncryptionService, go with it), then deletes parameters.serviceName of
 * parameters.clusterName through the API (DELETE /clusters/{c}/services/{s}) and opens the home
 * page. The API's refusal (e.g. a role still running) shows in the dialog.
 */
define("cloudera/cmf/services/ServiceDeleteModal", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function ServiceDeleteModal(parameters) {
    this.parameters = parameters;
  }

  ServiceDeleteModal.prototype.render = function() {
    var p = this.parameters;
    var $body = $("<p></p>").text(i18n.t("ui.deleteService.confirm", p.serviceDisplayName));
    if (p.isEncryptionService) {
      $body = $body.add($('<p class="alert"></p>')
          .text(i18n.t("ui.deleteService.encryptionWarning")));
    }
    SimpleModal.confirm({
      id: p.id, title: i18n.t("ui.deleteService"), okText: i18n.t("ui.delete"), cls: "btn-danger",
      body: $body,
      ok: function() {
        return SimpleModal.api("DELETE", "/clusters/" + encodeURIComponent(p.clusterName) +
            "/services/" + encodeURIComponent(p.serviceName));
      },
      done: function() {
        window.location = "/cmf/home";
      }
    });
  };

  return ServiceDeleteModal;
});
