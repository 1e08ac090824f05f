/*
 * Restore HBase table args.tableName from one of its snapshots (snapshots/hbase?tableName=, newest
 * first), or with args.restoreAs clone it as a table named as entered: options.urlTemplate with the
 * snapshot's name, + "/restore" or "/clone".
 */
define("cloudera/cmf/browse/RestoreHBaseSnapshotDialog", ["jquery", "underscore", "knockout",
    "wellerix/cmf/browse/SnapshotDialog"],
    function($, _, ko, SnapshotDialog) {
  return function RestoreHBaseSnapshotDialog(options) {
    var self = this;
    SnapshotDialog(self, options);
    self.message = ko.observable("");
    self.isRestoreAs = ko.observable(false);
    self.destinationTableName = ko.observable("");
    self.selectedSnapshot = ko.observable();
    var snapshotSet = { loading: ko.observable(false), sortedSnapshots: ko.observableArray() };
    self.selectedSnapshotSet = ko.observable(snapshotSet);
    self.submitEnabled = ko.pureComputed(function() {
      return self.selectedSnapshot() && !self.submitted() && (!self.isRestoreAs() || $.trim(self.destinationTableName()));
    });
    self.open = function(args) {
      self.isRestoreAs(!!args.restoreAs);
      self.destinationTableName("");
      self.message(_.escape(i18n.t("ui.restoreSnapshotOf", args.tableName)));
      snapshotSet.loading(true);
      snapshotSet.sortedSnapshots([]);
      self.api("GET", "hbase?tableName=" + encodeURIComponent(args.tableName)).done(function(list) {
        snapshotSet.sortedSnapshots(_.map(_.sortBy(list, "creationTime").reverse(), function(s) {
          return $.extend({ formattedString: s.snapshotName + " (" + new Date(s.creationTime).toLocaleString() + ")" }, s);
        }));
      }).fail(self.error).always(function() {
        snapshotSet.loading(false);
      });
    };
    self.startRestore = function() {
      var s = self.selectedSnapshot();
      var query = _.pick({ storage: s.storage, tableName: self.isRestoreAs() ? $.trim(self.destinationTableName()) : null },
          _.identity);
      self.run("POST", options.urlTemplate.replace("{snapshotName}", encodeURIComponent(s.snapshotName)) +
          (self.isRestoreAs() ? "/clone?" : "/restore?") + $.param(query));
    };
  };
});
