/*
 * Take HDFS snapshot: a snapshot of args.path named as entered (no "/" in a name), through the
 * service's snapshots/hdfs endpoint.
 */
define("cloudera/cmf/browse/TakeHdfsSnapshotDialog", ["jquery", "knockout", "wellerix/cmf/browse/SnapshotDialog"],
    function($, ko, SnapshotDialog) {
  return function TakeHdfsSnapshotDialog(options) {
    var self = this;
    SnapshotDialog(self, options);
    self.path = ko.observable("");
    self.snapshotName = ko.observable("");
    self.snapshotName.invalidReason = ko.pureComputed(function() {
      return /\//.test(self.snapshotName()) ? i18n.t("ui.snapshotNameInvalid") : "";
    });
    self.okEnabled = ko.pureComputed(function() {
      return $.trim(self.snapshotName()) && !self.snapshotName.invalidReason() && !self.submitted();
    });
    self.open = function(args) {
      self.path(args.path);
      self.snapshotName("");
    };
    self.takeSnapshot = function() {
      self.run("POST", "hdfs", { path: self.path(), snapshotName: $.trim(self.snapshotName()) });
    };
  };
});
