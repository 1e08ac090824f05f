/*
 * The replication schedules page: the schedules that options.getReplicationSchedulesUrl answers
 * (their type, source, destination, next run, state; each linked to its history,
 * options.historyPageUrlTemplate) as a table after options.container, the knockout markup of
 * the page left unbound. Enable, disable and delete go to the schedule of its destination
 * service (servicesMap) through the REST API, which refuses them as it does without a licence.
 *
 * ReplicationPage.load(url, $page, done): the JSON of a bdr2 endpoint (LoadJson) to done, or its
 * error shown in $page; used by the other bdr2 pages.
 */
define("cloudera/cmf/bdr2/ReplicationPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "wellerix/cmf/common/SimpleModal", "wellerix/cmf/common/LoadJson"],
    function($, SimpleTable, SimpleModal, LoadJson) {
  function load(url, $page, done) {
    LoadJson(url).done(done).fail(function(message) {
      $('<div class="alert alert-error"></div>').text(message).appendTo($page);
    });
  }

  function args(schedule) {
    return schedule.hdfsArguments || schedule.hiveArguments || {};
  }

  function source(schedule) {
    var service = args(schedule).sourceService || {};
    return [service.serviceName, service.clusterName, service.peerName].join(" ");
  }

  function ReplicationPage(options) {
    this.options = options;
  }

  ReplicationPage.load = load;

  ReplicationPage.prototype.applyBindings = function() {
  };

  ReplicationPage.prototype.start = function() {
    var o = this.options;
    var $page = $('<div class="replication-schedules"></div>').insertAfter($(o.container).hide());
    load(o.getReplicationSchedulesUrl, $page, function(obj) {
      var schedules = (obj.schedules || {}).schedules || (obj.schedules || {}).items || [];
      if (!schedules.length) {
        $("<p></p>").text(i18n.t("ui.bdr.noSchedules")).appendTo($page);
        return;
      }
      var act = function(schedule, method, body) {
        var service = (obj.servicesMap || {})[schedule.id] || {};
        return SimpleModal.api(method, "/clusters/" + encodeURIComponent(service.clusterName) + "/services/" +
            encodeURIComponent(service.serviceName) + "/replications/" + schedule.id, body)
            .done(SimpleModal.reload).fail(function(message) {
              $('<div class="alert alert-error"></div>').text(message).prependTo($page);
            });
      };
      $page.append(SimpleTable([
        [i18n.t("ui.bdr.id"), function(schedule) {
          return $("<a></a>").attr("href", o.historyPageUrlTemplate.replace("{scheduleId}", schedule.id))
              .text(schedule.id);
        }],
        [i18n.t("ui.bdr.type"), function(schedule) {
          return schedule.hdfsArguments ? "HDFS" : "Hive";
        }],
        [i18n.t("ui.bdr.source"), source],
        [i18n.t("ui.bdr.destination"), function(schedule) {
          var a = args(schedule);
          return a.destinationPath || a.sourcePath || "";
        }],
        [i18n.t("ui.bdr.nextRun"), function(schedule) {
          return schedule.nextRun ? new Date(schedule.nextRun).toLocaleString() : "";
        }],
        ["", function(schedule) {
          return $("<span></span>").append(
              $('<button type="button" class="btn btn-mini"></button>')
                  .text(i18n.t(schedule.paused ? "ui.bdr.enable" : "ui.bdr.disable")).on("click", function() {
                    act(schedule, "PUT", $.extend({}, schedule, { paused: !schedule.paused }));
                  }), " ",
              $('<button type="button" class="btn btn-mini btn-danger"></button>')
                  .text(i18n.t("ui.bdr.delete")).on("click", function() {
                    act(schedule, "DELETE");
                  }));
        }]
      ], schedules));
    });
  };

  return ReplicationPage;
});
