/*
 * The upgrade page (/cmf/upgrade): the server's version and release and its JDK
 * (parameters.cmServerVersion, cmServerRelease, jdkVersion), and the agents of /cmf/agents with
 * their versions, to see which hosts still run an agent of another version.
 */
define("cloudera/cmf/upgrade/UpgradeCMPage", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  function UpgradeCMPage(parameters) {
    this.parameters = parameters;
  }

  UpgradeCMPage.prototype.render = function() {
    var p = this.parameters;
    var $page = $("#" + p.id).addClass("container-fluid");
    $("<h2></h2>").text(i18n.t("ui.upgrade.title")).appendTo($page);
    $("<p></p>").text(i18n.t("ui.upgrade.server", p.cmServerVersion, p.cmServerRelease, p.jdkVersion))
        .appendTo($page);
    $.getJSON("/cmf/agents", function(answer) {
      $page.append(SimpleTable([
        [i18n.t("ui.upgrade.host"), "hostName"], [i18n.t("ui.upgrade.ipAddress"), "ipAddress"],
        [i18n.t("ui.upgrade.agentVersion"), "agentVersion"],
        [i18n.t("ui.upgrade.agentRelease"), "agentRelease"],
        [i18n.t("ui.upgrade.cdhVersion"), "cdhVersion"], [i18n.t("ui.upgrade.os"), "osVersion"],
        [i18n.t("ui.upgrade.lastSeen"), function(agent) {
          return agent.lastSeenTimestamp ? new Date(agent.lastSeenTimestamp).toLocaleString() : "";
        }]
      ], answer.agents));
    });
  };

  return UpgradeCMPage;
});
