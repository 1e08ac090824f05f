/*
 * Restore HDFS snapshot: args.path (or, when args.restoreAs, a destination path entered) from one
 * of its snapshots (snapshots/hdfs?path=, newest first; args.snapshotName chosen first), copied
 * by HDFS or by DistCp with the replication options of the page's replicationMoreOptionsTemplate
 * (MapReduce/YARN services of options.allServicesUrl), posted to options.url.
 */
define("cloudera/cmf/browse/RestoreHdfsSnapshotDialog", ["jquery", "underscore", "knockout",
    "wellerix/cmf/browse/SnapshotDialog", "wellerix/cmf/common/SimpleModal"], function($, _, ko, SnapshotDialog, SimpleModal) {
  return function RestoreHdfsSnapshotDialog(options) {
    var self = this;
    SnapshotDialog(self, options);
    self.message = ko.observable("");
    self.isRestoreAs = ko.observable(false);
    self.destinationPath = ko.observable("");
    self.destinationPath.invalidReason = ko.pureComputed(function() {
      return self.isRestoreAs() && !/^\//.test(self.destinationPath()) ? i18n.t("ui.absolutePathRequired") : "";
    });
    self.snapshots = ko.observableArray();
    self.snapshotName = ko.observable();
    self.restoreMethod = ko.observable("HDFS_COPY");
    self.mapreduceServices = ko.observableArray();
    self.replicationStrategyHelpMessage = "";
    self.hdfsArguments = {
      mapreduceServiceName: ko.observable(), schedulerPoolName: ko.observable(), userName: ko.observable(),
      logPath: ko.observable(), numMaps: ko.observable(), bandwidthPerMap: ko.observable(),
      abortOnError: ko.observable(false), replicationStrategy: ko.observable("STATIC"),
      skipChecksumChecks: ko.observable(false), deletePolicy: ko.observable("KEEP_DELETED_FILES"),
      preserveBlockSize: ko.observable(true), preserveReplicationCount: ko.observable(true),
      preservePermissions: ko.observable(true), preserveXAttrs: ko.observable(false)
    };
    self.hdfsArguments.deletePolicyHelpMessage = "";
    self.snapshotString = function(snapshot) {
      return snapshot.snapshotName + " (" + new Date(snapshot.creationTime).toLocaleString() + ")";
    };
    self.okEnabled = ko.pureComputed(function() {
      return self.snapshotName() && !self.destinationPath.invalidReason() && !self.submitted();
    });
    self.open = function(args) {
      self.isRestoreAs(!!args.restoreAs);
      self.destinationPath(args.restoreAs ? args.path : "");
      self.message(_.escape(i18n.t("ui.restoreSnapshotOf", args.path)));
      self.snapshots([]);
      self.api("GET", "hdfs?path=" + encodeURIComponent(args.path)).done(function(list) {
        self.snapshots(_.sortBy(list, "creationTime").reverse());
        self.snapshotName(args.snapshotName);
      }).fail(self.error);
      SimpleModal.api("GET", options.allServicesUrl).done(function(services) {
        self.mapreduceServices(_.filter(services.items, function(s) {
          return s.type === "YARN" || s.type === "MAPREDUCE";
        }));
      });
    };
    self.restoreSnapshot = function() {
      var distCpArgs = self.restoreMethod() === "DISTCP" ? ko.toJS(self.hdfsArguments) : null;
      if (distCpArgs) {
        delete distCpArgs.deletePolicyHelpMessage;
      }
      self.run("POST", "hdfs/restore", {
        snapshot: _.findWhere(self.snapshots(), { snapshotName: self.snapshotName() }),
        destinationPath: self.isRestoreAs() ? self.destinationPath() : self.args.path,
        distCpArgs: distCpArgs
      });
    };
  };
});
