/*
 * The resource management status page: the cluster's summary (CPU and memory in use) and the
 * services' usage table, from the time series of the plots of options.summaryView and
 * options.tableView (the tsqueries of their viewPlots, the $ names of options.context replaced) as
 * /cmf/charts/timeSeries answers them for the last 30 minutes (posted, as the queries are long).
 * Each container is bound to { errors, data }: errors are the messages the endpoint answers (e.g.
 * no host monitor).
 *
 * RmanStatusPage.query(view, context, done): the same for the pools page; done(streams) gets
 * one list of time series a plot, each with its last value (series.last).
 */
define("cloudera/cmf/rman/RmanStatusPage", ["jquery", "knockout", "cloudera/common/Humanize"],
    function($, ko, Humanize) {
  function query(model, view, context, done) {
    var queries = $.map(view.viewPlots || [], function(viewPlot) {
      var tsquery = viewPlot.plot.tsquery || "";
      $.each(context || {}, function(name, value) {
        tsquery = tsquery.split(name).join(value);
      });
      return { tsquery: tsquery };
    });
    var now = new Date().getTime();
    $.ajax({ url: "/cmf/charts/timeSeries", type: "POST", dataType: "json", data: {
      queries: JSON.stringify(queries), startTime: now - 30 * 60 * 1000, endTime: now
    } }).done(function(responses) {
      var errors = [];
      var streams = $.map(responses || [], function(response) {
        errors.push.apply(errors, response.errors || []);
        return [$.map(response.timeSeries || [], function(series) {
          var data = series.data || [];
          series.last = data.length ? data[data.length - 1].value : null;
          return series;
        })];
      });
      model.errors($.unique(errors));
      done(streams);
    }).fail(function(xhr) {
      var answer = xhr.responseJSON || {};
      model.errors([answer.message || xhr.statusText]);
    });
  }

  function attribute(series, name) {
    return ((series.metadata || {}).attributes || {})[name];
  }

  function RmanStatusPage(options) {
    this.options = options;
    this.summary = { errors: ko.observableArray(), data: ko.observableArray() };
    this.table = { errors: ko.observableArray(), data: ko.observableArray() };
  }

  RmanStatusPage.query = query;
  RmanStatusPage.attribute = attribute;

  RmanStatusPage.prototype.applyBindings = function() {
    var o = this.options, summary = this.summary, table = this.table;
    ko.applyBindings(summary, $(o.summaryContainer)[0]);
    ko.applyBindings(table, $(o.tableContainer)[0]);
    query(summary, o.summaryView, o.context, function(streams) {
      var last = $.map(streams[0] || [], function(series) {
        return series.last;
      });
      if (last.length >= 4) {
        summary.data([{
          cpuPercent: Humanize.percent(last[1] ? 100 * last[0] / last[1] : null),
          memory: Humanize.bytes(last[2]), totalMemory: Humanize.bytes(last[3])
        }]);
      }
    });
    query(table, o.tableView, o.context, function(streams) {
      var rows = {};
      $.each(streams, function(i, plotStreams) {
        $.each(plotStreams, function(j, series) {
          var name = attribute(series, "serviceDisplayName") || attribute(series, "serviceName") || "-";
          var row = rows[name] = rows[name] ||
              { serviceName: name, serviceType: attribute(series, "serviceType"), cpuUsage: "-", memoryUsage: "-" };
          if (i % 2 === 0) {
            row.cpuUsage = Humanize.percent(series.last);
          } else {
            row.memoryUsage = Humanize.bytes(series.last);
          }
        });
      });
      table.data($.map(rows, function(row) {
        return row;
      }));
    });
  };

  return RmanStatusPage;
});
