/*
 * The HDFS file browser (HdfsBrowse template, "File Browser" tab of an HDFS service): lists the
 * directory of the page's path (options.initialPath, then the "#path=" of the address) from the
 * API's listHdfsDir of options.apiServiceUrl, a page of PAGE_SIZE entries at a time, with
 * breadcrumbs and a path that can be typed. A row selects its entry (a directory row opens that
 * directory); the side panel shows the entry's details, its snapshots (snapshots/hdfs?path=, the
 * snapshottable directory from snapshots/hdfs/rootDir) with the template's snapshot dialogs
 * (opened with $.publish("open:" + dialog id, [args])), the all-snapshots dialog, and, with
 * Headlamp, its quota (options.headlampQueryUrl, edited in #quotaEdit through
 * options.quotaOptions.setQuotaUrl) and whether it is watched (options.watchedDirsOptions).
 * An answer that is an error shows as the page's error.
 */
define("cloudera/cmf/browse/HdfsBrowse", ["jquery", "underscore", "knockout", "wellerix/cmf/common/SimpleModal"],
    function($, _, ko, SimpleModal) {
  var PAGE_SIZE = 100;
  var SUMMARIZED_SNAPSHOTS = 5;

  // "rwxr-xr-x" of a permission number (0755), with "d" in front for a directory.
  function formatPermission(permission, dir) {
    var text = dir ? "d" : "-";
    for (var shift = 6; shift >= 0; shift -= 3) {
      var bits = (permission >> shift) & 7;
      text += (bits & 4 ? "r" : "-") + (bits & 2 ? "w" : "-") + (bits & 1 ? "x" : "-");
    }
    return text;
  }

  function parentOf(path) {
    return path === "/" ? null : path.replace(/\/[^\/]*$/, "") || "/";
  }

  // "used / quota" of one quota of a Headlamp search result (a negative quota is none).
  function quotaText(used, quota, unit) {
    return _.escape(used + unit + (quota >= 0 ? " / " + quota + unit : ""));
  }

  return function HdfsBrowse(options) {
    var self = this;
    var $container = $(options.container);
    var watched = options.watchedDirsOptions || {};
    var watchedPaths = _.pluck((watched.watchedDirs && watched.watchedDirs.results) || [], "path");
    var dialogArgs = function(args) {
      return _.extend({ serviceUrl: options.apiServiceUrl }, args);
    };
    var openDialog = function(id, args) {
      $.publish("open:" + id, [dialogArgs(args)]);
    };

    self.currentPath = ko.observable();
    self.files = ko.observableArray();
    self.filteredFiles = self.files;
    self.filesLoaded = ko.observable(false);
    self.overallLoading = ko.observable(true);
    self.tableLoading = ko.observable(false);
    self.tableOpacity = ko.pureComputed(function() {
      return self.tableLoading() ? 0.5 : 1;
    });
    self.error = ko.observable("");
    self.selectedFileListItem = ko.observable();
    self.manuallyEnteredPath = ko.observable("");
    self.snapshottableRoot = ko.observable();
    self.snapshottableRootLoaded = ko.observable(false);
    self.isCurrentPathSnapshottable = ko.pureComputed(function() {
      var root = self.snapshottableRoot(), item = self.selectedFileListItem();
      return !!(root && item && root.absolutePath === item.data.absolutePath);
    });
    self.snapshottableParentMessage = ko.pureComputed(function() {
      var root = self.snapshottableRoot();
      return root ? _.escape(i18n.t("ui.hdfsBrowse.snapshottableParent", root.absolutePath)) : "";
    });
    self.breadcrumbs = ko.pureComputed(function() {
      var path = self.currentPath() || "/", crumbs = [];
      _.each(_.compact(path.split("/")), function(name, i, names) {
        crumbs.push({ name: name, path: "/" + names.slice(0, i + 1).join("/") });
      });
      return crumbs;
    });

    // Paging: the listing answers no total, so a page is known to follow when one more entry came.
    self.pagingstate = {
      currentPage: ko.observable(0),
      hasNextPage: ko.observable(false)
    };
    self.pagingstate.showNavToFirst = ko.pureComputed(function() {
      return self.pagingstate.currentPage() > 1 ? 1 : 0;
    });
    self.pagingstate.showNavToLast = function() {
      return 0;
    };
    self.showingMessage = ko.pureComputed(function() {
      var first = self.pagingstate.currentPage() * PAGE_SIZE;
      return self.files().length ? i18n.t("ui.hdfsBrowse.showing", first + 1, first + self.files().length) : "";
    });
    self.navToFirstPage = function() {
      self.loadPage(0);
    };
    self.previousPage = function() {
      self.loadPage(self.pagingstate.currentPage() - 1);
    };
    self.nextPage = function() {
      self.loadPage(self.pagingstate.currentPage() + 1);
    };

    // One entry (an ApiHdfsFile, with its name and parent) of the listing or the page's path.
    function FileListItem(file) {
      var item = this;
      item.data = _.extend(file, {
        name: file.absolutePath === "/" ? "/" : file.absolutePath.replace(/.*\//, ""),
        parent: parentOf(file.absolutePath)
      });
      item.name = item.data.name;
      item.absolutePath = item.data.absolutePath;
      item.parent = !file.dir && item.data.parent;
      item.formattedPermission = formatPermission(file.permission, file.dir);
      item.formattedMtimeFull = file.modificationTime ? new Date(file.modificationTime).toString() : "";
      item.snapshotsSupported = options.snapshotsSupported;
      item.error = ko.observable("");
      item.snapshots = ko.observableArray();
      item.snapshotsLoaded = ko.observable(false);
      item.sortedSnapshots = ko.pureComputed(function() {
        return _.sortBy(item.snapshots(), function(s) {
          return -new Date(s.data.creationTime).getTime();
        });
      });
      item.summarizedSnapshots = ko.pureComputed(function() {
        return item.sortedSnapshots().slice(0, SUMMARIZED_SNAPSHOTS);
      });
      item.quota = ko.observable({});
      item.watchDirModel = {
        isWatched: ko.observable(_.contains(watchedPaths, file.absolutePath)),
        enabled: ko.observable(true)
      };
      item.watchDirModel.isWatched.subscribe(function(isWatched) {
        item.watchDirModel.enabled(false);
        SimpleModal.post(isWatched ? watched.addWatchedDirUrl : watched.removeWatchedDirUrl,
            { path: file.absolutePath }).fail(self.error).always(function() {
          item.watchDirModel.enabled(true);
        });
      });

      item.selectListItem = function() {
        if (file.dir) {
          location.hash = "path=" + encodeURIComponent(file.absolutePath);
        } else {
          self.select(item);
        }
      };
      item.load = function() {
        if (options.snapshotsSupported) {
          SimpleModal.api("GET", options.apiServiceUrl + "/snapshots/hdfs?path=" + encodeURIComponent(file.absolutePath))
              .done(function(list) {
                item.snapshots(_.map(list, function(snapshot) {
                  return {
                    data: snapshot,
                    openDeleteSnapshotDialog: function() {
                      openDialog("deleteHdfsSnapshotDialog", { path: snapshot.path, snapshotName: snapshot.snapshotName });
                    }
                  };
                }));
              }).fail(item.error).always(function() {
                item.snapshotsLoaded(true);
              });
        }
        if (options.quotaOptions && file.dir) {
          SimpleModal.post(options.headlampQueryUrl, { path: file.absolutePath }).done(function(json) {
            var result = (JSON.parse(json).results || [])[0];
            item.quota(result ? {
              disk: quotaText(result.rawSize, result.diskspaceQuota, " B"),
              filecount: quotaText(result.fileCount, result.namespaceQuota, ""),
              fileSearchResultData: result
            } : {});
          }).fail(item.error);
        }
      };
      var snapshotArgs = function(args) {
        return _.extend({ path: file.absolutePath }, args);
      };
      item.openTakeSnapshotDialog = function() {
        openDialog("takeHdfsSnapshotDialog", snapshotArgs());
      };
      item.openDisableSnapshotDialog = function() {
        openDialog("disableHdfsSnapshotsDialog", snapshotArgs({ numSnapshots: item.snapshots().length }));
      };
      item.openEnableSnapshotDialog = function() {
        var paths = [];
        for (var path = file.absolutePath; path; path = parentOf(path)) {
          paths.push(path);
        }
        openDialog("enableHdfsSnapshotsDialog", snapshotArgs({ paths: paths }));
      };
      item.openRestoreSnapshotDialog = function() {
        openDialog("restoreHdfsSnapshotDialog", snapshotArgs());
      };
      item.openRestoreAsSnapshotDialog = function() {
        openDialog("restoreHdfsSnapshotDialog", snapshotArgs({ restoreAs: true }));
      };
      item.showAllSnapshots = function() {
        self.allSnapshots.snapshotSet(item);
        $("#allSnapshotsDialog").modal("show");
      };
    }

    self.select = function(item) {
      self.selectedFileListItem(item);
      self.snapshottableRoot(null);
      self.snapshottableRootLoaded(false);
      item.load();
      if (options.snapshotsSupported) {
        SimpleModal.api("GET", options.apiServiceUrl + "/snapshots/hdfs/rootDir?path=" + encodeURIComponent(item.absolutePath))
            .done(self.snapshottableRoot).fail(item.error).always(function() {
              self.snapshottableRootLoaded(true);
            });
      }
    };

    self.loadPage = function(page) {
      self.tableLoading(true);
      return SimpleModal.api("GET", options.apiServiceUrl + "/listHdfsDir?path=" + encodeURIComponent(self.currentPath()) +
          "&offset=" + page * PAGE_SIZE + "&limit=" + (PAGE_SIZE + 1)).done(function(list) {
        self.pagingstate.currentPage(page);
        self.pagingstate.hasNextPage(list.length > PAGE_SIZE);
        self.files(_.map(list.slice(0, PAGE_SIZE), function(file) {
          return new FileListItem(file);
        }));
        self.filesLoaded(true);
      }).fail(self.error).always(function() {
        self.tableLoading(false);
        self.overallLoading(false);
      });
    };

    // Opens path: a directory is listed and selected, a file selected in its directory's listing.
    self.openPath = function(path) {
      self.error("");
      self.overallLoading(true);
      SimpleModal.api("GET", options.apiServiceUrl + "/fileInfo?path=" + encodeURIComponent(path)).done(function(file) {
        var item = new FileListItem(file);
        self.currentPath(file.dir ? file.absolutePath : item.data.parent);
        self.loadPage(0);
        self.select(item);
      }).fail(function(message) {
        self.error(message);
        self.overallLoading(false);
      });
    };

    self.manuallyEnterPath = function(inputSelector) {
      self.manuallyEnteredPath((self.selectedFileListItem() || {}).absolutePath || self.currentPath() || "/");
      $(inputSelector).focus().select();
    };
    self.manualPathEndEdit = function() {
      self.manuallyEnteredPath("");
    };
    self.manualPathKeydownHandler = function(data, e) {
      if (e.keyCode === 13) {
        location.hash = "path=" + encodeURIComponent($.trim($(e.target).val()) || "/");
        self.manualPathEndEdit();
        return false;
      }
      if (e.keyCode === 27) {
        self.manualPathEndEdit();
        return false;
      }
      return true;
    };

    // The quota of the selected directory, edited in the server's QuotaEditDialog (#quotaEdit).
    self.quotaEdit = {
      path: ko.observable(""),
      isRoot: ko.observable(false),
      nsLimitSelection: ko.observable("no"),
      nsLimitStr: ko.observable(""),
      dsLimitSelection: ko.observable("no"),
      dsLimitStr: ko.observable(""),
      dsLimitUnit: ko.observable("3"),
      saveQuota: function() {
        var q = self.quotaEdit;
        SimpleModal.post(options.quotaOptions.setQuotaUrl, { data: JSON.stringify({
          path: q.path(),
          nsLimit: q.nsLimitSelection() === "yes" ? Number(q.nsLimitStr()) : null,
          dsLimit: q.dsLimitSelection() === "yes" ? Number(q.dsLimitStr()) * Math.pow(1024, Number(q.dsLimitUnit())) : null
        }) }).done(SimpleModal.reload).fail(self.error);
        $(options.quotaOptions.container).modal("hide");
      }
    };
    self.editQuota = function(quota) {
      var result = quota.fileSearchResultData, q = self.quotaEdit;
      q.path(result.path);
      q.isRoot(result.path === "/");
      q.nsLimitSelection(result.namespaceQuota > 0 ? "yes" : "no");
      q.nsLimitStr(result.namespaceQuota > 0 ? String(result.namespaceQuota) : "");
      q.dsLimitSelection(result.diskspaceQuota > 0 ? "yes" : "no");
      q.dsLimitStr(result.diskspaceQuota > 0 ? String(result.diskspaceQuota) : "");
      q.dsLimitUnit("0");
      $(options.quotaOptions.container).modal("show");
    };

    self.allSnapshots = { snapshotSet: ko.observable() };

    self.applyBindings = function() {
      ko.applyBindings(self, $container[0]);
      if ($("#allSnapshotsDialog").length) {
        ko.applyBindings(self.allSnapshots, $("#allSnapshotsDialog")[0]);
      }
      if (options.quotaOptions && $(options.quotaOptions.container).length) {
        ko.applyBindings(self.quotaEdit, $(options.quotaOptions.container)[0]);
      }
      var hashPath = function() {
        var match = /[#&]path=([^&]*)/.exec(location.hash);
        return match && decodeURIComponent(match[1]);
      };
      $(window).on("hashchange", function() {
        self.openPath(hashPath() || options.initialPath || "/");
      });
      self.openPath(hashPath() || options.initialPath || "/");
    };
  };
});
