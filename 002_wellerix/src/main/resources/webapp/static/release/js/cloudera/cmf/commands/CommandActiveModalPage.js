/*
 * The top bar's running-commands dialog: the running commands of parameters.activeDataUrl as the
 * commands page's table, each linked to its details page.
 */
define("cloudera/cmf/commands/CommandActiveModalPage",
    ["jquery", "wellerix/cmf/common/SimpleModal",
      "cloudera/cmf/commands/CommandActiveAndRecentPage"],
    function($, SimpleModal, CommandActiveAndRecentPage) {
  function CommandActiveModalPage(parameters) {
    this.parameters = parameters;
  }

  CommandActiveModalPage.prototype.render = function() {
    var modal = SimpleModal({ id: this.parameters.id, title: i18n.t("ui.runningCommands") });
    $.getJSON(this.parameters.activeDataUrl, function(commands) {
      modal.$body.append(commands.length ? CommandActiveAndRecentPage.table(commands) :
          $("<p></p>").text(i18n.t("ui.noRunningCommands")));
    });
  };

  return CommandActiveModalPage;
});
