/*
 * The cluster's Rename action: the new display name of the cluster parameters.clusterName, set
 * through the API (PUT /clusters/{name}); the page reloads.
 */
define("cloudera/cmf/clusters/ClusterRenameModal", ["wellerix/cmf/common/SimpleModal"],
    function(SimpleModal) {
  function ClusterRenameModal(parameters) {
    this.parameters = parameters;
  }

  ClusterRenameModal.prototype.render = function() {
    var p = this.parameters;
    SimpleModal.rename(p.id, i18n.t("ui.renameCluster"),
        "/clusters/" + encodeURIComponent(p.clusterName));
  };

  return ClusterRenameModal;
});
