/*
 * The HDFS directory usage report: the files and directories under the path of the page's hash
 * (#path=..., "/" when none) that options.searchUrl answers for the terms of options.queryTerms
 * (the specs of the report chosen by the page's searchType), sorted by options.sortBy, as a table after
 * options.container; each directory can be added to the watched directories
 * (options.addWatchedDirsUrl) and the list downloaded as CSV. The data come from the reports
 * server.
 */
define("cloudera/cmf/reports/diskUsage/HdfsReportsPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "cloudera/common/Humanize", "wellerix/cmf/common/LoadJson"], function($, SimpleTable, Humanize, LoadJson) {
  function HdfsReportsPage(options) {
    this.options = options;
  }

  HdfsReportsPage.prototype.path = function() {
    var match = /path=([^&]*)/.exec(window.location.hash);
    return match ? decodeURIComponent(match[1]) : "/";
  };

  HdfsReportsPage.prototype.applyBindings = function() {
    var self = this, o = self.options;
    var $page = $('<div class="hdfs-reports"></div>').insertAfter(o.container);
    $(window).on("hashchange", function() {
      self.search($page);
    });
    self.search($page);
  };

  HdfsReportsPage.prototype.search = function($page) {
    var self = this, o = self.options, path = self.path();
    var terms = $.map((o.queryTerms || {}).specs || [], function(spec) {
      return spec.term;
    });
    var query = { path: path, json: JSON.stringify({ terms: terms }), sortBy: o.sortBy, sortReverse: o.sortReverse };
    $page.empty();
    var $path = $('<input type="text" class="input-xxlarge">').val(path);
    $('<form class="form-inline"></form>').append($path, " ",
        $('<button type="submit" class="btn btn-default"></button>').text(i18n.t("ui.ok")),
        " ", $('<a class="btn btn-default"></a>').text(i18n.t("ui.downloadCSV"))
            .attr("href", o.searchUrl + "?" + $.param($.extend({ format: "CSV" }, query))))
        .on("submit", function(e) {
          e.preventDefault();
          window.location.hash = "path=" + encodeURIComponent($path.val());
        }).appendTo($page);
    LoadJson(o.searchUrl, $.extend({ format: "DEFAULT" }, query))
        .done(function(answer) {
          var results = answer.results || [];
          if (!results.length) {
            $("<p></p>").text(i18n.t("ui.noResults")).appendTo($page);
            return;
          }
          $page.append(SimpleTable([
            [i18n.t("ui.hdfs.path"), function(file) {
              return $("<a></a>").attr("href", "#path=" + encodeURIComponent(file.path)).text(file.path);
            }],
            [i18n.t("ui.hdfs.owner"), "owner"], [i18n.t("ui.hdfs.group"), "group"],
            [i18n.t("ui.hdfs.size"), function(file) {
              return Humanize.bytes(file.size);
            }],
            [i18n.t("ui.hdfs.rawSize"), function(file) {
              return Humanize.bytes(file.rawSize);
            }],
            [i18n.t("ui.hdfs.fileCount"), "fileCount"],
            [i18n.t("ui.hdfs.modified"), function(file) {
              return new Date(file.mtime).toLocaleString();
            }],
            ["", function(file) {
              return $('<button type="button" class="btn btn-mini"></button>').text(i18n.t("ui.hdfs.watch"))
                  .on("click", function() {
                    $.post(o.addWatchedDirsUrl, { path: file.path }).always(function() {
                      self.search($page);
                    });
                  });
            }]
          ], results));
        }).fail(function(message) {
          $('<div class="alert alert-error"></div>').text(message).appendTo($page);
        });
  };

  return HdfsReportsPage;
});
