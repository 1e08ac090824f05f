/*
 * Delete HDFS snapshot args.snapshotName of args.path, through snapshots/hdfs/delete.
 */
define("cloudera/cmf/browse/DeleteHdfsSnapshotDialog", ["underscore", "knockout", "wellerix/cmf/browse/SnapshotDialog"],
    function(_, ko, SnapshotDialog) {
  return function DeleteHdfsSnapshotDialog(options) {
    var self = this;
    SnapshotDialog(self, options);
    self.message = ko.observable("");
    self.open = function(args) {
      self.message(_.escape(i18n.t("ui.deleteSnapshotConfirm", args.snapshotName, args.path)));
    };
    self.deleteSnapshot = function() {
      self.run("POST", "hdfs/delete", { path: self.args.path, snapshotName: self.args.snapshotName });
    };
  };
});
