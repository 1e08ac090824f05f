/*
 * Delete HBase snapshot args.snapshotName (of table args.tableName; args.storage and
 * args.creationTime name it further), through snapshots/hbase/{name}.
 */
define("cloudera/cmf/browse/DeleteHBaseSnapshotDialog", ["jquery", "underscore", "knockout",
    "wellerix/cmf/browse/SnapshotDialog"], function($, _, ko, SnapshotDialog) {
  return function DeleteHBaseSnapshotDialog(options) {
    var self = this;
    SnapshotDialog(self, options);
    self.message = ko.observable("");
    self.open = function(args) {
      self.message(_.escape(i18n.t("ui.deleteSnapshotConfirm", args.snapshotName, args.tableName)));
    };
    self.deleteSnapshot = function() {
      var a = self.args;
      self.run("DELETE", "hbase/" + encodeURIComponent(a.snapshotName) + "?" +
          $.param(_.pick({ storage: a.storage, creationTime: a.creationTime }, _.identity)));
    };
  };
});
