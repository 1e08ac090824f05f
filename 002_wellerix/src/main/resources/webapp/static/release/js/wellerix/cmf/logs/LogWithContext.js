/*
 * A log with its context (/cmf/process/all/logs/context): the lines of the log file
 * parameters.path of the role parameters.roleId (on parameters.host), read from
 * parameters.logEventUrl around the line the page's address names (offset, or timestamp; else
 * the end of the log), that line marked; buttons for earlier and later lines and the download
 * of the file (parameters.downloadUrl). The server's and the agents' own logs have no role: their
 * pseudo role id is the one of the page's address.
 */
define("wellerix/cmf/logs/LogWithContext",
    ["jquery", "wellerix/cmf/common/SimpleTable", "wellerix/cmf/common/LoadJson"],
    function($, SimpleTable, LoadJson) {
  var LINES = 50;

  function urlParameter(name) {
    var match = new RegExp("[?&]" + name + "=([^&]*)").exec(window.location.search);
    return match ? decodeURIComponent(match[1].replace(/\+/g, " ")) : undefined;
  }

  function LogWithContext(parameters) {
    this.parameters = parameters;
  }

  LogWithContext.prototype.render = function() {
    var p = this.parameters;
    var file = { path: p.path, roleId: p.roleId !== undefined ? p.roleId : urlParameter("roleId"),
        host: p.host };
    var marked = urlParameter("offset");
    var lines = [];
    var $page = $("#" + p.id);
    var $buttons = $('<div class="btn-group"></div>').appendTo($page);
    var $error = $("<div></div>").appendTo($page);
    var $lines = $("<div></div>").appendTo($page);

    function show() {
      $lines.empty().append(SimpleTable([
        ["Time", function(line) {
          return new Date(line.time).toLocaleString();
        }],
        ["Log Level", "loglevel"], ["Source", "source"], ["Message", "message"]
      ], lines));
      $lines.find("tbody tr").each(function(i) {
        $(this).toggleClass("info", String(lines[i].offset) === marked);
      });
    }

    // Reads the lines before (prev) or from (next) the offset, or around the timestamp or at the
    // end when there is no offset.
    function read(query, direction) {
      return LoadJson(p.logEventUrl, $.extend({ num: LINES, direction: direction }, file, query))
          .done(function(answer) {
        $.each(answer.messages || [], function(i, message) {
          $('<div class="alert alert-error"></div>').text(message).appendTo($error);
        });
      }).fail(function(message) {
        $('<div class="alert alert-error"></div>').text(message).appendTo($error);
      });
    }

    function events(answer) {
      return answer.events || [];
    }

    $('<button class="btn">Earlier</button>').appendTo($buttons).click(function() {
      read({ offset: lines.length ? lines[0].offset : undefined }, "prev").done(function(answer) {
        lines = events(answer).concat(lines);
        show();
      });
    });
    $('<button class="btn">Later</button>').appendTo($buttons).click(function() {
      var last = lines.length ? lines[lines.length - 1].offset : undefined;
      read({ offset: last }, "next").done(function(answer) {
        lines = lines.concat($.grep(events(answer), function(line) {
          return line.offset !== last;
        }));
        show();
      });
    });
    $('<a class="btn">Download</a>').appendTo($buttons)
        .attr("href", p.downloadUrl + "?" + $.param(file));

    if (marked !== undefined) {
      $.when(read({ offset: marked }, "prev"), read({ offset: marked }, "next"))
          .done(function(before, after) {
        lines = events(before).concat(events(after));
        show();
      });
    } else {
      read({ timestamp: urlParameter("timestamp") }, "next").done(function(answer) {
        lines = events(answer);
        show();
      });
    }
  };

  return LogWithContext;
});
