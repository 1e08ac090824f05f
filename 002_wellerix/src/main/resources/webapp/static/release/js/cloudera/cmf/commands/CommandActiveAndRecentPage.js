/*
 * The commands page: the running commands of parameters.activeDataUrl and the recent ones of
 * parameters.recentDataUrl, each a table (command, context, start, end, result) linked to the
 * command's details page, in the element with parameters.id.
 */
define("cloudera/cmf/commands/CommandActiveAndRecentPage", ["jquery"], function($) {
  function time(millis) {
    return millis ? new Date(millis).toLocaleString() : "";
  }

  function table(commands) {
    var $table = $('<table class="table table-striped table-condensed"><thead><tr>' +
        "<th>Command</th><th>Context</th><th>Start</th><th>End</th><th>Result</th></tr></thead><tbody></tbody></table>");
    $.each(commands || [], function(i, c) {
      var contexts = $.map(c.contexts || [], function(context) {
        return context.displayName;
      }).join(", ");
      var result = c.active ? "" : (c.success ? "\u2713 " : "\u2717 ") + (c.resultMessage || "");
      $("<tr></tr>").appendTo($table.find("tbody"))
          .append($("<td></td>").append($("<a></a>").attr("href", "/cmf/command/" + c.id + "/details")
              .text(c.displayName || c.name)))
          .append($("<td></td>").text(contexts)).append($("<td></td>").text(time(c.start)))
          .append($("<td></td>").text(time(c.end))).append($("<td></td>").text(result));
    });
    return $table;
  }

  function CommandActiveAndRecentPage(parameters) {
    this.parameters = parameters;
  }

  CommandActiveAndRecentPage.prototype.render = function() {
    var p = this.parameters;
    var $page = $("#" + p.id).empty();
    var $active = $("<div></div>").appendTo($page);
    var $recent = $("<div></div>").appendTo($page);
    $.getJSON(p.activeDataUrl, function(commands) {
      $active.append("<h3>Running</h3>").append(table(commands));
    });
    $.getJSON(p.recentDataUrl, function(commands) {
      $recent.append("<h3>Recent</h3>").append(table(commands));
    });
  };

  // also the running-commands dialog's table (CommandActiveModalPage)
  CommandActiveAndRecentPage.table = table;

  return CommandActiveAndRecentPage;
});
