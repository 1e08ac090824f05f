/*
 * The snapshot policies page: the policies that options.getSnapshotPoliciesUrl answers (name,
 * service, paths or tables, schedule; each linked to its history, options.historyPageUrl) as a
 * table after options.container, the knockout markup of the page left unbound; the endpoint's
 * error shows in its place.
 */
define("cloudera/cmf/bdr2/SnapshotsPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "cloudera/cmf/bdr2/ReplicationPage"], function($, SimpleTable, ReplicationPage) {
  function SnapshotsPage(options) {
    this.options = options;
  }

  SnapshotsPage.prototype.applyBindings = function() {
  };

  SnapshotsPage.prototype.start = function() {
    var o = this.options;
    var $page = $('<div class="snapshot-policies"></div>').insertAfter($(o.container).hide());
    ReplicationPage.load(o.getSnapshotPoliciesUrl, $page, function(obj) {
      var services = {};
      $.each(obj.services || [], function(i, service) {
        services[service.id] = service;
      });
      var policies = $.map(obj.policies || [], function(policy) {
        return $.extend({ serviceName: (services[policy.sourceServiceId] || {}).serviceName }, policy.schedule);
      });
      if (!policies.length) {
        $("<p></p>").text(i18n.t("ui.bdr.noPolicies")).appendTo($page);
        return;
      }
      $page.append(SimpleTable([
        [i18n.t("ui.bdr.name"), function(policy) {
          return $("<a></a>").attr("href", o.historyPageUrl + "?" +
              $.param({ policyName: policy.name, serviceName: policy.serviceName })).text(policy.name);
        }],
        [i18n.t("ui.bdr.service"), "serviceName"],
        [i18n.t("ui.bdr.paths"), function(policy) {
          var a = policy.hdfsArguments || policy.hbaseArguments || {};
          return (a.pathPatterns || a.tableRegExps || []).join(", ");
        }],
        [i18n.t("ui.bdr.schedule"), function(policy) {
          return $.grep(["hourly", "daily", "weekly", "monthly", "yearly"], function(period) {
            return policy[period + "Snapshots"] > 0;
          }).join(", ");
        }]
      ], policies));
    });
  };

  return SnapshotsPage;
});
