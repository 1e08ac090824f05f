/*
 * A snapshot policy's history: the runs of the policy that options.getSnapshotPoliciesUrl answers
 * (its last run), as ReplicationHistoryPage shows a schedule's, after options.container.
 */
define("cloudera/cmf/bdr2/SnapshotHistoryPage", ["jquery", "cloudera/cmf/bdr2/ReplicationPage",
    "cloudera/cmf/bdr2/ReplicationHistoryPage"], function($, ReplicationPage, ReplicationHistoryPage) {
  function SnapshotHistoryPage(options) {
    this.options = options;
  }

  SnapshotHistoryPage.prototype.applyBindings = function() {
    var o = this.options;
    var $page = $('<div class="snapshot-history"></div>').insertAfter(o.container);
    ReplicationPage.load(o.getSnapshotPoliciesUrl, $page, function(obj) {
      var policy = ((obj.policies || [])[0] || {}).schedule || {};
      ReplicationHistoryPage.runs(o, $page, $.grep([policy.lastCommand], Boolean));
    });
  };

  return SnapshotHistoryPage;
});
