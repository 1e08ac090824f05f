/*
 * The cluster's Delete action: asks to delete the cluster parameters.clusterDisplayName, then
 * deletes parameters.clusterName through the API (DELETE /clusters/{name}) and opens the home page.
 * The API's refusal shows in the dialog.
 */
define("cloudera/cmf/clusters/ClusterDeleteModal", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function ClusterDeleteModal(parameters) {
    this.parameters = parameters;
  }

  ClusterDeleteModal.prototype.render = function() {
    var p = this.parameters;
    SimpleModal.confirm({
      id: p.id, title: i18n.t("ui.deleteCluster"), okText: i18n.t("ui.delete"), cls: "btn-danger",
      body: $("<p></p>").text(i18n.t("ui.deleteCluster.confirm", p.clusterDisplayName)),
      ok: function() {
        return SimpleModal.api("DELETE", "/clusters/" + encodeURIComponent(p.clusterName));
      },
      done: function() {
        window.location = "/cmf/home";
      }
    });
  };

  return ClusterDeleteModal;
});
