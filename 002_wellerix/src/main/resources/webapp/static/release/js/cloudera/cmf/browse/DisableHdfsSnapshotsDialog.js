/*
 * Disable HDFS snapshots on args.path, through snapshots/hdfs/disable; refused (OK disabled) while
 * the directory still has snapshots (args.numSnapshots).
 */
define("cloudera/cmf/browse/DisableHdfsSnapshotsDialog", ["underscore", "knockout", "wellerix/cmf/browse/SnapshotDialog"],
    function(_, ko, SnapshotDialog) {
  return function DisableHdfsSnapshotsDialog(options) {
    var self = this;
    SnapshotDialog(self, options);
    self.message = ko.observable("");
    self.numSnapshots = ko.observable(0);
    self.open = function(args) {
      self.numSnapshots(args.numSnapshots || 0);
      self.message(_.escape(self.numSnapshots() ? i18n.t("ui.disableSnapshotsHasSnapshots", args.path, args.numSnapshots) :
          i18n.t("ui.disableSnapshotsConfirm", args.path)));
    };
    self.disableSnapshots = function() {
      self.run("POST", "hdfs/disable?path=" + encodeURIComponent(self.args.path));
    };
  };
});
