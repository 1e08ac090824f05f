/*
 * The YARN queue manager page: the queue manager's own web application (parameters.iframeUrl,
 * which the server forwards to the cluster's QUEUEMANAGER service) in a frame in the element
 * with parameters.id, or a message when the cluster has no such service
 * (parameters.queueManagerService).
 */
define("cloudera/cmf/yarnQM/YarnQueueManagerPage", ["jquery"], function($) {
  function YarnQueueManagerPage(parameters) {
    this.parameters = parameters;
  }

  YarnQueueManagerPage.prototype.render = function() {
    var p = this.parameters;
    var $page = $("#" + p.id);
    if (!p.queueManagerService) {
      $('<div class="alert alert-info"></div>').text(i18n.t("ui.yarnQM.noService", (p.cluster || {}).displayName || ""))
          .appendTo($page);
      return;
    }
    $('<iframe style="width: 100%; height: 800px; border: 0"></iframe>').attr("src", p.iframeUrl).appendTo($page);
  };

  return YarnQueueManagerPage;
});
