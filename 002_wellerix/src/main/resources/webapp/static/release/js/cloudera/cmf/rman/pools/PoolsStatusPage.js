/*
 * The dynamic resource pools status page: the summary (vcores and memory managed) and the pools'
 * table (one row a name of options.queueNames: allocated memory, vcores and containers, pending
 * containers; a leaf pool links to its YARN applications, options.yarnAppsUrl), from the time
 * series of options.summaryView and options.tableView as RmanStatusPage.query answers them (the
 * pool of a stream is its queueName attribute), with the endpoint's errors.
 */
define("cloudera/cmf/rman/pools/PoolsStatusPage", ["jquery", "knockout", "cloudera/common/Humanize",
    "cloudera/cmf/rman/RmanStatusPage"], function($, ko, Humanize, RmanStatusPage) {
  var METRICS = { allocated_memory_mb_cumulative: "allocatedMemory",
    allocated_vcores_cumulative: "allocatedVcores", allocated_containers_cumulative: "allocatedContainers",
    pending_containers_cumulative: "pendingContainers" };

  function PoolsStatusPage(options) {
    this.options = options;
    this.summary = { errors: ko.observableArray(), data: ko.observableArray() };
    this.table = { errors: ko.observableArray(), data: ko.observableArray() };
  }

  PoolsStatusPage.prototype.rows = function() {
    var o = this.options, names = o.queueNames || [];
    return $.map(names, function(name) {
      var isLeaf = $.grep(names, function(other) {
        return other.indexOf(name + ".") === 0;
      }).length === 0;
      return { fullname: name, allocatedMemory: null, allocatedMemoryHumanized: "-", allocatedVcores: "-",
        allocatedContainers: "-", pendingContainers: "-", isLeaf: isLeaf, hasImpalaQueries: false,
        impalaQueriesHref: "", hasYarnApps: !!o.yarnAppsUrl,
        yarnAppsHref: o.yarnAppsUrl + "?" + $.param({ filters: "pool = " + name }) };
    });
  };

  PoolsStatusPage.prototype.applyBindings = function() {
    var o = this.options, summary = this.summary, table = this.table;
    var rows = this.rows();
    table.data(rows);
    ko.applyBindings(summary, $(o.summaryContainer)[0]);
    ko.applyBindings(table, $(o.tableContainer)[0]);
    RmanStatusPage.query(summary, o.summaryView, o.context, function(streams) {
      var last = $.map(streams, function(plotStreams) {
        return plotStreams.length ? plotStreams[0].last : null;
      });
      if (last.length >= 2) {
        summary.data([{ managedVcores: last[0], managedMemory: Humanize.bytes(last[1] * 1024 * 1024) }]);
      }
    });
    RmanStatusPage.query(table, o.tableView, o.context, function(streams) {
      $.each(streams, function(i, plotStreams) {
        $.each(plotStreams, function(j, series) {
          var name = RmanStatusPage.attribute(series, "queueName");
          var metric = METRICS[(series.metadata || {}).metricName];
          $.each(rows, function(k, row) {
            if (row.fullname === name && metric) {
              row[metric] = series.last;
            }
          });
        });
      });
      $.each(rows, function(k, row) {
        row.allocatedMemoryHumanized = row.allocatedMemory === null ? "-" :
            Humanize.bytes(row.allocatedMemory * 1024 * 1024);
      });
      table.data(rows.slice());
    });
  };

  return PoolsStatusPage;
});
