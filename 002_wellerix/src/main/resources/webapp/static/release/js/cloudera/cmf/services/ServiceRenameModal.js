/*
 * The service's Rename action: the new display name of the service parameters.serviceName of the
 * cluster parameters.clusterName, set through the API (PUT /clusters/{c}/services/{s}); the page
 * reloads.
 */
define("cloudera/cmf/services/ServiceRenameModal", ["wellerix/cmf/common/SimpleModal"],
    function(SimpleModal) {
  function ServiceRenameModal(parameters) {
    this.parameters = parameters;
  }

  ServiceRenameModal.prototype.render = function() {
    var p = this.parameters;
    SimpleModal.rename(p.id, i18n.t("ui.renameService"), "/clusters/" +
        encodeURIComponent(p.clusterName) + "/services/" + encodeURIComponent(p.serviceName));
  };

  return ServiceRenameModal;
});
