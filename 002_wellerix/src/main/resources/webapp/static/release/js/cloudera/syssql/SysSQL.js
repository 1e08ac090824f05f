/*
 * The system SQL page (syssql/index): the tables of syssql/schemas and the queries of
 * syssql/examples in the side list (a table fills the query with a select of its columns, an
 * example with its query), the query run through syssql/query with the timeouts chosen, and its
 * answer shown: errors, logs, counters, the statistics line and the rows in options.resultsSelector.
 */
define("cloudera/syssql/SysSQL", ["jquery", "knockout", "wellerix/cmf/common/LoadJson"], function($, ko, LoadJson) {
  return function SysSQL(options) {
    var self = this;
    self.query = ko.observable("");
    self.availableSourceTimeouts = [5, 10, 30, 60, 120];
    self.availableQueryTimeouts = [5, 10, 30, 60, 120];
    self.sourceTimeout = ko.observable(10);
    self.queryTimeout = ko.observable(10);
    self.busy = ko.observable(false);
    self.schemas = ko.observableArray();
    self.examples = ko.observableArray();
    self.errors = ko.observableArray();
    self.logs = ko.observableArray();
    self.counters = ko.observableArray();
    self.stats = ko.observable({});
    self.showingLogs = ko.observable(false);
    self.showingCounters = ko.observable(false);
    self.toggleLogs = function() {
      self.showingLogs(!self.showingLogs());
    };
    self.toggleCounters = function() {
      self.showingCounters(!self.showingCounters());
    };
    self.doSelectTable = function(table) {
      self.query("select " + table.columns.join(", ") + " from " + table.name);
    };
    self.doExampleQuery = function(example) {
      self.query(example.query);
    };

    function show(result) {
      var counters = result.counters || {}, data = result.data || [];
      self.errors(result.errors || []);
      self.logs(result.logs || []);
      self.counters($.map(counters, function(value, key) {
        return { key: key, value: value };
      }));
      self.stats(data.length || result.columns && result.columns.length ? {
        rows: data.length, execute_query: counters.query_duration_seconds + " s", cpu: counters.cpu || 0,
        bytes: counters.bytes || 0, remotes_success: counters.remotes_success || 0,
        remotes_total: counters.remotes_total || 0
      } : {});
      var $head = $("<tr></tr>"), $body = $("<tbody></tbody>");
      $.each(result.columns || [], function(i, column) {
        $("<th></th>").text(column).appendTo($head);
      });
      $.each(data, function(i, row) {
        var $row = $("<tr></tr>").appendTo($body);
        $.each(row, function(j, value) {
          $("<td></td>").text(value === null ? "" : value).appendTo($row);
        });
      });
      $(options.resultsSelector).empty().append($("<thead></thead>").append($head), $body);
      $("html, body").scrollTop($(options.resultsAnchorSelector).offset() ? $(options.resultsAnchorSelector).offset().top : 0);
    }

    self.runQuery = function() {
      self.busy(true);
      LoadJson("/cmf/syssql/query", { query: self.query(), sourceTimeout: self.sourceTimeout(),
          queryTimeout: self.queryTimeout() }).done(show).fail(function(message) {
        show({ errors: [message] });
      }).always(function() {
        self.busy(false);
      });
    };

    $.getJSON("/cmf/syssql/schemas").done(self.schemas);
    $.getJSON("/cmf/syssql/examples").done(function(examples) {
      self.examples($.map(examples, function(example) {
        return $.extend({ help: example.query }, example);
      }));
    });
    $(options.helpPopoverSelector).popover({ html: true, trigger: "hover", placement: "bottom" });
    $(options.helpTooltipSelector).tooltip();
    ko.applyBindings(self, $(options.pageSelector)[0]);
  };
});
