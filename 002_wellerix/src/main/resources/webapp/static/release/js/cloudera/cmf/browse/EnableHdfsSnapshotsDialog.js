/*
 * Enable HDFS snapshots on one of args.paths (the path shown and its parents; args.path chosen
 * first), through snapshots/hdfs/enable.
 */
define("cloudera/cmf/browse/EnableHdfsSnapshotsDialog", ["knockout", "wellerix/cmf/browse/SnapshotDialog"],
    function(ko, SnapshotDialog) {
  return function EnableHdfsSnapshotsDialog(options) {
    var self = this;
    SnapshotDialog(self, options);
    self.availablePaths = ko.observableArray();
    self.pathToEnable = ko.observable();
    self.open = function(args) {
      self.availablePaths(args.paths || [args.path]);
      self.pathToEnable(args.path);
    };
    self.enableSnapshots = function() {
      self.run("POST", "hdfs/enable?path=" + encodeURIComponent(self.pathToEnable()));
    };
  };
});
