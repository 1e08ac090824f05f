/*
 * Take HBase snapshot of table args.tableName, named as entered, through snapshots/hbase.
 */
define("cloudera/cmf/browse/TakeHBaseSnapshotDialog", ["jquery", "knockout", "wellerix/cmf/browse/SnapshotDialog"],
    function($, ko, SnapshotDialog) {
  return function TakeHBaseSnapshotDialog(options) {
    var self = this;
    SnapshotDialog(self, options);
    self.tableName = ko.observable("");
    self.snapshotName = ko.observable("");
    self.open = function(args) {
      self.tableName(args.tableName);
      self.snapshotName("");
    };
    self.takeSnapshot = function() {
      self.run("POST", "hbase", { tableName: self.tableName(), snapshotName: $.trim(self.snapshotName()) });
    };
  };
});
