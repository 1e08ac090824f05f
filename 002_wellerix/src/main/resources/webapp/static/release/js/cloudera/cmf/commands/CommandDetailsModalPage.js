/*
 * The dialog that an action opens on the command it started (parameters.cmdId): the command's
 * summary, progress, child commands and result as the server renders them
 * (/cmf/command/{id}/detailsContent), fetched anew every 2 seconds while
 * /cmf/command/{id}/progress.json answers that it runs.
 */
define("cloudera/cmf/commands/CommandDetailsModalPage", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function CommandDetailsModalPage(parameters) {
    this.parameters = parameters;
  }

  CommandDetailsModalPage.prototype.render = function() {
    var url = "/cmf/command/" + this.parameters.cmdId + "/";
    var modal = SimpleModal({ id: this.parameters.id, title: i18n.t("ui.commandDetails") });
    var open = true;
    modal.$modal.on("hidden", function() {
      open = false;
    });

    // The state first, then the content: content fetched after a "not running" is the final one.
    function refresh() {
      $.getJSON(url + "progress.json").done(function(progress) {
        $.get(url + "detailsContent").done(function(html) {
          modal.$body.html(html);
          modal.$body.find(".child-commands-title, .child-commands-content").show()
              .find(".icon-chevron-right").toggleClass("icon-chevron-right icon-chevron-down");
        });
        if (progress.isRunning && open) {
          setTimeout(refresh, 2000);
        }
      });
    }
    refresh();
  };

  return CommandDetailsModalPage;
});
