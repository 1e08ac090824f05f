/*
 * A replication schedule's history: the runs of the schedule that
 * options.getReplicationSchedulesUrl answers (start, end, state, message; each linked to its
 * command's details, options.commandDetailsUrlTemplate) as a table after options.container.
 * SnapshotHistoryPage shows a snapshot policy's runs the same way (ReplicationHistoryPage.runs).
 */
define("cloudera/cmf/bdr2/ReplicationHistoryPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "cloudera/cmf/bdr2/ReplicationPage"], function($, SimpleTable, ReplicationPage) {
  function date(value) {
    return value ? new Date(value).toLocaleString() : "";
  }

  function runs(options, $page, commands) {
    if (!commands.length) {
      $("<p></p>").text(i18n.t("ui.bdr.noHistory")).appendTo($page);
      return;
    }
    $page.append(SimpleTable([
      [i18n.t("ui.bdr.started"), function(command) {
        return $("<a></a>").attr("href", options.commandDetailsUrlTemplate.replace("{commandId}", command.id))
            .text(date(command.startTime));
      }],
      [i18n.t("ui.bdr.ended"), function(command) {
        return date(command.endTime);
      }],
      [i18n.t("ui.bdr.state"), function(command) {
        return command.active ? i18n.t("ui.bdr.running") : i18n.t(command.success ? "ui.bdr.succeeded" : "ui.bdr.failed");
      }],
      [i18n.t("ui.bdr.message"), "resultMessage"]
    ], commands));
  }

  function ReplicationHistoryPage(options) {
    var $page = $('<div class="replication-history"></div>').insertAfter(options.container);
    ReplicationPage.load(options.getReplicationSchedulesUrl, $page, function(obj) {
      var schedules = (obj.schedules || {}).schedules || [];
      runs(options, $page, schedules.length ? schedules[0].history || [] : []);
    });
  }

  ReplicationHistoryPage.runs = runs;

  return ReplicationHistoryPage;
});
