/*
 * Diagnostics -> Logs: a search form (query, minimum level, the sources, services, role types and
 * hosts, timeout; filled from the page's parameters) over the time range of the page's time
 * control (parameters.startTime .. endTime; up to now in current mode), answered by
 * /cmf/logs/api as a table of the lines found, each linked to its place in its log, page by
 * page. parameters.searchOnLoad searches at once.
 */
define("cloudera/cmf/logs/LogsPage",
    ["jquery", "wellerix/cmf/common/SimpleTable", "wellerix/cmf/common/LoadJson"],
    function($, SimpleTable, LoadJson) {
  var LEVELS = ["TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"];
  var PAGE_SIZE = 100;

  function LogsPage(parameters) {
    this.parameters = parameters;
  }

  function field(label, $input) {
    return $('<label class="inline" style="margin-right: 12px"></label>').text(label + " ").append($input);
  }

  LogsPage.prototype.render = function() {
    var p = this.parameters;
    var $page = $("#" + p.id);
    var $form = $('<form class="well form-inline"></form>').appendTo($page);
    var inputs = {
      query: $('<input type="text" class="input-xlarge">').val(p.query),
      level: $("<select class=\"input-small\"></select>"),
      servicesIsSource: $('<input type="checkbox">').prop("checked", p.servicesIsSource),
      agentIsSource: $('<input type="checkbox">').prop("checked", p.agentIsSource)
          .prop("disabled", !p.allowAgentSource),
      serverIsSource: $('<input type="checkbox">').prop("checked", p.serverIsSource)
          .prop("disabled", !p.allowServerSource),
      serviceDisplayNames: $('<input type="text" class="input-medium">').val(p.serviceNames),
      roleTypes: $('<input type="text" class="input-medium">').val(p.roleTypes),
      hostNames: $('<input type="text" class="input-medium">').val(p.hostNames),
      timeout: $('<input type="text" class="input-mini">').val(p.timeOut)
    };
    $.each(LEVELS, function(i, level) {
      $("<option></option>").text(level).appendTo(inputs.level);
    });
    inputs.level.val(p.logLevel);
    $form.append(field("Search", inputs.query), field("Minimum log level", inputs.level),
        $("<div></div>").append(field("Services", inputs.servicesIsSource),
            field("Agents", inputs.agentIsSource), field("Server", inputs.serverIsSource)),
        $("<div></div>").append(field("Service names", inputs.serviceDisplayNames),
            field("Role types", inputs.roleTypes), field("Hosts", inputs.hostNames),
            field("Timeout (seconds)", inputs.timeout)),
        '<button type="submit" class="btn btn-primary">Search Logs</button>');
    var $range = $("<p></p>").appendTo($page);
    var $results = $("<div></div>").appendTo($page);

    function search(start, end, offset) {
      var query = {
        start: start, end: end, offset: offset, num: PAGE_SIZE, requestStartTime: new Date().getTime(),
        query: inputs.query.val(), level: inputs.level.val(), timeout: inputs.timeout.val(),
        serviceDisplayNames: inputs.serviceDisplayNames.val(), roleTypes: inputs.roleTypes.val(),
        hostNames: inputs.hostNames.val()
      };
      $.each(["servicesIsSource", "agentIsSource", "serverIsSource"], function(i, source) {
        query[source] = inputs[source].prop("checked");
      });
      $range.text("From " + new Date(start).toLocaleString() + " to " + new Date(end).toLocaleString());
      $results.text("Searching...");
      LoadJson("/cmf/logs/api", query).done(function(answer) {
        $results.empty();
        $.each(answer.messages || {}, function(message, hosts) {
          $('<div class="alert alert-error"></div>').text(message + " (" + hosts.join(", ") + ")")
              .appendTo($results);
        });
        if (!answer.results.length) {
          $('<p class="alert alert-info"></p>').text("No log messages match the search in this time range.")
              .appendTo($results);
          return;
        }
        $results.append(SimpleTable([
          ["Host", "host"], ["Log Level", "loglevel"],
          ["Time", function(line) {
            return new Date(line.time).toLocaleString();
          }],
          ["Source", "source"],
          ["Message", function(line) {
            return $("<a></a>").text(line.message).attr("href", "/cmf/process/all/logs/context?"
                + $.param({ path: line.path, roleId: line.roleId, host: line.host, offset: line.offset }));
          }]
        ], answer.results));
        if (answer.nextPageStartTime) {
          $('<button class="btn"></button>').text("Next Page").appendTo($results).click(function() {
            search(answer.nextPageStartTime, end, answer.nextPageOffset);
          });
        }
      }).fail(function(message) {
        $results.empty().append($('<div class="alert alert-error"></div>').text(message));
      });
    }

    $form.submit(function(e) {
      e.preventDefault();
      var end = p.timeControlModel && p.timeControlModel.currentMode ? new Date().getTime() : p.endTime;
      search(end - (p.endTime - p.startTime), end, 0);
    });
    if (p.searchOnLoad) {
      $form.submit();
    }
  };

  return LogsPage;
});
